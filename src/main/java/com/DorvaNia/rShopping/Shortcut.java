/*
 * Builds a launcher shortcut for a list, or for one store in that list when storeUuid is given;
 * the shortcut id is the store uuid if present and the list uuid otherwise. A store shortcut uses
 * the store name and photo thumbnail and opens ItemChoose for editing that store's items. A list
 * shortcut uses the list name and the list's theme image and opens the store chooser. Null is
 * returned when no label can be found.
 */
package com.DorvaNia.rShopping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;

import java.util.UUID;

// Builds launcher shortcuts for a list or a store.

public class Shortcut extends ItemUpdate {

    private static final String[] LIST_PROJECTION = new String[] {
            "list_name"                                 // 0
    };

    static ShortcutInfo createShortcutInfo( Context context, String listUuid, String storeUuid ) {

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder( context, storeUuid != null ? storeUuid : listUuid );

        DatabaseSession session = new DatabaseSession( context, listUuid );
        String label;
        Intent runService = null;
        Icon icon;

        BitmapFactory.Options options = new BitmapFactory.Options();
        int iconSize = ( int ) context.getResources().getDimension( R.dimen.shortcut_icon_size );
        options.outWidth = iconSize;
        options.outHeight = iconSize;
        // The list's theme image is the fallback icon in both branches.
        Bitmap defaultImage = BitmapFactory.decodeResource( context.getResources(),
                ListCursorProvider.themeResourceFromContext( context, listUuid ), options );

        if ( storeUuid != null ) {
            StoreRecord store = new StoreRecord( session, UUID.fromString( storeUuid ) );
            label = store.getName();
            // A blank store name falls back to the new-store string.
            if ( label == null || label.length() == 0 ) label = context.getString( R.string.menu_new_store );

            Bitmap storeImage;
            // The store photo is used only when the store has an info record and a 320 by 320
            // thumbnail can be read; otherwise the theme image is wrapped as an adaptive icon.
            if ( store.getInfoId() != 0
                    && ( storeImage = new ShopImageStore( context, new ItemInfoRecord(
                    session, store, store.getInfoId() ) ).createThumbnail( 320, 320 ) ) != null )
                icon = Icon.createWithBitmap( storeImage );
            else icon = null;

            if ( icon == null ) icon = Icon.createWithAdaptiveBitmap( defaultImage );

            /// Opens the store's items directly.
            runService = Intent.makeRestartActivityTask( new ComponentName( context, ItemChoose.class ) );
            runService.setAction( Intent.ACTION_EDIT );
            // These extras carry the list and store uuids to ItemChoose.
            runService.putExtra( "DB_UUID", listUuid );
            runService.putExtra( "ICAI_STORE_UUID", storeUuid );

        } else {
            /// Opens the list's store chooser.
            runService = StoreLabelChoose.createRestartIntent( context, listUuid, null );
            Cursor dbListCursor = session.resolver.query( ListCursorProvider.buildListUri( listUuid, null ),
                    LIST_PROJECTION, null, null, null );
            // A failed query produces no shortcut.
            if ( dbListCursor == null ) return null;

            // The label stays null when the list row is missing, which makes the method return
            // null below; an empty name falls back to the default list name.
            label = null;
            if ( dbListCursor.moveToFirst() ) {
                label = dbListCursor.getString(0 );
                if ( label == null || label.length() == 0 ) label = context.getString( R.string.default_list );
            }

            icon = Icon.createWithAdaptiveBitmap( defaultImage );
            dbListCursor.close();

            runService.putExtra( "slci_search_global", true );
            runService.putExtra( "DB_UUID", listUuid );
        }

        if ( label == null ) return null;
        return builder.setShortLabel( label ).setIcon( icon ).setIntent( runService ).build();
    }

}
