// Stand-in for the KSY live player's KSYTextureView (com.ksyun.media.player): a plain black view with no video
// decoder. It takes a data source and, on prepareAsync, reports it prepared through the OnPreparedListener (posted to
// the main thread); start/stop/release and the tuning setters only record state. No custom XML attributes.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import java.io.IOException;

public class KSYTextureView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final KSYMediaPlayer player = new KSYMediaPlayer();
    private IMediaPlayer.OnPreparedListener onPrepared;
    private String dataSource;
    private boolean playing;

    public KSYTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode mode) {}
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {}
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {}
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {}
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) { onPrepared = listener; }
    public void setBufferTimeMax(float seconds) {}
    public void setTimeout(int prepareTimeout, int readTimeout) {}
    public void setVideoScalingMode(int mode) {}
    public void setVolume(float left, float right) {}
    public void runInBackground(boolean keepAudio) {}
    public void runInForeground() {}

    public void setDataSource(String path) throws IOException { dataSource = path; }

    public void prepareAsync() {
        final String source = dataSource;
        main.post(() -> {
            if (source != null && source.equals(dataSource) && onPrepared != null) onPrepared.onPrepared(player);
        });
    }

    public void reload(String path, boolean flushBuffer) {
        dataSource = path;
        prepareAsync();
    }

    public void start() { if (dataSource != null) playing = true; }
    public void stop() { playing = false; }
    public void softReset() { stop(); dataSource = null; }
    public void release() { stop(); dataSource = null; }

    /** Test-only: the source last set, null after softReset/release. */
    public String getDataSource() { return dataSource; }

    /** Test-only: started and not stopped. */
    public boolean isPlaying() { return playing; }
}
