// Stand-in for CountryCodePicker (com.rilixtech:ccp): shows the selected country's code; a click on
// its child click_consumer_rly opens a searchable list of every country with its dialling code,
// and choosing one selects it and tells the OnCountryChangeListener. It starts on the device's
// country.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {
    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private final TextView selectedView;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;
    private boolean keyboardAutoPopOnSearch = true;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub does not read the ccp_ attributes that the library takes from XML, such as the
     * default country and preferred countries. It starts on the device locale's country. If that
     * country is empty or is not a libphonenumber region, it starts on US.
     */
    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RelativeLayout clickConsumer = new RelativeLayout(context);
        // getIdentifier gives 0 when the app defines no id named click_consumer_rly, and the child
        // then has no usable id. The library takes that id from its own layout resources.
        clickConsumer.setId(getResources().getIdentifier("click_consumer_rly", "id", context.getPackageName()));
        clickConsumer.setOnClickListener(v -> showCountryList());
        selectedView = new TextView(context);
        clickConsumer.addView(selectedView);
        addView(clickConsumer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Country country = Country.forNameCode(Locale.getDefault().getCountry());
        select(country != null ? country : Country.forNameCode("US"));
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    /** The selected dialling code with a plus, e.g. "+44". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCountry.getPhoneCode();
    }

    /** The selected country's ISO code in upper case, e.g. "GB". */
    public String getSelectedCountryNameCode() {
        return selectedCountry.getNameCode();
    }

    public boolean isKeyboardAutoPopOnSearch() {
        return keyboardAutoPopOnSearch;
    }

    public boolean getKeyboardAutoPopOnSearch() {
        return keyboardAutoPopOnSearch;
    }

    /** Whether the keyboard opens with the country list, ready to search. */
    public void setKeyboardAutoPopOnSearch(boolean keyboardAutoPopOnSearch) {
        this.keyboardAutoPopOnSearch = keyboardAutoPopOnSearch;
    }

    private void select(Country country) {
        selectedCountry = country;
        selectedView.setText(country.getNameCode() + " +" + country.getPhoneCode());
    }

    private void showCountryList() {
        Context context = getContext();
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Country.all());
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            select(adapter.getItem(position));
            dialog.dismiss();
            if (onCountryChangeListener != null) {
                onCountryChangeListener.onCountrySelected(selectedCountry);
            }
        });
        if (keyboardAutoPopOnSearch && dialog.getWindow() != null) {
            search.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }
}
