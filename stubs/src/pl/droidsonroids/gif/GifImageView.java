// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): its native GIF decoder can't load on the
// JVM, so this is a plain ImageView that shows the drawable it is given (a GIF's first frame, as the platform
// decodes it); it animates nothing. android:src and setImageResource work as on an ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GifImageView extends AppCompatImageView {
    public GifImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
