/*
 * Shows a drawer of shopping lists, read from ListCursorProvider into a cursor adapter, and lets
 * the user open, add, copy, rename, delete, back up or share a list. Menu items and buttons call
 * showDialog with a numeric mode, and the matching positive result comes back through
 * onDialogResult, which acts on listUuid and listName as recorded when the menu was opened.
 * onResume builds a fresh adapter, starts a FileObserver on the data directory and subscribes to
 * sync state, and onPause undoes all three. Adapter queries run on a named background handler and
 * are throttled, and their results are applied on the main thread. The paused flag, set in
 * onSaveInstanceState and cleared in onResume, stops dialogs from being shown while state is
 * saved.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ListChooseFragment extends Fragment implements ConfigurableDialogFragment.DialogListener {

    private static final String[] PROJECTION = new String[]{"UUID", "list_name", "list_theme", "list_light_bg", "_id"};

    private String listUuid, listName, backupFileName;
    private ListAdapter2 listAdapter;
    private View headerView, doneView;
    private TextView accountNameView, accountEmailView;
    private FileObserver fileObserver;
    private boolean paused;
    /**
     * Maps a list UUID to the pair of progress bar controllers registered for that row, so they
     * can be unregistered when the row is rebound or the adapter is released.
     */
    private final Map pendingRows = new HashMap(10);
    private final SyncStateListener syncListener = new SyncStateListener();

    /**
     * Returns false for an item it does not handle, so onContextItemSelected falls back to the
     * superclass.
     */
    private boolean handleItemMenu(MenuItem item, View anchor) {
        // Records the target list so that dialogs and onDialogResult act on it. onSaveInstanceState saves these
        // fields and onCreateView restores them, so a result delivered after recreation still targets the
        // same list.
        listUuid = (String) anchor.getTag();
        listName = ((TextView) anchor.findViewById(R.id.StoreLabel_NAME_TEXT)).getText().toString().trim();
        int id = item.getItemId();
        if (id == R.id.STORE_CONTEXT_MENU_ITEM_RENAME) {
            showDialog(1);
        } else if (id == R.id.STORE_CONTEXT_MENU_ITEM_DELETE) {
            showDialog(4);
        } else if (id == R.id.STORE_CONTEXT_MENU_ITEM_SWITCH) {
            // While a sync has been reported, switching opens the share dialog for the list;
            // otherwise it only closes the drawer.
            if (syncListener.syncing) showDialog(6);
            else closeChooser();
        } else if (id == R.id.STORE_CONTEXT_MENU_ITEM_KEEP) {
            showDialog(3);
        } else if (id == R.id.STORE_CONTEXT_MENU_ITEM_BACK_UP) {
            Context context = getContext();
            if (context != null) {
                Intent intent = BackupRestoreActivity.newIntent(context, true);
                try {
                    // Backing up the list already open starts the backup screen directly; for
                    // another list the activity is finished and restarted on that list, with the
                    // backup intent passed along.
                    if (listUuid.equals(Prefs.FeatureFlag.RSS_DB_UUID.getString(context))) {
                        startActivity(intent);
                    } else if (getActivity() != null) {
                        getActivity().finish();
                        startActivity(StoreLabelChoose.createRestartIntent(context, listUuid, intent));
                    }
                } catch (ActivityNotFoundException ignored) {
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void closeChooser() {
        Activity activity = getActivity();
        if (activity instanceof StoreLabelChoose) {
            ((StoreLabelChoose) activity).closeDrawer();
        }
    }

    /**
     * Modes: 1 edits the name of the list and leads to a rename, 2 asks for a name for a new list,
     * 3 asks for a name for a copy of the list, 4 asks to confirm a delete, 5 deletes through
     * DbCoupler while showing progress, 6 opens the share dialog, and 7 shows the last five
     * characters of the signed in user id.
     */
    private void showDialog(final int mode) {
        FragmentManager mgr = getChildFragmentManager();
        Context ctx = getContext();
        DialogFragment dialog = null;
        switch (mode) {
            case 1:
                dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResource(R.string.STORE_DELETE_DIALOG_TITLE).setEditText(listName, listName).build();
                break;
            case 2:
                dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResource(R.string.STORE_ADD_DIALOG_TITLE).setEditTextResource(R.string.STORE_ADD_DIALOG_MESSAGE, "").build();
                break;
            case 3:
                dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResource(R.string.STORE_ADD_DIALOG_TITLE).setEditTextFromResources(R.string.STORE_ADD_DIALOG_MESSAGE, R.string.STORE_RENAME_DIALOG_MESSAGE, "[list]", listName).setPositiveResource(R.string.Alert_DIALOG_RENAME_BUTTON).build();
                break;
            case 4:
                dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResource(R.string.STORE_SWITCH_DIALOG_TITLE).setMessageResourceReplaced(R.string.STORE_SWITCH_DIALOG_MESSAGE, "[list]", listName).setPositiveResource(R.string.Alert_DIALOG_BACK_UP_BUTTON).setNegativeResource(R.string.Alert_DIALOG_DISCARD_BUTTON).build();
                break;
            case 5:
                dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResourceReplaced(R.string.SW_DELETE_DIALOG_MESSAGE, "[list]", listName).setBusy().build();
                // The dialog is dismissed when the delete completes, so the progress shown by
                // this dialog ends there.
                new DbCoupler(ctx).dropThen(listUuid, true, ((ConfigurableDialogFragment) dialog)::dismissAllowingStateLoss);
                break;
            case 6:
                dialog = ShopWithDialogFragment.newInstance(listUuid);
                break;
            case 7:
                String uid = FirebaseAccountManager.getCurrentUid();
                if (uid != null) {
                    // Only the last five characters of the uid are shown; a uid shorter than five
                    // characters would make substring throw.
                    dialog = new ConfigurableDialogFragment.Builder(ctx, mode).setTitleResource(R.string.LFC_USER_ID_TITLE).setMessage(uid.substring(uid.length() - 5)).setPositiveResource(R.string.Alert_DIALOG_OK_BUTTON).build();
                }
                break;
        }
        // A dialog requested between onSaveInstanceState and the next onResume is dropped, not queued. The tag carries
        // the mode, e.g. "ListChooseDialog5".
        if (dialog != null && !paused) dialog.show(mgr, "ListChooseDialog" + Integer.toString(mode));
    }

    /**
     * Returns false, so the long click is not consumed.
     */
    private boolean onHeaderLongClick(View view) {
        if (FirebaseAccountManager.getCurrentUid() != null) showDialog(7);
        return false;
    }

    private void watchDatabaseFile() {
        Context ctx = getContext();
        if (fileObserver == null && ctx != null) {
            // The observer is created once and reused. Each onResume restarts watching and onPause stops it.
            File file = new File(Prefs.getDataDir(ctx) + ".");
            // Watching starts only if the directory exists and is readable; otherwise fileObserver
            // stays null and the next onResume tries again.
            if (file.exists() && file.canRead()) {
                fileObserver = new FileObserver(file.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE) {
                    @Override
                    public void onEvent(int event, String path) {
                        // Per-list preference files are named <UUID>.xml (40 characters)
                        if ((event & FileObserver.DELETE) != 0 || (event & FileObserver.MOVED_FROM) != 0 ||
                                (path != null && path.length() == 40
                                        && path.startsWith("-", 8)
                                        && path.startsWith("-", 13)
                                        && path.toLowerCase().endsWith(".xml"))) {
                            if (listAdapter != null) listAdapter.throttledRequery();
                        }
                    }
                };
            }
        }
        if (fileObserver != null) fileObserver.startWatching();
    }

    private static void ignoreClick(View view) {
    }

    /**
     * Tapping a list other than the open one finishes the activity and restarts it on that list;
     * tapping the open list only closes the drawer.
     */
    private void onListItemClick(StoreLabelChoose activity, AdapterView<?> list, View view, int position, long rowId) {
        HapticHelper.performHaptic(view);
        listUuid = (String) view.getTag();
        if (!listUuid.equals(Prefs.FeatureFlag.RSS_DB_UUID.getString(activity))) {
            activity.finish();
            startActivity(StoreLabelChoose.createRestartIntent(activity, listUuid, null));
        } else
            activity.closeDrawer();
    }

    int getItemCount() {
        return listAdapter != null ? listAdapter.getCount() : 0;
    }

    /**
     * True while any row's wait bar or progress bar is visible.
     */
    boolean hasPendingRows() {
        for (Object value : pendingRows.values()) {
            PairHolder holder = (PairHolder) value;
            if (holder.first.isVisible() || holder.second.isVisible())
                return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        StoreLabelChoose activity = (StoreLabelChoose) getActivity();
        // Context menu selections reach every fragment, so only the fragment that opened the menu,
        // recorded in onCreateContextMenu, handles it.
        if (activity == null || activity.getCurrentFragment() != this) return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null && handleItemMenu(item, info.targetView)) return true;
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            listUuid = savedInstanceState.getString("ListChoose.UUID");
            listName = savedInstanceState.getString("ListChoose.DBName");
            backupFileName = savedInstanceState.getString("ListChoose.BackupFile");
        }
        final Context ctx = container.getContext();
        ThemeColors.apply(ctx);
        View rv = inflater.inflate(R.layout.dialog_list_choose, container, false);
        FloatingActionButton addButton = rv.findViewById(R.id.STORE_ADD_BUTTON);
        addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                showDialog(2);
            }
        });
        // Consuming clicks on the root keeps them from reaching views behind the panel.
        rv.setOnClickListener(v -> ignoreClick(v));
        headerView = rv.findViewById(R.id.STORE_SWITCH_FRAME);
        accountNameView = rv.findViewById(R.id.STORE_SWITCH_NAME);
        accountEmailView = rv.findViewById(R.id.STORE_SWITCH_ADDRESS);
        doneView = rv.findViewById(R.id.STORE_SWITCH_DONE_TEXT);
        TextView titleView = rv.findViewById(R.id.STORE_SWITCH_LABEL);
        final String title = getString(R.string.STORE_SELECT_TITLE_SW);
        // A title containing " - " is split onto two lines at that point.
        if (title.contains(" - ")) titleView.setText(title.replace(" - ", "\n"));
        return rv;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fileObserver != null) fileObserver.stopWatching();
        // Paired with the registration in onResume. onResume adds the listener again every time, so it must be
        // removed here.
        if (listAdapter != null) listAdapter.release();
        ShopWithApplication.getRepository().unsubscribe(syncListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        final View rv = getView();
        if (rv == null) return;
        final StoreLabelChoose activity = (StoreLabelChoose) getActivity();
        if (activity == null) return;
        ListView lv = rv.findViewById(R.id.STORE_LABEL_LIST);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // A new adapter is built on every resume; its constructor releases the previous one, since
        // listAdapter still holds it until this assignment completes.
        lv.setAdapter(listAdapter = new ListAdapter2(new DatabaseSession(activity, null)));
        lv.setOnItemClickListener((parent, view, position, id) -> onListItemClick(activity, parent, view, position, id));
        registerForContextMenu(lv);
        watchDatabaseFile();
        // Dialogs can be shown again from here until the next onSaveInstanceState.
        paused = false;
        headerView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                closeChooser();
            }
        });
        headerView.setOnLongClickListener(v -> onHeaderLongClick(v));
        DebouncedClickListener clickListener = new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                Activity activity = getActivity();
                if (activity instanceof StoreLabelChoose) {
                    ((StoreLabelChoose) activity).closeDrawer();
                }
            }
        };
        doneView.setOnClickListener(clickListener);
        // Subscribing delivers sync states that update the account header and the syncing flag
        // used by the switch menu item.
        ShopWithApplication.getRepository().subscribe(syncListener);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        if (null != listUuid) out.putString("ListChoose.UUID", listUuid);
        if (null != listName) out.putString("ListChoose.DBName", listName);
        if (null != backupFileName) out.putString("ListChoose.BackupFile", backupFileName);
        paused = true;
        super.onSaveInstanceState(out);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        StoreLabelChoose activity = (StoreLabelChoose) getActivity();
        if (activity == null) return;
        // Marks this fragment as the owner of the menu so onContextItemSelected acts on it.
        activity.setCurrentFragment(this);
        activity.getMenuInflater().inflate(R.menu.store_contextual, menu);
        listUuid = (String) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public void onDialogResult(int dialogId, boolean result, ConfigurableDialogFragment frag) {
        Context ctx = getContext();
        // A negative result, or a result arriving while detached, changes nothing.
        if (!result || ctx == null) return;
        switch (dialogId) {
            // A new list gets an empty store, a copy of the open list's prefs and the entered
            // name; a blank name does nothing.
            case 2:
                String newName2 = frag.getEditText().getText().toString().trim();
                if (!newName2.isEmpty()) {
                    String newUuid = UUID.randomUUID().toString();
                    StoreDatabases.createStore(ctx, newUuid, null);
                    Prefs.copyPrefs(ctx, Prefs.FeatureFlag.RSS_DB_UUID.getString(ctx), newUuid);
                    Prefs.openEditor(ctx, newUuid).putString(Prefs.FeatureFlag.RSS_DB_NAME.key, newName2).apply();
                }
                break;
            // Copies the targeted list: the store is created from listUuid and that list's prefs
            // are copied before the new name is set.
            case 3:
                String newName3 = frag.getEditText().getText().toString().trim();
                if (!newName3.isEmpty()) {
                    String copyUuid = UUID.randomUUID().toString();
                    StoreDatabases.createStore(ctx, copyUuid, listUuid);
                    Prefs.copyPrefs(ctx, listUuid, copyUuid);
                    Prefs.openEditor(ctx, copyUuid).putString(Prefs.FeatureFlag.RSS_DB_NAME.key, newName3).apply();
                }
                break;
            case 4:
                boolean accountEnabled = Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(ctx);
                String account = Prefs.FeatureFlag.RSS_SW_ACCOUNT.getString(ctx);
                String idToken = Prefs.FeatureFlag.RSS_SW_ID_TOKEN.getString(ctx);
                // With a sync account fully set up and signed in, the delete goes through the busy
                // dialog of mode 5; otherwise the store is removed locally at once.
                if (accountEnabled && account != null && idToken != null && !account.isEmpty() && !idToken.isEmpty() && FirebaseAccountManager.getCurrentUser() != null)
                    showDialog(5);
                else
                    StoreDatabases.removeStore(ctx, listUuid);
                break;
            case 1:
                String newName = frag.getEditText().getText().toString().trim();
                if (!newName.isEmpty()) {
                    // The open list's name is kept in the main prefs, while any other list's name
                    // goes into that list's own pref file.
                    if (Prefs.FeatureFlag.RSS_DB_UUID.getString(ctx).equals(listUuid)) {
                        Prefs.FeatureFlag.RSS_DB_NAME.put(ctx, newName).apply();
                    } else
                        Prefs.openEditor(ctx, listUuid).putString(Prefs.FeatureFlag.RSS_DB_NAME.key, newName).apply();
                    if (listAdapter != null) listAdapter.throttledRequery();
                }
                break;
        }
    }

    /**
     * Receives subscription state changes and refreshes the account name and email in the header.
     */
    class SyncStateListener implements SubscriptionBilling.SubStateListener {
        boolean syncing = false;


        @Override
        public void onState(SubscriptionBilling.SubState subState) {
            // A state code of 300 sets syncing; nothing in this listener clears it again.
            if (subState.getCode() == 300)
                syncing = true;
            final com.google.firebase.auth.FirebaseUser firebaseUser = FirebaseAccountManager.getCurrentUser();
            if (firebaseUser == null) {
                accountEmailView.setText(R.string.STORE_SIGN_OUT_ADDRESS);
                accountNameView.setText(R.string.STORE_SIGN_OUT_NAME);
            } else {
                // A user without an email gets a placeholder address so the header never shows
                // "<null>".
                String email = (firebaseUser.getEmail() == null) ? "?@?.com" : firebaseUser.getEmail();
                accountEmailView.setText("<" + email + ">");
                accountNameView.setText(firebaseUser.getDisplayName());
            }
        }

        @Override
        public String getKey() { return "ListChoose"; }
    }

    /**
     * Cursor adapter over the list rows, starting with an empty MatrixCursor and filled in by
     * throttled background queries.
     */
    private class ListAdapter2 extends android.widget.CursorAdapter {

        private final LayoutInflater inflater;
        private final DatabaseSession source;
        private long lastRequeryTime;
        /**
         * True while a delayed retry is queued, so a burst of calls inside the throttle window
         * queues only one retry.
         */
        private boolean retryPending;
        /**
         * Cleared by release; results that arrive afterwards are closed instead of shown.
         */
        private boolean active = true;

        ListAdapter2(DatabaseSession source) {
            super(source.context, new MatrixCursor(PROJECTION), false);
            if (null != listAdapter) listAdapter.release();
            this.source = source;
            this.inflater = LayoutInflater.from(source.context);
            throttledRequery();
        }

        /**
         * Drops the registration for the view's previous list and any earlier one for the new
         * list, then registers a fresh pair of controllers for this row's wait and progress bars,
         * both starting hidden.
         */
        private void bindRowProgress(View container, String oldUid, String uid) {
            if (oldUid != null) {
                PairHolder pair = (PairHolder) pendingRows.get(oldUid);
                if (pair != null) {
                    ObserverRegistry.unregisterPair(pair);
                    pendingRows.remove(oldUid);
                }
            }
            PairHolder pair = (PairHolder) pendingRows.get(uid);
            if (pair != null) {
                ObserverRegistry.unregisterPair(pair);
                pendingRows.remove(uid);
            }
            PairHolder pair2 = new PairHolder(
                    new ProgressBarController((ProgressBar) container.findViewById(R.id.STORE_SWITCH_WAIT_BAR), View.GONE),
                    new TrackingProgressBarController((ProgressBar) container.findViewById(R.id.STORE_SWITCH_PROGRESS), View.GONE)
            );
            pendingRows.put(uid, pair2);
            ObserverRegistry.registerPair(pair2, uid);
        }

        /**
         * Runs on the main thread. changeCursor swaps in the new cursor and closes the old one; an
         * empty result restarts the chooser with no list selected.
         */
        private void onRequeried(Cursor cursor, int rowCount) {
            if (!active) {
                cursor.close();
                return;
            }
            Context ctx = getContext();
            if (ctx == null) {
                cursor.close();
                return;
            }
            changeCursor(cursor);
            if (rowCount == 0)
                startActivity(StoreLabelChoose.createRestartIntent(ctx, null, null));
        }

        /**
         * Runs on the background handler; only the row count and cursor are handed to the main
         * thread.
         */
        private void requeryRows() {
            final Cursor cursor = source.resolver.query(ListCursorProvider.buildListUri(null, null), PROJECTION, null, null, null);
            if (cursor != null) {
                final int rowCount = cursor.getCount();
                HandlerThreads.mainHandler.post(() -> onRequeried(cursor, rowCount));
            }
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            String storeUuid = cursor.getString(0);
            String oldUid = (String) view.getTag();
            // Rebound views keep their tag, so progress registration is redone only when the row
            // now shows a different list.
            if (oldUid == null || !oldUid.equals(storeUuid)) {
                view.setTag(storeUuid);
                if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context))
                    bindRowProgress(view, oldUid, storeUuid);
            }
            // Columns follow PROJECTION: 0 UUID, 1 name, 2 theme, 3 light background flag.
            int theme = cursor.getInt(2);
            boolean isLightBg = cursor.getInt(3) != 0;
            int iconResId = ListCursorProvider.themeResourceFor(theme, isLightBg);
            ((ImageView) view.findViewById(R.id.StoreLabel_LABEL_IMAGE)).setImageResource(iconResId);
            final TextView nameView = view.findViewById(R.id.StoreLabel_NAME_TEXT);
            nameView.setSingleLine();
            float fontSize = Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE.getTextSize(source.context, true);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            String name = cursor.getString(1);
            // A null or empty name falls back to the default name for that UUID.
            nameView.setText(name == null || name.isEmpty() ? Prefs.getDefaultListName(source.context, storeUuid) : name);
            final ImageView menuIcon = view.findViewById(R.id.STORE_OVERFLOW_MENU_ICON);
            menuIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    Activity activity = getActivity();
                    if (activity != null) {
                        PopupMenu popupMenu = new PopupMenu(activity, menuIcon);
                        Menu menu = popupMenu.getMenu();
                        MenuInflater inflater = activity.getMenuInflater();
                        inflater.inflate(R.menu.store_contextual, menu);
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            // Each popup item is passed to handleItemMenu with the row view as
                            // anchor, which supplies the list UUID and name.
                            item.setOnMenuItemClickListener(item3 -> onPopupItem(item, view, item3));
                        }
                        popupMenu.show();
                    }
                }

                private boolean onPopupItem(MenuItem item2, View view2, MenuItem item3) {
                    handleItemMenu(item2, view);
                    return true;
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Row ids are hash codes of the UUID string, or 0 if the position cannot be reached.
            return getCursor().moveToPosition(position) ? getCursor().getString(0).hashCode() : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.item_list_choose, parent, false);
        }

        /**
         * Marks the adapter inactive, unregisters every row's progress controllers, closes the
         * current cursor and quits the background handler.
         */
        void release() {
            active = false;
            for (Object value : pendingRows.values())
                ObserverRegistry.unregisterPair((PairHolder) value);
            pendingRows.clear();
            if (getCursor() != null && !getCursor().isClosed()) getCursor().close();
            HandlerThreads.quitHandler("embox goat scrap");
        }

        // Requeries at most once per 1.5 seconds.
        synchronized void throttledRequery() {
            // Example: a call at 1000 ms queries and sets lastRequeryTime to 2500; a call at 2000
            // ms queues a retry after 2500 - 2000 + 1 = 501 ms, and at 2501 the retry finds now
            // past 2500 and queries again.
            long now = System.currentTimeMillis();
            // A call inside the window schedules one later requery for when the window ends, so
            // no change is missed.
            if (now > lastRequeryTime) {
                HandlerThreads.post2("embox goat scrap", () -> requeryRows());
                lastRequeryTime = now + 1500L;
            } else if (!retryPending) {
                retryPending = true;
                HandlerThreads.mainHandler.postDelayed(() -> retryRequery(), lastRequeryTime - now + 1);
            }
        }

        private synchronized void retryRequery() {
            retryPending = false;
            // The retry is dropped if the adapter was released in the meantime.
            if (active) throttledRequery();
        }
    }
}
