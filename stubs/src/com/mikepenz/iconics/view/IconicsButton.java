// Stand-in for Android-Iconics' IconicsButton (iconics-views; the served 3.2.5 is AndroidX-based): a plain AppCompat
// button. Icon placeholders in its text such as "{faw-arrow-left}" show as written. No custom XML attributes.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class IconicsButton extends AppCompatButton {
    public IconicsButton(Context context, AttributeSet attrs) { super(context, attrs); }
}
