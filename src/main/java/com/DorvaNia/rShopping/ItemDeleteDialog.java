/*
 * Builds a confirmation dialog for deleting one shopping item and passes the user's answer to a
 * listener. newInstance fills the title and message from the item name, or an unnamed-item string
 * when the name is null or empty, and stores the item id and list position in the arguments.
 * onAttach picks the listener, and onDialogResult reads the arguments back to report the item id,
 * its position and the outcome.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

public class ItemDeleteDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
    static ItemDeleteDialog newInstance(Context source, int requestCode, long itemId, String name, int position) {
        ItemDeleteDialog dialog = new ItemDeleteDialog();
        Builder builder = new Builder(source, requestCode).setTitleResourceReplaced(R.string.delete_item_title, "[item]",
                name == null || name.length() == 0 ? source.getString(R.string.unnamed_item) : name);

        // An empty name gets a separate message string that has no placeholder, so only a real
        // name is put in for "[item]".
        if(name == null || name.length() == 0) {
            builder.setMessage(source.getString(R.string.delete_dialog_noname));
        } else {
            builder.setMessage(source.getString(R.string.delete_dialog_message).replace("[item]", name));
        }//if..else

        builder.setPositiveResource(R.string.button_finish).setNegativeResource(R.string.button_cancel);

        // The id and position ride in the same arguments bundle as the builder settings, so
        // onDialogResult can read them back.
        Bundle args = builder.getArgs();
        args.putLong("DCU.item_id", itemId);
        args.putInt("DCU.prior_state", position);

        dialog.setArguments(args);

        return dialog;
    }

    interface DeleteResultListener {
        void onDeleteResult(long itemId, int priorPosition, boolean result);
    }

    private DeleteResultListener listener8;

    @Override
    public void onAttach(Context source) {
        // The parent fragment wins over the hosting context; if neither implements the interface,
        // the listener stays null and results are dropped.
        if (getParentFragment() instanceof DeleteResultListener) {
            listener8 = (DeleteResultListener) getParentFragment();
        } else if (source instanceof DeleteResultListener) {
            listener8 = (DeleteResultListener) source;
        }//if..else

        super.onAttach(source);
    }

    @Override
    public void onDialogResult(int id,boolean positive,ConfigurableDialogFragment dialog) {
        BaseBundle args = getArguments();

        if( args != null ) {
            DeleteResultListener delegate = listener8;
            if(delegate != null) {
                // The position is passed only when the user declines. Cancelling at position 3
                // yields (id, 3, false), and confirming yields (id, -1, true).
                delegate.onDeleteResult(args.getLong("DCU.item_id"), !positive && args.containsKey("DCU.prior_state")? args.getInt("DCU.prior_state") : -1, positive);
            }//if
        }//if
    }
}
