// Stand-in for ru.ztrap.iconics' setIconicsFactory (core-kt, support-library flavour; not served): installs a
// LayoutInflater factory that hands view creation on to the activity's AppCompatDelegate, so AppCompat views inflate
// as usual. (The Iconics views here are plain stand-ins, so there is nothing icon-specific to inflate.)
package ru.ztrap.iconics.kt

import android.content.Context
import android.support.v4.view.LayoutInflaterCompat
import android.support.v7.app.AppCompatDelegate
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

fun LayoutInflater.setIconicsFactory(appCompatDelegate: AppCompatDelegate) {
    LayoutInflaterCompat.setFactory2(this, object : LayoutInflater.Factory2 {
        override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? =
            appCompatDelegate.createView(parent, name, context, attrs)

        override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
            onCreateView(null, name, context, attrs)
    })
}
