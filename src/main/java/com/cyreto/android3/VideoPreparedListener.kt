/*
 * Once a MediaPlayer is prepared, scales its video to fill the view with cropping, keeps the
 * screen on while it plays, and starts playback.
 */
package com.cyreto.android3

import android.media.MediaPlayer

internal object VideoPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(p0: MediaPlayer) {
        p0.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        p0.setScreenOnWhilePlaying(true)
        p0.start()
    }
}
