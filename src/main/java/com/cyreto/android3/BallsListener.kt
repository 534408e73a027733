/*
 * Handles a socket event whose first argument is text. On the UI thread it writes the characters
 * one per ball view, then has the activity recompute tickets and rebuild the raffle board adapter.
 * A null first argument or empty text does nothing.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

class BallsListener(private val activity: GameActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null) {

            var message: String = args[0].toString()
            val size = message.length
            activity.runOnUiThread {
                if(size > 0) {
                    // A single character fills only the first ball, and only if a ball exists.
                    if (size == 1) {
                        if (activity.balls.size >= 1) {
                            activity.balls[0].text = message
                        }
                    } else {
                        // Each character goes into the ball at the same index, so "372" puts "3",
                        // "7" and "2" in balls 0 to 2. No index above 10 is written.
                        for (i in 0..(message.length - 1)) {
                            if (i > 10) { break }
                            // With fewer balls than characters, the loop stops before writing
                            // anything.
                            if (activity.balls.size < message.length) {
                                break }
                                activity.balls[i].text = message[i].toString()

                        }
                    }
                    // The callback binds a fresh adapter built from the recomputed ticket values
                    // and the message length.
                    activity.ticCalc(message, size, callback = {
                        var adapter = GameActivity.RaffleAdapter(activity.ticFinal, activity.ticPass, activity.ticStill, size)
                        activity.ticBoard.adapter = adapter
                        adapter.notifyDataSetChanged()
                    })
                }
            }

        }
    }
}
