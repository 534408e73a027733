/*
 * On a socket event it clears the category flag and passes hideCat a callback that resets the
 * category UI.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

class CatHideListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.catPercent = false
        activity.hideCat {
            activity.resetCatUI()
        }

    }

}
