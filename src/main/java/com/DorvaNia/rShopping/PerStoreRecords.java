/*
 * Creates TimestampStore instances bound to the per_store table, queries store items joined with
 * their stores, and turns two StoreSummary values into one display line. StoreSummary runs the
 * count/price query and the name query and holds the results. formatSummary only reads those
 * results, choosing templates by item counts, prices and the selected flag. Both the name list and
 * formatSummary use "; " as the separator when the decimal separator is a comma, so the separator
 * cannot be read as part of a price.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Utility methods for generating {@link com.DorvaNia.rShopping.TimestampStore} for the
 * per_store table, including the summary query and matching composed summary strings.
 */
abstract class PerStoreRecords {

    /**
     * The value from item.getTable() fills the storeUuid slot of createForStore.
     */
    static TimestampStore createForStoreItem( DatabaseSession db_session, StoreRecord item,
                                              ContentValues args ) {
        return createForStore( db_session, item.getTable(), args );
    }

    static TimestampStore createForStore( DatabaseSession db_session, String storeUuid,
                                          ContentValues args ) {
        return new TimestampStore( "per_store", db_session,
                "[UUID]", storeUuid, args );
    }

    /**
     * createForUuid and createForRecord differ only in the store key: the literal "[UUID]", or the
     * item's store UUID. Both take the column and table from the item.
     */
    static TimestampStore createForUuid( ShoppingItem item, ContentValues args ) {
        return createForStoreKey( item, "[UUID]", args );
    }

    static TimestampStore createForRecord( ShoppingItem item, ContentValues args ) {
        return createForStoreKey( item, item.getStoreUuid(), args );
    }

    static TimestampStore createForStoreKey( ShoppingItem item, String storeKey, ContentValues args ) {
        return new TimestampStore( "per_store", item.getColumn(),
                item.getTable(), storeKey, args );
    }

    /**
     * Create the store item Cursor based on the provided store uuid or row id.
     *
     * @param resolver   workspace.
     * @param uuid       store universal id, may be null.
     * @param id         store row id.
     * @param projection columns to be returned.
     * @return new Cursor.
     */
    static Cursor queryStoreItems( ContentResolver resolver, String uuid, long id,
                                   String[] projection ) {
        // The URI carries both the UUID and the row id, with 0 as the middle id, and then gains
        // the per-store/store join option. Rows come back sorted by store display order, highest
        // first.
        Uri store_item_uri = PerStoreTable.tableUriWithIds( uuid, 0L, id );
        store_item_uri =
                ShoppingContract.appendQueryOptions( store_item_uri,
                        ShoppingContract.perStoreStoreJoin, null, null );
        return resolver.query( store_item_uri, projection, null, null,
                ShoppingContract.storeDisplayOrderColumn.concat( " desc" ) );
    }

    /**
     * Build the display string from two summaries, one for the displayed store and one for
     * the other selected store.
     *
     * @param context            workspace.
     * @param mainStoreSummary   summary for the displayed store.
     * @param secondStoreSummary summary for the other store, may be empty with zero counts.
     * @param selected           true for the long form with item counts and names.
     * @return composed summary suitable for display.
     */
    static String formatSummary( Context context, StoreSummary mainStoreSummary,
                                 StoreSummary secondStoreSummary,
                                 boolean selected ) {
        StringBuilder summary = new StringBuilder( 100 );
        Amount amount = new Amount( 0.0 );
        String delimiter;
        if (  Amount.getDecimalSeparator( context ) == ',' ) {
            delimiter = "; ";
        } else {
            delimiter = ", ";
        }

        // Two cases, either 1 or 2 summaries are displayed.
        if ( mainStoreSummary.itemCount == 0 ) {

            // With an empty displayed store, text appears only in two cases. If the other store
            // has items, the result is the empty-store message plus that store's price when
            // positive. Otherwise, when selected, it is the empty-located message. In all other
            // cases the result is an empty string.
            if ( secondStoreSummary.itemCount != 0 ) {
                // No items in the displayed store, but the other store has some.

                summary.append( context.getString( R.string.main_screen_empty_selected_store ) );

                if ( secondStoreSummary.totalPrice > 0 ) {
                    summary.append( " " );
                    String priceLabel = context.getString( R.string.main_screen_price )
                            .replace( "[price]", amount.setValue( secondStoreSummary.totalPrice ).formatCurrency(
                                    context ) );
                    summary.append( priceLabel );
                }

            } else if ( selected ) {

                // No items in either store.
                summary.append( context.getString( R.string.main_screen_empty_located_store ) );

            }

        } else {
            // Case 1 or 2 "<n> item(s)", "<n> item(s) for $<p.pp>"

            if ( secondStoreSummary.itemCount != 0 ) {
                //  Count the other store's items first

                if ( selected ) {

                    // Item total for other store.
                    if ( secondStoreSummary.itemCount > 1 ) {
                        // More than one item gives the count template; exactly one gives the name
                        // template, where itemNames holds that single name.
                        summary.append(
                                context.getString( R.string.main_screen_item_summary_selected_store )
                                        .replace( "[item_count]",
                                                String.valueOf( secondStoreSummary.itemCount ) ) );
                    } else {
                        // only one item in the other store
                        summary.append(
                                context.getString( R.string.main_screen_item_name_selected_store )
                                        .replace( "[item]",
                                                secondStoreSummary.itemNames )
                                        .replace( "[item_count]",
                                                String.valueOf( secondStoreSummary.itemCount ) ) );
                    }

                    // When selected, the other store's price follows its count after a space. When
                    // not selected, only the short price label is shown, and nothing at all when
                    // the price is 0.
                    if ( secondStoreSummary.totalPrice > 0 ) {
                        summary.append( " " );
                        String priceLabel = context.getString( R.string.main_screen_price )
                                .replace( "[price]", amount.setValue( secondStoreSummary.totalPrice ).formatCurrency(
                                        context ) );
                        summary.append( priceLabel );
                    }

                } else if ( secondStoreSummary.totalPrice > 0 ) {
                    // Short label for price only
                    String priceLabel = context.getString( R.string.main_screen_short_price )
                            .replace( "[price]", amount.setValue( secondStoreSummary.totalPrice ).formatCurrency(
                                    context ) );
                    summary.append( priceLabel );
                }

            }

            if ( selected ) {
                // Case 1 or 2, "; displayed store item summary".

                if ( summary.length() > 0 ) {
                    // The delimiter is added only when the other store has already written text,
                    // so the displayed store's part never starts with a separator.
                    summary.append( delimiter );
                }
                if ( mainStoreSummary.itemCount > 1 ) {

                    summary.append(
                            context.getString( R.string.main_screen_item_summary_displayed_store )
                                    .replace( "[item_count]",
                                            String.valueOf( mainStoreSummary.itemCount ) ) );

                } else {

                    summary.append(
                            context.getString( R.string.main_screen_item_name_displayed_store )
                                    .replace( "[item]",
                                            mainStoreSummary.itemNames )
                                    .replace( "[item_count]",
                                            String.valueOf( mainStoreSummary.itemCount ) ) );

                }
            }

            // Displayed store price
            if ( mainStoreSummary.totalPrice > 0 ) {

                // The selected form appends " <price>" to the count text. The unselected form uses
                // the short_price_existing template after a delimiter when text comes before it,
                // or the item_short_price template alone.
                if ( selected ) {
                    // " $<p.pp>"
                    if ( summary.length() > 0 ) {
                        summary.append( " " );
                    }
                    String priceLabel = context.getString( R.string.main_screen_price )
                            .replace( "[price]", amount.setValue( mainStoreSummary.totalPrice ).formatCurrency(
                                    context ) );
                    summary.append( priceLabel );

                } else {

                    if ( summary.length() > 0 ) {
                        // "; $<p.pp> displayed"
                        summary.append( delimiter );
                        String priceLabel = context.getString( R.string.main_screen_short_price_existing )
                                .replace( "[price]", amount.setValue( mainStoreSummary.totalPrice ).formatCurrency(
                                        context ) );
                        summary.append( priceLabel );

                    } else {
                        // "$<p.pp>"
                        String priceLabel = context.getString( R.string.main_screen_item_short_price )
                                .replace( "[price]", amount.setValue( mainStoreSummary.totalPrice ).formatCurrency(
                                        context ) );
                        summary.append( priceLabel );

                    }

                }

            }

            // Names are listed only for several items, since a single item's name is already in
            // the name template. The dash form follows a price; the parenthesised form is used
            // when there is no price. Example: 3 items, total 12.50, selected, no other store
            // gives the count text, a space, the price label, then " – " and the names.
            if ( selected && mainStoreSummary.itemCount > 1 ) {
                // " – item names"
                // " (item names)"
                if ( mainStoreSummary.totalPrice > 0 ) {
                    summary.append( " – ".concat( mainStoreSummary.itemNames ) );
                } else {
                    summary.append( " (".concat( mainStoreSummary.itemNames ).concat( ")" ) );
                }
            }

        }

        return summary.toString();
    }

    /**
     * Holds the item count, the total price including taxes, and a delimited list of up to seven
     * names for one store. The no-argument constructor gives zero counts, a zero price and an
     * empty name list.
     */
    static class StoreSummary {

        final int itemCount;
        double totalPrice;
        final String itemNames;

        StoreSummary() {
            itemCount = 0;
            totalPrice = 0.0;
            itemNames = "";
        }

        /**
         * itemQuery and nameQuery may each be null, which leaves the count and price at 0 or the
         * names empty. itemCount is set before the name query runs, because it decides whether the
         * ellipsis is added.
         */
        StoreSummary( Context context, BaseCursorQuery itemQuery, BaseCursorQuery nameQuery ) {
            ContentResolver resolver = context.getContentResolver();

            // Query for summary and compute price + tax
            if ( itemQuery != null ) {
                // Column 0 is read as the item count and column 1 as the price sum. Column 2 is
                // the amount taxed at RSS_TAX_PERCENTAGE, and column 3 the amount taxed at
                // RSS_TAX_PERCENTAGE_BASE.
                Cursor cursor = itemQuery.query( resolver );

                if ( cursor.moveToFirst() ) {
                    itemCount = cursor.getInt( 0 );
                    double price = cursor.getDouble( 1 );

                    double taxTotal = cursor.getDouble( 2 );
                    double basePrice = cursor.getDouble( 3 );

                    // Tax on the taxable amounts, rounded to cents.
                    if ( taxTotal > 0 ) {
                        // The rate is a percentage: tax = (int)(amount × rate + 0.5) / 100,
                        // rounded to whole cents. Example: 10.00 at 8.25 gives 82.5 + 0.5 = 83, so
                        // 0.83 is added. A zero or negative amount adds nothing.
                        price += (double) ( (int) ( taxTotal
                                * Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.getFloat( context ) + 0.5 )
                                / 100.0F );
                    }

                    if ( basePrice > 0 ) {
                        price += (int) ( basePrice
                                * Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.getFloat( context ) + 0.5 )
                                / 100.0F;
                    }

                    this.totalPrice = price;
                } else {
                    itemCount = 0;
                    totalPrice = 0.0;
                }
                // The query object is closed after its cursor is read, whether or not a row was
                // found.
                itemQuery.close();

            } else {
                itemCount = 0;
                totalPrice = 0.0;
            }

            // Query for up to 7 summary item names

            if ( nameQuery != null ) {
                // The row limit "7" caps the names read, and when itemCount exceeds 7 a delimiter
                // and "…" are appended. Null or empty names are shown as the main_screen_no_name
                // text. An itemCount of exactly 7 gets no ellipsis.
                Cursor cursor = nameQuery.queryWith( resolver, nameQuery.projection,
                        String.valueOf( 7 ) );
                if ( cursor.moveToFirst() ) {

                    String delimiter;
                    if (  Amount.getDecimalSeparator( context ) == ',' ) {
                        delimiter = "; ";
                    } else {
                        delimiter = ", ";
                    }

                    StringBuilder nameList = new StringBuilder( 80 );
                    do {
                        if ( nameList.length() > 0 ) {
                            nameList.append(  delimiter );
                        }
                        String itemName = cursor.getString( 0 );
                        if ( itemName == null || itemName.length() == 0) {
                            itemName = context.getString( R.string.main_screen_no_name );
                        }
                        nameList.append( itemName );
                    } while ( cursor.moveToNext() );
                    if ( itemCount > 7 ) {
                        nameList.append( delimiter );
                        nameList.append( "…" );
                    }
                    this.itemNames = nameList.toString();
                } else {
                    this.itemNames = "";
                }
                nameQuery.close();
            } else {
                this.itemNames = "";
            }
        }
    }

}
