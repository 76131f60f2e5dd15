package com.DorvaNia.rShopping;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one row of the settings search results and binds it to a feature flag: its title, the name
 * of the page it lives on, and a detail line. A tap on the icon or detail shows the row pressed
 * and then clicks it. The row's own click collapses the search and opens the flag's page.
 */
class SettingSearchRowHolder extends RecyclerView.ViewHolder {
    private final View rowView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView detailView;
    private final ImageView iconView;
    private final View.OnClickListener clickListener;
    private final ColorStateList tintColors;

    SettingSearchRowHolder(View rowView, ThemeColors themeColors) {
        super(rowView);
        // This field is the inner background view, not the root view handed to super; press state
        // and clicks go to it.
        this.rowView = rowView.findViewById(R.id.CIPVH_MAIN_BGND);
        iconView = rowView.findViewById(R.id.cipvh_image);
        titleView = rowView.findViewById(R.id.CIPVH_TITLE_TEXT);
        subtitleView = rowView.findViewById(R.id.CIPVH_SUBTITLE_TEXT);
        detailView = rowView.findViewById(R.id.CIPVH_DETAIL_TEXT);
        detailView.setTextColor(themeColors.hintColor);
        tintColors = ColorStateList.valueOf(themeColors.hintColor);
        // Visibility is set once here because bind never changes it.
        rowView.findViewById(R.id.CIPVH_SECONDARY_BGND).setVisibility(View.GONE);
        subtitleView.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.VISIBLE);
        // One listener is reused across every bind.
        clickListener = this::onRowPressed;
    }

    private void finishPress() {
        rowView.setPressed(false);
        // performClick fires the row listener set in bind, so icon and detail taps reach
        // selectPage the same way a row tap does.
        rowView.performClick();
    }

    // Shows the row pressed briefly, then clicks it
    private void onRowPressed(View v) {
        rowView.setPressed(true);
        // The pressed state stays visible for 250 ms before the click.
        v.postDelayed(this::finishPress, 250);
    }

    void bind(final PreferencesActivity parent, Resources appRes,
              Prefs.FeatureFlag flag, int position, String timeStamp) {
        titleView.setText(appRes.getText(flag.titleRes));
        // The detail uses the timestamp first, then uncheckedTitle when it is not 0, else empty
        // text; it is set on every bind so a reused holder shows no stale text.
        if (timeStamp != null)
            detailView.setText(timeStamp);
        else if (flag.uncheckedTitle != 0)
            detailView.setText(appRes.getString(flag.uncheckedTitle));
        else
            detailView.setText("");
        SettingViewHolder.bindIcon(iconView, tintColors, flag.iconRes);
        iconView.setOnClickListener(clickListener);
        detailView.setOnClickListener(clickListener);
        // position indexes pageIds and must be within its length.
        subtitleView.setText(PreferencesActivity.pageIds[position]);
        rowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                // The debounce logic runs first. selectPage then runs 250 ms later, once
                // searchController has collapsed.
                super.onClick(view);
                view.postDelayed(() -> parent.searchController.collapse(() ->
                        parent.selectPage(position, flag)), 250);
            }
        });
    }
}
