/*
 * Keeps each home-screen widget's setup in its own SQLite file, widget.db. Widget_List holds one
 * list UUID per widget id, and Widget holds that widget's ordered entries with a show_items flag.
 * An instance serves one widget id: its constructors load the list UUID and the entries that have
 * a source, and the constructor taking new entries first replaces the widget's rows. update() then
 * builds RemoteViews from that state and pushes them to the widget manager. Static helpers open,
 * create or upgrade the file under dbLock, delete rows by list UUID or the whole file, list widget
 * ids, and remap ids in both tables.
 */
package com.DorvaNia.rShopping;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

class WidgetStore {
    /**
     * Selects the rows of one widget.
     */
    static final String widgetIdSelection = "widget_id" + "=?";
    /**
     * Selects every id from a threshold upward; remapWidgetIds uses it for cleanup.
     */
    static final String widgetIdAtLeastSelection = "widget_id" + ">=?";
    private final int widgetId;
    private String uuid;
    /**
     * A zero-length array used only as the lock around checking, creating and deleting widget.db.
     */
    private static final char[] dbLock = new char[0];
    /**
     * null when the widget has no Widget_List row, meaning it is not configured; an empty array
     * when it is configured but no entry has a source.
     */
    private WidgetEntry[] entries;

    /*
     * Load from database
     */
    WidgetStore(Context context, int appWidgetId) {
        widgetId = appWidgetId;
        uuid = readUuid(context);
    }

    /**
     * Reads through the caller's database and leaves it open.
     */
    WidgetStore(Context context, int appWidgetId, SQLiteDatabase db) {
        widgetId = appWidgetId;
        uuid = loadEntries(context, db);
    }

    WidgetStore(Context context, int appWidgetId, String setUuid, ArrayList newEntries) {
        // The current rows are loaded first; if newEntries is null they are then deleted and
        // entries is reset to null, which leaves the widget unconfigured.
        this(context, appWidgetId);
        SQLiteDatabase db;
        uuid = setUuid;
        db = openDatabase(context);
        String[] selectionArgs = new String[]{String.valueOf(widgetId)};
        // Old rows go first, so the widget never keeps entries from an earlier setup.
        db.delete("Widget_List", widgetIdSelection, selectionArgs);
        db.delete("Widget", widgetIdSelection, selectionArgs);
        if (newEntries != null) {
            int order = 1;
            ContentValues values = new ContentValues();

            values.put("widget_id", appWidgetId);
            values.put("UUID", uuid);
            db.insert("Widget_List", null, values);
            values.clear();
            // widget_id is put back after clear and kept for every entry row.
            values.put("widget_id", appWidgetId);

            // Entries are sorted by WidgetEntry's own ordering before they are numbered.
            Collections.sort(newEntries);
            Iterator i = newEntries.iterator();
            while (i.hasNext()) {
                WidgetEntry entry = (WidgetEntry) i.next();
                // order rises for every entry, including ones skipped for a null uuid, so entries
                // A, null, B are stored with orders 1 and 3.
                values.put("display_order", order++);
                if (entry.uuid != null) {
                    values.put("UUID", entry.uuid.toString());
                    values.put("show_items", entry.enabled ? 1 : 0);
                    db.insert("Widget", null, values);
                }
            }
            // Reloads so that entries matches the saved rows, minus those without a source; the
            // returned UUID is not needed because uuid is already set.
            loadEntries(context, db);
        } else {
            entries = null;
        }
        db.close();
    }

    /**
     * Moves the old widget IDs above the highest ID in use, then writes the new IDs
     * in their place, and deletes anything left in the moved range.
     */
    private static void remapWidgetIds(SQLiteDatabase db, String table, int[] oldIds,
                                       int[] newIds) {
        int biggestId = -1, randomOffset;
        Cursor cursor = db.query(table,
                new String[]{"MAX(" + "widget_id" + ")"}, null, null, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                biggestId = cursor.getInt(0);
            }
            cursor.close();
        }
        // newIds must be at least as long as oldIds.
        for (int c = 0; c < oldIds.length; c++) {
            if (oldIds[c] > biggestId)
                biggestId = oldIds[c];
            if (newIds[c] > biggestId)
                biggestId = newIds[c];
        }
        // Example: a table maximum of 7 with oldIds {3,5} and newIds {5,9} gives biggestId 9 and
        // offset 109. Rows move 3→112 and 5→114, then 112→5 and 114→9. Mapping 3→5 directly would
        // merge those rows with the old 5 rows before they had moved.
        randomOffset = biggestId + 100;
        ContentValues values = new ContentValues();

        // First, move existing values into a new, unused range of numbers
        int c;
        // biggestId is reused as the loop bound, oldIds.length.
        for (c = 0, biggestId = oldIds.length; c < biggestId; c++) {
            // The ids are stored as strings; SQLite's INTEGER column affinity turns them back into
            // numbers.
            values.put("widget_id", Integer.toString(oldIds[c] + randomOffset));
            db.update(table, values, widgetIdSelection,
                    new String[]{Integer.toString(oldIds[c])});
        }

        // Now, copy updated IDs back into place
        for (c = 0; c < oldIds.length; c++) {
            values.put("widget_id", Integer.toString(newIds[c]));
            db.update(table, values, widgetIdSelection,
                    new String[]{Integer.toString(oldIds[c] + randomOffset)});
        }
        // Clean up the remainder
        db.delete(table, widgetIdAtLeastSelection,
                new String[]{Integer.toString(randomOffset)});
    }

    /**
     * openDatabase may return null, and loadEntries answers that with null.
     */
    private String readUuid(Context context) {
        SQLiteDatabase db;
        String newUuid;

        db = openDatabase(context);
        newUuid = loadEntries(context, db);
        if (db != null)
            db.close();
        return newUuid;
    }

    /**
     * Returns the widget's list UUID, or null with entries left untouched when there is no
     * Widget_List row.
     */
    private String loadEntries(Context context, SQLiteDatabase db) {
        String newUuid = null;
        if (db == null)
            return null;
        String[] scratch = new String[]{"UUID"};
        String[] widgetProjection = new String[]{"UUID",
                "display_order", "show_items"};
        String[] selectionArgs = new String[]{String.valueOf(widgetId)};
        Cursor cursor = db.query("Widget_List", scratch, widgetIdSelection,
                selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newUuid = cursor.getString(0);
                Cursor entryCursor = db.query("Widget", widgetProjection, widgetIdSelection,
                        selectionArgs, null, null, "display_order");
                if (entryCursor != null) {
                    if (entryCursor.moveToFirst()) {
                        WidgetEntry[] scratchEntries = new WidgetEntry[entryCursor.getCount()];
                        int c = 0;
                        do {
                            // Throws if the stored text is not a UUID.
                            UUID entryUuid = UUID.fromString(entryCursor.getString(0));
                            WidgetEntry entry = new WidgetEntry(context, newUuid, entryUuid,
                                    entryCursor.getInt(1), entryCursor.getInt(2) == 1);
                            scratchEntries[c] = entry;
                            // An entry without a source is overwritten by the next row: rows A (no
                            // source) and B give scratch[0] = B and c = 1.
                            if (entry.hasSource()) {
                                c++;
                            }
                        } while (entryCursor.moveToNext());
                        entries = new WidgetEntry[c];
                        // Trims the array to the c entries kept.
                        System.arraycopy(scratchEntries, 0, entries, 0, c);
                    } else {
                        entries = new WidgetEntry[0];
                    }
                    entryCursor.close();
                }
            }
            cursor.close();
        }
        return newUuid;
    }

    static void deleteDatabase(Context context) {
        File file = context.getDatabasePath("widget.db");
        synchronized (dbLock) {
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Ids are collected and the cursor is closed before any delete. Widgets are refreshed
     * afterwards even when none matched, but not when the database cannot be opened.
     */
    static void deleteWidgetsByUuid(Context context, String matchUuid) {
        SQLiteDatabase db = openDatabase(context);

        if (db == null) {
            return;
        }
        Cursor cursor = db.query("Widget_List",
                new String[]{"widget_id"}, ShoppingContract.uuidSelection,
                new String[]{matchUuid}, null, null, null);
        if (cursor != null) {
            int ids[];
            int c = 0, count;

            count = cursor.getCount();
            ids = new int[count];
            if (cursor.moveToFirst()) {
                do {
                    ids[c++] = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            String[] selectionArgs = new String[1];
            for (c = 0; c < count; c++) {
                selectionArgs[0] = String.valueOf(ids[c]);
                db.delete("Widget_List", widgetIdSelection, selectionArgs);
                db.delete("Widget", widgetIdSelection, selectionArgs);
            }
        }
        db.close();
        IntentReceiver.refreshWidgets(context);
    }

    static int[] getWidgetIds(Context context) {
        SQLiteDatabase db = openDatabase(context);
        int ids[] = null;

        if (db != null) {
            // A distinct query, so each widget id appears once.
            Cursor cursor = db.query(true, "Widget_List",
                    new String[]{"widget_id"}, null, null, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ids = new int[cursor.getCount()];
                    int i = 0;
                    do {
                        ids[i++] = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
        }
        // Returns null, not an empty array, when the database cannot be opened or has no rows.
        return ids;
    }

    static void remapAll(Context context, int[] oldIds, int[] newIds) {
        SQLiteDatabase db = openDatabase(context);
        if (db == null)
            return;

        // Both tables are remapped with the same arrays, so entries stay with their list row.
        remapWidgetIds(db, "Widget", oldIds, newIds);
        remapWidgetIds(db, "Widget_List", oldIds, newIds);
        db.close();
    }

    static Intent createEditIntent(Context context, String setUuid,
                                   boolean intentIsStore, String uuidOrLabelName, boolean fromWatch) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(context, ItemChoose.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (setUuid != null)
            intent.putExtra("DB_UUID", setUuid);
        if (fromWatch)
            intent.putExtra("ICAI_NAVIGATE_FROM_WATCH", true);
        // The single value is either a store UUID or a label name, and intentIsStore picks the
        // extra it goes into.
        intent.putExtra(intentIsStore ? "ICAI_STORE_UUID" : "ICAI_LABEL_UUID",
                uuidOrLabelName);
        return intent;
    }

    static SQLiteDatabase openDatabase(Context context) {
        SQLiteDatabase db;
        File file = context.getDatabasePath("widget.db");

        synchronized (dbLock) {
            if (!file.exists()) {
                // Creates the databases directory so that openOrCreateDatabase can make the file.
                context.getDatabasePath(".").mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(
                        context.getDatabasePath("widget.db"), null);
                if (db != null) {
                    // Brand new database: create both tables.
                    db.execSQL("CREATE TABLE " + "Widget" + " (" + "widget_id" + "  INTEGER,"
                            + "display_order" + " INTEGER," + "UUID" + " TEXT," + "show_items"
                            + " INTEGER" + ");");
                    db.execSQL("CREATE TABLE " + "Widget_List" + " (" + "widget_id" + " INTEGER,"
                            + "UUID" + " TEXT" + ");");
                    // New files start at version 2 with show_items present.
                    db.setVersion(2);
                }
            } else {
                db = SQLiteDatabase.openDatabase(
                        context.getDatabasePath("widget.db").getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                if (db != null) {
                    int version = db.getVersion();
                    // Files below version 2 gain show_items; a file at any other version is only
                    // marked as 2.
                    if (version != 2) {
                        // Existing database: older versions lack the show_items column.
                        if (version < 2) {
                            db.execSQL("ALTER TABLE " + "Widget"
                                    + (" ADD COLUMN " + "show_items" + " INTEGER"));
                        }
                        db.setVersion(2);
                    }
                }
            }
        }
        return db;
    }

    void update(Context context, AppWidgetManager widgetManager) {
        SharedPreferences preferences = Prefs.forUuid(context, uuid);
        // From Android Q the system dark setting decides; earlier versions use the list's
        // light-theme flag.
        boolean isWindowLightTheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? !ThemeColors.isSystemDark(context)
                : Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT.isEnabled(preferences);
        ThemeColors themeColors = new ThemeColors(context,
                Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(preferences), isWindowLightTheme);

        int listTextColor = context.getResources().getColor(
                isWindowLightTheme
                        ? android.R.color.primary_text_light : android.R.color.primary_text_dark,
                null);
        DatabaseSession session = new DatabaseSession(context, uuid);
        Intent listIntent;
        RemoteViews remoteViews;
        // Three views: a configure prompt when entries is null, a count summary when it is empty,
        // and the item list otherwise.
        if (entries == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_configure);
            // Each widget opens its own configure activity, found from its provider.
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
            // The provider class tells which configure activity belongs to this widget.
            boolean overview = info != null && info.provider != null
                    && WidgetReceiverOverview.class.getName().equals(info.provider.getClassName());
            listIntent = new Intent(context, overview ? WidgetConfigureOverview.class : WidgetConfigureDetailed.class);
            listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            remoteViews.setTextColor(R.id.configure_text, listTextColor);
        } else {
            listIntent = StoreLabelChoose.createRestartIntent(context, uuid, null);
            if (entries.length == 0) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_store_summary);
                StoreRecord summaryStore = new StoreRecord(session, 0L);

                // Store summary view
                int needed = summaryStore.countMatchingItems(1, 0L);
                int inBasket = summaryStore.countMatchingItems(2, 0L);
                StringBuilder builder = new StringBuilder(255);
                // A semicolon joins the two texts when the decimal separator is a comma.
                String delimiter = Amount.getDecimalSeparator(context) == ',' ? "; " : ", ";

                // With both counts nonzero, for example needed 3 and inBasket 2, the long text
                // with 3 and the _a text with 2 are joined by the delimiter. Only inBasket gives
                // _n, only needed gives the long text alone, and neither gives _nn.
                if (inBasket != 0) {
                    if (needed != 0) {
                        builder.append(context.getString(
                                R.string.ilc_wlo_item_summary_text_long).replace("[item_count]",
                                Integer.toString(needed)));
                        builder.append(delimiter);
                        builder.append(context.getString(
                                R.string.ilc_wlo_item_summary_text_long_a).replace("[item_count]",
                                Integer.toString(inBasket)));
                    } else {
                        builder.append(context.getString(R.string.ilc_wlo_item_summary_text_long_n));
                    }
                } else if (needed != 0) {
                    builder.append(context.getString(
                            R.string.ilc_wlo_item_summary_text_long).replace("[item_count]",
                            Integer.toString(needed)));
                } else {
                    builder.append(context.getString(R.string.ilc_wlo_item_summary_text_long_nn));
                }
                WidgetListAdapter.IconStyler icons = new WidgetListAdapter.IconStyler(context);
                int resource;

                // Set theme colors
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setColorStateList(R.id.seg_summary_contents, "setBackgroundTintList",
                            ColorStateList.valueOf(themeColors.accentColor));
                } else {
                    remoteViews.setInt(R.id.seg_summary_contents, "setBackgroundColor",
                            themeColors.accentColor);
                }
                // The icon is chosen from both counts and recolored to match it.
                resource = icons.iconForCounts(needed, inBasket);
                remoteViews.setImageViewResource(R.id.s_summary_icon, resource);
                remoteViews.setInt(R.id.s_summary_icon, "setColorFilter",
                        icons.colorForIcon(resource));
                remoteViews.setTextColor(R.id.title, listTextColor);
                int viewId = R.id.title;
                Prefs.FeatureFlag labelNameSize = Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE;
                remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, labelNameSize.getTextSize(context,
                        true));
                remoteViews.setTextViewText(R.id.s_summary_description, builder.toString());
                remoteViews.setTextViewTextSize(R.id.s_summary_description, TypedValue.COMPLEX_UNIT_SP,
                        labelNameSize.getTextSize(context, false));
                remoteViews.setTextColor(R.id.s_summary_description, listTextColor);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_with_options);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setColorStateList(R.id.title, "setBackgroundTintList",
                            ColorStateList.valueOf(themeColors.accentColor));
                } else {
                    remoteViews.setInt(R.id.title, "setBackgroundColor",
                            themeColors.accentColor);
                }
                remoteViews.setTextColor(R.id.title, themeColors.primaryTextColor);

                //
                // Item list, itself
                //
                Intent intent = new Intent(context, WidgetListAdapter.class);
                Uri.Builder intentContents = new Uri.Builder();
                intentContents.scheme("content");
                // Entries and text color are written into the data URI because intents that differ
                // only in extras count as equal, and a changed list would otherwise reuse the old
                // adapter.
                for (WidgetEntry entry : entries) {
                    entry.appendUri(intentContents);
                }
                intent.putExtra("WLA_EXTRA_ENTRIES", WidgetEntry.toBundle(entries));
                intentContents.appendPath(String.valueOf(listTextColor));
                intent.putExtra("WLA_EXTRA_TEXT_COLOR", listTextColor);
                intent.setData(intentContents.build());

                // ItemChoose intent
                Intent choose = new Intent(context, ItemChoose.class);
                choose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                choose.putExtra("DB_UUID", uuid);
                // FLAG_MUTABLE is used on S and later because the list rows fill in this template
                // intent.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                remoteViews.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(
                        context, widgetId + 30102, choose, flags));

                remoteViews.setRemoteAdapter(R.id.widget_list, intent);
                // Makes the list reload its rows.
                widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
            }
        }
        remoteViews.setOnClickPendingIntent(R.id.title_bar, PendingIntent.getActivity(context,
                widgetId + 30101, listIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Start item search, instead
        listIntent.putExtra("slci_search_global", true);
        remoteViews.setOnClickPendingIntent(R.id.title_search, PendingIntent.getActivity(
                context, widgetId + 20101,
                listIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setInt(R.id.title_search, "setColorFilter",
                ThemeColors.getWindowColor(context, preferences));
        remoteViews.setInt(R.id.title_bar, "setBackgroundResource",
                isWindowLightTheme ? R.drawable.widget_title_light : R.drawable.widget_title);

        // Apply the title.
        remoteViews.setTextViewText(R.id.title, Prefs.getListName(context, uuid));
        // Pushes the finished views for this widget id.
        widgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
