// Stand-in for Android-Iconics' IconicsImageView (iconics-views; the served 3.2.5 is AndroidX-based): a plain
// AppCompat image view that shows its android:src. No custom XML attributes.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class IconicsImageView extends AppCompatImageView {
    public IconicsImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
