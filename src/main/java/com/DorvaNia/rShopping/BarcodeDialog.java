package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * A dialog showing a scanned barcode, which reports the user's choice to its listener.
 */

public class BarcodeDialog extends ConfigurableDialogFragment {
    interface BarcodeDialogListener {
        // interface this class uses to communicate with its container
        void onConfirmed(boolean fix);
    }

    /**
     * Stays null when neither the parent fragment nor the activity implements
     * BarcodeDialogListener; the buttons then report nothing.
     */
    private BarcodeDialogListener listener6;

    /**
     * Creates a new <code>BarcodeDialog</code> object.
     *
     * @param context the application Context to get String resources from
     * @param error the ID passed on to the dialog builder
     * @param barcode the bar-code to display in the dialog
     * @return the new <code>BarcodeDialog</code> object
     */
    static BarcodeDialog newBarcodeDialog(Context context, int error, String barcode) {
        BarcodeDialog dialog = new BarcodeDialog();
        // error is passed on as the builder's ID, and the barcode replaces "[barcode]" in the
        // message text.
        dialog.setArguments( new ConfigurableDialogFragment.Builder(context, error)
                                .setTitleResource(R.string.rss_quest_external_lookup_failed)
                                .setMessageResourceReplaced(R.string.rss_message_external_lookup_failed, "[barcode]", barcode)
                                .setNegativeResource(R.string.rss_yes_no)
                                .setPositiveResource(R.string.rss_yes)
                                .getArgs());

        return dialog;
    }

    @Override // overriding abstract method
    public void onAttach(Context c) {
        // Resolved before super.onAttach; a parent fragment takes precedence over the activity.
        if (getParentFragment() instanceof BarcodeDialogListener)  // nested Fragment?
            listener6 = (BarcodeDialogListener) getParentFragment();  // the parent must also support that interface
        else if (c instanceof BarcodeDialogListener)  // is the container an Activity?
            listener6 = (BarcodeDialogListener) c;

        super.onAttach(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        // negativeView and positiveView exist only after super.onCreateView, so their listeners
        // are set after that call.
        negativeView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);

                // The negative view reports true to the listener.
                if (listener6 != null)
                    listener6.onConfirmed(true);
                dismiss();
            }
        });
        positiveView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);

                // The positive view reports false to the listener.
                if (listener6 != null)
                    listener6.onConfirmed(false);
                dismiss();
            }
        });

        return view;
    }
}
