package com.veltaza.feedc.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.veltaza.feedc.R;
import com.veltaza.feedc.utils.SystemUtils;

/**
 * The app's main action button: a label on the "active" background that can show a spinner in
 * place of the label while its request runs. Clicks are delivered whether or not the button is
 * click-enabled; isClickEnabled only sets the look (dimmed when false) and is checked by the
 * screens themselves. While the loader shows the button takes no clicks.
 * Written in Java so callers can use both setText()/text=, setClickEnabled()/isClickEnabled and
 * setActivetDrawable()/activetDrawable=.
 */
public class ProgressableButtonView extends FrameLayout {

    private TextView textView;
    private ProgressBar progressBar;
    private Drawable activetDrawable;
    private boolean clickEnabled = false;

    public ProgressableButtonView(Context context) {
        super(context);
        init(null);
    }

    public ProgressableButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressableButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textView.setTypeface(SystemUtils.INSTANCE.getFontWithStyle(R.font.helvetica_neue_medium, Typeface.NORMAL));
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setTint(Color.WHITE);
        int loaderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics());
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(loaderSize, loaderSize, Gravity.CENTER));

        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = array.getText(0);
            if (text != null) textView.setText(text);
            array.recycle();
        }

        activetDrawable = ContextCompat.getDrawable(getContext(), R.drawable.round_corners_75_primary_button);
        applyState();
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
        applyState();
    }

    public Drawable getActivetDrawable() {
        return activetDrawable;
    }

    /**
     * The background drawn behind the label, e.g. a rounded button or a flat bar above the
     * keyboard.
     */
    public void setActivetDrawable(Drawable activetDrawable) {
        this.activetDrawable = activetDrawable;
        applyState();
    }

    public void showLoader() {
        textView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        setClickable(false);
    }

    public void hideLoader() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        setClickable(true);
    }

    private void applyState() {
        setBackground(activetDrawable);
        setAlpha(clickEnabled ? 1f : 0.5f);
    }
}
