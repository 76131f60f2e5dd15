/*
 * Merge confirmation dialog for an aisle or group name. The factories build title and message
 * naming the target, then add both the source and target names to the same argument bundle. At
 * attach time it picks a listener, and on OK it reports the dialog id with the stored pair. If no
 * listener was found, OK does nothing.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

public class EditAisleGroupDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
    static final String FROM = "DGEA_FROM_STRING";
    static final String TO = "DGEA_TO_STRING";
    private OnPairEditedListener listener3;

    static EditAisleGroupDialog newAisleDialog(Context context, int messageId, String from, String to) {
        return createDialog(context, messageId, R.string.dgea_aisle, R.string.dgea_aisle_instruction
                , "[aisle]", from, to);
    }

    static EditAisleGroupDialog newGroupDialog(Context context, int messageId, String from, String to) {
        return createDialog(context, messageId, R.string.dgea_group, R.string.dgea_group_instruction
                , "[group]", from, to);
    }

    private static EditAisleGroupDialog createDialog(Context context
            , int messageId, int category, int instruction, String placeholder, String from, String to) {
        EditAisleGroupDialog result = new EditAisleGroupDialog();
        // Only the target name appears in the title and message; the source name travels in the
        // arguments alone, so both names survive recreation with the fragment.
        Bundle args = new Builder(context, messageId)
                .setTitleResourceReplaced(category, placeholder, to)
                .setMessageResourceReplaced(instruction, placeholder, to)
                .setPositiveResource(R.string.dgea_merge)
                .setNegativeResource(R.string.action_dismiss)
                .getArgs();
        args.putString(FROM, from);
        args.putString(TO, to);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        // The getParentFragment() listener takes precedence over the host context. If neither implements
        // OnPairEditedListener, OK does nothing.
        if (getParentFragment() instanceof OnPairEditedListener) {
            listener3 = (OnPairEditedListener) getParentFragment();
        } else if (context instanceof OnPairEditedListener) {
            listener3 = (OnPairEditedListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDialogResult(int messageId, boolean ok, ConfigurableDialogFragment dialog) {
        // Cancelling, or having no listener, ends without a callback.
        if (ok && listener3 != null) {
            final Bundle args = getArguments();
            listener3.onPairEdited(dialogId, args.getString(FROM), args.getString(TO));
        }
    }

    interface OnPairEditedListener {
        void onPairEdited(int messageId, String fromValue, String toValue);
    }
}
