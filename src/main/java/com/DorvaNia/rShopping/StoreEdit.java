/*
 * Creates a new store or edits an existing one. The form is filled from a StoreRecord by loadStore
 * and written back by saveStore, and dialog fragments report back through the listener interfaces
 * this activity implements, keyed by the ID_ constants. Address lookup runs as a background task:
 * getTaskResult geocodes the address, onTaskFinished either applies a single match or shows a
 * chooser, and the chooser pick returns through onDialogResult(int, int, String). Permission and
 * settings results are queued in pendingActions and run at the end of onResume. A content observer
 * reloads the form when stored data changes; it is dropped while saving and in onPause, and
 * storeHashCode lets onResume tell whether a reload is needed.
 */
package com.DorvaNia.rShopping;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StoreEdit extends AppCompatActivity implements CouponDialogFragment.CouponListener,
        ItemStateChangeDialog.ItemStateListener, StoreStateDialog.StateListener,  ConfigurableDialogFragment.DialogListener,
        ImportProgressDialog.OnImportFinishedListener, ConfirmDialogFragment.ConfirmListener,
        BackgroundTaskDialogFragment.TaskCallbacks, SearchDialog.DialogListener, ActionButtonsFragment.ActionCallback {

    /**
     * Prefix for fragment tags. showDialogFragment appends the request id, so each dialog kind
     * gets its own tag, for example "StoreEditDialog7" for ID_STATE_SINGLE.
     */
    private static final String POPUP_DIALOG_NAME = "StoreEditDialog";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState. Both sides must use the same constant.
     */
    private static final String KEY_ACTIONBAR_TITLE = "actionbar_title";
    private static final String KEY_IMPORT_IDS = "import_ids";
    private static final String KEY_TOSTATE = "to_state";
    private static final String KEY_USE_GPS = "use_gps";
    private static final String KEY_NOTIFICATION_URI = "notification_uri";
    private static final String KEY_DEFAULT_IMPORT_IDS = "default_import_ids";
    private static final String KEY_ADDRESS_LIST = "addresses";
    private static final String KEY_ADDRESS_ROWS = "stringchoose_rows";
    private static final String KEY_CHECKBOX_REMIND = "CHECKBOX_REMIND_WHEN_NEAR";
    private static final String KEY_TEXTVIEW_COORDINATE = "TEXTVIEW_GPS_COORDINATE";

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION_REMIND = 104;
    private static final int REQUEST_LOCATION_PERMISSION_REMIND = 105;

    /**
     * Each dialog id is both the case key in openDialog and the request id that dialogs hand back
     * to the callbacks. ID_NONE is passed to StoreStateDialog as its last argument. The two
     * ADDRESS_CHOOSE ids have no case in openDialog; they are used only for the chooser built in
     * onTaskFinished.
     */
    private static final int ID_NONE = -1;
    private static final int ID_STATE = 1;
    private static final int ID_ACTIONS = 2;
    private static final int ID_IMAGE = 3;
    private static final int ID_DELETE = 4;
    private static final int ID_STATE_LIST = 5;
    private static final int ID_STATE_LIST_TO_ITEM_CHOOSE = 6;
    private static final int ID_STATE_SINGLE = 7;
    private static final int ID_IMPORT = 8;
    private static final int ID_CONFIRM_CREATE_FINISH = 9;
    private static final int ID_VERIFY_ADDRESS = 10;
    private static final int ID_SAVE_WHEN_NEW = 11;
    private static final int ID_ADDRESS_CHOOSE_NEW = 12;
    private static final int ID_ADDRESS_CHOOSE_NEW2 = 13;
    private static final int ID_MESSAGE_NOTIFICATION_PERMISSION = 14;
    private static final int ID_MESSAGE_PERMISSION = 15;
    private static final int ID_MESSAGE_BACKGROUND_PERMISSION = 16;

    /**
     * Follow-up codes carried through saveStore, and the import dialog when it runs, into
     * onImportFinished. CODE_NOTHING does nothing more, CODE_NAVIGATE finishes, CODE_STAY resets
     * the form for another new store, and CODE_CHOOSEITEM opens ItemChoose.
     */
    private static final int CODE_NOTHING = 0;
    private static final int CODE_NAVIGATE = 1;
    private static final int CODE_STAY = 2;
    private static final int CODE_CHOOSEITEM = 3;

    /**
     * Read from the "itemchoose_allowed" launch extra. refreshViews shows the items button only
     * when this is true, and CODE_STAY clears it.
     */
    private boolean			    itemChooseAllowed;
    private DatabaseSession 	db;
    private CloudEditText 		nameEdit;
    private CheckBox		    remindCheck;
    private CheckBox            labelsInStoreCheck;
    private CloudEditText      	addressEdit;
    private CheckBox		    justWalkingCheck;
    private CheckBox		    justWhenNeededCheck;
    private CheckBox		    taxableCheck;
    private TextView	coordinatesText;
    private Button			    importButton;
    private Button			    ringtoneButton;
    private Button              itemsButton;
    private View			    gpsRow;
    /**
     * Zero means the store has not been saved yet. saveStore sets it from the inserted record, and
     * resetForNewStore puts it back to zero.
     */
    private long 				storeId;
    /**
     * Hash of the record shown by the last refreshViews, or 0 when there was none. It survives
     * recreation through the saved state, and onResume reloads the form only when the current
     * record hashes differently.
     */
    private int				    storeHashCode;
    /**
     * Follow-up code held while the import dialog runs. It is handed to ImportProgressDialog,
     * which later passes it to onImportFinished.
     */
    private int                 pendingTask;
    /**
     * Target state passed to ItemStateChangeDialog. onCouponSelected sets it to 0, and
     * onStoreStateChanged sets it to the chosen state.
     */
    private int                 toState;
    /**
     * String resource picked by updateTaxLabel. openDialog compares against it to choose the
     * wording of the apply-to-all-items confirmation.
     */
    private int                 taxLabelRes;
    /**
     * Store ids picked in StoresChoose for import into a new store. updateImportButton clears them
     * once the store is saved or no stores exist, and saveStore opens the import dialog only when
     * some remain for a new store.
     */
    private long				importIds[];
    /**
     * Preselection from the launch extras, offered to StoresChoose while importIds is still null.
     */
    private long				defaultImportIds[];
    private ShopImageStore      imageStore;
    private ScrollView          scrollView;
    private ImageView			imageView;
    private View				imageMenuButton;
    private LocationManager     locationManager;
    /**
     * Set once coordinates come from the device location. While it is set, applyAddress leaves the
     * coordinates alone, showPromptIfNeeded starts no address lookup, and the location listener
     * applies each fix. The clear button and CODE_STAY reset it.
     */
    private boolean             useGps;
    private PopupMenu		    imageMenu;
    /**
     * Parallel lists: entry i of addressRows is the display text for entry i of addresses.
     * getLabel relies on both lists having the same size, and both survive recreation through the
     * saved state.
     */
    private ArrayList addresses;
    private ArrayList addressRows;
    private Uri                 notifyUri;
    /**
     * Not null exactly while GPS updates are requested. It is removed when the remind box is
     * unchecked and in onPause.
     */
    private LocationListener    locationListener;
    private CloudEditText       infoEdit;
    private StoreLabelStateButton		itemHolder;
    private Toolbar				toolbar;
    /**
     * Set after a save or a delete. The toolbar navigation then finishes without asking, and
     * onPause no longer treats finishing as a cancel.
     */
    private boolean             saving;
    /**
     * showToast keeps at most one toast on screen through currentToast. gpsToast remembers the "no
     * fix" toast, so the location listener can cancel it when a fix arrives.
     */
    private Toast               currentToast;
    private Toast               gpsToast;
    /**
     * System long-animation duration in milliseconds, used as the delay before scrolling and
     * before the deferred focus handling.
     */
    private int animTime;

    /**
     * onThrottledChange rereads the store. A record id of 0 means the store is gone and the screen
     * closes; otherwise the form is reloaded.
     */
    final private ContentObserver observer = new BackoffContentObserver() {
        @Override
        void onThrottledChange() {
            StoreRecord record = new StoreRecord(db, storeId);
            if (record.getStoreId() == 0) {
                finish();
                return;
            }

            // Clearing the image store makes loadStore build a new one from the fresh info record
            // instead of keeping the old image.
            imageStore = null;
            loadStore(record);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so tax-rate preference changes update
     * the label only while the screen is in front.
     */
    final private SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sharedPreferences, key) -> onTaxPrefChanged(sharedPreferences, key);

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    final private ActivityResultLauncher pickPhotoRunner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> onPhotoPicked(result));

    final private ActivityResultLauncher takePfotoRunner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> onPhotoTaken(result));

    /**
     * Receives the StoresChoose result; onStoresChosen updates importIds.
     */
    final private ActivityResultLauncher otherRunner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> onStoresChosen(result));

    /**
     * Receives the return from the notification channel settings screen opened by the ringtone
     * button.
     */
    final private ActivityResultLauncher ringtoneRunner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> onRingtonePicked(result));

    /**
     * Receives the return from the app details settings screen opened by the background-location
     * prompt.
     */
    final private ActivityResultLauncher settRunner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> onLocationSettingsResult(result));

    /**
     * A click with a nonzero id opens the coupon list when mode is 2 and the store state dialog
     * for any other mode. A click with id 0 does nothing. A long click always opens the action
     * buttons.
     */
    final private StoreLabelStateButton.ItemActionListener itemActionListener = new StoreLabelStateButton.ItemActionListener() {
        @Override
        public void onItemClicked(StoreLabelStateButton r, long id, int mode) {
            if (id != 0) {
                switch (mode) {
                case 2:
                    openDialog(ID_STATE_LIST);
                    break;
                default:
                    openDialog(ID_STATE);
                }
            }
        }
        @Override
        public void onItemLongClicked(StoreLabelStateButton r) {
            openDialog(ID_ACTIONS);
        }
    };

    /**
     * Runnables queued by permission and settings results. onResume removes them from the front
     * and runs them after its listeners are set up again, so the remind box changes with its
     * checked listener in place.
     */
    final private ArrayList pendingActions = new ArrayList<>(5);

    /**
     * Shared by the info field and the address field, the latter through inputFocusListener.
     */
    final private View.OnFocusChangeListener scrollFocusListener = new View.OnFocusChangeListener() {
        private void scrollToView(View v) {
            Rect r = new Rect();
            v.getDrawingRect(r);
            // Grows the target rectangle to one and a half times the view height, so the scroll
            // leaves room below it. A drawing rect from top 0 to bottom 100 becomes 0 to 150.
            r.bottom = r.top + ((r.bottom - r.top)*3/2);
            scrollView.requestChildRectangleOnScreen(v, r, false);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Scrolls only on gaining focus, and waits animTime milliseconds before asking the
                // ScrollView to bring the view into sight.
                view.postDelayed(() -> scrollToView(view), animTime);
            }
        }
    };

    /**
     * Joins non-empty parts with ", ". A null s starts fresh: null plus "Springfield" gives
     * "Springfield", and adding "France" gives "Springfield, France". A null or empty part leaves
     * s unchanged, so the result stays null when every part is empty.
     */
    private String appendPart(String s, String part) {
        if (part != null && part.length() > 0) {
            if (s == null) {
                s = "";
            } else {
                s += ", ";
            }

            s += part;
        }
        return s;
    }

    /**
     * Strips one trailing toRemove preceded by ", ", two spaces or one space, tried in that order.
     * For example "..., 12345, USA" with "USA" loses ", USA". A suffix with no separator in front,
     * or a null or empty toRemove, leaves s unchanged. s must not be null.
     */
    private String removeSuffixPart(String s, String toRemove) {
        if (toRemove != null && toRemove.length() > 0) {
            if (s.endsWith(", ".concat(toRemove))) {
                s = s.substring(0, s.lastIndexOf(", ".concat(toRemove)));
            } else if (s.endsWith("  ".concat(toRemove))) {
                s = s.substring(0, s.lastIndexOf("  ".concat(toRemove)));
            } else if (s.endsWith(" ".concat(toRemove))) {
                s = s.substring(0, s.lastIndexOf(" ".concat(toRemove)));
            }
        }
        return s;
    }

    /**
     * Starts the address lookup only when remind is on, the coordinates did not come from GPS, and
     * the address is not blank. A true saveFinish picks ID_SAVE_WHEN_NEW, so onTaskFinished saves
     * once the lookup ends. Returns whether a dialog was opened.
     */
    private boolean showPromptIfNeeded(boolean saveFinish) {
        if (remindCheck.isChecked() && !this.useGps &&
                addressEdit.getTrimmedText().trim().length() != 0) {
            openDialog(saveFinish ? ID_SAVE_WHEN_NEW : ID_VERIFY_ADDRESS);
            return true;
        }
        return false;
    }

    /**
     * Toolbar item clicks go through onMenuItemSelected with feature id 0, which reaches
     * onOptionsItemSelected. Returning false lets the toolbar do its default handling.
     */
    private boolean onOptionsMenuItem(MenuItem item) {
        onMenuItemSelected(0, item);
        return false;
    }

    /**
     * Picks the newer of the last GPS fix and the last network fix; a missing fix counts as time
     * 0. Equal times, including both missing, show the no-fix toast, kept in gpsToast. useGps is
     * set before any fix is applied, so later updates from the remind listener are also applied.
     */
    private void onGpsRowClick(View v) {
        HapticHelper.performHaptic(v);
        Location gps = this.locationManager.getLastKnownLocation("gps");
        Location net = this.locationManager.getLastKnownLocation("network");

        long lastGPSFix = gps == null ? 0 : gps.getTime();
        long lastWIFIFix = net == null ? 0 : net.getTime();

        this.useGps = true;
        if (lastWIFIFix > lastGPSFix) {
            applyGpsLocation(net);
        } else if (lastGPSFix > lastWIFIFix) {
            applyGpsLocation(gps);
        } else {
            this.gpsToast = showToast(R.string.gps_no_fix);
        }
    }

    /**
     * Replaces every ", " joint next to part with a line break. With prefix, ", Springfield"
     * becomes "\nSpringfield"; without it, "12345, " becomes "12345\n". A null or blank part
     * leaves s unchanged.
     */
    private String replaceSeparators(String s, String part, boolean prefix) {
        if (part != null) {
            part = part.trim();
            if (part.length() > 0) {
                String orig, after;
                if (prefix) {
                    orig = ", ".concat(part);
                    after = "\n".concat(part);
                } else {
                    orig = part.concat(", ");
                    after = part.concat("\n");
                }
                s = s.replace(orig, after);
            }
        }
        return s;
    }

    /**
     * Reads the "lat, lng" text that setCoordinates writes, for example "48.85837, 2.294481", into
     * a LatLng. Text without ", " yields null, and so does text whose first two pieces are not
     * numbers. Pieces after the second are ignored.
     */
    private LatLng parseCoordinates() {
        LatLng lll = null;

        String s = this.coordinatesText.getText().toString().trim();
        if (s.length() > 1 && s.contains(", ")) {
            String[] ss = s.split(", ");
            try {
                lll = new LatLng(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]));
            } catch (NumberFormatException ignored) {
            }
        }

        return lll;
    }

    /**
     * The popup is created once, anchored to the image menu button. Each refresh re-inflates it
     * through the image store and attaches the four item handlers again.
     */
    private void setupOverflowMenu() {
        if (imageMenu == null) {
            imageMenu = new PopupMenu(this, imageMenuButton);
        }
        PopupMenu bar = imageStore.inflatePhotoMenu(imageMenu);
        final Menu menu = bar.getMenu();
        (menu.findItem(R.id.pb_menu_view_button)).setOnMenuItemClickListener(item -> onAddPhotoClick(item));
        (menu.findItem(R.id.pb_menu_crop_button)).setOnMenuItemClickListener(item -> onRemovePhotoClick(item));
        (menu.findItem(R.id.pb_menu_camera_button)).setOnMenuItemClickListener(item -> onTakePhotoClick(item));
        (menu.findItem(R.id.pb_menu_gallery_button)).setOnMenuItemClickListener(item -> onGalleryClick(item));
    }

    /**
     * Rebinds everything derived from the stored data. Requires imageStore to be set. The items
     * button uses stores_has_item1 for exactly one and stores_has_item2 otherwise, for example
     * "[item_count]" replaced by 3. The stored hash becomes 0 for a null record.
     */
    private void refreshViews(StoreRecord record) {
        this.itemHolder.bindSimple(this, this.storeId, true, this.itemActionListener);

        updateTaxLabel();
        updateImportButton();
        if (this.itemChooseAllowed) {
            int ii = ShoppingItem.countStoresForItem(this.db, this.storeId);
            // The singular text is used only when the count is exactly 1.
            this.itemsButton.setText(getString(ii == 1 ? R.string.stores_has_item1 : R.string.stores_has_item2).replace("[item_count]", String.valueOf(ii)));
            this.itemsButton.setVisibility(View.VISIBLE);
        } else {
            this.itemsButton.setVisibility(View.GONE);
        }
        this.imageStore.loadInto(this.imageView);
        setupOverflowMenu();
        updateRingtoneLabel();
        this.storeHashCode = record != null ? record.hashCode() : 0;
    }

    private void launchPhotoCapture(Intent capture) {
        startActivityForResultSafely(capture, this.takePfotoRunner);
    }

    private void launchPhotoPick(Intent gallery) {
        startActivityForResultSafely(gallery, this.pickPhotoRunner);
    }

    /**
     * Writes the form to the database and returns the record. The observer is dropped first so the
     * screen's own writes do not trigger a reload; onResume registers it again. A blank name is
     * saved as the store_blank text, and a null notifyUri is stored as "Silent", the same value
     * onCreate reads back. taskNum is passed to onImportFinished, directly or after the import
     * dialog.
     */
    private StoreRecord saveStore(int taskNum) {
        this.saving = true;
        this.db.resolver.unregisterContentObserver(this.observer);

        String name = this.nameEdit.getTrimmedText().trim();
        if (name.length() == 0) {
            name = getString(R.string.store_blank);
        }

        this.toolbar.setTitle(name);

        String address = this.addressEdit.getTrimmedText().trim();
        boolean cbRemind = this.remindCheck.isChecked();
        boolean cbEnabled = this.justWalkingCheck.isChecked();
        boolean cbActive = this.justWhenNeededCheck.isChecked();
        String notifyUri = this.notifyUri == null ? "Silent" : this.notifyUri.toString();
        boolean labelsInStore = this.labelsInStoreCheck.isChecked();
        boolean taxDefault = ((CheckBox) this.findViewById(R.id.taxable_default)).isChecked();

        String infoText = this.infoEdit.getTrimmedText().trim();
        LatLng lll = parseCoordinates();

        StoreRecord sr;
        boolean bb;
        if (this.storeId == 0L) {
            // A new store stores remind as on only when the coordinates parse. Missing coordinates
            // are stored as 0.0, 0.0.
            sr = new StoreRecord(this.db, name, address,
                    lll != null && cbRemind, cbEnabled, cbActive, notifyUri,
                    lll == null ? 0.0 : lll.latitude, lll == null ? 0.0 : lll.longitude,
                    taxDefault, labelsInStore);
            // The info text and image are saved with info id 0 for a new store. A nonzero returned
            // id is then linked to the record.
            final long newId = this.imageStore.saveToDatabase(this.db, sr, 0L, infoText);
            this.storeId = sr.getStoreId();
            // Imports happen only for a store created by this call that has selected source
            // stores.
            bb = this.importIds != null && this.importIds.length > 0;
            if (newId != 0) {
                sr.setInfoId(newId);
            }
        } else {
            bb = false;
            sr = new StoreRecord(this.db, this.storeId);
            final long saveId = this.imageStore.saveToDatabase(this.db, sr, sr.getInfoId(), infoText);
            // Without parseable coordinates an existing store is saved with remind off and a 0, 0
            // location, whatever the checkbox says.
            if (lll == null) {
                sr.update(name, address, false, cbEnabled, cbActive, notifyUri, 0, 0,
                        taxDefault, labelsInStore, saveId);
            } else {
                sr.update(name, address, cbRemind, cbEnabled, cbActive, notifyUri, lll.latitude, lll.longitude,
                        taxDefault, labelsInStore, saveId);
            }
        }

        // The notification channel is created only when remind is checked. Fences are refreshed on
        // every save, with the current time.
        if (cbRemind) {
            StoreNotifier.createChannel(this, sr.getColumn(), sr.getTable());
        }

        new StoreFence(sr.getColumn(), sr.getTable()).updateFences(this, System.currentTimeMillis());

        final Intent result = new Intent();
        final String storeUuid = sr.getTable();
        // The labels and taxable choices become the defaults for the next new store, but only when
        // the record has a table uuid. The uuid is also returned to the caller.
        if (storeUuid != null) {
            //noinspection ConstantConditions
            SharedPreferences.Editor edit = Prefs.FeatureFlag.RSS_NEW_STORE_LABELS_IN_STORE.put(this, labelsInStore);
            Prefs.FeatureFlag.RSS_NEW_STORE_TAXABLE_DEFAULT.put(edit, taxDefault);
            edit.apply();

            result.putExtra("store_uuid", storeUuid);
        }
        result.putExtra("store_id", this.storeId);
        setResult(RESULT_OK, result);
        // With an import pending, the follow-up code waits in pendingTask until the import dialog
        // reports back.
        if (bb) {
            this.pendingTask = taskNum;
            openDialog(ID_IMPORT);
        } else {
            onImportFinished(taskNum);
        }

        return sr;
    }

    private void showKeyboard() {
        KeyboardUtils.showKeyboard(this, this.nameEdit);
    }

    /**
     * The button shows only while creating a store and only when other stores exist; otherwise any
     * chosen import ids are dropped. Its label uses finish0 when nothing is chosen, finish2 with
     * "1" for one store, and finish1 with the count otherwise, for example 4.
     */
    private void updateImportButton() {
        if (this.storeId != 0L || StoreRecord.countStores(this.db) <= 0) {
            this.importIds = null;
            this.importButton.setVisibility(View.GONE);
            return;
        }

        this.importButton.setVisibility(View.VISIBLE);
        if (this.importIds == null || this.importIds.length == 0) {
            this.importButton.setText(R.string.stores_import_finish0);
        } else if (this.importIds.length == 1) {
            this.importButton.setText(getString(R.string.stores_import_finish2).replace("[store_count]", "1"));
        } else {
            this.importButton.setText(getString(R.string.stores_import_finish1).replace("[store_count]", String.valueOf(this.importIds.length)));
        }
    }

    /**
     * Fills the form from plate. The info record is read only for a nonzero info id, and the
     * observer is then registered on that info entry as well. A new ShopImageStore is built only
     * when none exists, so callers that want the stored image reloaded clear imageStore first.
     */
    private void loadStore(StoreRecord plate) {
        this.nameEdit.setTextSafely(plate.getName());
        this.labelsInStoreCheck.setChecked(plate.isLabelsInStore());
        this.taxableCheck.setChecked(plate.isTaxableDefault());
        this.addressEdit.setTextSafely(plate.getAddress());
        setLocationText(plate);
        this.justWalkingCheck.setChecked(plate.isJustWalking());
        this.justWhenNeededCheck.setChecked(plate.isJustWhenNeeded());

        final long infoId = plate.getInfoId();
        ItemInfoRecord info = infoId == 0L ? null : new ItemInfoRecord(this.db, plate, infoId);
        if (info != null) {
            this.infoEdit.setTextSafely(info.getText());
            this.db.resolver.registerContentObserver(InfoTableHandler.buildInfoUri(this.db.uuid, plate.getInfoId()), true, this.observer);
        } else {
            this.infoEdit.setTextSafely("");
        }

        if (this.imageStore == null) {
            this.imageStore = new ShopImageStore(this, info);
        }

        refreshViews(plate);
    }

    /**
     * Delete is offered only for a saved store. A null menu means the toolbar's own menu.
     */
    private void setDeleteVisible(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        menu.findItem(R.id.menu_shop_delete).setVisible(storeId != 0);
    }

    /**
     * Shows the record's "lat, lng" text, or the store_no_location string when there is no record
     * or its text is empty.
     */
    private void setLocationText(StoreRecord plate) {
        String coordinates = plate == null ? "" : plate.getLatLong(", ");
        if (coordinates.length() == 0) {
            coordinates = getString(R.string.store_no_location);
        }
        showCoordinates(coordinates);
    }

    /**
     * Counts as granted only when at least one result came back and every one is granted, so an
     * empty result from a cancelled request is a denial. Follow-up actions are queued and run at
     * the end of onResume. A location grant re-checks the box directly below Android 11 and asks
     * for background location from Android 11 on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION_REMIND) {
            if (granted) {
                this.pendingActions.add((Runnable) () -> enableRemindWhenNear());
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION_REMIND) {
            if (granted) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    this.pendingActions.add((Runnable) () -> enableRemindWhenNearAfterPermission());
                } else {
                    this.pendingActions.add((Runnable) () -> requestBackgroundLocation());
                }
            }
        }
    }

    /**
     * From API 30 on, holding the activity recognition permission skips straight to the
     * background-location prompt. Every other case shows the location rationale first.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            final boolean hasActivityRecognition = LocationPermissions.hasActivityRecognitionPermission(this);
            if (hasActivityRecognition) {
                openDialog(ID_MESSAGE_BACKGROUND_PERMISSION);
                return;
            }
        }

        openDialog(ID_MESSAGE_PERMISSION);
    }

    private void requestBackgroundLocation() {
        openDialog(ID_MESSAGE_BACKGROUND_PERMISSION);
    }

    /**
     * Casting to float shortens the text to float precision; 48.858370123 prints as about
     * 48.85837. The ", " separator matches what parseCoordinates splits on.
     */
    private void setCoordinates(double latitude, double longitude) {
        String s = String.valueOf((float) latitude);
        s += ", ";
        s += String.valueOf((float) longitude);

        showCoordinates(s);
    }

    /**
     * Menu visibility depends on the coordinate text, so it is updated here. The map link is
     * attached only when the text parses, and removed otherwise.
     */
    private void showCoordinates(final String text) {
        this.coordinatesText.setText(text);
        updateSaveMenu(null);

        final LatLng ll = parseCoordinates();
        if (ll == null) {
            this.coordinatesText.setOnClickListener(null);
            return;
        }

        this.coordinatesText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                String name = nameEdit.getText() == null ? "" :
                        nameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    name = getString(R.string.store_blank);
                }
                // Builds a geo URI with a labelled query and zoom 20, such as
                // "geo:0,0?q=48.85837,2.294481(Store)&z=20". The store name is URI-encoded, and a
                // blank name uses the store_blank text.
                String geoUri = "geo:0,0?";
                geoUri += "q=";
                geoUri += String.valueOf((float) ll.latitude);
                geoUri += ",";
                geoUri += String.valueOf(ll.longitude);
                geoUri += "(" + Uri.encode(name) + ")";
                geoUri += "&z=20";

                // A missing map app is ignored. The startActivity override already handles that
                // case too.
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(geoUri));
                    startActivity(Intent.createChooser(intent, getString(R.string.title_send_map)));
                } catch (ActivityNotFoundException e) {
                    // nothing to do
                }
            }
        });
    }

    /**
     * A null location, such as a provider with no fix, changes nothing.
     */
    private void applyGpsLocation(Location location) {
        if (location == null) {
            return;
        }

        setCoordinates(location.getLatitude(), location.getLongitude());
    }

    /**
     * A geocoded address that lacks either coordinate resets the text to the no-location string.
     */
    private void applyLocation(Address bestAddr) {
        if (bestAddr != null && bestAddr.hasLatitude() && bestAddr.hasLongitude()) {
            setCoordinates(bestAddr.getLatitude(), bestAddr.getLongitude());
        } else {
            setLocationText(null);
        }
    }

    /**
     * Builds the remind listener, runs it once for the current state, then installs it. onResume
     * calls this each time, so a fresh listener is made with its own first-call flag.
     */
    private void setupRemindCheck() {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            private final View root = StoreEdit.this.findViewById(R.id.remind_peer_layout);
            private boolean wasNotSetupCycle;

            {
                wasNotSetupCycle = false;
            }

            private void dismissFocus() {
                StoreEdit.this.inputFocusListener.onFocusChange(StoreEdit.this.addressEdit, false);
            }

            private void scrollDown() {
                StoreEdit.this.scrollView.fullScroll(View.FOCUS_DOWN);
                ((ViewGroup) StoreEdit.this.findViewById(R.id.creator_pane)).getLayoutTransition().disableTransitionType(LayoutTransition
                        .CHANGING);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean onoff) {
                // wasNotSetupCycle is false only on the first call, the one made from
                // setupRemindCheck itself. That call therefore skips the layout animation and the
                // scroll, which run only for later changes.
                boolean wasDefaultCycle = wasNotSetupCycle;
                wasNotSetupCycle = true;
                StoreEdit.this.updateSaveMenu(null);
                // Unchecking hides the remind options and stops any GPS updates.
                if (!onoff) {
                    this.root.setVisibility(View.GONE);
                    if (StoreEdit.this.locationListener != null) {
                        StoreEdit.this.locationManager.removeUpdates(StoreEdit.this.locationListener);
                        StoreEdit.this.locationListener = null;
                    }
                    return;
                }

                // Notification permission is checked before location permission. Each failure
                // opens its rationale and unchecks the box, which runs this listener again with
                // false and hides the options.
                if (!LocationPermissions.hasNotificationPermission(StoreEdit.this)) {
                    StoreEdit.this.openDialog(ID_MESSAGE_NOTIFICATION_PERMISSION);
                    buttonView.setChecked(false);
                    return;
                } else if (!LocationPermissions.hasLocationPermissions(StoreEdit.this)) {
                    StoreEdit.this.requestLocationPermission();
                    buttonView.setChecked(false);
                    return;
                }

                // When the address field has focus, its lose-focus handling runs after two
                // animation periods without moving focus, which may start the address lookup.
                if (StoreEdit.this.getCurrentFocus() == StoreEdit.this.addressEdit) {
                    StoreEdit.this.addressEdit.postDelayed(() -> this.dismissFocus(), StoreEdit.this.animTime*2L);
                }

                this.root.setVisibility(View.VISIBLE);

                // The CHANGING transition is turned on only for this animated reveal; scrollDown
                // turns it off again after scrolling to the bottom.
                if (wasDefaultCycle) {
                    ((ViewGroup) StoreEdit.this.findViewById(R.id.creator_pane)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                    this.root.postDelayed(() -> this.scrollDown(), StoreEdit.this.animTime);
                }

                // Requests GPS updates every 3000 ms with no minimum distance, only when no
                // listener is active yet. Fixes are applied only after the GPS row was tapped. An
                // IllegalArgumentException, thrown when the provider is not available, is ignored
                // and leaves the box checked.
                if (StoreEdit.this.locationListener == null) {
                    try {
                        StoreEdit.this.locationManager.requestLocationUpdates("gps", 3000L, 0.0f, StoreEdit.this.locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                if (StoreEdit.this.useGps) {
                                    // showToast(0) cancels the current toast and returns null, so
                                    // a still-visible no-fix toast is dismissed and gpsToast
                                    // cleared once a fix arrives.
                                    if (StoreEdit.this.gpsToast != null && StoreEdit.this.gpsToast == StoreEdit.this.currentToast) {
                                        StoreEdit.this.gpsToast = StoreEdit.this.showToast(0);
                                    }

                                    StoreEdit.this.applyGpsLocation(location);
                                }
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        });
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        };
        // Running the listener once before installing it brings the options layout in line with
        // the current checkbox state.
        listener.onCheckedChanged(this.remindCheck, this.remindCheck.isChecked());
        this.remindCheck.setOnCheckedChangeListener(listener);
    }

    /**
     * Joins the address lines with line breaks, then breaks the ", " joints before the locality,
     * country name and country code and after the postal code. The line "1 Main St, Springfield,
     * 12345, France" with locality Springfield and country France becomes "1 Main St\nSpringfield,
     * 12345\nFrance". Coordinates are also taken from the address unless they came from GPS.
     */
    private void applyAddress(Address bestAddr) {
        if (bestAddr == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(300);
        for (int x = 0; x <= bestAddr.getMaxAddressLineIndex(); x++) {
            String line = bestAddr.getAddressLine(x);
            if (line == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        String locality = bestAddr.getLocality();
        String country = bestAddr.getCountryName();
        String countryCode = bestAddr.getCountryCode();
        String postcode = bestAddr.getPostalCode();

        String new_address = sb.toString();
        new_address = replaceSeparators(new_address, locality, true);
        new_address = replaceSeparators(new_address, country, true);
        new_address = replaceSeparators(new_address, countryCode, true);
        new_address = replaceSeparators(new_address, postcode, false);
        this.addressEdit.setText(new_address);
        if (!this.useGps) {
            applyLocation(bestAddr);
        }
    }

    /**
     * Only the two tax-rate keys refresh the label; other preference changes are ignored.
     */
    private void onTaxPrefChanged(SharedPreferences prefs, String key) {
        if (Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.key.equals(key) ||
                Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.key.equals(key)) {
            updateTaxLabel();
        }
    }

    /**
     * A rate counts as set when its stored float is nonzero. Both set, only the base, only the
     * percentage, and neither each pick their own label. The checkbox is disabled when neither is
     * set.
     */
    private void updateTaxLabel() {
        boolean rssTitleBase = Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.getFloat(this) != 0;
        boolean rssTaxPercent = Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.getFloat(this) != 0;
        final boolean hasRateSet = rssTitleBase || rssTaxPercent;
        if (rssTitleBase && rssTaxPercent) {
            this.taxLabelRes = R.string.taxable_default_rate_set;
        } else if (rssTitleBase) {
            this.taxLabelRes = R.string.taxable_default_no_retail;
        } else if (rssTaxPercent) {
            this.taxLabelRes = R.string.taxable_default_no_title;
        } else {
            this.taxLabelRes = R.string.taxable_default_no_rate;
        }
        this.taxableCheck.setText(this.taxLabelRes);
        this.taxableCheck.setEnabled(hasRateSet);
    }

    /**
     * Builds the fragment for dialogId and shows it. Ids with no case, such as ID_NONE and the
     * address chooser ids, leave it null, so nothing is shown. The background-location prompt is
     * built only on API 30 and above.
     */
    private void openDialog(final int dialogId) {
        DialogFragment dd = null;
        switch (dialogId) {
            case ID_STATE:
                dd = StoreStateDialog.newInstance(this, dialogId, this.storeId,
                        this.itemHolder.getPosition(), ID_NONE);
                break;

            case ID_IMPORT:
                dd = ImportProgressDialog.newInstance(this.storeId,
                                             this.importIds, this.pendingTask);
                break;

            case ID_IMAGE:
                dd = ImageZoomFragment.newInstance(this.imageStore.getFile(),
                                           this.nameEdit.getTextOrDefault(getString(R.string.store_blank)));
                break;

            case ID_ACTIONS: {
                dd = new ActionButtonsFragment();
            } break;

            case ID_DELETE: {
                dd = StoreDeleteDialog.newInstance(this, ID_DELETE, this.storeId);
                break;
            }

            case ID_STATE_LIST:
                dd = CouponDialogFragment.newInstance(this, dialogId, this.storeId);
                break;

            case ID_STATE_LIST_TO_ITEM_CHOOSE: {
                final boolean bb = ((CheckBox) this.findViewById(R.id.taxable_default)).isChecked();
                // With both rates set, the checkbox state picks the take or leave message.
                // Otherwise the message is taxable_all_items_confirm when the box is checked, or,
                // with the no_retail label, when it is unchecked; the commodity variant covers the
                // rest. For example, the no_retail label with the box checked gives the commodity
                // message.
                final int msgId = this.taxLabelRes == R.string.taxable_default_rate_set ?
                        (bb ? (R.string.item_issue_take_confirm) :
                                (R.string.item_issue_leave_confirm)) :
                        ((this.taxLabelRes == R.string.taxable_default_no_retail ? !bb : bb) ?
                                (R.string.taxable_all_items_confirm) :
                                (R.string.taxable_all_items_confirm_commodity));
                dd = new ConfigurableDialogFragment.Builder(this, ID_STATE_LIST_TO_ITEM_CHOOSE)
                        .setTitleResource(R.string.taxable_all_items_title)
                        .setMessageResource(msgId)
                        .setPositiveResource(R.string.cmd_yes)
                        .setNegativeResource(R.string.action_cancel).build();
            } break;

            case ID_STATE_SINGLE:
                dd = ItemStateChangeDialog.newInstance(this, dialogId, this.storeId, true, this.itemHolder.getPosition(), this.toState);
                break;

            case ID_CONFIRM_CREATE_FINISH:
                dd = ConfirmDialogFragment.newInstance(this, dialogId);
                break;

            case ID_VERIFY_ADDRESS:
            case ID_SAVE_WHEN_NEW:
                // Both lookups use the same task dialog. Its result comes back through
                // onTaskFinished with this id, where ID_SAVE_WHEN_NEW adds a save.
                dd = BackgroundTaskDialogFragment.newInstance(dialogId, "instruction holiday field");
                break;

            case ID_MESSAGE_NOTIFICATION_PERMISSION:
                dd = new ConfigurableDialogFragment.Builder(this, ID_MESSAGE_NOTIFICATION_PERMISSION)
                        .setTitleResource(R.string.interim_prompt)
                        .setMessageResource(R.string.permission_notification_rationale)
                        .setPositiveResource(R.string.cmd_ok)
                        .setHtmlify().build();
                break;

            case ID_MESSAGE_PERMISSION:
                // The rationale text depends on the platform level: one text below API 29, one for
                // exactly 29, and a general one above.
                dd = new ConfigurableDialogFragment.Builder(this, ID_MESSAGE_PERMISSION)
                        .setTitleResource(R.string.interim_prompt)
                        .setMessageResource(Build.VERSION.SDK_INT < 29 ?
                                R.string.permission_location_rationale_android9 :
                                Build.VERSION.SDK_INT == 29 ?
                                        R.string.permission_location_rationale_android10 :
                                        R.string.permission_location_rationale)
                        .setPositiveResource(R.string.cmd_ok)
                        .setHtmlify().build();
                break;

            case ID_MESSAGE_BACKGROUND_PERMISSION:
                if (Build.VERSION.SDK_INT >= 30) {
                    final PackageManager pm = getPackageManager();
                    // "[option]" in the message is replaced with the system's own label for the
                    // background location choice.
                    dd = new ConfigurableDialogFragment.Builder(this, ID_MESSAGE_BACKGROUND_PERMISSION)
                            .setTitleResource(R.string.interim_prompt)
                            .setMessageResourceReplaced(R.string.permission_location_rationale_android11, "[option]", pm
                                            .getBackgroundPermissionOptionLabel()
                                            .toString())
                            .setPositiveResource(R.string.cmd_ok)
                            .setHtmlify().build();
                }
                break;
        }

        showDialogFragment(dd, dialogId);
    }

    /**
     * Geocodes the trimmed address text into at most 5 matches; no match or an IOException gives
     * null. Only matches with both coordinates, a thoroughfare and a sub-thoroughfare are kept.
     * Duplicates are found by joining the address lines with spaces removed and comparing without
     * case, so "1 Main St" and "1 main st" count as one. An empty list after filtering also gives
     * null.
     */
    @Override
    public Object getTaskResult(int taskId) {
        Geocoder geocoder = new Geocoder(this);
        List<Address> found;
        try {
            found = geocoder.getFromLocationName(this.addressEdit.getTrimmedText().trim(), 5);
            if (found == null || found.size() == 0) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        ArrayList list = new ArrayList<>(found.size());
        List<String> seen = new ArrayList<>(found.size());
        nextAddress:
        for (Address oneAddr : found) {
            if (oneAddr.hasLongitude() && oneAddr.hasLatitude() && oneAddr.getThoroughfare() != null
                    && oneAddr.getSubThoroughfare() != null) {
                // Address lines without spaces, used to skip duplicates
                String compact = "";
                for (int x = 0; x <= oneAddr.getMaxAddressLineIndex(); x++) {
                    compact = compact.concat(oneAddr.getAddressLine(x).replaceAll(Pattern.quote(" "), ""));
                }
                for (String other : seen) {
                    if (other.compareToIgnoreCase(compact) == 0) {
                        continue nextAddress;
                    }
                }
                seen.add(compact);
                list.add(oneAddr);
            }
        }
        return list.size() != 0 ? list : null;
    }

    /**
     * Only a list whose first element is an Address is handled; a null result skips the lookup but
     * still reaches the save check. Each display row joins the address lines with " / " and then
     * strips a trailing USA, country name, country code, postal code and locality, in that order.
     * One row is applied at once; more rows open the chooser.
     */
    @Override
    public void onTaskFinished(int dialogId, Object result) {
        if (result instanceof List) {
            if (((List) result).get(0) instanceof Address) {
                addresses = (ArrayList) result;
                addressRows = new ArrayList<>(addresses.size());
                for (Address oneAddr : (ArrayList<Address>) addresses) {
                    String oneAddrString = "";
                    for (int x = 0; x <= oneAddr.getMaxAddressLineIndex(); x++) {
                        if (oneAddrString.length() > 0) {
                            oneAddrString += (" / ");
                        }
                        oneAddrString += oneAddr.getAddressLine(x);
                    }

                    oneAddrString = removeSuffixPart(oneAddrString, "USA");
                    oneAddrString = removeSuffixPart(oneAddrString, oneAddr.getCountryName());
                    oneAddrString = removeSuffixPart(oneAddrString, oneAddr.getCountryCode());
                    oneAddrString = removeSuffixPart(oneAddrString, oneAddr.getPostalCode());
                    oneAddrString = removeSuffixPart(oneAddrString, oneAddr.getLocality());
                    addressRows.add(oneAddrString);
                }
                if (addressRows.size() > 1) {
                    // The dialog id is switched before the chooser is shown. The save check below
                    // therefore does not fire yet, and onDialogResult saves after the pick when the
                    // lookup was started by save.
                    dialogId = dialogId == ID_VERIFY_ADDRESS ? ID_ADDRESS_CHOOSE_NEW :
                            ID_ADDRESS_CHOOSE_NEW2;
                    DialogFragment chooser = SearchDialog.newInstanceWithSelection(dialogId, SearchViews.SearchScope.ST_MISC,
                            getString(R.string.pick_address), addressRows,
                            null);
                    showDialogFragment(chooser, dialogId);
                } else {
                    applyAddress((Address) addresses.get(0));
                }
            }
        }
        // This save runs whenever no chooser was opened, including when the lookup found nothing,
        // so a save started by the lookup always completes.
        if (dialogId == ID_SAVE_WHEN_NEW) {
            saveStore(CODE_NAVIGATE);
        }
    }

    /**
     * A null fragment, from an id with no case in openDialog, is silently skipped.
     */
    private void showDialogFragment(DialogFragment ss, int reqId) {
        if (ss != null) {
            ss.show(getSupportFragmentManager(), POPUP_DIALOG_NAME.concat(Integer.toString(reqId)));
        }
    }

    /**
     * Confirming a rationale requests the matching permissions, with results going to
     * onRequestPermissionsResult. Confirming the background prompt opens this app's details
     * settings. Confirming the tax dialog applies the checkbox value to all of the store's items
     * asynchronously.
     */
    @Override
    public void onDialogResult(int reqId, boolean ok, ConfigurableDialogFragment messageDialogFragment) {
        if (reqId == ID_MESSAGE_NOTIFICATION_PERMISSION) {
            if (ok) {
                ActivityCompat.requestPermissions(this, LocationPermissions.getNotificationPermissions(), REQUEST_NOTIFICATION_PERMISSION_REMIND);
            }
        } else if (reqId == ID_MESSAGE_PERMISSION) {
            if (ok) {
                ActivityCompat.requestPermissions(this, LocationPermissions.getLocationPermissions(), REQUEST_LOCATION_PERMISSION_REMIND);
            }
        } else if (reqId == ID_MESSAGE_BACKGROUND_PERMISSION) {
            if (ok) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResultSafely(intent, this.settRunner);
            }
        } else if (reqId == ID_STATE_LIST_TO_ITEM_CHOOSE && ok) {
            boolean bb = ((CheckBox) this.findViewById(R.id.taxable_default)).isChecked();
            StoreRecord s = new StoreRecord(this.db, this.storeId);
            s.setAllItemsTaxableAsync(bb);
        }
    }

    /**
     * A selected coupon opens the single-item state dialog with target state 0.
     */
    @Override
    public void onCouponSelected(int couponId) {
        this.toState = 0;
        openDialog(ID_STATE_SINGLE);
    }

    /**
     * Only the state button is refreshed; the form fields are left as they are.
     */
    @Override
    public void onStateChanged(int toState) {
        this.itemHolder.refreshState(this);
    }

    /**
     * Cancelling a new store shows the cancelled toast and returns RESULT_CANCELED. A delete marks
     * the screen as saved, so onPause does not also report a cancel. Both then close with the
     * close animation. onPause also calls this when the activity finishes unsaved.
     */
    @Override
    public void onConfirmed(int id) {
        if (id == ID_CONFIRM_CREATE_FINISH) {
            showToast(R.string.cancelled);
            setResult(RESULT_CANCELED);
        } else if (id == ID_DELETE) {
            this.saving = true;
            showToast(R.string.delete_completed);
        }

        finish();
        overridePendingTransition(R.anim.activity_close_father,
                R.anim.activity_close_child);
    }

    /**
     * The target state is kept so the single-item dialog can be built with it.
     */
    @Override
    public void onStoreStateChanged(long storeId, int fromState, int toState) {
        this.toState = toState;
        openDialog(ID_STATE_SINGLE);
    }

    /**
     * CODE_STAY clears the import selection, image, GPS flag and item choice, resets the form, and
     * shows the keyboard on the name field after 300 ms. CODE_NOTHING and any other code do
     * nothing here.
     */
    @Override
    public void onImportFinished(int action) {
        if (action == CODE_NAVIGATE) {
            finish();
        } else if (action == CODE_STAY) {
            this.importIds = null;
            this.imageStore = new ShopImageStore(this);
            this.useGps = false;
            this.itemChooseAllowed = false;
            resetForNewStore();
            this.nameEdit.requestFocus();
            this.nameEdit.postDelayed(() -> showKeyboard(), 300L);
        } else if (action == CODE_CHOOSEITEM) {
            Intent intent = new Intent("android.intent.action.EDIT");
            intent.setClass(this, ItemChoose.class);
            intent.putExtra("ICAI_STORE_ID", this.storeId);
            startActivity(intent);
        }
    }

    /**
     * Clears the current image and redisplays the empty view.
     */
    private boolean onAddPhotoClick(MenuItem menuItem) {
        if (this.imageStore != null) {
            this.imageStore.clear();
            this.imageStore.loadInto(this.imageView);
        }
        return true;
    }

    /**
     * The image store builds the capture intent and hands it back to be launched through
     * takePfotoRunner; the result returns in onPhotoTaken.
     */
    private boolean onTakePhotoClick(MenuItem menuItem) {
        if (this.imageStore != null) {
            this.imageStore.startCamera(this, intent -> launchPhotoCapture(intent));
        }
        return true;
    }

    /**
     * Same pattern for the gallery, with the result returning in onPhotoPicked.
     */
    private boolean onGalleryClick(MenuItem menuItem) {
        if (this.imageStore != null) {
            this.imageStore.startGallery(this, intent -> launchPhotoPick(intent));
        }
        return true;
    }

    /**
     * Runs fixOrientation on the current image, then redisplays it.
     */
    private boolean onRemovePhotoClick(MenuItem menuItem) {
        if (this.imageStore != null) {
            this.imageStore.fixOrientation();
            this.imageStore.loadInto(this.imageView);
        }
        return true;
    }

    /**
     * The location item shows when the address is not blank, or when remind is checked and the
     * coordinates parse. A null menu means the toolbar's menu.
     */
    private void updateSaveMenu(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        int address_len = this.addressEdit.getTrimmedText().trim().length();
        menu.findItem(R.id.menu_create_location).setVisible(address_len > 0 ||
                (this.remindCheck.isChecked() && parseCoordinates() != null));
    }

    /**
     * A null launcher starts the intent without a result. When no activity matches, the exception
     * is swallowed and the open animation is skipped.
     */
    private void startActivityForResultSafely(Intent i, ActivityResultLauncher launcher) {
        try {
            if (launcher != null) {
                launcher.launch(i);
            } else {
                // Calls super directly because startActivity below routes back into this method;
                // calling the override here would never end.
                super.startActivity(i);
            }
            overridePendingTransition(R.anim.activity_open_father, R.anim.activity_open_child);
        } catch (ActivityNotFoundException unused) {
        }
    }

    /**
     * Every plain start from this screen gets the open animation and ignores a missing target
     * activity.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivityForResultSafely(intent, null);
    }

    /**
     * Checking the box runs the remind listener, which checks the permissions again before
     * enabling anything.
     */
    private void enableRemindWhenNear() {
        this.remindCheck.setChecked(true);
    }

    private void enableRemindWhenNearAfterPermission() {
        this.remindCheck.setChecked(true);
    }

    /**
     * After the settings screen, the box simply follows whether location permissions are now held.
     */
    private void syncLocationCheck() {
        boolean hasPerms = LocationPermissions.hasLocationPermissions(this);
        this.remindCheck.setChecked(hasPerms);
    }

    /**
     * Only an OK result with data updates notifyUri, taking the picked-ringtone extra. The label
     * text stays the same either way.
     */
    private void onRingtonePicked(ActivityResult result) {
        Intent a = null;
        if (result.getResultCode() == RESULT_OK) {
            a = result.getData();
        }

        if (a != null) {
            this.notifyUri = a.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            updateRingtoneLabel();
        }
    }

    private void onPhotoPicked(ActivityResult result) {
        if (this.imageStore != null) {
            this.imageStore.onPickResult(this, result.getResultCode(), result.getData());
        }
    }

    private void onPhotoTaken(ActivityResult result) {
        if (this.imageStore != null) {
            this.imageStore.onCameraResult(result.getResultCode());
        }
    }

    /**
     * Queued instead of run, so the check happens in onResume with the listeners in place.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        this.pendingActions.add((Runnable) () -> syncLocationCheck());
    }

    /**
     * A cancelled result or one without the SCIE_STORES list leaves the earlier selection
     * unchanged. The button label catches up when onResume calls refreshViews.
     */
    private void onStoresChosen(ActivityResult result) {
        Intent a = null;
        if (result.getResultCode() == RESULT_OK) {
            a = result.getData();
        }

        Bundle bb = a != null ? a.getExtras() : null;
        if (bb != null) {
            final StoreItemList items = (StoreItemList) bb.getParcelable("SCIE_STORES");
            if (items != null) {
                this.importIds = items.getCheckedIds(0L);
            }
        }
    }

    /**
     * Puts the form back into new-store mode: labels and taxable defaults come from the saved
     * preferences, just-walking is on and remind is off. refreshViews(null) sets the stored hash
     * to 0, and onPrepareOptionsMenu(null) hides delete on the toolbar menu.
     */
    private void resetForNewStore() {
        this.storeId = 0L;
        this.toolbar.setTitle(R.string.store_create);
        this.nameEdit.setTextSafely("");
        this.labelsInStoreCheck.setChecked(Prefs.FeatureFlag.RSS_NEW_STORE_LABELS_IN_STORE.isEnabled(this));
        this.taxableCheck.setChecked(Prefs.FeatureFlag.RSS_NEW_STORE_TAXABLE_DEFAULT.isEnabled(this));
        itemsButton.setVisibility(View.GONE);
        this.addressEdit.setTextSafely("");
        setLocationText(null);
        // With the remind listener installed, unchecking here also hides the options and stops GPS
        // updates.
        this.remindCheck.setChecked(false);
        this.justWalkingCheck.setChecked(true);
        this.justWhenNeededCheck.setChecked(false);
        this.infoEdit.setTextSafely("");
        refreshViews(null);
        onPrepareOptionsMenu(null);
    }

    /**
     * Cancels any current toast first. A message of 0 only cancels and returns null; otherwise the
     * new toast is returned, which onGpsRowClick keeps.
     */
    private Toast showToast(int message) {
        if (this.currentToast != null) {
            this.currentToast.cancel();
            this.currentToast = null;
        }

        if (message != 0) {
            this.currentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            this.currentToast.show();
            return this.currentToast;
        }

        return this.currentToast;
    }

    private void updateRingtoneLabel() {
        this.ringtoneButton.setText(R.string.show_system_settings);
    }

    /**
     * No rows start out selected in the address chooser.
     */
    @Override
    public int[] getSelectedIndices(int requestCode) {
        return null;
    }

    @Override
    public void onMenuItem(int reqId, String tag, MenuItem item) {
    }

    /**
     * Reapplies the state button at its current position.
     */
    @Override
    public void onSettingsChanged() {
        this.itemHolder.applyState(this.itemHolder.getPosition());
    }

    @Override
    public void onDialogDismissed(int requestCode) {

    }

    /**
     * A non-null text means a row was picked; its position is checked against the list before the
     * address is applied. A lookup started by save then saves even when nothing was picked.
     */
    @Override
    public void onDialogResult(int requestCode, int position, String text) {
        if (text != null) {
            if (this.addresses != null && position < this.addresses.size()) {
                applyAddress((Address) this.addresses.get(position));
            }
        }
        if (requestCode == ID_ADDRESS_CHOOSE_NEW2) {
            saveStore(CODE_NAVIGATE);
        }
    }

    /**
     * No chooser row is ever matched by this filter.
     */
    @Override
    public boolean matchesFilter(int x, DatabaseSession dbs, String addrString, CharSequence query, StringMatcher.MatchPredicate matchPredicate) {
        return false;
    }

    /**
     * Finds the row equal to addrString and returns that address's locality and country joined by
     * ", ", for example "Springfield, France". Returns null when nothing matches, when the two
     * lists differ in size, or when both parts are empty.
     */
    @Override
    public String getLabel(int x, DatabaseSession dbs, String addrString, CharSequence query) {
        if (this.addressRows != null &&
                this.addresses != null && this.addressRows.size() == this.addresses.size()) {
            int ii = 0;
            for (String address : (ArrayList<String>) this.addressRows) {
                if (address.equals(addrString)) {
                    final Address curAddr = (Address) this.addresses.get(ii);
                    String addr = null;
                    addr = appendPart(addr, curAddr.getLocality());
                    addr = appendPart(addr, curAddr.getCountryName());
                    return addr;
                }
                ii++;
            }
        }
        return null;
    }

    /**
     * Hides the keyboard for the focused view before closing, so it does not stay up over the
     * previous screen.
     */
    @Override
    public void finish() {
        KeyboardUtils.hideKeyboard(this, this.getCurrentFocus());
        super.finish();
    }

    /**
     * Theme colors are applied before super.onCreate. A launch without extras closes at once. A
     * fresh launch takes the store id from the extras; a recreated one takes the id and hash from
     * the saved state. The form itself is loaded at the end, and only on a fresh launch.
     */
    @Override
    public void onCreate(Bundle state) {
        final ThemeColors themeColors = ThemeColors.apply(this);
        super.onCreate(state);

        setContentView(R.layout.fragment_touch_edit);
        final Bundle args = getIntent().getExtras();
        if (args == null) {
            finish();
            return;
        }

        this.db = new DatabaseSession(this);
        this.animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        this.scrollView = (ScrollView) this.findViewById(R.id.creator_anchor);
        this.nameEdit = (CloudEditText) this.findViewById(R.id.name_edit);
        Prefs.configureField(this.nameEdit);

        if (state == null) {
            this.storeId = args.getLong("store_id");
            if (this.storeId == 0L) {
                this.nameEdit.append(Capitalizer.capitalizeWords(this,
                                                           args.getString("store_name")));
            }
        } else {
            this.storeId = state.getLong("store_id");
            this.storeHashCode = state.getInt("store_haschcode");
        }

        this.itemHolder = new StoreLabelStateButton(this.findViewById(R.id.item_layout));
        this.importButton = (Button) this.findViewById(R.id.import_button);
        // Opens StoresChoose preselected with the current import ids, or the launch defaults when
        // none were chosen yet. The title falls back to the stores_choose text when the name is
        // blank.
        this.importButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                final Intent chooseStores = new Intent();
                chooseStores.setClass(StoreEdit.this, StoresChoose.class);
                chooseStores.putExtra("SCI_DEFAULT_SELECTED", StoreEdit.this.importIds == null ?
                        StoreEdit.this.defaultImportIds : StoreEdit.this.importIds);
                chooseStores.putExtra("SCI_HELP_TEXT", R.string.stores_import_other_item);
                final String desc = StoreEdit.this.nameEdit.getTrimmedText().trim();
                chooseStores.putExtra("SCI_TITLE", desc.length() == 0 ? StoreEdit.this.getString(R.string.stores_choose) : desc);
                chooseStores.putExtra("SCI_ITEM_ID", -1L);
                startActivityForResultSafely(chooseStores, StoreEdit.this.otherRunner);
            }
        });

        this.itemChooseAllowed = args.getBoolean("itemchoose_allowed", false);
        this.itemsButton = (Button) this.findViewById(R.id.item_button);
        this.itemsButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Saves first so ItemChoose receives a stored id. CODE_CHOOSEITEM opens it from
                // onImportFinished, after any import.
                saveStore(CODE_CHOOSEITEM);
            }
        });
        this.labelsInStoreCheck = (CheckBox) this.findViewById(R.id.label_at_store);

        this.taxableCheck = (CheckBox) this.findViewById(R.id.taxable_default);
        this.taxableCheck.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                // For an unsaved store the click only toggles the box. For a saved store it asks
                // whether to apply the value to all items.
                if (StoreEdit.this.storeId == 0L) {
                    return;
                }

                openDialog(ID_STATE_LIST_TO_ITEM_CHOOSE);
            }
        });

        this.coordinatesText = (TextView) this.findViewById(R.id.from_gps);
        this.addressEdit = (CloudEditText) this.findViewById(R.id.from_address);
        this.remindCheck = (CheckBox) this.findViewById(R.id.check_remind);

        this.justWalkingCheck = (CheckBox) this.findViewById(R.id.cb_just_walking);
        this.justWhenNeededCheck = (CheckBox) this.findViewById(R.id.cb_just_when_needed);
        this.infoEdit = (CloudEditText) this.findViewById(R.id.info_edit);
        this.infoEdit.setOnFocusChangeListener(this.scrollFocusListener);
        this.imageView = (ImageView) this.findViewById(R.id.shop_image);

        this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        String s;
        if (state == null) {
            // Launching for the first time.
            if (this.storeId == 0L) {
                // A new store may start with an image bundle passed in the extras.
                this.imageStore = new ShopImageStore(this, args.getBundle("SEI_NEW_IMAGE"));
                args.remove("SEI_NEW_IMAGE");

                s = getString(R.string.store_create);
                this.labelsInStoreCheck.setChecked(Prefs.FeatureFlag.RSS_NEW_STORE_LABELS_IN_STORE.isEnabled(this));
                this.taxableCheck.setChecked(Prefs.FeatureFlag.RSS_NEW_STORE_TAXABLE_DEFAULT.isEnabled(this));

                this.defaultImportIds = args.getLongArray(KEY_DEFAULT_IMPORT_IDS);
                this.notifyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Keeps the keyboard up for typing the new store's name.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                this.nameEdit.requestFocus();
            } else {
                StoreRecord defaults = new StoreRecord(this.db, this.storeId);
                s = defaults.getName();
                String si = defaults.getNotifyUri();
                // "Silent" is the value saveStore writes for no sound, so it maps back to a null
                // notifyUri.
                if (si.equals("Silent")) {
                    this.notifyUri = null;
                } else {
                    this.notifyUri = Uri.parse(si);
                }
                // onResume unchecks this again when location permissions are missing.
                this.remindCheck.setChecked(defaults.isNotifications());
            }
        } else {
            s = state.getString(KEY_ACTIONBAR_TITLE);
            this.importIds = state.getLongArray(KEY_IMPORT_IDS);
            this.toState = state.getInt(KEY_TOSTATE);

            this.useGps = state.getBoolean(KEY_USE_GPS);
            final String uriString = state.getString(KEY_NOTIFICATION_URI);
            if (uriString != null) {
                this.notifyUri = Uri.parse(uriString);
            } else {
                this.notifyUri = null;
            }
            this.addresses = state.getParcelableArrayList(KEY_ADDRESS_LIST);
            this.addressRows = state.getStringArrayList(KEY_ADDRESS_ROWS);
            // onRestoreInstanceState sets this text again before the views restore their own
            // state.
            this.coordinatesText.setText(state.getString(KEY_TEXTVIEW_COORDINATE));
            this.imageStore = new ShopImageStore(this, state);
            this.remindCheck.setChecked(state.getBoolean(KEY_CHECKBOX_REMIND));
        }

        this.imageMenuButton = this.findViewById(R.id.image_menu_button);
        this.imageMenuButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // imageMenu is created by setupOverflowMenu during refreshViews.
                imageStore.inflatePhotoMenu(imageMenu).show();
            }
        });

        this.imageView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                // An existing image file opens the zoom dialog; otherwise the tap opens the photo
                // menu.
                if (imageStore.getFile() != null) {
                    openDialog(ID_IMAGE);
                } else {
                    imageStore.inflatePhotoMenu(imageMenu).show();
                }
            }
        });

        this.toolbar = (Toolbar) this.findViewById(R.id.title_toolbar);
        this.toolbar.setTitleTextColor(themeColors.primaryTextColor);
        this.toolbar.setSubtitleTextColor(themeColors.secondaryTextColor);
        this.toolbar.setTitle(s);
        this.toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Before any save, leaving asks for confirmation through ID_CONFIRM_CREATE_FINISH;
                // after a save it closes directly.
                if (!saving) {
                    openDialog(ID_CONFIRM_CREATE_FINISH);
                } else {
                    finish();
                    overridePendingTransition(R.anim.activity_close_father,
                            R.anim.activity_close_child);
                }
            }
        });

        // The toolbar menu is filled here instead of through the action bar: it is inflated when
        // empty, prepared, and each item gets the shared click listener.
        final Menu m = this.toolbar.getMenu();
        if (m.size() == 0) {
            onCreateOptionsMenu(m);
        }
        onPrepareOptionsMenu(m);
        final MenuItem.OnMenuItemClickListener listener = (item) -> onOptionsMenuItem(item);
        for (int x = m.size() - 1; x >= 0; x--) {
            MenuItem mi = m.getItem(x);
            mi.setOnMenuItemClickListener(listener);
        }

        this.ringtoneButton = (Button) this.findViewById(R.id.ringtone_picker);
        this.ringtoneButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                // Saves first so the store has its notification channel data, then opens system
                // settings for that store's channel. The channel itself is created in saveStore
                // only when remind is checked.
                final StoreRecord plate = saveStore(CODE_NOTHING);
                final Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", new StoreNotifier(plate.getColumn(), plate.getTable()).channelId());
                try {
                    startActivityForResultSafely(intent, StoreEdit.this.ringtoneRunner);
                } catch (Exception ignored) {
                }
            }
        });

        this.gpsRow = this.findViewById(R.id.gps_coords_anchor);

        // A recreated activity skips this; its fields come from the saved state and from onResume.
        if (state == null) {
            if (this.storeId == 0L) {
                resetForNewStore();
                // The name extra was appended earlier, but resetForNewStore clears the field, so
                // it is appended again here.
                this.nameEdit.append(Capitalizer.capitalizeWords(this,
                                                           args.getString("store_name")));
            } else {
                StoreRecord defaults = new StoreRecord(this.db, this.storeId);
                loadStore(defaults);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_store_edit, menu);
        return true;
    }

    /**
     * Save-and-finish saves with CODE_NAVIGATE. Save saves with CODE_STAY only when the name is
     * not empty. The location item builds a navigation intent from the coordinate text, remind,
     * address and walking flag, and does nothing when that intent is null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtrn = true;

        final int id = item.getItemId();
        if (id == R.id.menu_create_save_finish) {
            saveStore(CODE_NAVIGATE);
        } else if (id == R.id.menu_shop_delete) {
            openDialog(ID_DELETE);
        } else if (id == R.id.menu_store_edit_save) {
            if (this.nameEdit.getTrimmedText().length() > 0) {
                saveStore(CODE_STAY);
            }
        } else if (id == R.id.menu_create_location) {
            final Intent i = StoreRecord.buildNavigationIntent(this.coordinatesText.getText().toString(),
                    this.remindCheck.isChecked(),
                    this.addressEdit.getTrimmedText(),
                    this.justWalkingCheck.isChecked());
            if (i != null) {
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.title_navigate)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        } else {
            rtrn = false;
        }
        return rtrn;
    }

    /**
     * Undoes what onResume set up: the address focus listener, the busy mark, the observer, the
     * preference listener and GPS updates. Finishing without a save or delete is reported as a
     * cancel.
     */
    @Override
    protected void onPause() {
        this.addressEdit.setOnFocusChangeListener(null);
        ShortcutRefresher.markBusy(this, false);

        super.onPause();

        this.db.resolver.unregisterContentObserver(this.observer);

        //noinspection ConstantConditions
        Prefs.getPrefs(this, true).unregisterOnSharedPreferenceChangeListener(this.prefListener);
        if (this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
            this.locationListener = null;
        }

        if (this.isFinishing() && !this.saving) {
            onConfirmed(ID_CONFIRM_CREATE_FINISH);
        }
    }

    /**
     * Updates visibility on every prepare, since it depends on the form state and the store id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateSaveMenu(menu);
        setDeleteVisible(menu);

        return true;
    }

    /**
     * Passes the event to the scroll listener and refreshes the menu. Losing focus after a real
     * gain may start the address lookup. The focused flag stops a lose-focus event that had no
     * gain, such as the one dismissFocus sends, from prompting twice.
     */
    private final View.OnFocusChangeListener inputFocusListener = new View.OnFocusChangeListener() {
        boolean focused;

        {
            this.focused = false;
        }

        @Override
        public void onFocusChange(View view, boolean onoff) {
            StoreEdit.this.scrollFocusListener.onFocusChange(view, onoff);

            updateSaveMenu(null);

            if (onoff) {
                this.focused = true;
            } else if (this.focused) {
                this.focused = false;
                showPromptIfNeeded(false);
            }
        }
    };

    /**
     * The coordinate text is set before super restores the view states.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        this.coordinatesText.setText(state.getString(KEY_TEXTVIEW_COORDINATE));
        super.onRestoreInstanceState(state);
    }

    /**
     * Rereads the store and closes the screen when the id no longer matches, for example 0 for a
     * deleted store. A new store with id 0 always matches. Observers cover the store row, all info
     * entries and the per-store table.
     */
    @Override
    protected void onResume() {
        this.addressEdit.setOnFocusChangeListener(this.inputFocusListener);

        ShortcutRefresher.markBusy(this, true);
        super.onResume();

        final StoreRecord record = new StoreRecord(this.db, this.storeId);
        if (record.getStoreId() != this.storeId) {
            finish();
            return;
        }

        if (this.storeId != 0L) {
            this.db.resolver
                                .registerContentObserver(StoreTableHandler.storeUriByUuid(this.db.uuid, record.getTable()),
                                        true, observer);
            this.db.resolver
                                .registerContentObserver(InfoTableHandler.buildInfoRootUri(this.db.uuid),
                                        true, observer);
            this.db.resolver
                                .registerContentObserver(PerStoreTable.tableUriWithId(this.db.uuid,
                                        storeId), true, observer);
        }

        //noinspection ConstantConditions
        Prefs.getPrefs(this, true).registerOnSharedPreferenceChangeListener(prefListener);

        final boolean hasLocationPermissions = LocationPermissions.hasLocationPermissions(this);
        this.remindCheck.setOnCheckedChangeListener(null);
        // The box is set with no listener attached and unchecked when location permissions were
        // lost. setupRemindCheck then syncs the layout and installs the listener.
        this.remindCheck.setChecked(hasLocationPermissions && this.remindCheck.isChecked());
        setupRemindCheck();

        this.findViewById(R.id.from_gps_clear).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                StoreEdit.this.useGps = false;
                setLocationText(null);
            }
        });
        this.gpsRow.setOnClickListener((view) -> onGpsRowClick(view));

        // The form is reloaded with a fresh image store only for a saved store whose stored data
        // changed since the last refresh; otherwise the views are just refreshed.
        if (this.storeId == 0L || record.hashCode() == this.storeHashCode) {
            refreshViews(record);
        } else {
            this.imageStore = null;
            loadStore(record);
        }

        // Queued actions run last, in the order they were added, each removed before it runs.
        for (; this.pendingActions.size() > 0; ) {
            Runnable r = (Runnable) this.pendingActions.remove(0);
            r.run();
        }
    }

    /**
     * Import ids are saved only when non-empty, and notifyUri only when set; missing entries come
     * back as null in onCreate. The trimmed toolbar title and the coordinate text are saved as
     * well.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putLong("store_id", this.storeId);
        bundle.putInt("store_haschcode", this.storeHashCode);
        bundle.putInt(KEY_TOSTATE, this.toState);
        if (this.importIds != null && this.importIds.length != 0) {
            bundle.putLongArray(KEY_IMPORT_IDS, this.importIds);
        }
        if (this.imageStore != null) {
            this.imageStore.saveState(bundle);
        }

        bundle.putBoolean(KEY_USE_GPS, this.useGps);

        bundle.putString(KEY_ACTIONBAR_TITLE, this.toolbar.getTitle().toString().trim());
        if (this.addresses != null) {
            bundle.putParcelableArrayList(KEY_ADDRESS_LIST, this.addresses);
        }
        if (this.addressRows != null) {
            bundle.putStringArrayList(KEY_ADDRESS_ROWS, this.addressRows);
        }
        bundle.putBoolean(KEY_CHECKBOX_REMIND, this.remindCheck.isChecked());
        if (this.notifyUri != null) {
            bundle.putString(KEY_NOTIFICATION_URI, this.notifyUri.toString());
        }
        bundle.putString(KEY_TEXTVIEW_COORDINATE, this.coordinatesText.getText().toString().trim());
        super.onSaveInstanceState(bundle);
    }
}
