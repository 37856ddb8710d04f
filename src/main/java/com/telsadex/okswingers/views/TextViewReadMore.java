package com.telsadex.okswingers.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * The clickable "read more / read less" label at the end of a trimmed text, underlined or not.
 */
public abstract class TextViewReadMore extends ClickableSpan {
    private final boolean isUnderline;

    public TextViewReadMore(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(isUnderline);
    }
}
