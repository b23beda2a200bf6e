package com.kwad.chime;

import android.widget.TextView;

/**
 * Gives ObjectAnimator a String "text" property over a TextView. The animator looks its setter up
 * by the value type, and TextView's own setText takes a CharSequence.
 */
public class AnimatedTextView {
    private final TextView textView;

    public AnimatedTextView(TextView textView) {
        this.textView = textView;
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
