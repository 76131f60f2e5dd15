/*
 * Wraps the configurable message dialog as a confirm prompt and passes only a positive answer on,
 * together with the dialog's data id, to whichever host implements the confirm listener.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

/**
* Introduces a listener interface to the message dialog
*/
public class ConfirmDialogFragment extends ConfigurableDialogFragment
            implements ConfigurableDialogFragment.DialogListener {

    interface ConfirmListener {
        void onConfirmed(int id);
    }

    private ConfirmListener listener;

    /**
     * Builds the arguments with the builder and tags them with dataId, so the same id comes back
     * through onDialogResult and then onConfirmed.
     */
    static ConfirmDialogFragment newInstance(Context context, int dataId) {
        ConfigurableDialogFragment.Builder builder =
                new ConfigurableDialogFragment.Builder(context, dataId);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(builder
                    .setTitleResource(android.R.string.cancel)
                    .setWarningResource(2131886197)
                    .setPositiveResource(R.string.confirm)
                    .setNegativeResource(R.string.cancel)
                    .getArgs());
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, the field stays null and every confirmation is dropped.
        if (getParentFragment() instanceof ConfirmListener) {
            listener = (ConfirmListener) getParentFragment();
        } else if (context instanceof ConfirmListener) {
            listener = (ConfirmListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDialogResult(int id, boolean okPressed, ConfigurableDialogFragment sender) {
        if (okPressed && listener != null) {
            listener.onConfirmed(id);
        }
    }

}
