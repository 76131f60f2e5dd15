/*
 * A dialog fragment lets the user pick which other accounts share the list named by the listUuid
 * argument. On resume it dismisses at once when the sw feature flag is off, or else subscribes
 * syncListener; a sub state with code 300 registers for auth changes, and onAuthStateChanged then
 * listens for children of the user_info reference. Each user child with a uid longer than 20
 * characters gets a SharedItemListener on that user's list reference and a ListEntry row; these
 * listeners keep sharedUids and selectedStates in step with each user's shared flag for this list.
 * Row checks go through setItemSelected, and the refresh action writes the selections through
 * saveSelections and then dismisses. Signing out clears the rows and selections and dismisses.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ShopWithDialogFragment extends BaseFragment
    implements FirebaseAccountManager.AuthStateCallback,
               ChildEventListener,
               ConfigurableDialogFragment.DialogListener {

    // Every user entry discovered so far, by uid
    private final Map entriesByUid = new HashMap(5);
    // Entries shown in the list, by uid
    private final LinkedHashMap visibleEntries = new LinkedHashMap(5);
    /**
     * Holds the checked state per uid and survives recreation through onSaveInstanceState and onCreateView. It may
     * hold uids that are not in visibleEntries.
     */
    private final Map selectedStates= new HashMap(5);
    /**
     * Uids whose copy of this list has shared set to true, as reported by their
     * SharedItemListener.
     */
    private final Set sharedUids = new HashSet(3);
    private final SyncStateListener syncListener =
            new SyncStateListener();
    /**
     * One SharedItemListener per uid, so each user gets at most one listener and all of them can
     * be removed together.
     */
    private final Map dbListeners = new HashMap(3);
    private View emptyView;
    private ShopWithAdapter adapter;
    /**
     * Read from the arguments in onCreateView; it is compared against child keys and used for
     * every permission write.
     */
    private String listUuid;

    /**
     * Row data for one user. id is the uid's hashCode and is returned by getItemId, so two uids
     * with the same hash share an id.
     */
    class ListEntry {
        final int id;
        final String uid;
        final String email;
        final String name;

        ListEntry(String uid1, String email1, String name1){
            id = uid1.hashCode();
            uid = uid1;
            email = email1;
            name = name1;

            // Only the first entry for a uid is kept and triggers a refresh. Each new entry then
            // puts every known entry into visibleEntries again; the linked map keeps its first
            // insertion order, so rows stay in discovery order. The adapter must already exist,
            // which onCreateView ensures.
            if (!entriesByUid.containsKey(uid1)) {
                entriesByUid.put(uid1,this);
                for(Object uid:entriesByUid.keySet()) {
                    ListEntry e = (ListEntry) entriesByUid.get(uid);
                    if (e!=null) {
                        visibleEntries.put(uid,e);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class ShopWithAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ShopWithAdapter(LayoutInflater t_inflater) {
            inflater = t_inflater;
        }

        private void updateEmptyView(int size) {
            emptyView.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            // The size is captured here, and the empty view is updated later on the main handler
            // rather than inside the count call.
            final int size = visibleEntries.size();
            HandlerThreads.mainHandler.post(()-> updateEmptyView(size));
            return size;
        }

        @Override
        public Object getItem(final int position) {
            // Walks the linked map in order, so each lookup takes linear time; a position past the
            // end returns null.
            int index = 0;
            for (Object entry : visibleEntries.values()) {
                if (index++ == position) {
                    return entry;
                }
            }
            return null;
        }

        @Override
        public long getItemId(final int position) {
            int index = 0;
            for (Object e : visibleEntries.entrySet()) {
                final Map.Entry entry = (Map.Entry)e;
                if (index++ == position) {
                    return ((ListEntry) entry.getValue()).id;
                }
            }
            // A position past the end gives 0.
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {

            View row = convertView;
            // Only rows of this type are reused; any other convert view is replaced by a freshly
            // inflated row.
            if (!(convertView instanceof DialogShopWithRow)) {
                row = inflater.inflate(R.layout.dialog_shop_with_row, parent, false);
            }

            final ListEntry entry = (ListEntry)getItem(position);
            boolean preSelected = false;
            // A missing or null selection counts as unchecked.
            if (entry!=null && selectedStates.containsKey(entry.uid)) {
                Object v = selectedStates.get(entry.uid);
                preSelected = v!=null && (Boolean)v;
            }

            ((DialogShopWithRow)row).bind(entry, preSelected, ShopWithDialogFragment.this);
            return row;
        }
    }

    /**
     * Each update cancels the pending dismiss and posts it again 1000 ms later, so a burst of updates
     * runs dismiss once. State code 300 instead registers for auth changes and nulls pendingRefresh,
     * and this listener posts no further dismiss after that.
     */
    class SyncStateListener implements SubscriptionBilling.SubStateListener {

        private Runnable pendingRefresh = ShopWithDialogFragment.this::dismiss;
        /**
         * Every read and write of pendingRefresh in onState happens under this lock.
         */
        private final char[] lock = new char[0];

        @Override
        public void onState(final SubscriptionBilling.SubState state) {
            synchronized (lock) {
                if (pendingRefresh != null) {
                    HandlerThreads.mainHandler.removeCallbacks(pendingRefresh);
                }

                final int substate = state.getCode();
                if (300 == substate) {
                    FirebaseAccountManager.registerAuthListener(ShopWithDialogFragment.this);
                    pendingRefresh = null;
                } else if (pendingRefresh != null) {
                    HandlerThreads.mainHandler.postDelayed(pendingRefresh, 1000L);
                }
            }
        }

        @Override
        public String getKey() {
            return "DialogShopWith";
        }
    }

    private class SharedItemListener implements ChildEventListener {
        final DatabaseReference ref;
        final String uid;

        SharedItemListener(DatabaseReference ref1, String uid1){
            ref = ref1;
            uid = uid1;
            // Starts receiving child events as soon as it is built; removeDbListeners detaches it
            // from the same reference.
            ref1.addChildEventListener(this);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onChildChanged(final DataSnapshot entry, final String previous) {

            final String entryUuid = entry.getKey();
            // Only the child for this fragment's list matters; the user's other lists are ignored.
            if (entryUuid!=null && entryUuid.equals(listUuid)) {
                // Shared is true only when a shared child exists and holds true; a missing or null
                // value counts as false.
                boolean shared = entry.hasChild("shared");
                if (shared) {
                    final Boolean value = (Boolean)entry.child("shared").getValue();
                    shared = value != null && value;
                }

                // add is true only when sharedUids actually changed, whether by adding or by
                // removing the uid.
                boolean add;
                if (shared) {
                    add = sharedUids.add(uid);
                } else {
                    add = sharedUids.remove(uid);
                }

                // A uid with a stored choice keeps it while its shared flag is unchanged, and no
                // refresh is posted. A change, or the first report for a uid, writes the remote
                // flag into selectedStates. Example: the user unchecked uid X and X's shared flag
                // then turns true; add is true, so selectedStates gets true for X.
                if (selectedStates.containsKey(uid) && !add) {
                    if (!add) {
                        return;
                    }
                } else {
                    selectedStates.put(uid, shared);
                }

                final View view = ShopWithDialogFragment.this.getView();
                if (view != null) {
                    // Posted to the view so the adapter is notified on the view's thread. Nothing
                    // is refreshed when getView() returns null.
                    view.post(this::refreshAdapter);
                }
            }
        }

        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onChildMoved(final DataSnapshot entry, final String previous) {
            // nothing to do
        }

        @Override
        public void onChildRemoved(final DataSnapshot entry) {
        }

        @Override
        public void onChildAdded(final DataSnapshot entry, final String previous) {
            // The first snapshot is handled like a change, which seeds sharedUids and
            // selectedStates.
            onChildChanged(entry, previous);
        }

        @Override
        public void onCancelled(final DatabaseError error) {
        }
    }

    // Stops and forgets every per-user list listener.
    private void removeDbListeners() {
        // Each listener is detached from the reference it registered on; clearing the map lets
        // onChildChanged attach fresh ones later.
        for(Object value:dbListeners.values())
        {
            SharedItemListener  l = (SharedItemListener)value;
            l.ref.removeEventListener(l);
        }
        dbListeners.clear();
    }

    @Override
    public void onDestroyView() {
        // The per-user, user_info and auth listeners are all removed before the view is torn down.
        removeDbListeners();
        final Query authInfo = TimestampStore.userRef(getContext(), "user_info", null);
        if (authInfo!=null) {
            authInfo.removeEventListener(this);
        }
        FirebaseAccountManager.unregisterAuthListener(this);
        super.onDestroyView();
    }

    /**
     * This is the main view (outside of toolbar) for the fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedState) {

        final Context c = getContext();

        final Bundle args = requireArguments();
        //noinspection ConstantConditions
        listUuid = args.getString("_DSW_ARG_LIST_UUID");

        // Toolbar menu taps go to onMenuItemSelected.
        setToolbarMenu(R.menu.dialog_shop_with, this::onMenuItemSelected);

        // The refresh action runs onRefreshRequested, which saves and then dismisses.
        final View top = inflateDialogWithListeners(inflater, container, R.layout.dialog_shop_with_list,
                true, Prefs.getListName(c, listUuid),
                getString(R.string.hint_list_name),
                this::onRefreshRequested, cancelAction);

        toolbar.setNavigationIcon(R.drawable.ic_cancel_36dp);

        emptyView = top.findViewById(R.id.package_picker_empty);
        final ListView list = top.findViewById(android.R.id.list);

        list.setDivider(null);
        list.setDividerHeight(0);

        adapter = new ShopWithAdapter(inflater);

        list.setAdapter(adapter);

        // Restore the selection states
        if (savedState!=null) {
            // Saved selections replace whatever the map held. Keys are indexed from 0 to count-1,
            // as onSaveInstanceState writes them, and entries without a uid are skipped.
            selectedStates.clear();
            final int count = savedState.getInt("DSWSS_SELECTED_SIZE");
            String key2;
            for(int k=0;k<count;k++) {
                key2 = Integer.toString(k);
                final String uid = savedState.getString("DSWSS_SELECTED_UID."+key2);
                final boolean state = savedState.getBoolean("DSWSS_SELECTED."+key2);
                if (uid!=null) {
                    selectedStates.put(uid,state);
                }
            }
        }
        return top;
    }

    /**
     * Writes the checked state of every visible row; selections for uids without a visible row are
     * not written.
     */
    private void saveSelections() {
        // Determines if any item that is not currently shared becomes shared.
        final Context c = getContext();

        boolean newShared = false;
        // newShared is only computed when the current user is not in sharedUids; it becomes true
        // if any checked uid is not yet shared.
        if (!sharedUids.contains(FirebaseAccountManager.getCurrentUid())) {

            for (Object key : selectedStates.keySet()) {
                String uid = (String) key;
                Boolean b = (Boolean) selectedStates.get(uid);

                if (b != null && b && !sharedUids.contains(uid)) {
                    newShared = true;
                    break;
                }
            }
        }

        for(Object key:visibleEntries.keySet()) {
            String uid = (String)key;
            Boolean b = (Boolean)selectedStates.get(uid);

            boolean checked = false;
            if (b!=null && b) {
                checked = true;
            }

            // The shared flag is set for every visible uid, checked or not, before the permission
            // step below.
            PermissionDatabase.setSharedFlag(c, uid, listUuid, checked);
        }

        // Example: sharedUids is {A}, the current user C is absent, and A and B are checked; B is
        // new, so {A: true, B: true} is uploaded as one map. Had C been in sharedUids, only B
        // would differ and get setPermissions with true.
        if (newShared) {
            final Map saveIt = new HashMap(10);
            for(Object key:visibleEntries.keySet()) {
                String uid = (String)key;
                Boolean b = (Boolean)selectedStates.get(uid);

                boolean checked = false;
                if (b!=null && b) {
                    checked = true;
                }

                saveIt.put(uid, checked);
            }
            final DatabaseSession db = new DatabaseSession(c,listUuid);
            final ItemUploader uploader = new ItemUploader(db);
            uploader.upload(saveIt);

        } else {
            for (Object key : visibleEntries.keySet()) {
                final String uid = (String) key;
                Boolean b = (Boolean) selectedStates.get(uid);

                boolean newState = false;
                if (b != null && b) {
                    newState = true;
                }

                final boolean currentState = sharedUids.contains(uid);
                // Only uids whose checked state differs from sharedUids get a permission write.
                if (newState != currentState) {
                    PermissionDatabase.setPermissions(c, uid, listUuid, newState, null);
                }
            }
        }
    }

    private boolean onMenuItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == R.id.shop_with_rename) {
            showDialog(2);
        }
        // Returns false for every item, including the rename item handled above.
        return false;

    }

    /**
     * Shows dialog 1 (list name entry) or dialog 2 (message).
     * @param id
     */
    private void showDialog(final int id) {

        final Context c = getContext();
        androidx.fragment.app.DialogFragment dlg = null;
        // Any id other than 1 or 2 builds and shows nothing.
        if (id==1) {
            dlg = new ConfigurableDialogFragment.Builder(c, id)
                    .setTitleResource(R.string.action_edit_title)
                    .setMessageResource(R.string.label_name)
                    .setEditTextResource(2131886513, getString(R.string.default_new_list_name))
                    .build();
        } else if (id== 2) {
            dlg = new ConfigurableDialogFragment.Builder(c, id)
                    .setTitleResource(R.string.action_edit_title)
                    .setMessageReplaced(
                            getString(2131886298) +
                                    getString(R.string.hint_detail),
                            "[list]", Prefs.getListName(c, listUuid))
                        .hideCancel()
                        .setPositiveResource(R.string.create)
                        .build();
        }

        if (dlg!=null) {
            // The tag carries the id, so the rename message is tagged ShopWithDialog2.
            dlg.show(getChildFragmentManager(), "ShopWithDialog"+ Integer.toString(id));
        }
    }

    private void onRefreshRequested() {
        // Selections are saved before the dismiss runnable runs.
        saveSelections();
        dismissRunnable.run();
    }

    static ShopWithDialogFragment newInstance(String listUuid) {
        final ShopWithDialogFragment fragment = new ShopWithDialogFragment();
        final Bundle args = new Bundle();
        // The same key is read in onCreateView and setItemSelected.
        args.putString("_DSW_ARG_LIST_UUID",listUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribed on pause and subscribed again on resume, so sync states arrive only while
        // the fragment is resumed.
        ShopWithApplication.getRepository().unsubscribe(syncListener);
    }

    @Override
    public void onChildAdded(final DataSnapshot entry, final String previous) {
        // Initial user children take the same path as changes.
        onChildChanged(entry, previous);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context c = getContext();
        // With the feature off, the dialog dismisses at once and never subscribes.
        if (!Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(c)) {
            dismissRunnable.run();
        } else {
            ShopWithApplication.getRepository().subscribe(syncListener);
        }
    }

    @Override
    public void onChildMoved(final DataSnapshot snapshot, final String previous) {
        // nothing to do
    }

    @Override
    public void onChildRemoved(final DataSnapshot entry) {
    }

    @Override
    public void onCancelled(final DatabaseError error) {
        // nothing to do
    }

    /**
     * Adds a row for each user entry whose uid is long enough and starts listening to that
     * user's copy of the list.
     * @param person --> This will have the "uuid" and the "email"
     */
    @Override
    public void onChildChanged(DataSnapshot person, final String previous) {

        final String uid = person.getKey();
        final Context c = getContext();
        // Uids of 20 characters or fewer, and users without a list reference, are ignored.
        if (uid!=null && uid.length()>20) {

            final DatabaseReference listRef = PermissionDatabase.getUserRef(c, uid);
            if (listRef!=null) {

                // A uid seen again, for example on a later change, gets neither a second listener
                // nor a second row.
                if (!dbListeners.containsKey(uid)) {
                    final DatabaseReference ref = listRef;
                    dbListeners.put(uid, new SharedItemListener(ref,uid));

                    final String email = (String) person.child("email").getValue();
                    final String name = (String) person.child("name").getValue();
                    // The constructor registers the entry in the maps and refreshes the adapter.
                    final ListEntry entry = new ListEntry(uid, email, name);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        int size = selectedStates.size();
        // Nothing is written for an empty map; onCreateView then reads a size of 0 and restores
        // nothing.
        if (size>0) {
            state.putInt("DSWSS_SELECTED_SIZE", size);
            for(Object key:selectedStates.keySet()) {
                String uid = (String)key;
                // Indices count down from size-1, so three entries get 2, 1 and 0; onCreateView
                // reads 0 to count-1, so every pair is found.
                size--;
                state.putString("DSWSS_SELECTED_UID." +Integer.toString(size),uid);
                Boolean b = (Boolean)selectedStates.get(uid);
                boolean checked = false;
                if (b!=null && b) {
                    checked = true;
                }
                // A null stored value is saved as false.
                state.putBoolean("DSWSS_SELECTED."+Integer.toString(size),checked);
            }
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Remember and select the item
     * @param uid --> unique ID
     * @param state --> selected state
     */
    void setItemSelected(String uid, boolean state) {
        selectedStates.put(uid,state);

        // Reads the list id from the arguments rather than from listUuid, and stops after
        // recording the choice if that id or the context is null.
        String uuid = null;
        final Bundle args = getArguments();
        if (args!=null) {
            uuid = args.getString("_DSW_ARG_LIST_UUID");
        }

        final Context c = getContext();
        if (uuid!=null && c!=null) {

            // While the list still has the default new list name and at least one uid is checked,
            // every selection call shows the name entry dialog.
            if (getString(R.string.default_new_list_name)
                    .equals(Prefs.getListName(c, uuid))) {

                boolean unchecked = false;
                for (Object key : selectedStates.keySet()) {
                    final String u = (String) key;
                    final Boolean b = (Boolean) selectedStates.get(u);
                    if (b != null && b) {
                        unchecked = true;
                        break;
                    }
                }
                if (unchecked) {
                    showDialog(1);
                }
            }
        }
    }

    @Override
    public void onDialogResult(final int id, final boolean saving,
                               final ConfigurableDialogFragment dialog) {
        if (id== 1 && saving) {
            // The name is trimmed; an empty name or the default name is ignored.
            final String newName = dialog.getEditText().getText().toString().trim();
            final Context c = getContext();
            if (!newName.isEmpty() &&
                    !newName.equals(getString(R.string.default_new_list_name)) &&
                    c != null && listUuid != null) {
                // The current database's name lives in the main preference; any other list's name
                // goes to that list's own preferences through openEditor.
                if (Prefs.FeatureFlag.RSS_DB_UUID.getString(c).equals(listUuid)) {
                    Prefs.FeatureFlag.RSS_DB_NAME.put(c, newName).apply();
                } else {
                    final SharedPreferences.Editor editor = Prefs.openEditor(c, listUuid);
                    //noinspection ConstantConditions
                    editor.putString(Prefs.FeatureFlag.RSS_DB_NAME.key, newName).apply();
                }
                // The toolbar title follows the saved name.
                toolbar.setTitle(newName);
            }
        }
    }

    /**
     * Listens to the user info when signed in; otherwise clears the list and dismisses.
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        final Context c = getContext();
        final Query authInfo = TimestampStore.userRef(c, "user_info", null);

        if (FirebaseAccountManager.getCurrentUid() != null && authInfo!=null) {
            // Signed in
            authInfo.removeEventListener(this);
            // Paired with the removal just above, so repeated sign-in events leave a single
            // registration.
            authInfo.addChildEventListener(this);
        } else {
            // Signed out or no user info reference
            removeDbListeners();
            if (authInfo!=null) {
                authInfo.removeEventListener(this);
            }
            // The rows and selections are cleared and the adapter refreshed before the dialog
            // dismisses.
            visibleEntries.clear();
            selectedStates.clear();
            adapter.notifyDataSetChanged();
            dismiss();
        }
    }
}
