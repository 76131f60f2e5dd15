/*
 * Shows a numeric input dialog whose field starts with an amount formatted for display. After the
 * view is made, the field accepts number input only, up to 7 characters.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A version of {@link ConfigurableDialogFragment} that limits the length
 * of its EditText input.
 */
public class ShortInputDialog extends ConfigurableDialogFragment {
	/**
	 * titleView is used for both the title and the edit text resource. The field's starting text
	 * is the amount formatted by Amount.
	 */
	static ShortInputDialog newInstance(Context context, int textView, int titleView, int messageView, float amount) {
		ShortInputDialog dialog = new ShortInputDialog();
		Bundle args = new Builder(context, textView)
			.setTitleResource(titleView)
			.setMessageResource(messageView)
			.setEditTextResource(titleView, new Amount(amount).formatNumber(context, false))
			.getArgs();
		
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);

		// super.onCreateView must run first so that getEditText returns the dialog's field.
		Amount.setNumberInputOnly(getEditText());
		
		InputFilter[] filters = new InputFilter[1];
		// setFilters replaces the field's filter array with this one filter of 7 characters.
		filters[0] = new InputFilter.LengthFilter(7);
		getEditText().setFilters(filters);
		
		return dialogView;
	}
}
