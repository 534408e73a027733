// Stand-in for the KSY live player's IMediaPlayer (com.ksyun.media.player): the info codes and listener types the
// app uses with KSYTextureView.
package com.ksyun.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }
}
