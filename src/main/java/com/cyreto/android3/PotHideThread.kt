/*
 * Waits seven seconds and then hides the pot view through the listener's activity. An interrupt
 * only ends the wait early.
 */
package com.cyreto.android3

class PotHideThread(private val outer: PotSignalListener): Thread() {
    override fun run() {
        try {
            Thread.sleep(7000)
        } catch (e: InterruptedException) {
        }
        outer.activity.hidePot()
    }
}
