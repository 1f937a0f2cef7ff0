/*
 * Inflates a layout holding the icon, text field and cancel button, and passes text, hint and
 * watchers straight to the EditText. Both listener fields are read when an event happens, so they
 * can be set or replaced at any time after construction. The keyboard flag only records the last
 * state reported and does not track the keyboard itself. Every constructor runs the same init, so
 * the view behaves alike whether it is built in code or from XML.
 */
package com.veltaza.feedc.utils.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaza.feedc.R;
import com.veltaza.feedc.application.K;
import com.veltaza.feedc.extensions.ImageView_ExtensionsKt;

/**
 * Search field: an icon, the text field and a cancel button. After each change the listener gets
 * the whole text. The cancel button shows while the keyboard is up (screens report that through
 * setKeyboardVisibilityListener); tapping it clears the text, closes the keyboard and tells the
 * cancelation listener. With hideCancelButtonWhenKeyboardHide false it stays once shown.
 * Written in Java so callers can use both setHint()/hint=, setAfterTextChangedListener()/
 * afterTextChangedListener= and setKeyboardVisibilityListener()/keyboardVisibilityListener=.
 */
public class SearchView extends LinearLayout {

    /**
     * This is also called with an empty string when cancel clears the field.
     */
    public interface AfterTextChangedListener {
        void doAfterTextChanged(String text);
    }

    public interface CancelationListener {
        void onCancelClicked();
    }

    private EditText editText;
    private ImageView iconView;
    private TextView cancelButton;
    private AfterTextChangedListener afterTextChangedListener;
    private CancelationListener cancelationListener;
    private boolean keyboardVisible = false;
    /**
     * When false, a report that the keyboard went down leaves the button as it is. The cancel tap
     * still hides it.
     */
    private boolean hideCancelButtonWhenKeyboardHide = true;

    public SearchView(Context context) {
        super(context);
        init();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_search, this, true);
        editText = findViewById(R.id.search_view_text);
        iconView = findViewById(R.id.search_view_icon);
        cancelButton = findViewById(R.id.search_view_cancel);
        cancelButton.setText(K.string.INSTANCE.cancel());
        // The button stays hidden until the keyboard is first reported as shown.
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through the watcher, so afterTextChangedListener gets ""
                // before the cancelation listener runs.
                editText.setText("");
                InputMethodManager inputMethod = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // If the service is null the keyboard is left open, but the rest of cancel still
                // runs.
                if (inputMethod != null) inputMethod.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
                cancelButton.setVisibility(View.GONE);
                if (cancelationListener != null) cancelationListener.onCancelClicked();
            }
        });
        // This watcher is added only here. The addTextChangedListener method of this view adds
        // further watchers next to it and never replaces it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null listener just stops the reports. Text typed while it is null is not sent
                // again later.
                if (afterTextChangedListener != null) afterTextChangedListener.doAfterTextChanged(editable.toString());
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getHint() {
        return editText.getHint();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * Text set from code also reaches afterTextChangedListener through the watcher.
     */
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public AfterTextChangedListener getAfterTextChangedListener() {
        return afterTextChangedListener;
    }

    public void setAfterTextChangedListener(AfterTextChangedListener afterTextChangedListener) {
        this.afterTextChangedListener = afterTextChangedListener;
    }

    public CancelationListener getCancelationListener() {
        return cancelationListener;
    }

    public void setCancelationListener(CancelationListener cancelationListener) {
        this.cancelationListener = cancelationListener;
    }

    /**
     * Returns the keyboard state last passed to the setter, or false if none was passed yet.
     */
    public boolean getKeyboardVisibilityListener() {
        return keyboardVisible;
    }

    /**
     * Screens pass the keyboard state here: the cancel button shows while the keyboard is up.
     */
    public void setKeyboardVisibilityListener(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
        // If the keyboard goes down while the flag is false, neither branch runs and the button
        // keeps its current visibility.
        if (keyboardVisible) {
            cancelButton.setVisibility(View.VISIBLE);
        } else if (hideCancelButtonWhenKeyboardHide) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public boolean getHideCancelButtonWhenKeyboardHide() {
        return hideCancelButtonWhenKeyboardHide;
    }

    /**
     * This takes effect at the next keyboard report and does not change the button's visibility
     * now.
     */
    public void setHideCancelButtonWhenKeyboardHide(boolean hideCancelButtonWhenKeyboardHide) {
        this.hideCancelButtonWhenKeyboardHide = hideCancelButtonWhenKeyboardHide;
    }

    public void setIconResID(int iconResID) {
        iconView.setImageResource(iconResID);
    }

    public void setSearchIconColorResID(int colorResID) {
        // Takes a colour resource ID, not a colour value, and applies it to the icon through the
        // ImageView extension.
        ImageView_ExtensionsKt.setImageColorResId(iconView, colorResID);
    }
}
