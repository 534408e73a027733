package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

class VoteHideListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.votPercent = false
        // Stops the live percents, then fades the vote board out and resets it.
        activity.hideVotes {
            activity.resetVoteUI()
        }
    }
}
