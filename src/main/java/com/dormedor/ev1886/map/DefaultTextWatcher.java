/*
 * No-op TextWatcher adapter; subclasses, often anonymous, override only the callback they need,
 * such as afterTextChanged, and leave the rest empty.
 */
package com.dormedor.ev1886.map;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Ignores every text change; extend it and override only the events needed.
 */
public class DefaultTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
