// Replacement for the Alerter library (com.tapadoo.alerter.Alerter): create(activity)...show() adds a coloured banner
// (a TextView: the title in bold, then the text) at the top of the activity's content (its decor FrameLayout), on the
// main thread; it is removed after its duration (3 s). A new banner replaces the one showing.
// Tests find it with activity.getWindow().getDecorView().findViewWithTag(Alerter.TAG), or read Alerter.getLastText().
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Alerter {
    /** The tag of the banner view. */
    public static final String TAG = "alerter";
    private static CharSequence lastText;

    private final Activity activity;
    private CharSequence title;
    private CharSequence text;
    private int backgroundColorRes;
    private static final long DURATION = 3000;

    private Alerter(Activity activity) { this.activity = activity; }

    public static Alerter create(Activity activity) { return new Alerter(activity); }

    /** Test-only: the text (title and text) of the banner last shown. */
    public static CharSequence getLastText() { return lastText; }

    public Alerter setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public Alerter setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public void show() { activity.runOnUiThread(this::addBanner); }

    private void addBanner() {
        if (activity.isFinishing()) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View old = decor.findViewWithTag(TAG);
        if (old != null) ((ViewGroup) old.getParent()).removeView(old);

        SpannableStringBuilder s = new SpannableStringBuilder();
        if (title != null && title.length() > 0) {
            s.append(title);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (text != null && text.length() > 0) s.append('\n');
        }
        if (text != null) s.append(text);
        lastText = s.toString();

        final TextView banner = new TextView(activity);
        banner.setTag(TAG);
        banner.setText(s);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(backgroundColorRes != 0 ? activity.getResources().getColor(backgroundColorRes, activity.getTheme()) : Color.DKGRAY);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(pad, pad * 2, pad, pad);
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(() -> remove(banner), DURATION);
    }

    private static void remove(View banner) {
        ViewGroup parent = (ViewGroup) banner.getParent();
        if (parent != null) parent.removeView(banner);
    }
}
