/*
 * Holds one section-header row of a RecyclerView. The constructor sizes the description text from
 * preferences and colours the top and bottom rules and the background from the cached ThemeColors.
 * bind fills in the header text from the adapter for a given position.
 */
package com.DorvaNia.rShopping;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class SectionHeaderHolder extends RecyclerView.ViewHolder {

    private final TextView descriptionView;

    SectionHeaderHolder( View itemView ) {
        super( itemView );
        descriptionView = itemView.findViewById( R.id.item_description );
        descriptionView.setTextSize(
                Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize( itemView.getContext(), false ) );

        ThemeColors colors = ThemeColors.getOrCreate( itemView.getContext() );

        // Lines above and below the header.
        int lineColor = computeTintColor( colors );
        View headerPadding = itemView.findViewById( R.id.header_top_padding );
        headerPadding.setBackgroundColor( lineColor );
        headerPadding = itemView.findViewById( R.id.header_bottom_padding );
        headerPadding.setBackgroundColor( lineColor );

        // Header background.
        itemView.setBackgroundColor( colors.backgroundColor );
    }

    /**
     * Divider color of the palette, with alpha 221 when {@code dark} is false.
     */
    static int computeTintColor( ThemeColors colors ) {
        // In light mode the divider's alpha of 51 is replaced by 221 with the same RGB, so the
        // rules become more opaque. In dark mode the divider color is used as is, with alpha 34.
        int tint;
        if ( colors.dark ) {
            tint = colors.dividerColor;
        } else {
            tint = colors.dividerColor;
            tint = Color.argb( 221, Color.red( tint ), Color.green( tint ), Color.blue( tint ) );
        }
        return tint;
    }

    void bind( HeaderedCursorAdapter adapter, int position ) {
        descriptionView.setText( adapter.getHeaderText( position ) );
    }

}
