package com.DorvaNia.rShopping;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provides default implementations and basic helper functions for a {@link com.google.firebase.database.ChildEventListener} associated with
 * a {@link DatabaseSession}.
 *
 * Each event is handed to a background queue, where the derived class decides whether observers of the session's list
 * get notified.
 */
abstract class ItemChildListener implements com.google.firebase.database.ChildEventListener {
  final DatabaseSession session;

  ItemChildListener(@NonNull DatabaseSession session) {
    this.session = session;
  }

  /**
   * Posts the given work to a handler thread.
   */
  private void postToQueue(@NonNull Runnable r) {
    // Every child callback goes through here, so matching and observer notification run on the
    // handler thread rather than inside the database callback.
    HandlerThreads.post2("deficiency terminal copper", r);
  }

  /**
   * Return true if observers should be notified of the given added child.
   */
  abstract boolean matchesName(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String prevName);

  /**
   * Return true if observers should be notified of the given changed child.
   */
  abstract boolean matchesState(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String prevName);

  /**
   * Return true if observers should be notified of the given removed child.
   */
  abstract boolean matchesOrder(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot);

  @Override
  public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
  }

  private void handleChildChanged(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String prevName) {
    if (matchesState(DataSnapshot, prevName)) {
      ObserverRegistry.notifyNow(true, session.uuid);
    }
  }

  @Override
  public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String s) {
  }

  @Override
  public void onChildChanged(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String prevName) {
    postToQueue(() -> handleChildChanged(DataSnapshot, prevName));
  }

  private void handleChildAdded(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String name) {
    if (matchesName(DataSnapshot, name)) {
      ObserverRegistry.notifyNow(true, session.uuid);
    }
  }

  @Override
  public void onChildAdded(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot, @NonNull String name) {
    postToQueue(() -> handleChildAdded(DataSnapshot, name));
  }

  private void handleChildRemoved(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot) {
    if (matchesOrder(DataSnapshot)) {
      ObserverRegistry.notifyNow(true, session.uuid);
    }
  }

  private void handleChildMoved(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot) {
    // A removal is checked by matchesOrder only from the callback handed to
    // PermissionSyncListener.checkReadAccess.
    PermissionSyncListener.checkReadAccess(session.context, session.uuid,
                                           () -> handleChildRemoved(DataSnapshot));
  }

  @Override
  public void onChildRemoved(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot) {
    // Moves are ignored; removals go through handleChildMoved, which wraps handleChildRemoved.
    postToQueue(() -> handleChildMoved(DataSnapshot));
  }

  /**
   * Returns -1 if there was no timestamp or it isn't a Long, otherwise the timestamp.
   */
  long getTimestamp(@NonNull com.google.firebase.database.DataSnapshot DataSnapshot) {
    // A missing child and a non-Long value both give -1, and so does a stored -1, so callers can't
    // tell these apart.
    if (!DataSnapshot.hasChild("timestamp")) {
      return -1;
    }

    Object o = DataSnapshot.child("timestamp").getValue();
    // Only an exact Long counts; a Double or String timestamp gives -1.
    if ((o instanceof Long)) {
      return (Long)o;
    }

    return -1;
  }

  /**
   * Returns true only when the key is listed below and its value passes that key's check;
   * otherwise contentValues is left unchanged.
   */
  private boolean putField(@NonNull ContentValues contentValues, com.google.firebase.database.DataSnapshot DataSnapshot) {
    String key = DataSnapshot.getKey();
    if (key == null) {
      return false;
    }
    Object value = DataSnapshot.getValue();

    switch (key) {
      case "item_name":
      case "item_codes":
      case "item_group":
      case "item_units":
      case "label_name":
      case "notify_uri":
      case "store_address":
      case "latlong":
      case "per_store_aisle":
      case "store_name":
      case "info_text":
        // Text fields are cast, not converted, so a non-String value is skipped
        // here. A null value is stored as null.
        if ((value != null) && !(value instanceof String)) {
          return false;
        }
        contentValues.put(key, (String)value);
        break;

      case "item_quantity2":
        Double d = toDouble(value);
        // The negated test also rejects NaN, so a quantity must be strictly positive; 0 and
        // negatives are dropped.
        if ((d == null) || !(d > 0)) {
          return false;
        }
        // Stored as float, so the double is narrowed.
        contentValues.put(key, d.floatValue());
        break;

      case "per_store_price":
        d = toDouble(value);
        // A price of 0 is allowed; NaN and negatives are rejected.
        if ((d == null) || !(d >= 0)) {
          return false;
        }
        contentValues.put(key, d.floatValue());
        break;

      case "display_order":
        Integer i = toInteger(value);
        if (i == null) {
          return false;
        }
        contentValues.put(key, i);
        break;

      case "per_store_priority":
        i = toInteger(value);
        // Accepts priorities 0 through 5 only.
        if ((i == null) || (i <= -1) || (i >= 6)) {
          return false;
        }
        contentValues.put(key, i);
        break;

      case "item_coupon":
      case "just_when_needed":
      case "just_walking":
      case "notifications":
      case "item_taxable":
      case "labels_in_store":
      case "taxable_default":
        Boolean b = toBoolean(value);
        if (b == null) {
          return false;
        }
        contentValues.put(key, b? 1 : 0);
        break;

      case "item_state":
        i = toInteger(value);
        // Only states 0, 1 and 2 are accepted.
        if ((i == null) || ((i != 0) && (i != 2) && (i != 1))) {
          return false;
        }
        contentValues.put(key, i);
        break;

      default:
        return false;
    }

    return true;
  }

  private Double toDouble(@Nullable Object value) {
    try {
      // Accepts any value whose text parses, such as the Long 3 or the string "2.5"; null ends in
      // a NullPointerException, which gives null.
      return Double.valueOf(value.toString());
    }
    catch (NumberFormatException|NullPointerException xcp) {
      return null;
    }
  }

  private Integer toInteger(@Nullable Object value) {
    try {
      // Integer.valueOf rejects "3.0", so a Double 3.0 from the database gives null and the field
      // is skipped.
      return Integer.valueOf(value.toString());
    }
    catch (NumberFormatException|NullPointerException xcp) {
      return null;
    }
  }

  private Boolean toBoolean(@Nullable Object value) {
    String s = ((value == null) ? "" : value.toString()).trim();

    try {
      // Numbers count as false only when zero: "2" gives true and "0" gives false.
      return Integer.parseInt(s) != 0;
    }
    catch (NumberFormatException|NullPointerException ignored) {
    }

    // Otherwise only "true" or "false" in any case is accepted; "", "yes" and null values give
    // null.
    if ((s.compareToIgnoreCase("true") == 0) || (s.compareToIgnoreCase("false") == 0)) {
      return Boolean.parseBoolean(s);
    }

    return null;
  }

  /**
   * Extracts an item from the given item snapshot.
   * Snapshots with 50 or more properties are skipped.
   * @param dataSnapshot Snapshot of an item
   * @return The new item, a ContentValues to be directly manipulated, or null if there are too many properties or none could be read.
   */
  @Nullable
  ContentValues toContentValues(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {
    ContentValues cv = new ContentValues();

    // A snapshot with 50 or more children returns null without any of its fields being read.
    if (dataSnapshot.getChildrenCount() < 50) {
      boolean added = false;

      for (com.google.firebase.database.DataSnapshot child : dataSnapshot.getChildren()) {
        if (putField(cv, child)) {
          added = true;
        }
      }

      // A non-null result always holds at least one accepted field.
      if (added) {
        return cv;
      }
    }

    return null;
  }
}
