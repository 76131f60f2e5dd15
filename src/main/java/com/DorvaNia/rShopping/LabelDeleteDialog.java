/*
 * Confirmation dialog for deleting a shopping label. newInstance reads the label's name and item
 * count, picks the message and button texts, and stores the label id and whether a second choice
 * exists in the arguments. onCreateView reads them back and wires the buttons, and a click deletes
 * the label, tells both listeners and dismisses.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LabelDeleteDialog extends ConfigurableDialogFragment {
    /**
     * Found in onAttach, with the parent fragment taking precedence over the host context; stays
     * null if neither implements the listener.
     */
    private ConfirmDialogFragment.ConfirmListener listener10;

    /**
     * Each listener gets its own session, opened when the view is created rather than at click
     * time.
     */
    private View.OnClickListener createClickListener(long labelId, boolean itemsToo) {
        DatabaseSession session = new DatabaseSession(getContext());
        return new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // The first argument is the inverse of itemsToo, so the positive button passes
                // false and the negative button passes true.
                new ShoppingLabel(session, labelId).delete(!itemsToo, true);
                if (listener10 != null) {
                    listener10.onConfirmed(dialogId);
                }
                if (listener != null) {
                    listener.onDialogResult(dialogId, !isCancelled(), LabelDeleteDialog.this);
                }
                dismiss();

            }
        };
    }

    static LabelDeleteDialog newInstance(Context context,
                                         int dlgId, long labelId) {

        DatabaseSession session = new DatabaseSession(context);
        ShoppingLabel label = new ShoppingLabel(session, labelId);
        String name = (label.getName() == null) ? "" : label.getName();
        int count = label.getItemCount();

        // Picks the message by count: 1 gives the one-item text, 0 the empty text, and any other
        // count, such as 5, the plural text.
        int id = count == 1 ? R.string.dlgLabelDelOneField :
                        ((count == 0) ? R.string.dlgLabelDelEmpty :
                                R.string.dlgLabelDelFields);
        String msg = context.getString(id).replace("[label]", name);
        Builder builder = new Builder(context, dlgId)
                .setTitleResourceReplaced(R.string.dlgLabelDelTitle, "[label]", name)
                .setWarningReplaced(msg, "[item_count]",
                        String.valueOf(count));
        if (count == 0) {
            builder.setPositiveResource(R.string.dlgApply)
                    .setNegativeResource(R.string.dlgCancel);
        } else {
            builder.setNegativeResource(R.string.dlgItemOnly)
                   .setPositiveResource(R.string.dlgItemAndLabel);
        }
        Bundle args = builder.getArgs();
        args.putLong("DFL.label_id", labelId);
        // Only a label with items gets a working negative button; for an empty label onCreateView
        // leaves that button without a listener of its own.
        args.putBoolean("DFL.items_too", count != 0);
        LabelDeleteDialog dlg = new LabelDeleteDialog();
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onAttach(Context context) {
        if (getParentFragment() instanceof ConfirmDialogFragment.ConfirmListener) {
            listener10 = (ConfirmDialogFragment.ConfirmListener) getParentFragment();
        } else if (context instanceof ConfirmDialogFragment.ConfirmListener) {
            listener10 = (ConfirmDialogFragment.ConfirmListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        BaseBundle args = getArguments();
        boolean itemsToo = args.getBoolean("DFL.items_too");
        long labelId = args.getLong("DFL.label_id");

        positiveView.setOnClickListener(createClickListener(labelId, true));

        if (itemsToo) {
            negativeView.setOnClickListener(createClickListener(labelId, false));
        }
        return v;
    }
}
