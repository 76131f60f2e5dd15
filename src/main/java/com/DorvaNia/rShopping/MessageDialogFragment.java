/*
 * A dialog fragment that shows a title, an HTML message with clickable web links, and a single
 * button. All texts arrive as string resource ids in the argument bundle. The title is applied
 * when the view is created, and the message and button are applied in onResume. Pressing the
 * button dismisses the dialog and, if the host activity implements DialogResultListener, passes
 * the dialog id back to it.
 */
package com.DorvaNia.rShopping;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class MessageDialogFragment extends BaseFragment {
    /**
     * A secMessageId of 0 means there is no second part. No button text is stored, so the button
     * falls back to R.string.ok.
     */
    static MessageDialogFragment newInstance(int dialogId, int titleId, int messageId, int secMessageId) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("DW.dialog_id", dialogId);
        args.putInt("DW.title_text", titleId);
        args.putInt("DW.message_text", messageId);
        args.putInt("DW.secondary_message", secMessageId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Uses fixed error texts and a close button. The secondary message key is left unset, so
     * getInt returns 0 and only the main message is shown.
     */
    static MessageDialogFragment newInstanceWithDefaults(int dialogId) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("DW.dialog_id", dialogId);
        args.putInt("DW.title_text", R.string.dialog_upgrade_error_title);
        args.putInt("DW.message_text", R.string.upgrade_firebase_message);
        args.putInt("DW.button_text", R.string.close);
        frag.setArguments(args);
        return frag;
    }

    interface DialogResultListener {
        void onDialogButton(int dialogId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args  = getArguments();
        // Relies on the arguments set by one of the factories above.
        return inflateDialogWithTitle(inflater, container, R.layout.fragment_message_dialog, Prefs.resolveString(getActivity(), args.getInt("DW.title_text")), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle args = getArguments();
        View root = getView();
        FragmentActivity activity = getActivity();
        if (args != null && root != null && activity != null) {
            TextView message = root.findViewById(R.id.message_dialog_text);
            String pref1 = Prefs.resolveString(activity, args.getInt("DW.message_text"));
            // The secondary text is appended directly with no separator, so any spacing has to be
            // part of the resource strings.
            String text = args.getInt("DW.secondary_message") != 0
                    ? pref1.concat(Prefs.resolveString(activity, args.getInt("DW.secondary_message")))
                    : pref1;
            message.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setAutoLinkMask(Linkify.WEB_URLS);
            message.setLinksClickable(true);
            // Without a navigation icon, the button bar is the dialog's only way out.
            toolbar.setNavigationIcon(null);
            // The button text defaults to R.string.ok when the arguments carry no
            // "DW.button_text".
            ButtonBarHelper.showButtonRes(activity, root.findViewById(R.id.button_bar), args.getInt("DW.button_text", R.string.ok), new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The dialog is dismissed before the host is notified, and the host activity
                    // is fetched again at click time.
                    dismissRunnable.run();
                    FragmentActivity host = getActivity();
                    if (host instanceof DialogResultListener) {
                        ((DialogResultListener) host).onDialogButton(args.getInt("DW.dialog_id"));
                    }
                }
            });
        }
    }
}
