/*
 * Confirmation dialog that shows a text listing for a store and label and, on the positive answer,
 * starts a share intent with that text. newInstance has ShoppingItem.buildDescription fill a
 * StringBuilder. Its return value is kept as the subject under "DSSL.subject", and the trimmed
 * text becomes the dialog message. onDialogResult, from the DialogListener interface the class
 * implements, sends subject and message.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ShareListDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {

    /**
     * Fragments need a public no-argument constructor so the system can re-create them;
     * newInstance supplies the arguments.
     */
    public ShareListDialog() {
    }

    static ShareListDialog newInstance(Context context, int dialogId, long storeId, long labelId) {
        StringBuilder builder = new StringBuilder(1024);
        String subject = ShoppingItem.buildDescription(new DatabaseSession(context), builder, storeId, labelId);

        Bundle args = new ConfigurableDialogFragment.Builder(context, dialogId)
                .setTitleResource(R.string.send_list_label)
                .setMessage(builder.toString().trim())
                .setPositiveResource(R.string.share_list_text)
                .getArgs();
        args.putString("DSSL.subject", subject);

        ShareListDialog fragment = new ShareListDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDialogResult(int dialogId, boolean ok, ConfigurableDialogFragment dialog) {
        // A negative answer does nothing, and a missing context or arguments also skip sharing.
        if (ok) {
            Context context = getContext();
            if (context != null) {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    String subject = bundle.getString("DSSL.subject");
                    // message is the inherited field, not the trimmed text kept in the arguments.
                    Intent intent = ShareIntents.createShareIntent(context, subject, message);
                    context.startActivity(intent);
                }
            }
        }
    }
}
