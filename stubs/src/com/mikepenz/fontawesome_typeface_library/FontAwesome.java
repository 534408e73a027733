// Stand-in for Android-Iconics' FontAwesome typeface (fontawesome-typeface; the served version is AndroidX-based):
// only the icon names the app uses; IconicsDrawable draws each as a plain solid shape.
package com.mikepenz.fontawesome_typeface_library;

public class FontAwesome {
    public enum Icon { faw_globe, faw_check_circle }
}
