// Stand-in for the KSY live player's KSYMediaPlayer (com.ksyun.media.player): the player a KSYTextureView hands to
// its listeners, and the decode modes. It decodes nothing.
package com.ksyun.media.player;

public class KSYMediaPlayer implements IMediaPlayer {
    public enum KSYDecodeMode { KSY_DECODE_MODE_AUTO }
}
