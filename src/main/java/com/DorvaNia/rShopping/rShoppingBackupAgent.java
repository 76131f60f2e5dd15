/*
 * Backs up and restores the app's store databases and its settings file as backup entities keyed
 * by DATABASES_ENTITY or SHARED_PREFS_ENTITY plus a file name. onBackup stamps the backup time,
 * writes a delete header for each leftover per-store file with no matching store, copies each
 * store's settings into its database and writes the database file, then writes the settings file
 * if present. onRestore refuses backups from a newer version code, writes databases back under the
 * app's databases directory and reapplies their settings, and passes each prefs entity through a
 * temporary XML file to restorePrefsFile. Both directions rely on a database key's middle part
 * being the store's sort key.
 */
package com.DorvaNia.rShopping;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class rShoppingBackupAgent extends BackupAgent {
    /**
     * The entity size comes from the file length and the header must be written before its data;
     * the key is the entity prefix plus the file name.
     */
    private void writeFile (boolean isDatabase, String name, BackupDataOutput output)
        throws IOException
    {
        File file;
        if (isDatabase)
            file = getDatabasePath(name);
        else {
            file = new File (Prefs.getDataDir (this).concat(name));
        }
        int writeSize = (int) file.length();

        if (isDatabase)
            output.writeEntityHeader(DATABASES_ENTITY.concat(name), writeSize);
        else
            output.writeEntityHeader(SHARED_PREFS_ENTITY.concat(name), writeSize);
        FileInputStream inputFile = new FileInputStream (file);
        byte[] data = new byte[writeSize];
        inputFile.read(data, 0, writeSize);
        inputFile.close();
        output.writeEntityData(data, writeSize);
    }

    @Override
    public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data,
                          ParcelFileDescriptor newState)
        throws IOException
    {
        // Record the backup time before the stores are written.
        long now = System.currentTimeMillis();
        // commit() writes the timestamp synchronously, so it is stored when the settings file is
        // read for backup below.
        Prefs.FeatureFlag.RSS_CLOUD_BACKUP_DATE.put (this, now).commit();

        FileEntry[] stores = StoreDatabases.listAll(this, false);

        String dataDir = Prefs.getDataDir (this);
        File storesDir = new File (dataDir.concat("."));

        // A per-store file whose store no longer exists marks that store's database as deleted.
        File[] filesFromList = storesDir.listFiles();
        if (filesFromList != null) {
            for (File contender : filesFromList) {
                String longName = contender.getName();
                // A candidate is a 40-character name with '-' at indexes 8 and 13; its first 36
                // characters are compared with each store's sortKey.
                if (longName.length() == 40 && longName.charAt(8) == '-' && longName.charAt(13) == '-') {
                    int j = 0;
                    for (; j < stores.length; j++) {
                        if (stores[j].sortKey.equals (longName.substring (0, 36)))
                            break;
                    }
                    // j reaches stores.length only when no store matched.
                    if (j == stores.length) {
                        // A size of -1 removes the entity from the backup.
                        data.writeEntityHeader(DATABASES_ENTITY.
                                concat(longName.substring(0, 36)).
                                concat(".db"), -1);
                    }
                }
            }
        }

        SQLiteDatabase db;
        for (FileEntry store : stores) {
            // The store's helper is closed before the file is opened directly, and the direct
            // connection is closed before writeFile reads the file.
            StoreDatabases.closeHelper(store.sortKey);
            db = SQLiteDatabase.openDatabase(
                    store.file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Copying the store's settings into its database lets them travel inside the backed-up
            // file.
            Prefs.copyStoreSettings(this, db, store.sortKey);
            db.close();

            writeFile (true, store.file.getName(), data);
        }
        // The settings file is backed up only when it exists, so a fresh install backs up
        // databases alone.
        File prefs = new File (dataDir.concat(Prefs.SETTINGS_FILE));
        if (prefs.exists())
            writeFile (false, prefs.getName(), data);
    }

    @Override
    public void onRestore (BackupDataInput data, int appVersionCode,
                           ParcelFileDescriptor newState)
        throws IOException
    {
        PackageInfo pInfo = null;
        try {
            String pkg = getPackageName();
            pInfo = getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {}

        // If package info cannot be read, pInfo stays null and the restore proceeds.
        if (pInfo != null && appVersionCode > pInfo.versionCode) {
            // The backup was made by a newer version than the one doing the restore.
            return;
        }

        Prefs.prepareRestore();

        // Appending a key to the package data directory gives its target path: "databases/abc.db"
        // lands in the app's databases directory as abc.db.
        String packageDataDir = getApplicationInfo().dataDir.concat(File.separator);
        getDatabasePath(".").mkdirs();
        File dataDir = new File (Prefs.getDataDir (this).concat("."));
        dataDir.mkdirs();
        FileOutputStream fileOutput;
        while (data.readNextHeader()) {
            String key = data.getKey();
            int dataSize = data.getDataSize();
            // Entities with no key or no data are skipped without writing anything.
            if (key == null || dataSize == 0) {
                data.skipEntityData();
                continue;
            }
            File outputName;
            boolean mightBeDatabase;
            if (key.startsWith(DATABASES_ENTITY) && key.endsWith(".db")) {
                mightBeDatabase = true;
                // Stripping the prefix and ".db" recovers the sort key: "databases/abc.db" gives
                // "abc".
                String sortKey = key.substring (DATABASES_ENTITY.length(),
                        key.length() - 3);
                StoreDatabases.closeHelper(sortKey);
                outputName = new File(packageDataDir.concat(key));
                fileOutput = new FileOutputStream(outputName);
            } else if (key.startsWith(SHARED_PREFS_ENTITY)) {
                mightBeDatabase = false;
                // A timestamp-named file keeps the incoming data apart from the live settings file
                // until restorePrefsFile has used it.
                outputName =
                        new File(packageDataDir.concat(SHARED_PREFS_ENTITY).
                                        concat(System.currentTimeMillis() + ".xml"));
                fileOutput = new FileOutputStream(outputName);
            } else {
                // Unknown entity, skip it.
                data.skipEntityData();
                continue;
            }
            byte[] object = new byte[dataSize];
            data.readEntityData(object, 0, dataSize);
            fileOutput.write(object, 0, dataSize);
            fileOutput.close();
            if (mightBeDatabase) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        outputName.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                Prefs.restoreDatabaseSettings(this, db, null);
                db.close();
            } else {
                // The original key is passed along with the temporary file's name, and the
                // temporary file is deleted afterwards.
                Prefs.restorePrefsFile(this, outputName.getName(), key);
                outputName.delete();
            }
        }
        // Flag that a cloud restore has taken place.
        Prefs.
                getPrefs(this, false).
                edit().
                putBoolean(Prefs.FeatureFlag.RSS_CLOUD_RESTORE.key, true).
                apply();
    }

    /**
     * These prefixes are shared by onBackup and onRestore, so changing one breaks restoring older
     * backups.
     */
    private static final String SHARED_PREFS_ENTITY = "shared_prefs/";
    private static final String DATABASES_ENTITY = "databases/";
}
