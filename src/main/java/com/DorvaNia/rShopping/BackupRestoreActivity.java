/*
 * Runs a chain of dialogs and background tasks that back up and restore shopping list databases.
 * When OK is pressed, onDialogResult opens the next id: BRSS_NEW_BACKUP leads to the BRSS_COPY
 * task and BRSS_RESTORE leads to BRSS_GET_READ_ONLY. onTaskFinished then turns each task result
 * into a follow-up dialog or a database switch. selectedDatabase and databaseUri carry the chosen
 * target between these steps and are saved across recreation. The inner adapter's filter loads the
 * stored databases once into databases, keeps a deduplicated copy for display, and narrows that
 * copy by the search text from ListController.
 */
package com.DorvaNia.rShopping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing stored backup databases from StoreDatabases, with actions to back up the current
 * list, restore, share or delete. An ACTION_SEND launch carries a stream URI to restore from. Each
 * dialog is keyed by a BRSS_* id; BRSS_COPY and BRSS_GET_READ_ONLY are also the task ids seen in
 * getTaskResult and onTaskFinished.
 */
public class BackupRestoreActivity extends AppCompatActivity implements FileRowHolder.ItemListener,
        ConfigurableDialogFragment.DialogListener, BackgroundTaskDialogFragment.TaskCallbacks,
        ListController.KeyboardListener {
    private static final String DATABASE = "BRSS_DATABASE";
    private static final String DATABASE_URI = "BRSS_DATABASE_URI";
    private static final String LAUNCH_BACKUP = "bra_launch_backup";

    private static final int BRSS_RESTORE_FAILED = 1;
    private static final int BRSS_NEW_BACKUP = 2;
    private static final int BRSS_COPY = 3;
    private static final int BRSS_PROMPTED_BACKUP = 4;
    private static final int BRSS_BACKUP_FAILED = 5;
    private static final int BRSS_RESTORE = 6;
    private static final int BRSS_GET_READ_ONLY = 7;
    private static final int BRSS_DELETE = 8;
    private static final int BRSS_HELP = 9;

    /**
     * Static, so a dialog that could not be shown because state was already saved is still pending
     * in the next onResumeFragments, even on a new instance. -1 means nothing is pending, and only
     * the latest id is kept.
     */
    private static int pendingDialogId = -1;

    private RecyclerView recyclerView;
    BackupRestoreAdapter adapter;
    Toolbar toolbar;
    FileEntry selectedDatabase;
    private Uri databaseUri;
    private ListController listController;
    private TextView emptyView;

    // Local cache
    private FileEntry[] databases;
    /**
     * Deduplicated subset of databases that the search filter matches against. databases itself
     * keeps every same-name entry, and restore fallback and delete still reach those entries
     * through it.
     */
    private FileEntry[] cachedDatabases;
    private final boolean dirty = false;

    /**
     * Routes toolbar menu clicks through onMenuItemClick; onPrepareOptionsMenu attaches it to each
     * item.
     */
    private final MenuItem.OnMenuItemClickListener menuClickListener = this::onMenuItemClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final ThemeColors colors = ThemeColors.apply(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore);
        emptyView = findViewById(R.id.empty_view);

        // On recreation the saved selection and URI take precedence over the launch intent, so a
        // shared file is not read from the intent again.
        if (savedInstanceState != null) {
            selectedDatabase = savedInstanceState.getParcelable(DATABASE);
            databaseUri = savedInstanceState.getParcelable(DATABASE_URI);
        } else {
            final Intent launchIntent = getIntent();
            // Only a share into this screen supplies a URI. Its presence later makes onPostCreate
            // open the restore prompt and makes finish remove the task.
            if (Intent.ACTION_SEND.equals(launchIntent.getAction())) {
                databaseUri = launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);
        toolbar.setBackgroundColor(colors.accentColor);
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                finish();
                // Launches from newIntent use ACTION_VIEW and get the back transition; a share
                // launch skips it.
                if (!Intent.ACTION_SEND.equals(getIntent().getAction())) {
                    overridePendingTransition(R.anim.item_selected_out, R.anim.nav_main_enter);
                }
            }
        });
        toolbar.setTitle(R.string.brss_title);
        toolbar.setSubtitle(R.string.brss_subtitle);
        // Called with null so that the toolbar's own menu gets menuClickListener on each item; if
        // the toolbar has no menu yet, the call returns false and does nothing.
        onPrepareOptionsMenu(null);

        BobbingActionButton button = findViewById(R.id.fab_button);
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                openDialog(BRSS_NEW_BACKUP);
            }
        });
        recyclerView.addOnScrollListener(button.getScrollListener());

        listController = new ListController(findViewById(R.id.search_bar_wrapper),
                SearchViews.SearchScope.ST_MISC, true, savedInstanceState, this);

        // The adapter starts empty; rows appear only after a filter pass, which is also what loads
        // the backup list.
        recyclerView.setAdapter(adapter = new BackupRestoreAdapter());

        getOnBackPressedDispatcher().addCallback(this, listController);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Search state, selection and URI are saved because the restore and delete dialogs read
        // selectedDatabase or databaseUri when they are rebuilt after recreation.
        if (listController != null) {
            SearchViews.saveState(outState, listController);
        }
        if (selectedDatabase != null) {
            outState.putParcelable(DATABASE, selectedDatabase);
        }
        if (databaseUri != null) {
            outState.putParcelable(DATABASE_URI, databaseUri);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * launchBackup adds an extra that makes onPostCreate open the new-backup prompt on first
     * creation. The extra's presence is tested, not its value.
     */
    static Intent newIntent(Context context, boolean launchBackup) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setClass(context, BackupRestoreActivity.class);
        if (launchBackup) {
            intent.putExtra(LAUNCH_BACKUP, true);
        }
        return intent;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on first creation, so a rotation does not reopen the prompt; a shared URI
        // takes priority over the backup extra.
        if (savedInstanceState == null) {
            if (databaseUri != null) {
                openDialog(BRSS_RESTORE);
            } else if (getIntent().hasExtra(LAUNCH_BACKUP)) {
                openDialog(BRSS_NEW_BACKUP);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment transactions are allowed again here, so a dialog that openDialog deferred is
        // shown now; the id is reset after the attempt.
        if (pendingDialogId != -1) {
            openDialog(pendingDialogId);
        }
        pendingDialogId = -1;
    }

    @Override
    protected void onResume() {
        // The adapter receives search text only while the screen is resumed; onPause unregisters
        // it again.
        ShortcutRefresher.markBusy(this, true);
        listController.addFilterable(adapter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ShortcutRefresher.markBusy(this, false);
        listController.removeFilterable(adapter);
        if (isFinishing()) {
            // The keyboard is hidden only when the screen is leaving for good, not on a plain
            // pause.
            KeyboardUtils.hideKeyboard(this, listController.editText);
        }
        super.onPause();
    }

    private void loadDatabase(String dbName) {
        new ItemUploader(new DatabaseSession(this, dbName)).upload(null);
    }

    private void openDatabase(String dbName) {
        // Loading happens in the callback given to checkSharedAccess, while this method goes
        // straight on to finish and start the StoreLabelChoose restart intent for dbName.
        PermissionSyncListener.checkSharedAccess(this, dbName, new Runnable() {
            @Override
            public void run() {
                loadDatabase(dbName);
            }
        });
        Toast.makeText(this, R.string.brss_wait, Toast.LENGTH_SHORT).show();
        finish();
        startActivity(StoreLabelChoose.createRestartIntent(this, dbName, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Search toggles the search bar and stops there; the help item opens BRSS_HELP and still
        // falls through to super.
        if (menuItem.getItemId() == R.id.search_start) {
            SearchViews.toggle(listController);
            return true;
        }
        if (menuItem.getItemId() == R.id.more_info_button) {
            openDialog(BRSS_HELP);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private boolean onMenuItemClick(MenuItem menuItem) {
        // Feature id 0 is the options panel, so toolbar item clicks end up in
        // onOptionsItemSelected like regular menu items.
        return onMenuItemSelected(0, menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null && toolbar != null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return false;
        }
        for (int i = 0, size = menu.size(); i < size; ++i) {
            menu.getItem(i).setOnMenuItemClickListener(menuClickListener);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object getTaskResult(int taskId) {
        // The copy task returns what exportCopy gives for the current list's id and name.
        // onTaskFinished casts it to a String path and treats null as failure.
        if (taskId == BRSS_COPY) {
            return StoreDatabases.exportCopy(this
                    , Prefs.FeatureFlag.RSS_DB_UUID.getString(this)
                    , Prefs.getListName(this, null));
        }
        if (taskId == BRSS_GET_READ_ONLY) {
            // A shared URI takes priority over any selection. Otherwise the selected file is tried
            // first, then each other same-name entry in the full databases array. Example: with
            // A(file1) selected and A(file2) hidden as a duplicate, a failed import of file1
            // restores from file2.
            if (databaseUri != null) {
                return StoreDatabases.importStore(this, databaseUri);
            }
            if (StoreDatabases.importFile(this, selectedDatabase.file) != null) {
                return selectedDatabase;
            }
            // search the cache for a match
            for (FileEntry db : databases) {
                if (db != selectedDatabase && db.compareByName(selectedDatabase) == 0) {
                    if (StoreDatabases.importFile(this, db.file) != null) {
                        return db;
                    }
                }
            }
            // Null reaches onTaskFinished as the restore-failed case.
            return null;
        }
        // Any other id yields FALSE, which onTaskFinished answers with the backup-failed dialog.
        return Boolean.FALSE;
    }

    @Override
    public void onTaskFinished(int taskId, Object result) {
        if (taskId == BRSS_COPY) {
            // A null result shows the backup-failed dialog. Only a real path records the new
            // backup, offers to share it and reloads the list.
            if (result != null) {
                final ThemeColors colors = ThemeColors.getOrCreate(this);
                // Stored as selectedDatabase because OK on BRSS_PROMPTED_BACKUP shares whatever is
                // selected.
                selectedDatabase = new FileEntry(Prefs.FeatureFlag.RSS_DB_UUID.getString(this), new File((String) result),
                        Prefs.getListName(this, null), colors.themeMode, colors.dark);
                openDialog(BRSS_PROMPTED_BACKUP);
                if (adapter != null) {
                    // Dropping the cached list makes the next filter pass include the new file.
                    adapter.invalidateCache();
                }
            } else {
                openDialog(BRSS_BACKUP_FAILED);
            }
        } else if (taskId == BRSS_GET_READ_ONLY) {
            FileEntry db = (FileEntry) result;
            if (db == null) {
                openDialog(BRSS_RESTORE_FAILED);
            } else {
                // The entry's sortKey serves as the database name passed on to openDatabase.
                final String dbName = db.sortKey;
                Runnable open = () -> openDatabase(dbName);
                // When RSS_SW_ENABLED is set, opening is handed to DbCoupler.dropThen; otherwise it runs
                // immediately.
                if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(this)) {
                    new DbCoupler(this).dropThen(dbName, false, open);
                } else {
                    open.run();
                }
            }
        } else {
            openDialog(BRSS_BACKUP_FAILED);
        }
    }

    @Override
    public void onOpen(FileEntry file) {
        selectedDatabase = file;
        if (selectedDatabase != null) {
            openDialog(BRSS_RESTORE);
        }
    }

    @Override
    public void onSlide(float yPixels) {
        // Adding .5 before the cast rounds to the nearest pixel for non-negative offsets; for
        // example, 12.6 becomes 13.
        recyclerView.setPadding(0, (int) (yPixels + .5), 0, 0);
    }

    @Override
    public void onDelete(FileEntry file) {
        selectedDatabase = file;
        if (selectedDatabase != null) {
            openDialog(BRSS_DELETE);
        }
    }

    @Override
    public void finish() {
        // For a share launch the whole task is removed along with this activity; other launches
        // finish normally.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    public void onEdit(FileEntry file) {
        shareDatabase(file);
    }

    private void shareDatabase(FileEntry db) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        final Uri uri = FileUriHelper.getShareUri(this, db, databases);
        // If FileUriHelper yields no URI, the share ends without any message.
        if (uri == null) {
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/vnd.rshopping");
        intent = Intent.createChooser(intent, getString(R.string.share_title));
        // Keeps this activity, which itself accepts ACTION_SEND in onCreate, out of the chooser.
        intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{getComponentName()});
        startActivity(intent);
    }

    @Override
    public void onToggled(boolean open, boolean ignore, int margin) {
        // The padding returns to 0 when the search bar closes; while it is open, the margin is
        // rounded as in onSlide.
        recyclerView.setPadding(0, open ? (int) (margin + .5) : 0, 0, 0);
    }

    @Override
    public void onEditorDone() {
    }

    @Override
    public void onDialogResult(int messageId, boolean ok, ConfigurableDialogFragment dialog) {
        // Only OK advances, and cancelling any dialog leaves state untouched. OK on NEW_BACKUP or
        // RESTORE starts the matching background task rather than acting directly.
        if (ok) {
            if (messageId == BRSS_NEW_BACKUP) {
                openDialog(BRSS_COPY);
            } else if (messageId == BRSS_RESTORE) {
                openDialog(BRSS_GET_READ_ONLY);
            } else if (messageId == BRSS_PROMPTED_BACKUP) {
                shareDatabase(selectedDatabase);
            } else if (messageId == BRSS_DELETE) {
                // Collects every file in the full databases array whose name matches, so hidden
                // same-name duplicates are deleted along with the visible row.
                ArrayList<File> toDelete = new ArrayList<>(10);
                for (FileEntry db : databases) {
                    if (db.compareByName(selectedDatabase) == 0) {
                        toDelete.add(db.file);
                    }
                }
                for (File file : toDelete) {
                    file.delete();
                }
                if (adapter != null) {
                    // Reloads the list so the deleted rows disappear.
                    adapter.invalidateCache();
                }
            }
        }
    }

    private void openDialog(int messageId) {
        DialogFragment dialog = null;
        // An id with no case leaves dialog null, and nothing is shown.
        switch (messageId) {
            case BRSS_RESTORE_FAILED:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResource(R.string.brss_restore_failed_title)
                        .setMessageResource(R.string.brss_failed_message)
                        .setPositiveResource(android.R.string.cancel)
                        .build();
                break;
            case BRSS_NEW_BACKUP:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResource(R.string.brss_backup_title)
                        .setSubtitle(Prefs.getListName(this, null))
                        .setMessageResourceReplaced(R.string.brss_confirm, "[list]", Prefs.getListName(this, null))
                        .setPositiveResource(R.string.action_ok)
                        .build();
                break;
            case BRSS_COPY:
            case BRSS_GET_READ_ONLY:
                // Task ids get a background-task dialog instead of a confirmation.
                dialog = BackgroundTaskDialogFragment.newInstance(messageId, "instruction holiday field");
                break;
            case BRSS_PROMPTED_BACKUP:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResource(R.string.brss_backup_title)
                        .setSubtitle(Prefs.getListName(this, null))
                        .setMessageResourceReplaced(R.string.brss_prompted, "[list]", Prefs.getListName(this, null))
                        .setPositiveResource(R.string.brss_later)
                        .build();
                break;
            case BRSS_BACKUP_FAILED:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResource(R.string.brss_backup_title)
                        .setSubtitle(Prefs.getListName(this, null))
                        .setMessageResource(R.string.brss_failed_message)
                        .setPositiveResource(android.R.string.cancel)
                        .build();
                break;
            case BRSS_RESTORE:
                // A shared URI gets a generic title. Otherwise the text uses
                // selectedDatabase.group, so selectedDatabase must be set before this id is
                // shown.
                if (databaseUri != null) {
                    dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                            .setTitleResourceReplaced(R.string.brss_restore_prompt, "[list]", getString(R.string.brss_mine))
                            .setMessageResource(R.string.brss_proceed)
                            .setPositiveResource(R.string.action_ok)
                            .build();
                    break;
                }
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResourceReplaced(R.string.brss_restore_prompt, "[list]", selectedDatabase.group)
                        .setMessageResourceReplaced(R.string.brss_restore_prompt_2, "[list]", selectedDatabase.group)
                        .setPositiveResource(R.string.action_ok)
                        .build();
                break;
            // Uses selectedDatabase.group, so onDelete must have set a non-null entry first.
            case BRSS_DELETE:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResourceReplaced(R.string.brss_confirm_delete_title, "[list]", selectedDatabase.group)
                        .setMessageResourceReplaced(R.string.brss_confirm_delete, "[list]", selectedDatabase.group)
                        .setPositiveResource(R.string.action_ok)
                        .build();
                break;
            case BRSS_HELP:
                dialog = new ConfigurableDialogFragment.Builder(this, messageId)
                        .setTitleResource(R.string.brss_how_to_title)
                        .setMessageResource(R.string.brss_how_to_message)
                        .setPositiveResource(R.string.action_ok)
                        .setScrollable()
                        .build();
                break;
        }
        if (dialog != null) {
            try {
                // The tag includes the id, so each kind of dialog gets its own tag. show throws
                // IllegalStateException once state is saved, which is why the id is deferred.
                dialog.show(getSupportFragmentManager(), "BackupRestoreDialog" + Integer.toString(messageId));
            } catch (IllegalStateException e) {
                // shown later from onResumeFragments()
                pendingDialogId = messageId;
            }
        }
    }

    /**
     * Rows come only from the filter: publishResults replaces items, and binding and ids read from
     * it.
     */
    class BackupRestoreAdapter extends RecyclerView.Adapter implements Filterable {
        private final List items;
        private final ResultFilter filter;

        BackupRestoreAdapter() {
            items = new ArrayList<FileEntry>(20);
            filter = new ResultFilter();
            setHasStableIds(true);
        }

        /**
         * Does nothing until listController exists. Otherwise clearing databases forces the next
         * filter pass to list the stored databases again.
         */
        void invalidateCache() {
            if (listController != null) {
                databases = null;
                listController.applyFilter();
            }
        }

        public void onBindItem(FileRowHolder holder, int position) {
            // Positions past the list bind null instead of throwing.
            if (position < items.size()) {
                holder.bind((FileEntry) items.get(position));
            } else {
                holder.bind(null);
            }
        }

        @Override
        public FileRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(BackupRestoreActivity.this).inflate(R.layout.file_row, parent, false);
            return new FileRowHolder(v, BackupRestoreActivity.this);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindItem((FileRowHolder) holder, position);
        }

        @Override
        public long getItemId(int position) {
            if (position < items.size()) {
                // Ids come from the file name's hash, so a row keeps its id across reloads;
                // positions outside items get 0.
                return ((FileEntry) items.get(position)).file.getName().hashCode();
            }
            return 0L;
        }

        private class ResultFilter extends Filter {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. A null or empty constraint becomes "", which
                // every key contains, so all entries pass.
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                if (databases == null) {
                    databases = cachedDatabases = new FileEntry[0];
                    databases = StoreDatabases.listAll(BackupRestoreActivity.this, true);
                    // A null result from listAll is treated as no backups.
                    if (databases == null) {
                        databases = new FileEntry[0];
                    }
                    // remove duplicates
                    ArrayList<FileEntry> temp = new ArrayList<FileEntry>(databases.length);
                    // Each entry is compared against all kept ones. Example: if listAll gives
                    // A(file1), A(file2), B, then cachedDatabases becomes A(file1), B while
                    // databases keeps all three.
                    for (FileEntry db : databases) {
                        boolean unique = true;
                        // Entries without a sortKey are always kept. For named entries, the first
                        // with each name wins; later ones are only reachable through databases.
                        if (db.sortKey != null) {
                            for (FileEntry db2 : temp) {
                                if (db2.compareByName(db) == 0) {
                                    unique = false;
                                    break;
                                }
                            }
                        }
                        if (unique) {
                            temp.add(db);
                        }
                    }
                    cachedDatabases = temp.toArray(new FileEntry[0]);
                }
                List<FileEntry> newItems = new ArrayList<FileEntry>(cachedDatabases.length);
                for (FileEntry db : cachedDatabases) {
                    // Each entry's FileRowHolder.sortKey is checked against the lowercased query.
                    if (FileRowHolder.sortKey(db).contains(query)) {
                        newItems.add(db);
                    }
                }

                FilterResults results = new FilterResults();
                results.count = newItems.size();
                results.values = newItems;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the UI thread. items is cleared even when results carry no list, which
                // leaves the adapter empty.
                items.clear();
                if (results != null && results.values != null) {
                    items.addAll((List<? extends FileEntry>) results.values);

                    if (emptyView != null) {
                        if (results.count == 0) {
                            if (listController != null) {
                                // With no search text, an empty result means there are no backups;
                                // with text, it means nothing matched.
                                emptyView.setText(listController.getText().length() == 0
                                        ? R.string.brss_nothing_found : R.string.brss_no_match);
                            }
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }
                // The whole list is rebound after each filter pass.
                notifyDataSetChanged();
            }
        }
    }
}
