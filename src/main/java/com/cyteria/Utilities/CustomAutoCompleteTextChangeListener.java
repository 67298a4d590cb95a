/*
 * Rebuilds the address field's suggestions on every keystroke. It asks MainActivity's
 * getItemsFromDb for earlier addresses matching the current text, then installs a fresh adapter
 * over them, so MainActivity's item and myAdapter fields and the field's adapter are replaced
 * together.
 */
package com.cyteria.Utilities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.cyteria.view.MainActivity;

/**
 * Offers the earlier addresses that match what is typed in MainActivity's address field.
 */
public class CustomAutoCompleteTextChangeListener implements TextWatcher {

    private Context context;

    public CustomAutoCompleteTextChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // The context passed to the constructor must be a MainActivity; any other context makes
        // this cast throw ClassCastException on the first keystroke.
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.item = mainActivity.getItemsFromDb(userInput.toString());
        mainActivity.myAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_dropdown_item_1line, mainActivity.item);
        mainActivity.urlEditText.setAdapter(mainActivity.myAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
