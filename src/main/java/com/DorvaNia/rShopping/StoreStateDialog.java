/*
 * Builds a confirmation dialog for moving a store between states 0, 1 and 2 and reports the user's
 * choice back. newInstance settles the target state and has showStateMessage set the title and a
 * message naming the store. It then saves the store id, source and target in the fragment
 * arguments. onAttach picks a listener, and a confirmed result makes onDialogResult read the
 * arguments back and pass them on.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

public class StoreStateDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
    /**
     * Receives the store id and the source and target states after the user confirms.
     */
    interface StateListener {
        void onStoreStateChanged(long store_id, int from, int to);
    }
    /**
     * Stays null when neither the parent fragment nor the context implements StateListener, and
     * confirmed results are then dropped.
     */
    private StateListener listener2;

    private static final String DSSP_STORE_ID = "DSSP.store_id";
    private static final String DSSP_FROM = "DSSP.state_from";
    private static final String DSSP_TO = "DSSP.state_to";

    private static int showStateMessage(Context context,
                                         ConfigurableDialogFragment.Builder builder,
                                         long store_id, int to) {
        // Store id 0 uses the app name; a null or empty name falls back to the none text.
        String name = store_id != 0
                ? new StoreRecord(new DatabaseSession(context), store_id).getName()
                : context.getString(R.string.app_name);
        if (name == null || name.length() == 0) {
            name = context.getString(R.string.text_none_lc);
        }
        String message;
        int title;
        // Target 0 gives the active wording, 2 the shuttle wording, and any other value the
        // in-basket wording, each with [store] replaced by the name.
        switch (to) {
            case 0:
                message = context.getString(R.string.dialog_confirm_active).replace("[store]", name);
                title = R.string.title_active;
                break;
            case 2:
                message = context.getString(R.string.dialog_confirm_shuttle).replace("[store]", name);
                title = R.string.title_shuttle_only;
                break;
            default:
                message = context.getString(R.string.dialog_confirm_in_basket).replace("[store]", name);
                title = R.string.title_in_basket;
                break;
        }
        builder.setTitleResource(title)
                .setMessage(message);
        // Returns the target unchanged, so newInstance can set the text and assign the target in
        // one step.
        return to;
    }

    static StoreStateDialog newInstance(Context context, int requestCode, long store_id,
                                         int from, int to) {
        StoreStateDialog newFragment = new StoreStateDialog();
        ConfigurableDialogFragment.Builder builder = new ConfigurableDialogFragment.Builder(context, requestCode)
                .setPositiveResource(R.string.dialog_confirm)
                .setNegativeResource(R.string.text_ok);

        // -1 picks the target state from the current one
        if (to == -1)
            switch (from) {
                case 0:
                    to = showStateMessage(context, builder, store_id, 1);
                    break;
                // With the in-basket flag on, source 1 gives target 2 and the shuttle text; with
                // it off, it gives target 0 and the active text.
                case 1:
                    to = showStateMessage(context, builder, store_id,
                            Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context)
                                    ? 2
                                    : 0);
                    break;
                // From 2 the target stays 2 and no title or message is set. A source outside 0 to
                // 2 leaves the target at -1, also with no text.
                case 2:
                    to = 2;
                    break;
            }
        else
            showStateMessage(context, builder, store_id, to);

        // The state keys go into the builder's own argument bundle, so one bundle carries both the
        // dialog setup and the state change.
        Bundle builderBundle = builder.getArgs();
        builderBundle.putLong(DSSP_STORE_ID, store_id);
        builderBundle.putInt(DSSP_FROM, from);
        builderBundle.putInt(DSSP_TO, to);
        newFragment.setArguments(builderBundle);
        return newFragment;
    }

    @Override
    public void onAttach(Context context) {
        // A StateListener from getParentFragment() wins; the context is used only when getParentFragment() is not one.
        if (getParentFragment() instanceof StateListener)
            this.listener2 = (StateListener) getParentFragment();
        else if (context instanceof StateListener)
            this.listener2 = (StateListener) context;
        super.onAttach(context);
    }

    @Override
    public void onDialogResult(int requestCode, boolean confirmed, ConfigurableDialogFragment dialog) {
        if (confirmed) {
            // The values come from the arguments set in newInstance, not from fields.
            BaseBundle bundle = getArguments();
            long store_id = bundle.getLong(DSSP_STORE_ID);
            int from = bundle.getInt(DSSP_FROM);
            int to = bundle.getInt(DSSP_TO);
            if (this.listener2 != null)
                this.listener2.onStoreStateChanged(store_id, from, to);
        }
    }
}
