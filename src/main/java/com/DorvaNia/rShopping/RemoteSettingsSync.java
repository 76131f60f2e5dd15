package com.DorvaNia.rShopping;

import androidx.annotation.NonNull;

import com.DorvaNia.rShopping.DatabasePreferences.PreferenceEditor;
import com.DorvaNia.rShopping.Prefs.FeatureFlag;

/** Listens for changes to the settings of a list in the cloud and writes them to the local preferences.
 *  When the list is removed from the cloud, its child records are removed as well. */
class RemoteSettingsSync extends ItemChildListener {
  /** Preferences stored and retrieved from the cloud. */
  final static FeatureFlag[] settingKeys = {
      FeatureFlag.RSS_APPLICATION_THEME,
      FeatureFlag.RSS_APPLICATION_THEME_LIGHT,
      FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM,
      FeatureFlag.RSS_BARCODE_SEARCH_ONLINE,
      FeatureFlag.RSS_BARCODE_SEARCH_ONLINE,
      FeatureFlag.RSS_CLOUD_NAME_IN_NOTE,
      FeatureFlag.RSS_DB_NAME,
      FeatureFlag.RSS_DECIMAL_PRICES,
      FeatureFlag.RSS_IN_BASKET_ALLOWED,
      FeatureFlag.RSS_ITEMEDIT_GROUP,
      FeatureFlag.RSS_MOVE_BUTTON_ITEM,
      FeatureFlag.RSS_MOVE_BUTTON_STORE,
      FeatureFlag.RSS_NEW_ITEMS,
      FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST,
      FeatureFlag.RSS_ONE_TAP_PRIORITY,
      FeatureFlag.RSS_NEW_STORE_LABELS_IN_STORE,
      FeatureFlag.RSS_NEW_STORE_TAXABLE_DEFAULT,
      FeatureFlag.RSS_WARN_PRICE,
      FeatureFlag.RSS_WARN_PRIORITY,
      FeatureFlag.RSS_TAX_PERCENTAGE,
      FeatureFlag.RSS_TAX_PERCENTAGE_BASE
  };

  /** Names of child nodes removed from the cloud. */
  private final static String CHILD_ITEM = "item";
  private final static String CHILD_ITEM_LABEL = "item_label";
  private final static String CHILD_LABEL = "label";
  private final static String CHILD_PER_STORE = "per_store";
  private final static String CHILD_STORE = "store";

  /** All listeners for changes in cloud data. */
  private SyncListeners dbListener;

  /** Sync state of the list node: its cloud path and the newest timestamp seen. */
  private final TimestampStore prefs;

  /**
   * The list store is built with no parent path, so the cloud path is null until this list has
   * been put in the cloud; nothing is attached in that case.
   */
  RemoteSettingsSync(DatabaseSession database) {
    super(database);
    prefs = new TimestampStore("list", database, null, null);
    // Only listen for remote changes if this uuid is in the cloud.
    String dbPath = prefs.getKeyFor(database.context, null);
    if (dbPath != null) {
      com.google.firebase.database.FirebaseDatabase.getInstance().getReference(dbPath).addChildEventListener(this);
    }
  }

  /** Gets the value of the data snapshot as a string. */
  private String valueToString(@NonNull com.google.firebase.database.DataSnapshot item) {
    Object obj = item.getValue();
    return obj == null ? "" : obj.toString();
  }

  /** Removes all remote records for a database table. */
  private void clearRemoteNode(final String table) {
    // Each table's store is keyed by this list's id, so only this list's records for that table
    // are addressed. A table with no cloud path is skipped.
    TimestampStore tableStore = new TimestampStore(table, prefs.id, null, null);
    String tabelPath = tableStore.getKeyFor(session.context, null);
    if (tabelPath != null) {
      com.google.firebase.database.FirebaseDatabase.getInstance().getReference(tabelPath).setValue(null);
    }
  }

  /** Tells list adapters to reload. */
  private void notifyChanged() {
    rShoppingProvider.notifyContext(
        session.context, ItemProviderHandler.itemUri(prefs.id));
  }

  /* Creates the listeners on first use, then handles the child as a change. */
  @Override
  public boolean matchesName(@NonNull com.google.firebase.database.DataSnapshot data, String child) {
    // Each listener needs only to be made once.
    if (dbListener == null) {
      // Built on the first callback rather than in the constructor, so creating this object
      // attaches no table listeners. unregister resets this to null, so a later callback builds
      // them again.
      dbListener = new SyncListeners(session, com.google.firebase.database.FirebaseDatabase.getInstance());
    }
    // Handle the child object as if its name is already known.
    return matchesState(data, child);
  }

  /** Update preferences. Names and types must match those stored. Return true if any preference was
   * changed. */
  @Override
  public boolean matchesState(@NonNull com.google.firebase.database.DataSnapshot data, String name) {
    final String uuid = prefs.id;

    // Ignore unexpected data. Ignore data that is not newer than what was already seen.
    if (!"settings".equals(data.getKey()) || !prefs.isNewer(session.context, uuid, getTimestamp(data))) {
      return false;
    }
    // The settings have a name and typed value.
    // Per database properties, and all properties of the current database, are written directly.
    // Other properties are written with a preference editor.
    PreferenceEditor editor = null;
    // Set for every recognised, non-theme setting, even when the stored value already equals the
    // new one.
    boolean isModified = false;
    // Get the name and value of each child node of the settings node.
    for (com.google.firebase.database.DataSnapshot setting :
        (Iterable<com.google.firebase.database.DataSnapshot>) data.getChildren()) {
      // Only update properties for which there is a key.
      // Appearance properties are not taken from the cloud.
      FeatureFlag match = Prefs.find(setting.getKey(), settingKeys);
      // Theme keys are in settingKeys so Prefs.find recognises them, but any key starting with
      // "ApplicationTheme" is always skipped here.
      if (match == null ||
          match.key.startsWith("ApplicationTheme")) {
        // The name is not known or is deliberately excluded.
      } else if (match.perDatabase || uuid.equals(FeatureFlag.RSS_DB_UUID.getString(session.context))) {
        // Database preferences do not need the availability of a preference editor.
        if (Prefs.hasChoices(match) || match.defaultValue instanceof String ||
            match.defaultValue instanceof Float) {
          // Float settings are written as text, like strings. A null cloud value is written as "".
          match.put(session.context, valueToString(setting)).apply();
        } else if (match.defaultValue instanceof Integer) {
          // Integer.valueOf throws NumberFormatException on non-numeric text, including the ""
          // written for a null value; "12" gives 12.
          match.put(session.context, Integer.valueOf(valueToString(setting))).apply();
        } else if (match.defaultValue instanceof Long) {
          match.put(session.context, Long.valueOf(valueToString(setting))).apply();
        } else if (match.defaultValue instanceof Boolean) {
          // Boolean.valueOf gives true only for "true" in any case. Any other text, including "",
          // gives false.
          match.put(session.context, Boolean.valueOf(valueToString(setting))).apply();
        }
        isModified = true;
      } else {
        // A new preference editor is reused to write all shared preferences.
        if (editor == null)
          editor = Prefs.openEditor(session.context, session.uuid);
        // Same type dispatch as above, but every write goes into the one shared editor.
        if (Prefs.hasChoices(match) || match.defaultValue instanceof String ||
            match.defaultValue instanceof Float ) {
          match.put(editor, valueToString(setting)).apply();
        } else if (match.defaultValue instanceof Integer) {
          match.put(editor, Integer.valueOf(valueToString(setting))).apply();
        } else if (match.defaultValue instanceof Long) {
          match.put(editor, Long.valueOf(valueToString(setting))).apply();
        } else if (match.defaultValue instanceof Boolean) {
          match.put(editor, Boolean.valueOf(valueToString(setting))).apply();
        }
        isModified = true;
      }
    }
    if (editor != null) {
      // One finish after the loop covers all editor writes. The editor is only opened when at
      // least one such setting was seen.
      editor.finish(false);
    }
    return isModified;
  }

  /** Stops listening and deletes all child records for this database uuid from the cloud. */
  @Override
  public boolean matchesOrder(@NonNull com.google.firebase.database.DataSnapshot data) {
    // Listeners are detached before the child nodes are cleared, so the removals below do not
    // reach this list's own listeners.
    unregister();
    clearRemoteNode(CHILD_ITEM_LABEL);
    clearRemoteNode(CHILD_PER_STORE);
    // "info" has no constant but is cleared the same way as the other tables.
    clearRemoteNode("info");
    clearRemoteNode(CHILD_ITEM);
    clearRemoteNode(CHILD_STORE);
    clearRemoteNode(CHILD_LABEL);
    // The reload is posted through DbCoupler, so it runs after this callback has returned, not
    // inside it.
    DbCoupler.postTask(this::notifyChanged);
    return false;
  }

  /** Stops all listeners of this list. */
  void unregister() {
    if (dbListener != null) {
      dbListener.detach();
      dbListener = null;
    }
    // The path is looked up again at the time of unregistering. With no cloud path, there is
    // nothing to detach.
    String oldPath = prefs.getKeyFor(session.context, null);
    if (oldPath != null) {
      com.google.firebase.database.FirebaseDatabase.getInstance().getReference(oldPath).removeEventListener(this);
    }
  }
}
