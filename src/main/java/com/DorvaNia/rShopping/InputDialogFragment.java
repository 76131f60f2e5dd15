package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// InputDialogFragment.newInstance(context, reqCode, initialText) -- a message dialog with
// an edit text field, reporting the trimmed text (or null on cancel) to an InputListener
// (parent fragment or activity)

public class InputDialogFragment extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
    private InputListener listener;

    interface InputListener {
        void onInputConfirmed(String input);
    }

    /**
     * Builds a rename-titled dialog whose edit text starts with current.
     */
    static InputDialogFragment newInstance(Context context, int requestCode, String current) {
        InputDialogFragment fragment = new InputDialogFragment();
        Builder builder = new Builder(context, requestCode)
                .setTitleResource(R.string.title_rename_dialog);
        int hint = 2131886285;
        builder.setEditText(context.getString(hint), current);
        fragment.setArguments(builder.getArgs());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // A listening parent fragment takes precedence over the activity. With neither, results
        // are dropped.
        if (getParentFragment() instanceof InputListener) {
            listener = (InputListener) getParentFragment();
        } else if (context instanceof InputListener) {
            listener = (InputListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarMenu(R.menu.simple_menu, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDialogResult(int requestCode, boolean positiveResult, ConfigurableDialogFragment dialog) {
        if (listener != null) {
            String input = null;
            // Cancel reports null, so null means cancelled. A confirmed entry can still be an
            // empty string after trimming.
            if (positiveResult) {
                input = getEditText().getText().toString().trim();
            }
            listener.onInputConfirmed(input);
        }
    }
}
