/*
 * Shows the Earn Extra Tickets dialog when the player may play, choosing its message and buttons
 * by whether single player and surveys are enabled. Survey and single player buttons go to
 * OpenSurveyListener and OpenSinglePlayListener. In each branch a Watch Ads button is added only
 * when the rewarded video ad has already loaded.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog
import android.view.View

class EarnTicketsClickListener(val activity: HomeActivity): View.OnClickListener {
    override fun onClick(p0: View?) {
        // Taps are ignored while canPlay is false, and no dialog appears.
        if (activity.canPlay) {
            // The flags are compared only to 1 and 0, so any other value falls through to the last
            // branch.
            if (activity.isSnglEnabled == 1 && activity.isSrvyEnabled == 1) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("You can play a single player game of That's Right or take some survey questions to earn extra tickets for the live show!")
                    .setPositiveButton("Take Survey!", OpenSurveyListener(this))
                    .setNegativeButton("Single Player!", OpenSinglePlayListener(this))
                    .setTitle("Earn Extra Tickets!")
                // Both the positive and negative slots hold activities here, so the ad button
                // takes the neutral slot.
                if (activity.mRewardedVideoAd.isLoaded) {
                    builder.setNeutralButton("Watch Ads!", WatchAdsListener(this))
                }
                builder.show()
            } else if (activity.isSnglEnabled == 1 && activity.isSrvyEnabled == 0) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("You currently have no survey questions available - but you can play a single player quiz to earn extra reward tickets!")
                    .setNeutralButton("Single Player!", OpenSinglePlayListener(this))
                    .setPositiveButton("Close!", CloseDialogListener)
                    .setTitle("Earn Extra Tickets!")
                // The neutral slot already holds single player, so the ad button uses the negative
                // slot.
                if (activity.mRewardedVideoAd.isLoaded) {
                    builder.setNegativeButton("Watch Ads!", WatchAdsListener(this))
                }
                builder.show()
            } else if (activity.isSnglEnabled == 0 && activity.isSrvyEnabled == 1) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("You currently have no single player quiz available - but you can take survey questions to earn extra reward tickets!")
                    .setNeutralButton("Take Survey!", OpenSurveyListener(this))
                    .setPositiveButton("Close!", CloseDialogListener)
                    .setTitle("Earn Extra Tickets!")
                if (activity.mRewardedVideoAd.isLoaded) {
                    builder.setNegativeButton("Watch Ads!", WatchAdsListener(this))
                }
                builder.show()
            } else {
                // Reached when both are off or on any other flag values; only Close and possibly
                // the ad button are offered.
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("Single player quiz is currently disabled and you have no survey questions available to answer. Please check back later!")
                    .setPositiveButton("Close", CloseDialogListener)
                    .setPositiveButton("Close!", CloseDialogListener)
                    .setTitle("Earn Extra Tickets!")
                if (activity.mRewardedVideoAd.isLoaded) {
                    builder.setNeutralButton("Watch Ads!", WatchAdsListener(this))
                }
                builder.show()
            }
        }
    }
}
