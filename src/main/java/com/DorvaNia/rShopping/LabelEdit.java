/*
 * Runs an Android screen that edits one shopping label's name, description and icon, or creates a
 * new label when the incoming label_id is 0. onCreate reads the intent extras and wires the views,
 * then either clears the fields or loads the label. onResume registers content observers, rebuilds
 * the toolbar menu and reloads the label if its hashCode changed while the screen was away;
 * onPause unregisters the observers. Saving runs trySaveLabel, which checks the name, then
 * saveLabel, which writes it. Dialogs are shown as fragments keyed by the DIALOG_ ids, and their
 * results come back through the listener methods. The saved flag decides whether leaving needs a
 * confirmation.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

public class LabelEdit extends AppCompatActivity 
    implements ItemStateChangeDialog.ItemStateListener, LabelStateDialog.LabelStateListener,
               ConfigurableDialogFragment.DialogListener,
               ConfirmDialogFragment.ConfirmListener,
               ActionButtonsFragment.ActionCallback {

    private View menuAnchor;
    private Button itemsButton;
    private CloudEditText nameEdit;
    private CloudEditText descriptionEdit;

    private PopupMenu overflowMenu;
    /**
     * Runnables queued for the next onResume, which runs and removes them in insertion order.
     */
    private final ArrayList<Runnable> pendingActions = new ArrayList<>(5);

    /**
     * Registered while the activity is being constructed, since result launchers must exist before
     * it starts; camera results go through onPickedIconResult to applyPickedIcon.
     */
    private final ActivityResultLauncher<Intent> iconLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onPickedIconResult(result));

    /**
     * Passes a gallery result to the image store; the null check covers a result arriving when no
     * snapshot exists.
     */
    private void handleIconResult(ActivityResult result) {
        if (snapshot != null)
            snapshot.onPickResult(this, result.getResultCode(), result.getData());
    }

    /**
     * Set by trySaveLabel to the id of the label already using the entered name; kept across
     * recreation so the name-in-use dialog result can still reassign it.
     */
    private long existingLabelId;  // duplicate name check


    /**
     * Reloads the editor when the observed label data changes; if the label no longer resolves to
     * a row (getId2() is 0), the editor closes instead.
     */
    private final ContentObserver labelObserver = new BackoffContentObserver() {
    @Override void onThrottledChange() {
        ShoppingLabel label = new ShoppingLabel(store, LabelEdit.this.labelId);
        if (label.getId2() == 0) {
            LabelEdit.this.closeEditor();
            return;
        }
        // Clearing the snapshot makes loadLabel build a fresh image store from the stored info, so
        // any unsaved image change is dropped.
        LabelEdit.this.snapshot = null;
        LabelEdit.this.loadLabel(label);
    }
};

    /**
     * Set in onCreateOptionsMenu to a task that shows the new-label menu item only while the name
     * is non-empty.
     */
    private Runnable pendingOnPrepare;

    /**
     * Dialog ids are also the fragment tag suffix and the value the listener callbacks switch on.
     */
    private static final int DIALOG_STATE_LABEL = 1;
    private static final int DIALOG_ACTION_BUTTONS = 2;
    private static final int DIALOG_MUST_HAVE_NAME = 3;
    private static final int DIALOG_NAME_IN_USE = 4;
    private static final int DIALOG_CONFIRM_DELETE = 5;
    private static final int DIALOG_STATE_ITEM = 6;
    private static final int DIALOG_ZOOM_IMAGE = 7;
    private static final int DIALOG_CONFIRM_ABANDON = 8;

    private boolean itemChooseAllowed;
    private Toast toast;

    private ImageView iconView;
    /**
     * hashCode of the label as last shown; onResume compares against it to detect changes made
     * elsewhere, and 0 stands for no label.
     */
    private int labelHashCode;
    private long labelId;
    private ShopImageStore snapshot;
    private boolean saved;
    private DatabaseSession store;
    private StoreLabelStateButton syncTracker;
    /**
     * Colour index picked in the label-state dialog, carried into the item-state dialog and saved
     * with the instance state.
     */
    private int toState;

    private final StoreLabelStateButton.ItemActionListener syncListener = new StoreLabelStateButton.ItemActionListener() {
        @Override
        public void onItemClicked(StoreLabelStateButton viewHolder, long id, int position) {
            // An id of 0 means no stored label yet, so a plain click on the state button does
            // nothing for a new label.
            if (id!=0) {
                LabelEdit.this.openDialog(DIALOG_STATE_LABEL);
            }
        }

        @Override
        public void onItemLongClicked(StoreLabelStateButton viewHolder) {
            LabelEdit.this.openDialog(DIALOG_ACTION_BUTTONS);
        }
    };

    private Toolbar toolbar;

    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Posting instead of running directly lets the menu item toggle after the text change
            // has finished being handled.
            if (nameEdit != null && pendingOnPrepare != null) nameEdit.post(pendingOnPrepare);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    };

    /**
     * Leaves without asking when nothing would be lost: after a save, or for a new label whose
     * name is still empty. Otherwise the user confirms first.
     */
    private void confirmDiscard() {
        if (this.saved || (this.labelId == 0 && getNameText().length() <= 0)) {
            onConfirmed(DIALOG_CONFIRM_ABANDON);
        } else {
            openDialog(DIALOG_CONFIRM_ABANDON);
        }
    }

    private void closeEditor() {
        finish();
        // The slide-out transition has to come right after finish() to replace the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_right_label, R.anim.slide_out_right_label);
    }

    /**
     * Creates the popup once, anchored on the photo cloud. Each call re-inflates the photo menu
     * through the image store and binds its four items, so snapshot must be non-null here.
     */
    private void showIconMenu() {
        if (overflowMenu == null) overflowMenu = new PopupMenu(this, menuAnchor);

        Menu menu = snapshot.inflatePhotoMenu(overflowMenu).getMenu();
        menu.findItem(R.id.pb_menu_view_button).setOnMenuItemClickListener(
                this::onResetIcon);
        menu.findItem(R.id.pb_menu_crop_button).setOnMenuItemClickListener(
                this::onRemoveIcon);
        menu.findItem(R.id.pb_menu_gallery_button).setOnMenuItemClickListener(
                this::onOpenItems);
        menu.findItem(R.id.pb_menu_camera_button).setOnMenuItemClickListener(
                this::onPickImage);
    }


    private String getNameText() {
        // Commas are stripped and the text trimmed again, so ",milk, " becomes "milk" and a name
        // made only of commas becomes empty.
        return nameEdit.getTrimmedText().replace(",", "").trim();
    }

    private void updateMenuVisibility(Menu menu) {
        // A null menu, as passed from startNewLabel, means the toolbar's own menu.
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        // Delete is offered only for a label that already has a stored id.
        menu.findItem(R.id.menu_delete_label).setVisible(labelId != 0);
    }

    private void updateMenuItemVisibility(MenuItem menuItem) {
        if (menuItem != null) {
            // Visibility is computed now from the current name but applied on a later pass of
            // nameEdit's message queue.
            boolean visible = getNameText().length() > 0;
            nameEdit.post(() -> menuItem.setVisible(visible));
        }
    }

    private Runnable makeMenuVisibilityTask(MenuItem menuItem) {
        return () -> updateMenuItemVisibility(menuItem);
    }

    /**
     * Fills the fields from the label. When it has an info record, the description is loaded and
     * the info row is observed too. An existing snapshot is kept, so only a null one is rebuilt
     * from the info.
     */
    void loadLabel(ShoppingLabel label) {
        this.nameEdit.setTextSafely(label.getName());
        long labelInfoId = label.getInfoId();
        ItemInfoRecord info = labelInfoId == 0 ? null : new ItemInfoRecord(this.store, label, labelInfoId);
        if (info != null) {
            this.descriptionEdit.setTextSafely(info.getText());
            this.store.resolver.registerContentObserver(InfoTableHandler.buildInfoUri(this.store.uuid, labelInfoId), true, this.labelObserver);
        } else {
            this.descriptionEdit.setTextSafely("");
        }
        if (this.snapshot == null) this.snapshot = new ShopImageStore(this, info);
        refreshView(label);
    }

    /**
     * Updates the items button text, the stored hashCode, the photo menu, the icon and the state
     * button. When item choosing is allowed and no label is passed, it reads the label for
     * labelId.
     */
    private void refreshView(ShoppingLabel label) {
        if (itemChooseAllowed) {
            if (label == null) label = new ShoppingLabel(store, labelId);
            int itemCount = label.getItemCount();
            int storeCount = label.getStoreCount();
            int resourceId;
            // Chooses the singular or plural text, e.g. 1 item in 3 stores picks label_item_text
            // and then fills [item_count]=1 and [store_count]=3.
            if (itemCount == 1 && storeCount == 1) {
                resourceId = R.string.label_item_store_text;
            } else if (itemCount == 1) {
                resourceId = R.string.label_item_text;
            } else if (storeCount == 1) {
                resourceId = R.string.label_store_text;
            } else {
                resourceId = R.string.label_items_stores_text;
            }
            itemsButton.setText(this.getString(resourceId).replace("[item_count]",
                    String.valueOf(itemCount)).replace("[store_count]", String.valueOf(storeCount)));
        } else {
            itemsButton.setVisibility(View.GONE);
        }

        // A null label records hashCode 0; that only happens for a new label or when item choosing
        // is off.
        this.labelHashCode = label == null ? 0 : label.hashCode();
        showIconMenu();
        this.snapshot.loadInto(this.iconView);
        this.syncTracker.bindSimple(this, this.labelId, false, this.syncListener);
    }

    @Override
    public void onLabelStateChanged(long labelId, int colorId, int colorIndex) {
        // Stores the chosen colour index before opening the item-state dialog, which reads toState
        // when it is built.
        this.toState = colorIndex;
        openDialog(DIALOG_STATE_ITEM);
    }

    @Override
    public void onSettingsChanged() {
        this.syncTracker.applyState(this.syncTracker.getPosition());
    }

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @Override
    public void finish() {
        // Hides the soft keyboard for the focused view before the window closes.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The colours are obtained before the layout is inflated; the toolbar text colours below
        // come from them.
        ThemeColors colors = ThemeColors.apply(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_label);

        store = new DatabaseSession(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the activity finishes before any view is wired.
        if (extras == null) {
            closeEditor();
            return;
        }

        toolbar = findViewById(R.id.edit_list_toolbar);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);

        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                confirmDiscard();
            }
        });

        // Input
        nameEdit = findViewById(R.id.edit_label_name);
        nameEdit.addTextChangedListener(nameWatcher);

        descriptionEdit = findViewById(R.id.edit_label_description);

        iconView = findViewById(R.id.edit_label_photo);

        itemsButton = findViewById(R.id.edit_label_items);

        // Restore state
        if (savedInstanceState == null) {
            labelId = extras.getLong("label_id", 0);
            if (labelId == 0) {
                snapshot = new ShopImageStore(this, extras.getBundle("LEI.INFO_ICON"));
                extras.remove("LEI.INFO_ICON");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                nameEdit.requestFocus();
            }
        } else {
            labelId = savedInstanceState.getLong("label_id");
            labelHashCode = savedInstanceState.getInt("label_hashcode");
            existingLabelId = savedInstanceState.getLong("existing_label_id");
            toState = savedInstanceState.getInt("to_state");
            snapshot = new ShopImageStore(this, savedInstanceState);
        }

        menuAnchor = findViewById(R.id.edit_label_photo_cloud);

        // Menu actions

        menuAnchor.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // overflowMenu is set by showIconMenu, which refreshView calls during onResume
                // before the view can be tapped.
                snapshot.inflatePhotoMenu(overflowMenu).show();
            }
        });

        iconView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // A tap zooms an existing photo; without a photo file it opens the photo menu
                // instead.
                boolean hasPhoto = snapshot.getFile() != null;
                if (hasPhoto) {
                    openDialog(DIALOG_ZOOM_IMAGE);
                } else {
                    snapshot.inflatePhotoMenu(overflowMenu).show();
                }
            }
        });

        itemChooseAllowed = extras.getBoolean("itemchoose_allowed", false);
        if (itemChooseAllowed) {
            itemsButton.setVisibility(View.VISIBLE);
            itemsButton.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            Intent itemIntent = new Intent(Intent.ACTION_EDIT);
                            itemIntent.setClass(LabelEdit.this, ItemChoose.class);
                            itemIntent.putExtra("ICAI_LABEL_ID", LabelEdit.this.labelId);
                            // This goes through the overridden startActivity, so the slide
                            // transition is applied.
                            startActivity(itemIntent);
                        }
                    });
        } else {
            itemsButton.setVisibility(View.GONE);
        }

        // State button
        syncTracker = new StoreLabelStateButton(findViewById(R.id.edit_label_top));

        // Only a fresh start fills the fields; after recreation the restored state and onResume
        // handle the display.
        if (savedInstanceState == null) {
            // Interface will be updated in onResume
            if (labelId == 0) {
                resetFields();
            } else {
                loadLabel(new ShoppingLabel(store, labelId));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_label, menu);
        // The task is bound to this menu's new-label item, so it must be recreated whenever the
        // menu is inflated again.
        pendingOnPrepare = makeMenuVisibilityTask(menu.findItem(R.id.menu_new_label));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        if (menuId == R.id.menu_save_label) {
            // The editor closes only when trySaveLabel reports success; a failed check leaves a
            // dialog open instead.
            if (trySaveLabel()) closeEditor();
        } else if (menuId == R.id.menu_new_label) {
            startNewLabel();
        } else if (menuId == R.id.menu_delete_label) {
            openDialog(DIALOG_CONFIRM_DELETE);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Observers are removed while paused; onResume registers them again.
        ShortcutRefresher.markBusy(this, false);
        store.resolver.unregisterContentObserver(labelObserver);
        super.onPause();
        // Finishing without a save goes through the abandon path, which shows its toast and marks
        // the label as handled.
        if (this.isFinishing() && !this.saved) onConfirmed(DIALOG_CONFIRM_ABANDON);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuVisibility(menu);
        if (pendingOnPrepare != null) pendingOnPrepare.run();
        return true;
    }

    @Override
    protected void onResume () {

        ShoppingLabel label = null;
        // If the stored label has disappeared, the editor closes; otherwise it observes the label
        // by name, by id, the item-link table and the per-store table so outside edits reload it.
        ShortcutRefresher.markBusy(this, true);
        super.onResume();

        if (labelId != 0) {
            label = new ShoppingLabel(store, labelId);
            if (label.getId2() == 0) {
                closeEditor();
                return;
            }
            DatabaseSession s = store;
            s.resolver.registerContentObserver(LabelTable.labelUriByName(s.uuid, label.getTable()), true, labelObserver);
            s = store;
            s.resolver.registerContentObserver(LabelTable.labelUriWithId(s.uuid, label.getId2()), true, labelObserver);
            s = store;
            s.resolver.registerContentObserver(LabelItemTable.listUri(s.uuid), true, labelObserver);
            s = store;
            s.resolver.registerContentObserver(PerStoreTable.tableUri(s.uuid), true, labelObserver);
        }

        if (label != null) {
            toolbar.setTitle(label.getName());
        } else {
            toolbar.setTitle(R.string.new_label);
        }

        // Cinch menu visibility
        Menu menu = toolbar.getMenu();
        // The toolbar menu is filled by calling onCreateOptionsMenu directly when it is empty,
        // then visibility is set. Each item click goes through handleMenuItem to
        // onMenuItemSelected, which AppCompatActivity dispatches to onOptionsItemSelected.
        if (menu.size()==0) onCreateOptionsMenu(menu);
        onPrepareOptionsMenu(menu);

        MenuItem.OnMenuItemClickListener cl = this::handleMenuItem;
        for (int i=0; i<menu.size(); i++) menu.getItem(i).setOnMenuItemClickListener(cl);

        Prefs.configureField(nameEdit);

        // Refresh display
        if (labelId != 0 && label != null && label.hashCode() != this.labelHashCode) {
            snapshot = null;
            loadLabel(label);
        }
        else refreshView(label);

        while (pendingActions.size() > 0) {
            Runnable action = pendingActions.remove(0);
            action.run();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("label_id", labelId);
        outState.putInt("label_hashcode", labelHashCode);
        // existingLabelId is written only when set; on restore a missing key reads back as 0.
        if (existingLabelId != 0) outState.putLong("existing_label_id", existingLabelId);
        outState.putInt("to_state", toState);
        if (snapshot != null) {
            snapshot.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStateChanged(int toState) {
        syncTracker.refreshState(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity call from this screen gets the slide transition, and a missing
        // target activity is ignored.
        launchIntent(intent, null);
    }

    // =====================================================================
    // Intent / menu helpers
    // =====================================================================

    /**
     * Starts the intent through the given launcher, or directly when none is
     * given, and applies the slide transition.
     */
    private void launchIntent(Intent intent, ActivityResultLauncher<Intent> launcher) {
        // With a launcher the result comes back to that launcher's callback; without one the
        // activity starts without a result.
        try {
            if (launcher != null) {
                launcher.launch(intent);
            } else {
                super.startActivity(intent);
            }
            overridePendingTransition(R.anim.slide_in_label, R.anim.slide_out_label);
        } catch (ActivityNotFoundException e) {}
    }

    /**
     * Receives gallery results started by onOpenItems and passes them to handleIconResult.
     */
    private final ActivityResultLauncher<Intent> editLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onEditIntentResult(result));

    private boolean handleMenuItem(MenuItem menuItem) {
        onMenuItemSelected(0, menuItem);
        // Returning false leaves the click available to other handlers; the menu action itself has
        // already run.
        return false;
    }

    private void launchEditIntent(Intent intent) {
        launchIntent(intent, editLauncher);
    }
    private boolean onOpenItems(MenuItem menuItem) {
        // The gallery intent goes through editLauncher, while the camera intent in onPickImage
        // goes through iconLauncher, so each result reaches its matching store callback.
        if (snapshot != null) snapshot.startGallery(this, LabelEdit.this::launchEditIntent);
        return true;
    }

    private void launchPickedIntent(Intent intent) {
        launchIntent(intent, iconLauncher);
    }

    private boolean onPickImage(MenuItem menuItem) {
        if (snapshot != null) snapshot.startCamera(this, LabelEdit.this::launchPickedIntent);
        return true;
    }

    private boolean onRemoveIcon(MenuItem menuItem) {
        if (snapshot != null) {
            // The icon view is reloaded after each store change so the shown image matches the
            // store.
            snapshot.fixOrientation();
            snapshot.loadInto(iconView);
        }
        return true;
    }

    private void onEditIntentResult(ActivityResult result) {
        handleIconResult(result);
    }

    private boolean onResetIcon(MenuItem menuItem) {
        if (snapshot != null) {
            snapshot.clear();
            snapshot.loadInto(iconView);
        }
        return true;
    }

    private void onPickedIconResult(ActivityResult result) {
        applyPickedIcon(result);
    }

    /**
     * Present a toast message, cancelling any existing one first.
     */
    private void showToast(int messageId) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // A messageId of 0 only cancels the current toast.
        if (messageId != 0) {
            toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    // =====================================================================
    // Name editing
    // =====================================================================

    private void showNameKeyboard() {
        KeyboardUtils.showKeyboard(this, nameEdit);
    }

    private void showNameKeyboardLater() {
        KeyboardUtils.showKeyboard(this, nameEdit);
    }

    // =====================================================================
    // Dialog & fragment plumbing
    // =====================================================================

    private void openDialog(int dialogId) {
        // An id not listed below leaves fragment null, and showFragment then shows nothing.
        BaseFragment fragment = null;
        ActionButtonsFragment f;
        switch (dialogId) {
            case DIALOG_STATE_LABEL:
                fragment = LabelStateDialog.newInstance(this, dialogId, labelId, this.syncTracker.getPosition(), -1);
                break;

            case DIALOG_ACTION_BUTTONS:
                f = new ActionButtonsFragment();
                fragment = f;
                break;

            case DIALOG_MUST_HAVE_NAME:
                fragment = new ConfigurableDialogFragment.Builder(this, dialogId)
                    .setTitleResource(R.string.label_must_have_name)
                    .setWarningResource(R.string.label_must_have_name_warning)
                    .setPositiveResource(R.string.dlg_ok)
                    .build();
                break;

            case DIALOG_NAME_IN_USE:
                fragment = new ConfigurableDialogFragment.Builder(this, dialogId)
                        .setTitleResource(R.string.duplicate_name_title)
                        .setWarningResource(R.string.duplicate_name)
                        .setPositiveResource(R.string.attach_info)
                        .build();
                break;

            case DIALOG_CONFIRM_DELETE:
                fragment = LabelDeleteDialog.newInstance(this, dialogId, labelId);
                break;

            case DIALOG_STATE_ITEM:
                fragment = ItemStateChangeDialog.newInstance(this, dialogId, labelId, false, this.syncTracker.getPosition(), toState);
                break;

            case DIALOG_ZOOM_IMAGE:
                // The zoom title uses the trimmed name without the comma removal that getNameText
                // applies.
                fragment = ImageZoomFragment.newInstance(snapshot.getFile(), nameEdit.getTrimmedText().trim());
                break;

            case DIALOG_CONFIRM_ABANDON:
                fragment = ConfirmDialogFragment.newInstance(this, dialogId);
                break;
        }
        this.showFragment(fragment, dialogId);
    }

    private void showFragment(DialogFragment fragment, int fragmentId) {
        if (fragment != null) {
            fragment.show(getSupportFragmentManager(), "LabelEditDialog" + Integer.toString(fragmentId));
        }
    }

    // =====================================================================
    // Label state & persistence
    // =====================================================================

    /** Reset all editor fields for a new (empty) label. */
    private void resetFields() {
        this.nameEdit.setTextSafely("");
        this.toolbar.setTitle(R.string.new_label);
        this.descriptionEdit.setTextSafely("");
        // Passing null records hashCode 0 and refreshes without a stored label.
        refreshView(null);
    }

    private void applyPickedIcon(ActivityResult result) {
        if (snapshot != null) snapshot.onCameraResult(result.getResultCode());
    }

    /**
     * Returns true only when the label was written. The normalised name is written back into the
     * field first, and an empty name opens the must-have-name dialog.
     */
    private boolean trySaveLabel() {
        String name = getNameText();
        nameEdit.setTextSafely(name);

        if (name.length() == 0) {
            openDialog(DIALOG_MUST_HAVE_NAME);
            return false;
        }

        existingLabelId = ShoppingLabel.findIdByName(store, name);

        // A clash while editing a stored label asks the user. A new label instead adopts the
        // existing one, e.g. a new "milk" when label 12 is already named milk saves into label 12.
        if (existingLabelId != 0 && existingLabelId != labelId) {
            if (labelId != 0) {
                openDialog(DIALOG_NAME_IN_USE);
                return false;
            }
            // Adopt the existing label
            labelId = existingLabelId;
        }

        saveLabel(labelId);
        return true;
    }

    private void saveLabel(long labelId) {
        // The flag and the observer removal come before any write, so this activity's own changes
        // do not trigger a reload.
        saved = true;
        store.resolver.unregisterContentObserver(labelObserver);

        String labelName = this.nameEdit.getTrimmedText().replace(",", "").trim();
        ShoppingLabel label = new ShoppingLabel(this.store, labelId);
        label.setName(labelName);
        // labelId is read back from the label after setName, so any id the label holds then
        // replaces the one passed in.
        this.labelId = label.getId2();

        String description = this.descriptionEdit.getTrimmedText().trim();

        // The image store writes the description and image; if it returns a different info id, the
        // label is pointed at it.
        long infoId = this.snapshot.saveToDatabase(this.store, label, label.getInfoId(), description);
        if (infoId != label.getInfoId())
            label.setInfoId(infoId);
    }

    // =====================================================================
    // DialogListener (MessageDialogFragment)
    // =====================================================================

    @Override
    public void onDialogResult(int dialogId, boolean positive, ConfigurableDialogFragment fragment) {
        if (dialogId == DIALOG_NAME_IN_USE) {
            if (positive) {
                // Confirming folds the existing label into this one, then saves and closes;
                // declining leaves the editor open.
                new ShoppingLabel(store, existingLabelId).reassignTo(labelId);
                saveLabel(labelId);
                closeEditor();
            }
        } else if (dialogId == DIALOG_MUST_HAVE_NAME) {
            nameEdit.requestFocus();
            // The short delay lets the dialog close before the keyboard is requested for the name
            // field.
            nameEdit.postDelayed(() -> showNameKeyboardLater(), 300);
        }
    }
    // =====================================================================
    // ConfirmListener
    // =====================================================================

    @Override
    public void onConfirmed(int dialogId) {
        if (dialogId == DIALOG_CONFIRM_DELETE) {
            showToast(R.string.label_deleted);
        } else if (dialogId == DIALOG_CONFIRM_ABANDON) {
            showToast(R.string.app_abandoned);
        }
        // Every confirmed dialog marks the label as handled and closes; for a delete, this method
        // itself only shows the toast.
        saved = true;
        closeEditor();
    }

    private void startNewLabel() {
        // The current label must save first; only then is all per-label state reset so the next
        // save creates a new label.
        if (trySaveLabel()) {
            snapshot = new ShopImageStore(this);
            saved = false;
            this.labelId = 0;
            existingLabelId = 0;
            resetFields();
            nameEdit.requestFocus();
            nameEdit.postDelayed(() -> showNameKeyboard(), 300);
            // Passing null updates the toolbar menu, which hides delete now that labelId is 0.
            onPrepareOptionsMenu(null);
        }
    }
}
