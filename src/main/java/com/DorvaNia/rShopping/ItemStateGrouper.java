package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.DorvaNia.rShopping.Prefs.FeatureFlag;

import java.util.Vector;

/** Groups items by whether they have a coupon (a group) or not (another group). */
class ItemStateGrouper implements HeaderedCursorAdapter.HeaderCounter {
  /**
   * Read once from the first context and shared by all instances. Later instances never reload
   * them.
   */
  private static String labelOn;
  private static String labelOff;

  /** The coupon flag and the item id. */
  private static final String[] columns =
      {"item_coupon", ShoppingContract.itemIdColumn};

  ItemStateGrouper(@NonNull Context context) {
    if (labelOn == null) {
      labelOn = context.getString(R.string.on);
      labelOff = context.getString(R.string.off);
    }
  }

  /** Adds a header and its items to the adapter. */
  private int addGroup(HeaderedCursorAdapter adapter, int headerAt, @NonNull Vector items, int coupon) {
    // Only coupon value 1 gets the "On" label. Every other value gets "Off".
    return adapter.insertHeader(headerAt, items, (coupon == 1 ? labelOn : labelOff));
  }

  /** Sorts items into groups by whether the item has a coupon (label "On") or not (label "Off").
   * All items and their groups are added to the adapter.
   * Returns the index of the last header that was added, or 0 if none was. */
  @Override
  public int addHeaders(HeaderedCursorAdapter adapter, @NonNull DatabaseSession context,
                        long labelId, long storeId, boolean showSelectedItems) {
    BaseCursorQuery cursor = new ItemQuery(
        context.context, context.uuid, labelId, storeId,
        FeatureFlag.RSS_FILTER_NEEDED.isEnabled(context.context),
        FeatureFlag.RSS_FILTER_IN_BASKET.isEnabled(context.context),
        FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(context.context),
        null, null
    );
    // Sort items by their coupon flag.
    cursor.orderBy = SortOrderStore.COUPON_SORT;
    // If the groups are descending then their descending sort order is applied here.
    if (showSelectedItems)
      cursor.orderBy = cursor.orderBy.concat(" DESC");
    Cursor items = cursor.queryWith(context.resolver, columns, null);
    int firstHeaderIndex = 0;
    if (items != null && items.moveToFirst()) {
      // Only an initial capacity; the Vector grows past 400 items.
      final int CAPACITY = 400;
      Vector itemIds = new Vector(CAPACITY);
      int headerIndex = 0;
      // -4 is never a real coupon value and means no group has started yet. The first row replaces
      // it.
      int coupon = -4;
      do {
        final int nextCoupon = items.getInt(0);
        // Any value other than 0 or 1 counts as no coupon.
        final int thisCoupon = nextCoupon == 1 || nextCoupon == 0 ? nextCoupon : 0;
        if (coupon == -4)
          coupon = thisCoupon;
        // When the coupon flag changes, write out the header with all of the old coupon flag's items.
        if (thisCoupon != coupon) {
          final int lastHeaderIndex = addGroup(adapter, headerIndex, itemIds, coupon);
          // A result of -1 keeps the previous header index, so the next group is inserted at the
          // same position.
          if (lastHeaderIndex != -1)
            headerIndex = firstHeaderIndex = lastHeaderIndex;
          // The same Vector is reused for the next group.
          itemIds.clear();
          coupon = thisCoupon;
        }
        // Add each item to the current group.
        itemIds.add(items.getLong(1));
      } while (items.moveToNext());
      // No more headers will be added. Write out the final item list.
      if (itemIds.size() > 0) {
        final int index = addGroup(adapter, headerIndex, itemIds, coupon);
        if (index != -1)
          firstHeaderIndex = index;
      }
    }
    // Closed whether or not any rows were read.
    cursor.close();
    // 0 when there were no rows or every insert returned -1.
    return firstHeaderIndex;
  }
}
