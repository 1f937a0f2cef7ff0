package com.veltaza.feedc.utils.mentions.mentions;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.veltaza.feedc.models.MentionAbstract;

/**
 * Marks the text of one inserted mention and draws it with the mention's own style (colour,
 * background, underline, typeface) when the mention provides one.
 */
public class MentionSpan extends MetricAffectingSpan {

    private final Mentionable mention;

    public MentionSpan(Mentionable mention) {
        this.mention = mention;
    }

    public Mentionable getMention() {
        return mention;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        if (mention instanceof MentionAbstract) {
            MentionAbstract styled = (MentionAbstract) mention;
            textPaint.setColor(styled.getTextColor());
            textPaint.bgColor = styled.getBackgroundColor();
            textPaint.setUnderlineText(styled.isUnderlined());
        }
        updateMeasureState(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        if (mention instanceof MentionAbstract) {
            Typeface typeface = ((MentionAbstract) mention).getTypeFace();
            if (typeface != null) textPaint.setTypeface(typeface);
        }
    }
}
