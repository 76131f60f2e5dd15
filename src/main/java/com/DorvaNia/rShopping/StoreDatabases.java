/*
 * Manages per-store SQLite files, each named by a UUID plus ".db" in the app's database folder.
 * The code creates them from a locale-picked seed resource or an empty schema, opens them through
 * cached helpers, and validates, imports, exports and deletes them. openStore, openWritable,
 * createStoreFile and closeHelper guard the shared helpers map with LOCK, so a store ID keeps at
 * most one cached helper until closeHelper removes it. Import and export copy whole files with
 * FileChannel transfers, then adjust row UUIDs or settings through Prefs. refreshUuids fills store
 * and label UUIDs at once and posts item UUIDs to DbCoupler.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

abstract class StoreDatabases {
  /**
   * Filters directory listings. widget.db is rejected in any letter case. Foreign mode accepts any
   * name ending in .rShopping, ignoring case, so "Weekly.RSHOPPING" passes. Otherwise only
   * UUID-style .db names pass.
   */
  private static boolean acceptFile(boolean foreign, File file) {
    final String fileName = file.getName();
    if (fileName.compareToIgnoreCase("widget.db") == 0)
      return false;
    else return foreign?
      fileName.toLowerCase().endsWith(".rShopping".toLowerCase()) :
      isDbFileName(fileName);
  }

  /**
   * Deletes per_store and label_item rows whose item, store or label reference is 0 or NULL, so no
   * link row points at nothing. openStore runs this once, when it first creates a helper for a
   * store.
   */
  private static void removeOrphans(SQLiteDatabase db) {
    String s1 = "item_id =0 OR item_id IS NULL",
            s2 = "store_id =0 OR store_id IS NULL";
    db.delete("per_store", s1+ " OR " + s2, null);
    db.delete("label_item", "label_id =0 OR label_id IS NULL"+" OR "+s1, null);
  }

  /**
   * Accepts a readable regular file of at least 512 bytes that opens read-only with a user_version
   * of at most 26. An open failure or a higher version closes the handle and returns false.
   * closeQuietly always returns false, which lets it serve as the result.
   */
  static boolean isValidDatabase(File file) {
    if (!file.exists() || !file.isFile() || !file.canRead())
      return false;
    if (file.length() < 512)
      return false;
    SQLiteDatabase db = null;
    int fv;
    try {
      db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
      fv = db.getVersion();
      if (fv > 26)
        return closeQuietly(db, null, true);
    }
    catch (Exception ex) {
      return closeQuietly(db, null, true);
    }
    // Older versions count as valid; only the current version is checked for its tables
    boolean valid = true;
    // hasTable closes only its cursor, never db, so the close below runs on every path.
    if (fv == 26)
      valid = hasTable("store", db) &&
        hasTable("item", db) &&
        hasTable("per_store", db) &&
        hasTable("info", db) &&
        hasTable("label", db) &&
        hasTable("label_item", db) &&
        hasTable("sort_config", db);
    db.close();
    return valid;
  }

  // A 36-character UUID followed by ".db"
  static boolean isDbFileName(String name) {
    // Only the length and the dashes at index 8 and 13 are checked here: 36 UUID characters plus
    // ".db" make 39. Hex digits are checked separately in isStoreId.
    return name != null && name.length() == 39 &&
      name.startsWith("-", 8) && name.startsWith("-", 13) && name.toLowerCase().endsWith(".db");
  }

  static boolean hasDatabaseFile(Context context, String storeID) {
    // Applies the same 512-byte floor as isValidDatabase without opening the file.
    File file = context.getDatabasePath(storeID + ".db");
    return file.exists() && file.isFile() && file.canRead() && file.length() >= 512;
  }

  /**
   * Returns the writable database of a cached helper when there is one. Otherwise the file must
   * exist and the new helper must not report a downgrade. A newly opened store has its orphan
   * links removed and its helper cached. Null means the file is missing, downgraded or would not
   * open.
   */
  static SQLiteDatabase openStore(Context context, String storeID) {
    synchronized (LOCK) {
      ShoppingDatabaseHelper sdh = helpers.get(storeID);
      if (sdh != null) return openWritable(context, storeID, sdh);
      if (!hasDatabaseFile(context, storeID)) return null;
      sdh = new ShoppingDatabaseHelper(context, storeID);
      if (sdh.isDowngraded()) return null;
      SQLiteDatabase result = openWritable(context, storeID, sdh);
      if (result != null) {
        removeOrphans(result);
        helpers.put(storeID, sdh);
      }
      return result;
    }
  }

  /**
   * If the database comes back closed while its helper is cached, the helper is dropped and
   * openStore starts over with a fresh helper; an uncached helper gives null. synchronized is
   * reentrant, so this nested call still holding LOCK does not deadlock.
   */
  private static SQLiteDatabase openWritable(Context context, String storeID, ShoppingDatabaseHelper sdh) {
    synchronized (LOCK) {
      SQLiteDatabase db = sdh.getWritableDatabase();
      if (db.isOpen()) return db;
      if (helpers.containsKey(storeID)) {
        closeHelper(storeID);
        return openStore(context, storeID);
      }
      return null;
    }
  }

  /**
   * Seeds a new store by copying a raw resource chosen from the default locale's ISO3 or
   * two-letter language code into the store file. At most the byte count paired with that resource
   * is copied. On success the helper is cached and only empty store and label UUIDs are filled.
   * Any failure returns an empty array instead of throwing.
   */
  static File[] createStoreFile(Context context, String storeID) {
    synchronized (LOCK) {
      File dbFile = context.getDatabasePath(storeID + ".db");
      if (dbFile == null || dbFile.getParent() == null) return new File[0];
      try {
        // The mkdirs result is ignored; if the folder is still missing, FileOutputStream throws
        // and the outer catch returns an empty array.
        new File(dbFile.getParent()).mkdirs();
        long size = 0;
        String lang = Locale.getDefault().getISO3Language();
        String lang2 = Locale.getDefault().getLanguage();
        int scraID = 0;
        if ("ita".equals(lang) || "it".equals(lang2)) {
          scraID = R.raw.item_sca_it;
          size = 39936;
        }
        else if ("spa".equals(lang) || "es".equals(lang2)) {
          scraID = R.raw.item_sca_es;
          size = 31744;
        }
        else if ("ger".equals(lang) || "de".equals(lang2)) {
          scraID = R.raw.item_sca_de;
          size = 31744;
        }
        else if ("fre".equals(lang) || "fr".equals(lang2)) {
          scraID = R.raw.item_sca_fr;
          size = 30720;
        }
        else if ("por".equals(lang) || "pt".equals(lang2)) {
          scraID = R.raw.item_sca_pt;
          size = 38912;
        }
        else if ("pol".equals(lang) || "pl".equals(lang2)) {
          scraID = R.raw.item_sca_pl;
          size = 31744;
        }
        else {
          scraID = R.raw.item_sca_en;
          size = 33792;
        }
        try (FileChannel out = new FileOutputStream(dbFile).getChannel();
             ReadableByteChannel inch = Channels.newChannel(context.getResources().openRawResource(scraID))) {
          // transferFrom copies up to size bytes starting at position 0 and stops early if the
          // resource stream ends first.
          out.transferFrom(inch, 0, size);
        }
        try {
          ShoppingDatabaseHelper helper = new ShoppingDatabaseHelper(context, storeID);
          refreshUuids(helper.getWritableDatabase(), false);
          helpers.put(storeID, helper);
          return new File[] {dbFile};
        }
        catch (Exception ex2) { }
        return new File[0];
      }
      catch (Exception ex1) {
        return new File[0];
      }
    }
  }

  /**
   * With no copyUUID, builds an empty database with eight tables, lets Prefs seed it and stamps
   * version 26. Otherwise it copies the named store's file byte for byte and then regenerates the
   * store and label UUIDs (item UUIDs are posted to DbCoupler) with force set, so the copy keeps
   * none of its source's identifiers. Copy errors are swallowed.
   */
  static void createStore(Context context, String storeID, String copyUUID) {
    File dest = context.getDatabasePath(storeID + ".db");
    if (copyUUID == null) {
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dest.getAbsolutePath(), null);
      db.execSQL("CREATE TABLE Store (store_id INTEGER PRIMARY KEY,UUID TEXT,info_id INTEGER,store_name TEXT,display_order INTEGER,store_address TEXT,taxable_default INTEGER,labels INTEGER,labels_in_store INTEGER,notifications INTEGER,latlong TEXT,just_walking INTEGER,just_when_needed INTEGER,notify_uri TEXT);");
      db.execSQL("CREATE TABLE Label (label_id INTEGER PRIMARY KEY,UUID TEXT,label_name TEXT,info_id INTEGER );");
      db.execSQL("CREATE TABLE Label_Item (item_id INTEGER,label_id INTEGER);");
      db.execSQL("CREATE TABLE Item(item_id INTEGER PRIMARY KEY,UUID TEXT,item_state INTEGER,info_id INTEGER,item_name TEXT,item_codes TEXT,item_quantity2 TEXT,item_units TEXT,item_coupon INTEGER,item_taxable INTEGER, item_group text);");
      db.execSQL("CREATE TABLE Info (info_id INTEGER PRIMARY KEY,info_icon TEXT,info_text TEXT);");
      db.execSQL("CREATE TABLE Per_Store (item_id INTEGER,store_id INTEGER,display_order INTEGER,per_store_aisle TEXT,per_store_price TEXT,per_store_priority INTEGER);");
      db.execSQL("CREATE TABLE Widget (widget_id INTEGER,display_order INTEGER,UUID TEXT);");
      db.execSQL("CREATE TABLE Sort_Config (sort_id INTEGER,sort_store INTEGER,sort_0 INTEGER,desc_0 INTEGER,sort_1 INTEGER,desc_1 INTEGER,sort_2 INTEGER,desc_2 INTEGER);");
      Prefs.initNewDatabase(db);
      db.setVersion(26);
      db.close();
    }
    else try {
      try (FileChannel src = new FileInputStream(context.getDatabasePath(copyUUID)+".db").getChannel();
           FileChannel
             dst = new FileOutputStream(dest.getAbsolutePath()).getChannel()) {
        dst.transferFrom(src, 0, src.size());
      }
      refreshUuids(SQLiteDatabase.openDatabase(dest.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE), true);
    }
    catch (Exception exx) {}
  }

  /**
   * Gives each row of the table whose UUID is NULL or empty a new random UUID, with one update per
   * row keyed by id. With clear set, every UUID is blanked first, so every row gets a new one. The
   * loop stops once the database is closed or read-only. sleeptime pauses between rows, for
   * example 200 ms per item.
   */
  private static void fillUuids(SQLiteDatabase db, boolean clear, String table, String id, long sleeptime) {
    try {
      if (!db.isOpen())
        return;
      if (clear)
        db.execSQL("UPDATE "+table+" SET "+"UUID"+"=''");
      Cursor items = db.query(
        table,
        new String[] {id},
        "UUID" + " IS NULL OR "+"UUID"+"=''",
        null, null, null, null
      );
      long[] itemIDs = null;
      if (items.moveToFirst()) {
        // IDs are collected and the cursor closed before any update runs, so no update happens
        // while the query cursor is open.
        itemIDs = new long[items.getCount()];
        for (int i=0; i<itemIDs.length; i++) {
          itemIDs[i] = items.getLong(0);
          if (!items.moveToNext()) break;
        }
      }
      items.close();
      if (itemIDs != null) {
        final String selection = id + "=?";
        // args and vals are reused: each pass overwrites the ID and the UUID value.
        final String[] args = {""};
        final ContentValues vals = new ContentValues();
        for (long itemID : itemIDs) {
          args[0] = Long.toString(itemID);
          vals.put("UUID", UUID.randomUUID().toString());
          if (!db.isOpen() || db.isReadOnly()) break;
          try {
            db.update(table, vals, selection, args);
          }
          catch (SQLiteReadOnlyDatabaseException e) {
            break;
          }
          if (sleeptime != 0)
            Thread.sleep(sleeptime);
        }
      }
    }
    catch (SQLiteDiskIOException | InterruptedException e) {
    }
  }

  private static void updateItems(SQLiteDatabase db, boolean clear) {
    fillUuids(db, clear, "item", "item_id", 200);
  }

  /**
   * Store and label UUIDs are filled on the calling thread. Items, which are throttled row by row,
   * go to DbCoupler.postTask. fillUuids checks isOpen itself, so a database closed before the task
   * runs is simply skipped.
   */
  private static void refreshUuids(SQLiteDatabase db, boolean force) {
    if (db.isOpen()) {
      fillUuids(db, force, "store", "store_id", 0);
      fillUuids(db, force, "label", "label_id", 0);
    }
    DbCoupler.postTask(() -> updateItems(db, force));
  }

  /**
   * Collapses only adjacent duplicates in column 0, so the cursor must be sorted for the result to
   * be fully distinct; nulls are skipped. For example, Milk, milk, Bread with caseDistinct false
   * gives Milk, Bread. The cursor is closed before returning.
   */
  static List distinctColumn(Cursor values, boolean caseDistinct) {
    List result = new ArrayList<String>(values.getCount());
    if (values.moveToFirst()) {
      String current = "";
      do {
        String name = values.getString(0);
        // In a do-while, continue still evaluates moveToNext, so a null row advances the cursor
        // instead of looping.
        if (name == null)
          continue;
        boolean equal = caseDistinct?
          current.equals(name) :
          current.equalsIgnoreCase(name);
        if (!equal) {
          result.add(name);
          current = name;
        }
      } while (values.moveToNext());
    }
    values.close();
    return result;
  }

  static File[] listFiles(Context context, File folder, boolean foreign) {
    FileFilter filter = file -> acceptFile(foreign, file);
    // A null folder means the app's database directory, reached through the path of ".".
    // File.listFiles returns null when the folder cannot be listed.
    return (folder == null? context.getDatabasePath(".") : folder).listFiles(filter);
  }

  /**
   * Removes the database file and its -journal, -shm and -wal companions. Delete results are
   * ignored, so a missing companion causes no error.
   */
  static void deleteFiles(String absolutePath) {
    File file = new File(absolutePath);
    file.delete();
    String absolutePathJ = file.getAbsolutePath();
    (new File(absolutePathJ + "-journal")).delete();
    (new File(absolutePathJ + "-shm")).delete();
    (new File(absolutePathJ + "-wal")).delete();
  }

  /**
   * Closes and forgets the cached helper. An IllegalStateException from close is ignored, so the
   * entry is still removed.
   */
  static void closeHelper(String storeID) {
    synchronized (LOCK) {
      if (helpers.containsKey(storeID)) {
        ShoppingDatabaseHelper adh = helpers.get(storeID);
        if (adh != null) {
          try {
            adh.close();
          } catch (IllegalStateException ise) {}
          helpers.remove(storeID);
        }
      }
    }
  }

  /**
   * Empties a store instead of removing it. The helper is closed, timestamps cleared and files
   * deleted, then a blank schema is recreated under the same ID. IDs that are not 36 characters
   * long are ignored. If this is the current store and ShortcutRefresher is busy, the store
   * chooser is restarted.
   */
  static void deleteStore(Context context, String storeID) {
    if (storeID == null || storeID.length() != 36)
      return;
    closeHelper(storeID);
    (new TimestampStore(storeID)).clear(context);
    File file = context.getDatabasePath(storeID+".db");
    if (file.exists()) {
      deleteFiles(file.getAbsolutePath());
    }
    createStore(context, storeID, null);
    if (storeID.equals(Prefs.FeatureFlag.RSS_DB_UUID.getString(context))) {
      if (ShortcutRefresher.isBusy())
        context.startActivity(StoreLabelChoose.createRestartIntent(context, null, null));
    }
  }

  /**
   * Deletes a store for good: closes its helper and clears its timestamps. If the file exists, its
   * files, per-store settings and widgets are deleted too. Its notification channel is dropped in
   * every case.
   */
  static void removeStore(Context context, String storeID) {
    if (storeID == null || storeID.length() != 36)
      return;
    File file = context.getDatabasePath(storeID+".db");
    Prefs.FeatureFlag currentStore = Prefs.FeatureFlag.RSS_DB_UUID;
    final boolean wasCurrent = file.exists() && storeID.equals(currentStore.getString(context));
    // The removed store was current, so the current store falls back to the flag's default. This
    // comes first: the settings writes below wake watchers whose queries reach the current list.
    if (wasCurrent)
      Prefs.setDatabaseUuid((String) currentStore.defaultValue);
    closeHelper(storeID);
    (new TimestampStore(storeID)).clear(context);
    if (file.exists()) {
      deleteFiles(file.getAbsolutePath());
      Prefs.openEditor(context, storeID).clear().apply();
      WidgetStore.deleteWidgetsByUuid(context, storeID);
      if (wasCurrent && ShortcutRefresher.isBusy())
        context.startActivity(StoreLabelChoose.createRestartIntent(context, null, null));
    }
    StoreNotifier.deleteChannel(context, storeID);
  }

  /**
   * Own stores come from the database folder. Foreign mode scans every backup directory from
   * ShopImageStore, gathers the entries of valid files and sorts the combined list.
   */
  static FileEntry[] listAll(Context context, boolean foreign) {
    if (!foreign)
      return listEntries(context, null, foreign);
    ShopImageStore manager = new ShopImageStore(context);
    File[] roots = manager.listDirs(true);
    List<FileEntry> list = new ArrayList<>(40);
    for (File root : roots) {
      final String rootLocation = root.getAbsolutePath();
      FileEntry[] entries = listEntries(context, new File(rootLocation + File.separator + "."), foreign);
      if (entries != null && entries.length > 0)
        list.addAll(Arrays.asList(entries));
    }
    FileEntry[] entries = new FileEntry[list.size()];
    // toArray fills entries because its length equals the list size, so sorting it sorts the array
    // that is returned.
    Arrays.sort(list.toArray(entries));
    return entries;
  }

  /**
   * Returns null when the folder lists nothing. Foreign files are opened read-only and closed
   * again. Own files go through openStore, so listing them caches a helper for each. If the
   * current thread is interrupted, the scan stops with the entries gathered so far.
   */
  private static FileEntry[] listEntries(Context context, File folder, boolean foreign) {
    File[] files = StoreDatabases.listFiles(context, folder, foreign);
    if (files == null || files.length == 0) return null;
    List<FileEntry> list = new ArrayList<>(10);
    for (File file : files) {
      SQLiteDatabase db;
      if (foreign) {
        if (isValidDatabase(file)) {
          db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
          list.add(Prefs.readFileEntry(context, null, file, db, false));
          db.close();
        }
      }
      else {
        String name = storeNameOf(file.getName());
        if (name == null) continue;
        db = openStore(context, name);
        if (db != null) list.add(Prefs.readFileEntry(context, name, file, db, true));
      }
      if (Thread.currentThread().isInterrupted()) break;
    }
    FileEntry[] entries = (FileEntry[])list.toArray(new FileEntry[0]);
    Arrays.sort(entries);
    return entries;
  }

  /**
   * Copies a valid backup into the database folder under the store ID read from it. When that ID
   * is missing or not hex UUID-shaped, the default-UUID flag or a new random UUID is used.
   * Settings are restored and any cached helper closed before the existing file and journal are
   * overwritten. The copy is then opened through openStore. Any failure gives null.
   */
  static FileEntry importFile(Context context, File file) {
    SQLiteDatabase db = null;
    String storeID = null;
    File dbFile = null;
    try {
      if (!isValidDatabase(file)) return null;
      db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
      storeID = Prefs.readStoreUuid(db, null);
      if (storeID != null && !isStoreId(storeID))
        storeID = null;
      if (storeID == null) {
        storeID = Prefs.FeatureFlag.RS_DB_DEFAULT_UUID.getString(context);
        if (storeID == null)
          storeID = UUID.randomUUID().toString();
      }
      Prefs.restoreDatabaseSettings(context, db, storeID);
      closeHelper(storeID);
      db.close();
      db = null;
      dbFile = context.getDatabasePath(storeID+".db");
      dbFile.mkdirs();
      if (dbFile.exists()) {
        dbFile.delete();
        String dbFileJ = dbFile.getAbsolutePath()+"-journal";
        (new File(dbFileJ)).delete();
      }
      try (FileChannel src = new FileInputStream(file).getChannel();
           FileChannel dst = new FileOutputStream(dbFile.getAbsolutePath()).getChannel()) {
        dst.transferFrom(src, 0, src.size());
      }
      final String id2 = storeID;
      db = openStore(context, id2);
      if (storeID != null && db != null) {
        return Prefs.readFileEntry(context, storeID, dbFile, db, true);
      }
    }
    catch (Throwable ex1) {
      if (dbFile == null) closeQuietly(db, null, true);
    }

    return null;
  }

  /**
   * Streams the URI's content into a timestamped .temp file, then imports it. A successful import
   * renames that file to a dated backup named after the entry's group; otherwise it is deleted. A
   * read error ends the copy silently, leaving importFile to judge what was written.
   */
  static FileEntry importStore(Context context, Uri uri) {
    ShopImageStore store = new ShopImageStore(context);
    final String fileName = System.currentTimeMillis() + ".temp";
    if (!store.createFileNamed(fileName))
      return null;
    InputStream inputStream = null;
    OutputStream out = null;
    try {
      inputStream = context.getContentResolver().openInputStream(uri);
      if (inputStream == null) return null;
      out = new BufferedOutputStream(new FileOutputStream(store.getFile()));
      byte[] buffer = new byte[1 << 20]; // 1 Megabyte
      int count;
      while ((count = inputStream.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      inputStream.close();
      inputStream = null;
      out.close();
      out = null;
    }
    catch (IOException ex1) {
    }
    // Streams are set to null only after a clean close, so these closes run only after an
    // IOException.
    if (inputStream != null)
      try {
        inputStream.close();
      } catch (IOException ex1) {
      }
    if (out != null) {
      try {
        out.close();
      } catch (IOException ex1) { }
    }
    FileEntry entry = importFile(context, store.getFile());
    if (entry != null) {
      File newFile = newBackupFile(store.getFile().getParentFile(), entry.group);
      if (newFile != null) {
        if (!store.getFile().renameTo(newFile))
          store.getFile().delete();
      }
    }
    else
      store.getFile().delete();
    return entry;
  }

  /**
   * Copies the store file into each backup directory. On API 28 and later, write-ahead logging is
   * turned off for the copy. Prefs writes the store's settings into the copy, and any leftover
   * journal is deleted. Returns the path of the first successful copy, or null; a failing
   * destination is skipped.
   */
  static String exportCopy(Context context, String storeID, String exportGroup) {
    String result = null;
    ShopImageStore manager = new ShopImageStore(context);
    File[] destinations = manager.listDirs(false);
    for (File destination : destinations) {
      File dest = newBackupFile(destination, exportGroup);
      if (dest != null) {
        SQLiteDatabase db = null;
        try {
          File thisFile = context.getDatabasePath(storeID + ".db");
          try (FileChannel src = new FileInputStream(thisFile.toString()).getChannel();
               FileChannel dst = new FileOutputStream(dest.getAbsolutePath()).getChannel()) {
            dst.transferFrom(src, 0, src.size());
          }
          db = SQLiteDatabase.openDatabase(dest.getAbsolutePath(), null, 0);
          if (Build.VERSION.SDK_INT >= 28)
            db.disableWriteAheadLogging();
          Prefs.copyStoreSettings(context, db, storeID);
          db.close();
          String dbFileJ = dest.getAbsolutePath()+"-journal";
          (new File(dbFileJ)).delete();
          if (result == null) {
            result = dest.getAbsolutePath();
          }
        }
        catch (Exception ex1) {
          if (db != null && db.isOpen()) db.close();
        }
      }
    }
    return result;
  }

  /**
   * Builds "<group> <yyyy-MM-dd>.rShopping" in dir. The characters |?*<":>+[]/' become
   * underscores, and combining marks are stripped after NFD, so "Café" becomes "Cafe". If the name
   * is taken, suffixes -1, -2 and so on are tried. Returns null if dir can't be made or accessed,
   * or if no free name has a suffix below 100.
   */
  private static File newBackupFile(File dir, String group) {
    if (dir == null) return null;
    if (!dir.exists() && !dir.mkdirs()) return null;
    if (!FileAccessChecker.canAccessFile(dir, true, true)) return null;
    SimpleDateFormat arabic = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String sdate = arabic.format(new Date(System.currentTimeMillis()));
    String basename = (group + " " + sdate).replaceAll("[|?*<\":>+\\[\\]/']", "_");
    basename = Normalizer.normalize(basename, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    String pathname = dir.getAbsolutePath();
    String ext = ".rShopping";
    File dest = new File(pathname + File.separator + basename + ext);
    int i = 1;
    if (dest.exists()) {
      for (; i<151; i++) {
        dest = new File(pathname + File.separator + basename + "-" + Integer.toString(i) + ext);
        if (!dest.exists()) break;
      }
    }
    if (i < 100)
      return dest;
    else
      return null;
  }

  /**
   * Probes a table by querying at most one row. A null cursor, a negative count or an exception
   * means the table is absent. Only the cursor is closed, never db.
   */
  private static boolean hasTable(String table, SQLiteDatabase db) {
    if (db == null) return false;
    Cursor c = null;
    try {
      c = db.query(table, null, null, null, null, null, null, "1");
      if (c == null || (c.getCount() < 0))
        return closeQuietly(db, c, false);
    }
    catch (Exception ex) {
      return closeQuietly(db, c, false);
    }
    closeQuietly(null, c, false);
    return true;
  }

  /**
   * Always returns false, so callers can clean up and report failure in one statement.
   */
  private static boolean closeQuietly(SQLiteDatabase db, Cursor c, boolean closeDB) {
    try {
      if (c != null)
        c.close();
      if (closeDB && (db != null) && db.isOpen())
        db.close();
    }
    catch (Exception ex) { }
    return false;
  }

  /**
   * Requires the UUID shape checked by isDbFileName and that every other character be a hex digit,
   * in either case.
   */
  private static boolean isStoreId(String id) {
    if (!isDbFileName(id + ".db")) return false;
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      if (c != '-' && Character.digit(c, 16) < 0) return false;
    }
    return true;
  }

  /**
   * Strips ".db" from a UUID-style file name, turning 39 characters into the 36-character store
   * ID; any other name gives null.
   */
  static String storeNameOf(String file) {
    if (isDbFileName(file)) {
      return file.substring(0, file.length() - 3);
    }
    return null;
  }

  /**
   * Cached helpers by store ID, read and written only while LOCK is held.
   */
  private static final Map<String, ShoppingDatabaseHelper> helpers =
    new HashMap<String, ShoppingDatabaseHelper>(10);

  /**
   * Empty array used only as the monitor for the synchronized blocks.
   */
  private static final char[] LOCK = new char[0];
} // StoreDatabases
