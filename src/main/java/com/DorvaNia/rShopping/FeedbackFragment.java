/*
 * Builds a dialog-style screen from a layout, reads a contact address from one of its text views,
 * and on resume turns an action control into a share button. The button sends a share intent
 * carrying that address. The address is captured in onCreateView, so the click handler registered
 * in onResume depends on that method having run first.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedbackFragment extends BaseFragment
{
    private String contactEmail;
    private View actionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflateDialogWithTitle(
                inflater,
                container,
                R.layout.fragment_feedback,
                null,
                null);

        // Both fields are filled here and read later by the click handler that onResume installs,
        // so they must be set before the fragment resumes.
        actionView = dialogView.findViewById(R.id.button1);
        contactEmail = ((TextView)dialogView.findViewById(R.id.feedback_email_text_view))
                .getText().toString();
        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context activity = getContext();

        // getContext() returns null while the fragment is not attached, so the button is only
        // configured when a context exists to start the share activity from.
        if (activity != null) {
            ButtonBarHelper.showButtonRes(
                    activity,
                    actionView,
                    R.string.label_share,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HapticHelper.performHaptic(v);

                            final Intent intent = ShareIntents.createShareIntent(
                                    activity,
                                    activity.getString(R.string.ui_app_name),
                                    contactEmail);

                            activity.startActivity(intent);
                        }
                    });
        }
    }
}
