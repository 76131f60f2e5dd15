/*
 * Shows a dialog with the store name as a tinted header and a button that opens a system chooser
 * for the share intent given to newInstance. The click handler starts the chooser and then
 * dismisses the dialog, but only while instance state has not been saved. The resumed field tracks
 * this: onSaveInstanceState sets it and onResume clears it.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class StoreShareFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Set in onSaveInstanceState and cleared in onResume; when false at click time, dismiss runs after the chooser is started.
     */
    private boolean resumed;

    /**
     * The intent and name go into fragment arguments rather than fields so they survive the system
     * recreating the fragment.
     */
    static StoreShareFragment newInstance(Intent sendIntent, String storeName) {
        StoreShareFragment f = new StoreShareFragment();
        Bundle args = new Bundle();
        args.putParcelable("DN_ARG_INTENT", sendIntent);
        args.putString("DN_ARG_STORE_NAME", storeName);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        ThemeColors colors = ThemeColors.apply(context);
        View v = inflater.inflate(R.layout.configured_share, container, false);
        Bundle args = getArguments();
        final ImageButton shareButton = v.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (args != null) {
                    try {
                        // If no activity matches, the chooser start fails and the exception is
                        // ignored; the dismiss check below still runs.
                        StoreShareFragment.this.startActivity(Intent.createChooser((Intent) args.getParcelable("DN_ARG_INTENT"), StoreShareFragment.this.getString(R.string.shop_list_is_shared)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                // Skipping dismiss once state is saved avoids a fragment transaction that the
                // FragmentManager rejects after onSaveInstanceState.
                if (!StoreShareFragment.this.resumed) {
                    StoreShareFragment.this.dismiss();
                }
            }
        });

        final TextView header = v.findViewById(R.id.share_header);
        // A missing argument bundle, a null name or an empty name all fall back to the
        // share_store_name string.
        String storeName = (args != null) ? args.getString("DN_ARG_STORE_NAME") : getString(R.string.share_store_name);
        if (storeName == null || storeName.length() == 0)
            storeName = getString(R.string.share_store_name);
        header.setText(storeName);
        header.setTextColor(colors.tintColor);

        // Use feature flag
        if (Prefs.FeatureFlag.RSS_LOCKSCREEN_OVERRIDE.isEnabled(context))
            shareButton.postDelayed(shareButton::performClick, 1000L);

        return v;
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume, so a click after the fragment returns to the foreground
        // dismisses again.
        this.resumed = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        this.resumed = true;
        super.onSaveInstanceState(bundle);
    }
}
