/*
 * Shows and edits one shopping item for one store, writing each change to the item as it happens.
 * Form fields report edits through debounced text watchers and check-box listeners. Each callback
 * compares the field with the item from getItem, which creates the item from the form on first
 * use, and pushes any difference through the host's presenter as an ItemUndoRecord change. Item
 * and store observers call back into onItemChanged and onStoreStateChanged, which rewrite fields
 * with their watchers detached. onResume loads the item, registers observers and attaches
 * watchers, and onPause commits pending edits and undoes all three.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for every dialog it opens and for the item row, priority buttons, item and
 * store observers. Results therefore return here and are matched by the request code that
 * showDialog passed.
 */
public class ItemEditFragment extends Fragment
    implements ItemRowHolder.ItemActionListener, QuantityEditFragment.QuantityListener,
               SearchDialog.DialogListener, PriceEntryFragment.PriceEntryListener,
               SearchDialog.ResultListener, LabelPickerFragment.LabelPickerListener,
               PriorityPickerFragment.PriorityListener, ItemPriceDialog.OnPriceChoiceListener,
               ItemDeleteDialog.DeleteResultListener, UpcLookupFragment.LookupListener,
               ShoppingItem.ItemListener, StoreRecord.StoreChangeListener,
               ItemButtonsHolder.OnIndexSelectedListener {

    /**
     * Request codes for showDialog. Each code also becomes the dialog tag suffix in
     * showDialogFragment and comes back in onResult, onDialogResult and onDialogDismissed.
     * getFieldForId maps only UNITS, AISLE and GROUP to a field, so only those three codes get
     * text written back.
     */
    private static final int DIALOG_QUANTITY = 1;
    private static final int DIALOG_UNITS = 2;
    private static final int DIALOG_PRICE = 3;
    private static final int DIALOG_AISLE = 4;
    private static final int DIALOG_GROUP = 5;
    private static final int DIALOG_LABELS = 6;
    private static final int DIALOG_PRIORITY = 7;
    private static final int DIALOG_DELETE = 8;
    private static final int DIALOG_CHEAPER = 9;
    private static final int DIALOG_CHEAPER_AND_DELETE = 10;
    private static final int DIALOG_UPC_LOOKUP = 11;
    private static final int DIALOG_IMAGE = 12;

    /**
     * ARG_ITEM_ID and ARG_STORE_ID are used both in the arguments bundle and in the saved-instance
     * bundle. saveIds writes the current ids into the arguments, so a fragment rebuilt from its
     * arguments reopens the same item.
     */
    private static final String ARG_ITEM_ID = "ItemEdit.item_id";
    private static final String ARG_IS_NEW = "ItemEdit.item_is_new";
    private static final String ARG_STORE_ID = "ItemEdit.store_id";
    private static final String ARG_ITEM_NAME = "ItemEdit.item_name";
    private static final String ARG_NEW_STATE = "ItemEdit.new_state";
    private static final String ARG_BARCODE = "ItemEdit.barcode";
    private static final String ARG_NEW_IMAGE = "ItemEdit.new_image";
    /**
     * Written by callers into the arguments as long arrays. When present, the first default store
     * overrides the store id in resolveStoreId, and the labels prefill a new item's label field in
     * getLabelText.
     */
    public static final String ARG_DEF_STORES = "ItemEdit.default_stores";
    public static final String ARG_DEF_LABELS = "ItemEdit.default_labels";

    /**
     * Zero means the item does not exist in the database yet. getItem creates it from the form and
     * stores the new id here.
     */
    private long itemId;
    /**
     * Item whose observers are registered. setCurrentItem unregisters the old item before
     * registering a new one, so changing this field through it keeps a single registration.
     */
    private ShoppingItem currentItem;
    private long storeId;
    private StoreRecord store;
    /**
     * Cleared by the first getItem call. Callers compare it before and after to report the change
     * through host.onBasketChanged.
     */
    private boolean isNew = true;
    /**
     * Guards the one-time barcode and name prefill in onResume.
     */
    private boolean firstResume = true;
    /**
     * Runnables drained in FIFO order at the end of onResume, after super.onResume.
     */
    private final ArrayList pendingActions = new ArrayList <>(5);
    private ListScreen host;
    /**
     * State picked in onStateClicked. It is saved across recreation and replayed by
     * onPriorityChosen through postCouponState.
     */
    private int newState;
    private ShopImageStore photo;
    /**
     * Per-unit price derived by recalcPrice or taken from the item. When per-item pricing is off,
     * the price field shows price times quantity instead of this value.
     */
    private double price;

    private DatabaseSession session;
    private Handler handler;

    private EditText nameField;
    private ImageView photoView;
    private EditText quantityField;
    private Button unitsButton;
    private AutoCompleteTextView unitsField;
    private EditText priceField;
    private TextView totalText;
    private AutoCompleteTextView aisleField;
    private AutoCompleteTextView groupField;
    private View groupSection;
    private Button aisleButton;
    private Button groupButton;
    private EditText codesField;
    private Button labelsButton;
    private MultiAutoCompleteTextView labelsField;
    private CheckBox couponCheckBox;
    private EditText noteField;
    private ItemButtonsHolder priorityControl;
    private ItemRowHolder priorityView;
    private TextView storeLabel;
    private Button storesButton;
    private DropdownTextHelper priceModeSpinner;
    /**
     * Each watcher is created unattached in onCreateView. attachListeners and detachListeners add
     * and remove them as a set around every bulk rewrite of the form.
     */
    private DebouncedTextWatcher priceWatcher;
    private DebouncedTextWatcher unitsWatcher;
    private DebouncedTextWatcher aisleWatcher;
    private DebouncedTextWatcher quantityWatcher;
    private DebouncedTextWatcher groupWatcher;
    private DebouncedTextWatcher nameWatcher;
    private DebouncedTextWatcher noteWatcher;
    private DebouncedTextWatcher codesWatcher;
    /**
     * Last refreshStoreUi runnable posted by scheduleStoreRefresh, kept so a newer request can
     * cancel it. refreshStoreUi clears it once it has run.
     */
    private Runnable pendingUpdate;
    private long[] defaultStores;
    private long[] defaultLabels;

    /**
     * Held as one instance so that scheduleTotal can remove a queued run before posting again,
     * which coalesces bursts into one updateTotal.
     */
    private final Runnable totalUpdater = () -> updateTotal();
    private View.OnFocusChangeListener labelsFocusListener;
    private CompoundButton.OnCheckedChangeListener couponListener;
    private CompoundButton.OnCheckedChangeListener taxableListener;
    private CheckBox taxableCheckBox;
    private View taxSection;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. The camera flow launches through this launcher and its result goes
     * to onPickResult.
     */
    private final ActivityResultLauncher pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPickResult);

    /**
     * The gallery flow launches through this launcher. Its result, including the returned data
     * intent, goes to onCropResult.
     */
    private final ActivityResultLauncher cropImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCropResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session is created before the arguments are read, because resolveStoreIdFromArgs can
        // fall back to StoreRecord.getTopStoreId(session).
        session = new DatabaseSession(getContext());
        handler = new Handler();

        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getLong(ARG_ITEM_ID);
            // defaultStores must be assigned before resolveStoreIdFromArgs, since resolveStoreId
            // reads it.
            defaultStores = args.getLongArray(ARG_DEF_STORES);
            defaultLabels = args.getLongArray(ARG_DEF_LABELS);
            storeId = resolveStoreIdFromArgs(args);
        }

        if (savedInstanceState != null) {
            // Saved state overrides the argument values, so a recreated fragment keeps the item
            // and store it had, even when the arguments say otherwise.
            itemId = savedInstanceState.getLong(ARG_ITEM_ID);
            isNew = savedInstanceState.getBoolean(ARG_IS_NEW);
            storeId = savedInstanceState.getLong(ARG_STORE_ID);
            newState = savedInstanceState.getInt(ARG_NEW_STATE);
            // After recreation the one-time prefill in onResume is skipped.
            firstResume = false;
        } else {
            // On a fresh start the item counts as new exactly when no item id was passed.
            isNew = (itemId == 0L);
        }

        // super.onCreate is called only after all state fields are set.
        super.onCreate(savedInstanceState);
    }

    private long resolveStoreIdFromArgs(Bundle args) {
        return resolveStoreId(args.getLong(ARG_STORE_ID));
    }

    /**
     * The first default store always wins over the given id. A zero id falls back to the session's
     * default store, e.g. id 7 with defaults {3, 9} gives 3, and id 0 with no defaults gives
     * StoreRecord.getTopStoreId(session).
     */
    long resolveStoreId(long id) {
        long[] stores = this.defaultStores;
        if ((stores != null) && (stores.length > 0)) {
            id = stores[0];
        }
        return (id == 0L) ? StoreRecord.getTopStoreId(session) : id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is the session's context cast to ListScreen, so this fragment only works inside
        // that activity. Any other context throws a ClassCastException here.
        host = (ListScreen) session.context;
        View view = inflater.inflate(R.layout.content_item_edit, container, false);
        Context context = requireContext();
        ThemeColors theme = ThemeColors.getOrCreate (context);

        View bg = view.findViewById(R.id.item_edit_container);
        bg.setBackgroundColor(theme.backgroundColor);

        priorityView = new ItemRowHolder (view.findViewById(R.id.list_item));
        nameField = view.findViewById(R.id.item_edit_name);
        photoView = view.findViewById(R.id.item_edit_image);
        quantityField = view.findViewById(R.id.item_edit_quantity);
        unitsButton = view.findViewById(R.id.item_edit_units_button);
        unitsField = view.findViewById(R.id.item_edit_units);
        priceField = view.findViewById(R.id.item_edit_price);
        Amount.setNumberInputOnly (priceField);
        totalText = view.findViewById(R.id.item_edit_total);
        aisleButton = view.findViewById(R.id.item_edit_aisle_button);
        aisleField = view.findViewById(R.id.item_edit_aisle);
        groupField = view.findViewById(R.id.item_edit_group);
        groupButton = view.findViewById(R.id.item_edit_group_button);
        groupSection = view.findViewById(R.id.item_edit_group_section);
        labelsButton = view.findViewById(R.id.item_edit_labels_button);
        labelsField = view.findViewById(R.id.item_edit_labels);
        priorityControl = new ItemButtonsHolder(view.findViewById(R.id.item_edit_priorities), this);
        codesField = view.findViewById(R.id.item_edit_codes);
        couponCheckBox = view.findViewById(R.id.item_coupon);
        // Index 0 of getCompoundDrawables is the left drawable, so the coupon check box must have
        // one set in the layout, or this line throws.
        couponCheckBox.getCompoundDrawables()[0].setTintList(theme.textColorState);
        taxableCheckBox = view.findViewById(R.id.item_edit_taxable);
        noteField = view.findViewById(R.id.item_note);
        Prefs.configureField(aisleField);
        Prefs.configureField(groupField);
        Prefs.configureField(labelsField);
        Prefs.configureField(nameField);

        // Like the other watchers, this one stays inactive until attachListeners runs, so the bulk
        // text loading in fillFields does not report edits.
        nameWatcher = new DebouncedTextWatcher(nameField, this::onNameChanged);

        storeLabel = view.findViewById(R.id.item_edit_store_label);
        storesButton = view.findViewById(R.id.item_edit_stores);
        // Commits pending edits first so the host sees the current name. The rename is passed on
        // only once the item exists in the database.
        storesButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                commitEdits();
                nameField.requestFocus();
                if (isAdded() && (itemId != 0L)) {
                    host.onItemRenamed(itemId, nameField.getText().toString().trim());
                }
            }
        });

        ImageView menuButton = view.findViewById(R.id.item_edit_menu_button);
        // One popup serves both the photo and the menu button. populateMenu inflates it only on
        // first use and refreshes item visibility on each show.
        PopupMenu popup = new PopupMenu(getContext(), menuButton);
        photoView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                commitEdits();
                // Without a stored photo file, tapping the image offers the photo menu. With a
                // file, it opens the zoom view titled with the current name.
                if ((photo == null) || (photo.getFile() == null)) {
                    populateMenu(popup).show();
                } else {
                    showDialogFragment(ImageZoomFragment.newInstance (photo.getFile(),
                            nameField.getText().toString().trim()), DIALOG_IMAGE);
                }
            }
        });

        menuButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                commitEdits();
                populateMenu(popup).show();
            }
        });

        View p = view.findViewById(R.id.item_edit_quantity_button);
        p.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                // The field is focused and selected before the dialog opens, and pending edits are
                // committed so the dialog starts from saved values.
                quantityField.requestFocus();
                quantityField.selectAll();
                commitEdits();
                showDialog(DIALOG_QUANTITY);
            }
        });
        // Quantity waits 1000 ms after the last keystroke. The other watchers use the watcher's
        // default delay.
        quantityWatcher = new DebouncedTextWatcher(quantityField, 1000, this::onQuantityChanged);

        unitsButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                unitsField.requestFocus();
                commitEdits();
                showDialog(DIALOG_UNITS);
            }
        });
        unitsWatcher = new DebouncedTextWatcher(unitsField, this::onUnitsChanged);

        p = view.findViewById(R.id.item_edit_total_button);
        p.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                openPriceDialog();
            }
        });
        priceWatcher = new DebouncedTextWatcher(priceField, this::onPriceChanged);

        // Spinner position 0 means price per item and 1 means price for the whole quantity,
        // matching RSS_ITEM_PRICE_EACH in onPriceModeChanged and updatePriceMode.
        priceModeSpinner = new DropdownTextHelper(view.findViewById(R.id.item_edit_price_mode), 0);
        BoldSelectionAdapter adapter = new BoldSelectionAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.price_modes));
        priceModeSpinner.setAdapter(adapter);
        priceModeSpinner.setSelectionListener(this::onPriceModeChanged);

        aisleButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                aisleField.requestFocus();
                aisleField.selectAll();
                commitEdits();
                showDialog(DIALOG_AISLE);
            }
        });
        aisleWatcher = new DebouncedTextWatcher(aisleField, this::onAisleChanged);

        groupButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                groupField.requestFocus();
                groupField.selectAll();
                commitEdits();
                showDialog(DIALOG_GROUP);
            }
        });
        groupWatcher = new DebouncedTextWatcher(groupField, this::onGroupChanged);

        labelsButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                labelsField.requestFocus();
                commitEdits();
                showDialog(DIALOG_LABELS);
            }
        });

        p = view.findViewById(R.id.item_edit_codes_button);
        p.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                commitEdits();
                // The scan request needs a saved item id, so nothing is asked of the host for an
                // unsaved item. The codes field still gets focus either way.
                if (isAdded() && (itemId != 0L)) {
                    host.onScanItemCode(itemId);
                }
                codesField.requestFocus();
            }
        });

        p = view.findViewById(R.id.item_edit_priority_button);
        p.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                showDialog(DIALOG_PRIORITY);
            }
        });

        // Labels have no text watcher. Their edit is pushed only when the field loses focus, or
        // when commitEdits and loadItem call this listener directly.
        labelsFocusListener = this::onLabelsFocusChanged;
        codesWatcher = new DebouncedTextWatcher(codesField, this::onCodesChanged);

        couponListener = this::onCouponToggled;
        taxSection = view.findViewById(R.id.item_edit_tax_section);
        taxableListener = this::onTaxableChanged;

        // The store is null on first creation and after onPause, so the view always has a store to bind
        // hints and adapters to.
        if (store == null) {
            if (storeId == 0L) {
                storeId = StoreRecord.getTopStoreId(session);
            }
            setStore(storeId);
        }
        // A freshly bound store sets the taxable box to that store's default. fillFields later
        // overwrites it with the item's own value.
        if (store != null) {
            taxableCheckBox.setChecked(store.isTaxableDefault());
        }

        noteWatcher = new DebouncedTextWatcher(noteField, this::onNoteChanged);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host is handed this fragment before super.onViewCreated runs.
        host.handleRequest(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When each of these fields loses focus, its suggestion list is rebuilt so that newly
        // typed values appear among the suggestions.
        unitsField.setOnFocusChangeListener(this::onUnitsFocusChanged);
        aisleField.setOnFocusChangeListener(this::onAisleFocusChanged);
        groupField.setOnFocusChangeListener(this::onGroupFocusChanged);
    }

    @Override
    public void onResume() {
        // Re-registers store observers, which onPause removed.
        setStore(storeId);
        // A missing arguments bundle is replaced by an empty one, so the getString calls below
        // return null instead of failing.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // An item whose id is set but which has no link to this store is not shown. A blank new
        // item is loaded in its place.
        if (itemId != 0L) {
            currentItem = new ShoppingItem(session, itemId, storeId);
            if (currentItem.hasStoreLink()) {
                fillFields();
                // The note is written with no watcher, since listeners are only attached on the
                // next line, so this load is not pushed as an edit.
                setTextIfChanged(noteField, null, currentItem.getInfoNote(), true);
                attachListeners();
            } else {
                showItem(new ShoppingItem(session, 0L, storeId), false);
            }
        } else {
            // keepFocus becomes true when the arguments contain the item id key at all, even with
            // value zero. loadItem then focuses the name field.
            boolean hasNameArg = (args.get(ARG_ITEM_ID) != null);
            showItem(new ShoppingItem(session, 0L, storeId), hasNameArg);
        }
        if (currentItem != null) {
            // Registers the item's observers again after onPause dropped them.
            setCurrentItem(currentItem);
        }
        // The photo helper is rebuilt each resume from the item's info, or empty when there is no
        // item, and then drawn into the image view.
        photo = new ShopImageStore(session.context, (currentItem != null) ? currentItem.getInfo() : null);
        photo.loadInto(photoView);

        if (firstResume) {
            firstResume = false;
            final String barcode = args.getString(ARG_BARCODE);
            final String itemName = Capitalizer.capitalizeWords(session.context, args.getString(ARG_ITEM_NAME));
            // For a new item, a barcode with online lookup enabled opens the lookup dialog and
            // skips the name. Without a barcode or without the lookup, the name argument is
            // appended. For example, barcode "123" and name "milk" with lookup off put "Milk" in
            // the name field, if capitalizeWords yields that.
            if (itemId == 0L) {
                if ((barcode == null) || (barcode.length() == 0)) {
                    if (itemName.length() != 0) {
                        nameField.append(itemName);
                    }
                } else {
                    if (Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.isEnabled(session.context)) {
                        showDialogFragment(UpcLookupFragment.newInstance(barcode, itemName),
                                DIALOG_UPC_LOOKUP);
                    } else {
                        if (itemName.length() != 0) {
                            nameField.append(itemName);
                        }
                    }
                }
            }
            // The scanned barcode is added to the codes once. Codes "A" and barcode "123" give "A,
            // 123", an empty field gives "123", and a barcode already contained leaves the field
            // unchanged.
            if ((barcode != null) && (barcode.length() != 0) &&
                    !ItemChoose.containsCode(codesField.getText().toString(), barcode)) {
                if (codesField.length() == 0) {
                    codesField.setText(barcode);
                } else {
                    codesField.append(", " + barcode);
                }
            }
        }

        boolean groupVisible = Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP.isEnabled (session.context);
        groupSection.setVisibility(groupVisible ? View.VISIBLE : View.GONE);

        // Both tax settings are read as floats, and their zero or non-zero mix picks the label.
        // Both non-zero gives taxes_included. Both zero shows the tax section and hides the check
        // box. Only the first non-zero gives edit_item_taxes. Only the second non-zero, for
        // example 0 and 5, gives taxes_on_top.
        float tp = Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.getFloat(session.context);
        float op = Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.getFloat(session.context);

        int taxTextId = (tp != 0f && op != 0f)
                ? R.string.edit_item_taxes_included
                : (tp == 0f && op == 0f)
                ? R.string.edit_item_taxable
                : (tp != 0f ? R.string.edit_item_taxes
                : R.string.edit_item_taxes_on_top);

        if (taxTextId == R.string.edit_item_taxable) {
            taxSection.setVisibility(View.VISIBLE);
            taxableCheckBox.setVisibility(View.GONE);
        } else {
            taxSection.setVisibility(View.GONE);
            taxableCheckBox.setVisibility(View.VISIBLE);
            taxableCheckBox.setText(taxTextId);
        }

        // Suggestion lists, price, total and price-mode spinner are refreshed on every resume, so
        // they match the current store and preferences.
        scheduleLabels();
        scheduleAisles();
        scheduleUnits();
        scheduleGroups();
        recalcPrice();
        scheduleTotal();
        updatePriceMode();

        super.onResume();

        // Actions queued before this point run in FIFO order after super.onResume. Each one is removed
        // before it runs, so an action that queues another is also drained by this loop.
        while (pendingActions.size() > 0) {
            ((Runnable) pendingActions.remove(0)).run();
        }
    }

    /**
     * ARG_IS_NEW is written only when true. onCreate reads a missing key as false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // ARG_STORE_ID and ARG_ITEM_ID share keys with the arguments bundle, and onCreate reads
        // them back ahead of the arguments.
        outState.putLong (ARG_STORE_ID, storeId);
        outState.putLong (ARG_ITEM_ID, itemId);
        if (isNew) {
            outState.putBoolean (ARG_IS_NEW, true);
        }
        outState.putInt (ARG_NEW_STATE, newState);
        // photo is assigned in onResume, so this relies on state being saved only after the
        // fragment has resumed once.
        photo.saveState(outState);

        super.onSaveInstanceState (outState);
    }

    @Override
    public void onPause() {
        // The order matters. Pending debounced text is pushed first, while the watchers are still
        // attached and the item still observed. Then the watchers are detached and the observers
        // dropped. setStore(0) releases the store but keeps storeId for onResume.
        commitEdits();
        detachListeners();
        setCurrentItem(null);
        if (store != null) {
            setStore(0L);
        }
        super.onPause();
    }

    @Override
    public void onStateLongClicked() {
        // A long click on the state row only asks the host to refresh its list.
        if (host != null) {
            host.refreshListAfterChange();
        }
    }

    /**
     * The old store's observers are always removed first. An id of zero clears store but leaves
     * storeId unchanged, so onResume can restore it.
     */
    private void setStore(long new_id) {
        // Re-registers even for an unchanged id, which is how onResume renews the store observers.
        // A non-zero id also schedules a refresh of store hints and priority buttons.
        if (store != null) {
            store.unregisterObservers();
        }
        if (new_id != 0L) {
            DatabaseSession ds = session;
            storeId = new_id;
            store = new StoreRecord(ds, storeId);
            store.registerObservers(this);
            scheduleStoreRefresh(aisleField, priorityControl, priceField);
        } else {
            store = null;
        }
    }

    private void setCurrentItem(ShoppingItem item) {
        if (currentItem != null) {
            currentItem.unregisterObservers();
        }
        // Observers are registered with this fragment's handler, so item callbacks reach
        // onItemChanged through that handler.
        if ((currentItem = item) != null) {
            currentItem.registerObservers(handler, this);
        }
    }

    boolean isNewItem () {
        return isNew;
    }

    long getStoreId () {
        return storeId;
    }

    void refreshStore () {
        // Looks up the item's store, preferring the current one, and rebinds only when the result
        // differs. This avoids needless observer churn.
        long id = new ShoppingItem(session, itemId, 0).findStoreId(storeId);
        if (id != storeId) {
            setStore(id);
        }
    }

    private long[] getStoreIds () {
        // Without default stores, a new item goes to a single store, the one findStoreId returns
        // for the current item id.
        return (defaultStores != null) ? defaultStores :
                new long[] {new ShoppingItem(session, itemId, 0).findStoreId(storeId)};
    }

    /**
     * Menu handlers return true to consume the click. Each commits edits first, so the item is
     * current before the photo changes.
     */
    private boolean onTakePhoto(MenuItem item) {
        if (photo != null) {
            commitEdits();
            // The camera route hands its intent to launchPickIntent, and the result comes back
            // through pickImageLauncher to onPickResult.
            photo.startCamera(getContext(), this::launchPickIntent);
        }
        return true;
    }

    private boolean onPickPhoto(MenuItem item) {
        if (photo != null) {
            commitEdits();
            // The gallery route hands its intent to launchCropIntent, and the result comes back
            // through cropImageLauncher to onCropResult.
            photo.startGallery(getContext(), this::launchCropIntent);
        }
        return true;
    }

    private boolean onRemovePhoto(MenuItem item) {
        if (photo != null) {
            commitEdits();
            // Clears the image, shows the empty state, then stores the change for a saved item
            // only.
            photo.clear();
            photo.loadInto(photoView);
            saveItem(true);
        }
        return true;
    }

    private boolean onClearPhoto(MenuItem item) {
        commitEdits();
        // Re-runs orientation correction on the current photo, redraws it and stores the result.
        refreshPhoto();
        saveItem(true);
        return true;
    }

    void refreshPhoto() {
        if (photo != null) {
            photo.fixOrientation();
            if (photoView != null) {
                photo.loadInto(photoView);
            }
        }
    }

    // With existingOnly set, nothing is saved while the item has not been created yet.
    private void saveItem(boolean existingOnly) {
        // With existingOnly false, getItem may create the item from the form. The returned info id
        // is copied to currentItem so later saves update the same info record.
        ShoppingItem item = (existingOnly && (itemId == 0L)) ? null : getItem();
        if (item != null) {
            long infoId = photo.saveToDatabase(session, item, item.getInfoId(),
                    noteField.getText().toString().trim());
            currentItem.setInfoId(infoId);
        }
    }

    private void launchPickIntent(Intent intent) {
        startActivitySafely(intent, pickImageLauncher);
    }

    private void onPickResult(ActivityResult result) {
        // The photo is stored only when the helper reports a usable result for the returned code.
        // A cancelled capture saves nothing.
        if ((photo != null) && photo.onCameraResult(result.getResultCode())) {
            saveItem(true);
        }
    }

    private void launchCropIntent(Intent intent) {
        startActivitySafely(intent, cropImageLauncher);
    }

    private void onCropResult(ActivityResult result) {
        if ((photo != null) && photo.onPickResult(getContext(), result.getResultCode(), result.getData())) {
            saveItem(true);
        }
    }

    /**
     * The tag is the request code appended to a fixed prefix, so DIALOG_PRICE gives
     * "ItemEditDialog3". Showing on the child fragment manager ties the dialog to this fragment.
     */
    void showDialogFragment(DialogFragment dialog, int requestCode) {
        if (dialog != null) {
            String tag = "ItemEditDialog" + Integer.toString(requestCode);
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    void appendCode(String code) {
        // Edits are committed first so the comparison uses the saved codes. The new code is
        // appended after a comma, for example "111" plus "222" gives "111, 222". A code already
        // present is ignored, and the change reaches the item through codesWatcher if it is
        // attached.
        commitEdits();
        String codes = codesField.getText().toString().trim();
        if (!ItemChoose.containsCode(codes, code)) {
            if (codes.length() != 0) {
                codes = codes.concat(", ").concat(code);
                codesField.setText(codes);
            } else {
                codesField.setText(code);
            }
        }
    }

    void openPriceDialog() {
        priceField.requestFocus();
        commitEdits();
        showDialog(DIALOG_PRICE);
    }

    private void onPriceChanged (String s) {
        // getItem runs before recalcPrice, so an unsaved item is created first. The new price is
        // pushed only when it differs from the stored one, for example field "3" with quantity "2"
        // in per-quantity mode gives 1.5.
        ShoppingItem item = getItem();
        recalcPrice();
        if (isAdded() && (price != item.getPrice())) {
            // Here and in the other field callbacks, isNew has already been cleared by the earlier
            // getItem call when it is read.
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_PRICE, (float) price);
        }
    }

    private void onPriceModeChanged(int pos) {
        commitEdits();
        // Acts only when the mode really changes. It writes the preference, then rewrites hint and
        // price text with the watcher detached, so the display switch is not pushed as a price
        // edit.
        boolean each = (pos == 0);
        if (Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context) != each) {
            Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.put(session.context, each).apply();
            updatePriceHint(null, priceField);
            // For example price 2.5 and quantity 4 show "2.5" per item, and switching to the
            // whole-quantity mode shows 10 in the field.
            updatePriceField(false);
            priceField.requestFocus();
            priceField.selectAll();
            if (isAdded()) {
                host.showError ((each) ? R.string.price_mode_each : R.string.price_mode_once);
            }
        }
    }

    private void onNameChanged (String text) {
        ShoppingItem item = getItem();
        // The debounced text is compared with the trimmed stored name, so added trailing spaces
        // alone do not push a change.
        if (isAdded() && !text.equals(item.getName().trim())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_NAME, text);
        }
    }

    private void onUnitsChanged (String s) {
        ShoppingItem item = getItem();
        // The comparison uses the untrimmed text, but the pushed value is trimmed.
        if (isAdded() && !s.equals(item.getUnits().trim())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_UNITS, s.trim());
        }
    }

    private void onGroupChanged (String s) {
        ShoppingItem item = getItem();
        if (isAdded() && !s.equals(item.getGroup().trim())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_GROUP, s);
        }
    }

    private void onQuantityChanged (String s) {
        // Text whose parsed value is not above zero, such as "0", pushes nothing. Otherwise the
        // value, or one when there is none, is compared with the stored quantity.
        Amount q = new Amount(session.context, s);
        double qty = q.getValueOrOne();
        ShoppingItem item = getItem();
        if ((q.getValue() > 0.0) && (qty != item.getQuantity()) && isAdded()) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_QUANTITY, qty);
        }
    }

    private void onNoteChanged (String s) {
        ShoppingItem item = getItem();
        // The note is compared and pushed untrimmed, unlike the name, units and aisle.
        if (isAdded() && !s.equals(item.getInfoNote())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_NOTE, s);
        }
    }

    private void onAisleChanged (String name) {
        ShoppingItem item = getItem();
        // Both sides are trimmed, so " A3 " and "A3" count as equal.
        name = name.trim();
        if (isAdded() && !name.equals(item.getAisle().trim())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_AISLE, name);
        }
    }

    private void onCodesChanged (String s) {
        ShoppingItem item = getItem();
        if (isAdded() && !s.equals(item.getCodes().trim())) {
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_CODES, s);
        }
    }

    private void onCouponToggled (CompoundButton button, boolean checked) {
        if (isAdded()) {
            // Focus moves to the note before committing, so a focused labels field is committed
            // along with the coupon toggle.
            noteField.requestFocus();
            commitEdits();
            host.getPresenter().push(this, getItem(), isNew,
                    ItemUndoRecord.ChangeType.ICUET_COUPON, checked);
        }
    }

    private void onTaxableChanged (CompoundButton button, boolean checked) {
        noteField.requestFocus();
        commitEdits();
        if (isAdded()) {
            host.getPresenter().push(this, getItem(), isNew,
                    ItemUndoRecord.ChangeType.ICUET_TAXABLE, checked);
        }
    }

    private void onLabelsFocusChanged (View view, boolean hasFocus) {
        // Only on focus loss of a saved item. The set parsed from the text is compared with the
        // stored set, and on a difference it is pushed and the suggestions are rebuilt.
        long itemId = this.itemId;
        if (!hasFocus && (itemId != 0L)) {
            String labels = labelsField.getText().toString().trim();
            ShoppingItem item = getItem();
            ItemLabelSet labelSet = new ItemLabelSet(session, itemId, labels);
            if (isAdded() && !labelSet.hasSameLabels(new ItemLabelSet(session, itemId, true))) {
                host.getPresenter().push(this, item, isNew,
                        ItemUndoRecord.ChangeType.ICUET_LABELS, labelSet);
                scheduleLabels();
            }
        }
    }

    private void commitEdits () {
        // Runs pending debounced callbacks at once. Then, if the labels field is focused, it fakes
        // that field's focus loss so label text is committed too. Callers use this before dialogs,
        // lifecycle changes and form rewrites, so nothing typed is lost.
        DebouncedTextWatcher.flushPending();
        if ((labelsField != null) && labelsField.hasFocus()) {
            labelsFocusListener.onFocusChange (labelsField, false);
        }
    }

    private void attachListeners () {
        // A new item shows the state from the RSS_NEW_ITEMS preference. A saved item shows its
        // stored state, and getItem may reload it here.
        int state = (itemId == 0L) ? Prefs.FeatureFlag.RSS_NEW_ITEMS.getInt(session.context)
                : getItem().getState();
        priorityView.bind(itemId, state, this);
        nameWatcher.attach();
        quantityWatcher.attach();
        unitsWatcher.attach();
        groupWatcher.attach();
        priceWatcher.attach();
        aisleWatcher.attach();
        labelsField.setOnFocusChangeListener(labelsFocusListener);
        codesWatcher.attach();
        couponCheckBox.setOnCheckedChangeListener(couponListener);
        taxableCheckBox.setOnCheckedChangeListener(taxableListener);
        noteWatcher.attach();
    }

    private void detachListeners () {
        // Commits first, so edits still waiting in a watcher reach the item before the watcher is
        // removed.
        commitEdits();
        priorityView.clearListeners();
        nameWatcher.detach();
        quantityWatcher.detach();
        unitsWatcher.detach();
        groupWatcher.detach();
        priceWatcher.detach();
        aisleWatcher.detach();
        labelsField.setOnFocusChangeListener(null);
        codesWatcher.detach();
        couponCheckBox.setOnCheckedChangeListener(null);
        taxableCheckBox.setOnCheckedChangeListener(null);
        noteWatcher.detach();
    }

    private void postCouponState (final int newState) {
        // The item is fetched now, and the push is posted to the handler so it runs after the
        // current callback returns.
        ShoppingItem item = getItem();
        handler.post(() -> saveCouponState (item, newState));
    }

    private void saveCouponState (ShoppingItem item, int newState) {
        if (isAdded()) {
            // Pushes the chosen state together with the item's current coupon flag.
            host.getPresenter().push(this, item, isNew,
                    ItemUndoRecord.ChangeType.ICUET_STATE_COUPON, newState, item.isCoupon());
        }
    }

    private void onUnitsFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            scheduleUnits();
        }
    }

    private void onAisleFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            scheduleAisles();
        }
    }

    private void onGroupFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            scheduleGroups();
        }
    }

    private void recalcPrice() {
        // Per-item mode takes the field value. Per-quantity mode divides the field by the
        // quantity, for example 10 over 4 gives 2.5, and an empty quantity counts as one. The
        // result passes through float, so it is rounded to float precision.
        if (Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context)) {
            price = (float) new Amount(session.context, priceField).getPositiveValue();
        } else {
            price = (float) new Amount(session.context, priceField).getPositiveValue() /
                    new Amount(session.context, quantityField).getValueOrOne();
        }
        scheduleTotal();
    }

    private void updateTotal() {
        StringBuilder buffer = new StringBuilder(80);
        // A zero price leaves the total blank. Otherwise it formats price, quantity (or one) and
        // trimmed units into the short summary.
        if (price != 0.0) {
            Amount q = new Amount(session.context, quantityField);
            new PriceSummary(session.context, new Amount(price).formatIfPositive(session.context),
                    q.formatOrOne(session.context),
                    unitsField.getText().toString().trim()).appendShortPrice(session.context, buffer);
        }
        totalText.setText(buffer.toString());
    }

    private void refreshStoreUi (AutoCompleteTextView aisles, ItemButtonsHolder buttons, EditText price) {
        // Skipped when detached or without a store. An unnamed store shows the "this store" text
        // in the aisle hint, the priority buttons, the price hint and the store label.
        if (isAdded() && (store != null)) {
            String name = store.getName();
            if ((name == null) || (name.length() == 0)) {
                name = getString(R.string.add_item_this_store);
            }
            if (aisles != null) {
                aisles.setHint(getString(R.string.edit_item_aisle_store_hint)
                        .replace("[store]", name));
            }
            if (buttons != null) {
                buttons.bindStoreName(session.context, currentItem, name);
            }
            if (price != null) {
                updatePriceHint (name, price);
            }
            storeLabel.setText(getString(R.string.add_item_store_label).replace("[store]", name));
            // The store count is posted, not computed inline, and pendingUpdate is cleared so the
            // next schedule needs no cancellation.
            scheduleStoreCount();
            pendingUpdate = null;
        }
    }

    @Override
    public void onStoreStateChanged(StoreRecord sender, int changeFlags) {
        // Without a view there is nothing to refresh. With bit 4 set the store is chosen again,
        // from the item when there is one. With only bit 1 set the sender is adopted and its UI
        // refreshed.
        if (photoView == null) {
            return;
        }
        if ((changeFlags & 4) != 0) {
            if (currentItem != null) {
                setStore(currentItem.findStoreId(storeId));
            } else {
                setStore(StoreRecord.getTopStoreId(session));
            }
        } else if ((changeFlags & 1) != 0) {
            store = sender;
            scheduleStoreRefresh(aisleField, priorityControl, priceField);
        }
    }

    private void updatePriceHint(String name, EditText priceText) {
        // A null name falls back to the store's name, then to the "this store" text, and the hint
        // is chosen by the per-item pricing preference.
        if (name == null) {
            if (store != null) {
                name = store.getName();
            }
        }
        if ((name == null) || (name.length() == 0)) {
            name = getString(R.string.add_item_this_store);
        }
        int id = (Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context)) ?
                R.string.edit_item_price_hint_each : R.string.edit_item_price_hint_once;
        priceText.setHint(session.context.getString(id).replace("[store]", name));
    }

    private void updatePriceMode() {
        if (isAdded() && (priceModeSpinner != null)) {
            // Position 0 is per-item pricing and 1 is whole-quantity pricing. The spinner is only
            // touched when attached and created.
            priceModeSpinner.setSelectedPosition (
                    Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context) ? 0 : 1);
        }
    }

    private void startActivitySafely(Intent intent, ActivityResultLauncher<Intent> launcher) {
        try {
            // A null launcher falls back to a plain startActivity with no result. The slide
            // transition is applied after launching, and a missing handling activity is silently
            // ignored.
            if (launcher != null) {
                launcher.launch(intent);
            } else {
                super.startActivity(intent);
            }
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } catch (ActivityNotFoundException ignored) {
        }
    }

    void updatePriorityView() {
        if (currentItem != null) {
            // Only the displayed state changes. Nothing is pushed.
            priorityView.setState(currentItem.getState());
        }
    }

    @Override
    public void onCheapChosen(long id, int newState) {
        // State 1 is posted whatever id and state the dialog reports.
        postCouponState(1);
    }

    @Override
    public void onPriorityChosen(long id, int dialogId) {
        // After the combined cheaper-and-delete prompt, the delete dialog follows. Any other
        // dialog replays the state stored in onStateClicked.
        if (dialogId == DIALOG_CHEAPER_AND_DELETE) {
            showDialog(DIALOG_DELETE);
        } else {
            postCouponState(this.newState);
        }
    }

    @Override
    public void onStateClicked (long id, int newState) {
        // The state is stored before classifying, because the follow-up callbacks read it from the
        // field. ItemRowHolder.create decides whether a prompt is needed: the coupon case opens
        // the delete dialog, the two warning cases open the price dialog with a matching request
        // code, and any other case shows nothing.
        commitEdits();
        this.newState = newState;
        nameField.requestFocus();
        ShoppingItem item = getItem();
        ItemRowHolder.IsbdInfo ip = ItemRowHolder.create(session.context, item, newState,
                host.getPresenter());
        switch (ip.state) {
            case ISBD_COUPON:
                showDialog(DIALOG_DELETE);
                break;
            case ISBD_WARNING:
            case ISBD_WARNING_COUPON: {
                int dialogId = (ip.state == ItemRowHolder.IsbdState.ISBD_WARNING) ?
                        DIALOG_CHEAPER : DIALOG_CHEAPER_AND_DELETE;
                ItemPriceDialog dialog = ItemPriceDialog.newInstance (getContext(), dialogId,
                        itemId, ip.priorityId, ip.cheapStoreId);
                showDialogFragment(dialog, dialogId);
                break;
            }
            default:
                break;
        }
    }

    private void applyPriceUpdate(Amount result, Amount q, String u) {
        // Null units keep the field. The quantity is written only when its formatted form differs,
        // to avoid a needless watcher run. updatePriceField(true) then commits these writes before
        // the price is redrawn.
        if (u != null) {
            unitsField.setTextKeepState (u);
        }
        String old = quantityField.getText().toString().trim();
        if ((q != null) && !old.equals(q.formatNumber(session.context, false))) {
            quantityField.setTextKeepState (q.formatNumber(session.context, false));
        }
        price = result.getPositiveValue();
        updatePriceField (true);
    }

    private PopupMenu populateMenu (PopupMenu popup) {
        // Taking or picking a photo needs a saved item. Remove and clear are shown only when a
        // photo file exists.
        final boolean fieldsChecked = (itemId != 0L);
        final boolean hasPhoto = (photo != null) && (photo.getFile() != null);
        Menu menu = popup.getMenu();
        // The menu is inflated and given handlers only while empty, that is on its first show.
        // Later calls only update visibility and enabled state.
        boolean populate = (menu.size() == 0);
        if (populate) {
            popup.inflate(R.menu.item_edit_menu);
        }
        MenuItem remove = menu.findItem(R.id.menu_remove_photo);
        MenuItem clear = menu.findItem(R.id.menu_clear_photo);
        MenuItem takePhoto = menu.findItem(R.id.menu_take_photo);
        MenuItem pickPhoto = menu.findItem(R.id.menu_pick_photo);
        if (populate) {
            remove.setOnMenuItemClickListener(item -> onRemovePhoto(item));
            clear.setOnMenuItemClickListener(item -> onClearPhoto(item));
            takePhoto.setOnMenuItemClickListener(item -> onTakePhoto(item));
            pickPhoto.setOnMenuItemClickListener(item -> onPickPhoto(item));
        }
        clear.setVisible (hasPhoto);
        remove.setVisible (hasPhoto);
        takePhoto.setEnabled(fieldsChecked);
        pickPhoto.setEnabled(fieldsChecked);
        return popup;
    }

    private void updatePriceField (boolean recalc) {
        final boolean price_each = Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context);
        boolean restore = false;

        // With recalc, pending edits are committed so the quantity read below is current. Without
        // it, the price watcher is detached during the write and reattached only if detach reports
        // it was attached.
        if (recalc) {
            commitEdits();
        } else if (priceWatcher != null) {
            restore = priceWatcher.detach();
        }

        if (price_each) {
            // Per-item mode shows the unit price. Whole-quantity mode shows price times quantity,
            // for example 2.5 times 4 shows 10, formatted without cents.
            setPriceText(priceField, null,
                    new Amount(price), true, true);
        } else {
            double qty = new Amount(session.context, quantityField).getValueOrOne();
            setPriceText(priceField, null,
                    new Amount(price * qty), true, false);
        }

        if (restore) {
            priceWatcher.attach();
        }
    }

    private void setPriceText (EditText editText, DebouncedTextWatcher watcher,
                               Amount price,
                               boolean show_currency,
                               boolean positive_only) {
        // Nothing is written when the field already parses to the same amount, which keeps the
        // caret and avoids watcher runs.
        boolean update = !new Amount(session.context, editText).equals(price);
        if (update) {
            boolean restore = (watcher != null) && watcher.detach();
            String text;
            if  (show_currency) {
                text = (positive_only) ? price.formatIfPositive(session.context) :
                        price.formatWithoutCents(session.context);
            } else {
                text = price.formatNumber(session.context, true);
                // A quantity of one is left blank in an empty field, so the default quantity stays
                // unset in the display.
                if (text.equals("1") && (editText.length() == 0)) {
                    text = "";
                }
            }
            // With the caret at the end, the caret moves to the new end. Otherwise
            // setTextKeepState keeps the selection.
            if (editText.getText().length() == editText.getSelectionEnd()) {
                editText.setText(text);
                editText.setSelection(editText.length());
            } else {
                editText.setTextKeepState (text);
            }
            if (restore) {
                watcher.attach();
            }
        }
    }

    private void setTextIfChanged (EditText editText, DebouncedTextWatcher watcher,
            String text, boolean trim) {
        String current = editText.getText().toString();
        // With trim, a field differing only by surrounding spaces counts as equal and is left
        // alone.
        boolean update = !current.equals(text);
        if (update && trim) {
            String trimmed = current.trim();
            update = !trimmed.equals(text);
        }
        if (update) {
            boolean restore = (watcher != null) && watcher.detach();
            ListAdapter adapter = null;
            // The adapter is removed while the text is set, so the change does not open the
            // suggestion list. Only LabelNameAdapter and ItemListAdapter instances are put back.
            boolean swapAdapter = (editText instanceof AutoCompleteTextView);
            if (swapAdapter) {
                adapter = ((AutoCompleteTextView) editText).getAdapter();
                ((AutoCompleteTextView) editText).setAdapter(null);
            }
            if (editText.length() == editText.getSelectionEnd()) {
                editText.setText(text);
                editText.setSelection(editText.length());
            } else {
                editText.setTextKeepState (text);
            }
            if (adapter != null) {
                if (adapter instanceof LabelNameAdapter) {
                    ((AutoCompleteTextView) editText).setAdapter ((LabelNameAdapter) adapter);
                } else if (adapter instanceof ItemListAdapter){
                    ((AutoCompleteTextView) editText).setAdapter ((ItemListAdapter) adapter);
                }
            }
            if (restore) {
                watcher.attach();
            }
        }
    }

    private String getLabelText() {
        String text = null;
        // Default labels win. Otherwise a positive label id in the preference gives that label's
        // name, and the fallback is an empty string.
        if (defaultLabels != null) {
            text = new ItemLabelSet(session, defaultLabels).toString();
        } else {
            long labelId = Prefs.FeatureFlag.RSS_LABEL_ID.getLong (session.context);
            if (labelId > 0L) {
                ShoppingLabel label = new ShoppingLabel(session, labelId);
                text = label.getName();
            }
        }
        return (text != null) ? text : "";
    }

    private void scheduleStoreCount () {
        handler.post(() -> updateStoreCount());
    }

    private void updateStoreCount () {
        // The item's store count is used, or for an unsaved item the number of default stores. The
        // button shows one less, for example 3 stores shows 2, and 0 stays 0.
        int count = 0;
        if (currentItem != null) {
            count = currentItem.countStores();
        } else if (defaultStores != null) {
            count = defaultStores.length;
        }
        if (isAdded()) {
            storesButton.setText(getString(R.string.add_item_add_to_stores)
                    .replace("[store_count]", Integer.toString((count > 0) ? count - 1 : 0)));
        }
    }

    // Raises the threshold so that setting the text does not pop up the suggestions.
    private static void setTextSilently (AutoCompleteTextView tv, String text) {
        // Restores the original threshold afterwards. It also focuses and selects the field, ready
        // for typing.
        int th = tv.getThreshold();
        tv.setThreshold(999999);
        tv.setText(text);
        tv.requestFocus();
        tv.selectAll();
        tv.setThreshold(th);
    }

    private void scheduleTotal () {
        handler.removeCallbacks(totalUpdater);
        handler.post(totalUpdater);
    }

    private void scheduleGroups() {
        // Fields and session are copied to locals so the worker lambda uses the values from
        // scheduling time. Nothing is scheduled before the views exist.
        AutoCompleteTextView field = groupField;
        Button button = groupButton;
        DatabaseSession ds = session;
        if ((ds != null) && (field != null) && (button != null)) {
            HandlerThreads.post2("grimace carpet origin", () -> loadGroups(ds, field, button));
        }
    }

    private void scheduleUnits() {
        // Units and aisles need a bound store, so both are skipped while the store is released
        // between onPause and onResume.
        StoreRecord store = this.store;
        AutoCompleteTextView field = unitsField;
        Button button = unitsButton;
        Context context = session.context;
        if ((store != null) && (field != null) && (button != null) && (context != null)) {
            HandlerThreads.post2("grimace carpet origin", () -> loadUnits(context, store, field, button));
        }
    }

    private void scheduleAisles() {
        StoreRecord store = this.store;
        AutoCompleteTextView field = aisleField;
        Button button = aisleButton;
        Context context = session.context;
        if ((context != null) && (store != null) && (field != null) && (button != null)) {
            HandlerThreads.post2("grimace carpet origin", () -> loadAisles(context, store, field, button));
        }
    }

    private void scheduleLabels() {
        DatabaseSession ds = session;
        // The store id is captured now, so the labels are loaded for the store current at
        // scheduling time.
        long storeId = this.storeId;
        Button button = labelsButton;
        if ((ds != null) && (labelsField != null)) {
            HandlerThreads.post2("grimace carpet origin", () -> loadLabels(storeId, ds, button));
        }
    }

    private void scheduleStoreRefresh (AutoCompleteTextView aisles, ItemButtonsHolder buttons,
                                       EditText price) {
        // Runs when at least one target is given and the handler exists. A still-pending refresh
        // is cancelled, so only the latest targets are refreshed.
        boolean run = handler == null ? false : (aisles != null) || (buttons != null) || (price != null);
        if (run) {
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }
            handler.post(pendingUpdate = () -> refreshStoreUi(aisles, buttons, price));
        }
    }

    private static void applyUnitAdapter (AutoCompleteTextView field, ItemListAdapter units, Button button) {
        // A focused field keeps its old adapter so a user typing is not disturbed. The button is
        // enabled only when the list has items. Units and aisles suggest after 4 characters, and
        // groups and labels after 1.
        if (!field.hasFocus()) {
            field.setAdapter(units);
            field.setThreshold(4);
        }
        button.setEnabled(units.getItems().size() != 0);
    }

    private void loadUnits (Context context, StoreRecord store, AutoCompleteTextView field, Button button) {
        // isAdded() is checked before and after building the adapter, because building may take long
        // enough for the state to change.
        if (!isAdded()) {
            return;
        }
        ItemListAdapter units = new ItemListAdapter(context, android.R.layout.simple_dropdown_item_1line,
                store.getUnitItems(false));
        if (!isAdded()) {
            return;
        }
        // The adapter is built on the worker thread and handed to the main handler, since views
        // may only be touched there.
        HandlerThreads.mainHandler.post(() -> applyUnitAdapter(field, units, button));
    }

    private static void applyGroupAdapter (AutoCompleteTextView field, ItemListAdapter groups, Button button) {
        if (!field.hasFocus()) {
            field.setAdapter(groups);
            field.setThreshold(1);
        }
        button.setEnabled(groups.getItems().size() != 0);
    }

    private void loadGroups (DatabaseSession session, AutoCompleteTextView field, Button button) {
        if (!isAdded()) {
            return;
        }
        ItemListAdapter groups = new ItemListAdapter(session.context, android.R.layout.simple_dropdown_item_1line,
                ShoppingItem.getGroupNames (session, false));
        if (!isAdded()) {
            return;
        }
        HandlerThreads.mainHandler.post(() -> applyGroupAdapter(field, groups, button));
    }

    private static void applyAisleAdapter (AutoCompleteTextView field, ItemListAdapter aisles, Button button) {
        if (!field.hasFocus()) {
            field.setAdapter(aisles);
            field.setThreshold(4);
        }
        button.setEnabled(aisles.getItems().size() != 0);
    }

    private void loadAisles (Context context, StoreRecord store, AutoCompleteTextView field, Button button) {
        if (!isAdded()) {
            return;
        }
        ItemListAdapter aisles = new ItemListAdapter(context, android.R.layout.simple_dropdown_item_1line,
                store.getAisles(false));
        if (!isAdded()) {
            return;
        }
        HandlerThreads.mainHandler.post(() -> applyAisleAdapter(field, aisles, button));
    }

    private void applyLabelAdapter (LabelNameAdapter labels, Button button) {
        // Unlike the other apply methods, this one checks attachment again on the main thread. It
        // leaves the button unchanged while the labels field is focused.
        if (isAdded() && (labelsField != null) && !labelsField.hasFocus()) {
            labelsField.setAdapter (labels);
            labelsField.setThreshold (1);
            labelsField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            button.setEnabled (labels.getCount() > 0);
        }
    }

    private void loadLabels (long storeId, DatabaseSession session, Button button) {
        if (!isAdded()) {
            return;
        }
        LabelNameAdapter labels = new LabelNameAdapter (storeId, session,
                android.R.layout.simple_dropdown_item_1line);
        if (!isAdded()) {
            return;
        }
        HandlerThreads.mainHandler.post (() -> applyLabelAdapter(labels, button));
    }

    @Override
    public void onDialogResult (int id, int which, String result) {
        // The field is set half a second later with suggestions suppressed. Only unit, aisle and
        // group dialogs map to a field.
        if (result != null) {
            AutoCompleteTextView tv = getFieldForId(id);
            if (tv != null) {
                tv.postDelayed(() -> setTextSilently (tv, result), 500);
            }
        }
    }

    @Override
    public void onResult (int id, String var, String result) {
        EditText field = getFieldForId(id);
        // The result is written only if the field still holds the value the dialog acted on,
        // compared trimmed and case-insensitively. For example a field "KG" matches "kg". The
        // suggestions are rebuilt either way.
        boolean selected = (field != null) && field.getText().toString().trim().equalsIgnoreCase(var.trim());
        switch (id) {
            case DIALOG_AISLE:
                if (selected) {
                    setTextIfChanged (field, aisleWatcher, result, false);
                }
                scheduleAisles();
                break;
            case DIALOG_UNITS:
                if (selected) {
                    setTextIfChanged (field, unitsWatcher, result, false);
                }
                scheduleUnits();
                break;
            case DIALOG_GROUP:
                if (selected) {
                    setTextIfChanged (field, groupWatcher, result, false);
                }
                scheduleGroups();
                break;
        }
    }

    @Override
    public void onDialogDismissed (int id) {
        // Focus and selection are restored at once, and the keyboard is shown half a second later.
        AutoCompleteTextView tv = getFieldForId(id);
        if (tv != null) {
            tv.requestFocus();
            tv.selectAll();
            tv.postDelayed(() -> showKeyboard(tv), 500);
        }
    }

    private void showDialog(final int id) {
        BaseFragment dialog = null;
        switch (id) {
            case DIALOG_QUANTITY:
                // The price is recalculated first, so the quantity dialog gets the current
                // per-unit price.
                recalcPrice();
                dialog = QuantityEditFragment.newInstance(itemId, storeId,
                        nameField.getText().toString().trim(),
                        new Amount(session.context, quantityField).getValueOrOne(), price,
                        unitsField.getText().toString().trim());
                break;
            case DIALOG_UNITS: {
                // The units dialog opens only after the units adapter has been loaded. The hint
                // names the store only when the arguments carry a store id, and otherwise uses the
                // "no store" text.
                ItemListAdapter adapter = (ItemListAdapter) unitsField.getAdapter();
                if (adapter != null) {
                    List items = store.getUnitItems(true);
                    String show;
                    Bundle args = getArguments();
                    if ((args != null) && (args.getLong(ARG_STORE_ID) != 0L)) {
                        if (store != null) {
                            show = store.getName();
                            if ((show == null) || (show.length() == 0)) {
                                show = getString(R.string.add_item_this_store);
                            }
                        } else {
                            show = null;
                        }
                    } else {
                        show = getString(R.string.store_none);
                    }
                    if (show != null) {
                        String hint = getString(R.string.edit_item_units_store_hint)
                                .replace("[list]", show);
                        dialog = SearchDialog.newInstance(id, SearchViews.SearchScope.ST_SIZE,
                                getString(R.string.item_edit_units_hint), hint,
                                getString(R.string.item_add_units), items);
                    }
                }
                break;
            }
            case DIALOG_PRICE: {
                Amount q = new Amount(session.context, quantityField);
                dialog = PriceEntryFragment.newInstance(itemId, nameField.getText().toString().trim(), storeId,
                        new Amount(session.context, priceField).getValue(),
                        Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(session.context),
                        unitsField.getText().toString().trim(), q.formatOrOne(session.context));
                // The keyboard is hidden so it does not cover the price dialog.
                KeyboardUtils.hideKeyboard(getContext(), getView());
                break;
            }
            case DIALOG_AISLE:
                dialog = AisleListFragment.newInstance(id, session, storeId, null);
                break;
            case DIALOG_GROUP:
                dialog = GroupPickerFragment.newInstance(id, session);
                break;
            case DIALOG_LABELS:
                dialog = LabelPickerFragment.newInstance(itemId, nameField.getText().toString().trim(),
                        labelsField.getText().toString().trim());
                break;
            case DIALOG_PRIORITY:
                dialog = PriorityPickerFragment.newInstance(session.context,
                        nameField.getText().toString(),
                        (currentItem != null) && currentItem.hasMultipleStores(), false,
                        priorityControl.getSelected());
                noteField.requestFocus();
                break;
            case DIALOG_DELETE:
                // Reads the state of currentItem, so the delete dialog requires a current item.
                dialog = ItemDeleteDialog.newInstance(getContext(), id, itemId, nameField.getText().toString().trim(),
                        currentItem.getState());
                break;
            default:
                break;
        }
        if (dialog != null) {
            showDialogFragment(dialog, id);
        }
    }

    private AutoCompleteTextView getFieldForId (int id) {
        AutoCompleteTextView field = null;
        switch (id) {
            case DIALOG_AISLE: field = aisleField; break;
            case DIALOG_UNITS: field = unitsField; break;
            case DIALOG_GROUP: field = groupField; break;
        }
        return field;
    }

    private void fillFields() {
        // Requires currentItem. Labels are read by the resolved id, and the name is written last,
        // after all other fields.
        ItemLabelSet labels = new ItemLabelSet(session, currentItem.resolveId());

        quantityField.setTextKeepState(new Amount(currentItem.getQuantity()).formatNumber(session.context, false));
        unitsField.setTextKeepState(currentItem.getUnits());
        price = currentItem.getPrice();
        // The price is set before updatePriceField(true), which commits pending edits and then
        // formats it for the current pricing mode.
        updatePriceField(true);
        scheduleTotal();
        aisleField.setTextKeepState(currentItem.getAisle());
        groupField.setTextKeepState(currentItem.getGroup());
        labelsField.setTextKeepState(labels.toString());
        codesField.setTextKeepState(currentItem.getCodes());
        priorityControl.setSelected(currentItem.getPriority());
        couponCheckBox.setChecked (currentItem.isCoupon());
        taxableCheckBox.setChecked (currentItem.isTaxable());
        nameField.setTextKeepState (currentItem.getName());
    }

    void saveIds (long id, long storeId) {
        Bundle args = getArguments();
        // The ids change only when there are arguments to keep in step, so fields and arguments
        // never disagree.
        if (args != null) {
            this.itemId = id;
            args.putLong(ARG_ITEM_ID, id);
            this.storeId = storeId;
            args.putLong(ARG_STORE_ID, storeId);
        }
    }

    private void showLabelKeyboard () {
        KeyboardUtils.showKeyboard(getContext(), labelsField);
    }

    private void showKeyboard (AutoCompleteTextView tv) {
        KeyboardUtils.showKeyboard(getContext(), tv);
    }

    private void focusAisle () {
        aisleField.requestFocus();
        aisleField.selectAll();
        KeyboardUtils.showKeyboard(getContext(), aisleField);
    }

    private void focusLabels () {
        labelsField.requestFocus();
        labelsField.setSelection(labelsField.getText().length());
        KeyboardUtils.showKeyboard(getContext(), labelsField);
    }

    private void focusNameField (boolean showKeyboard) {
        nameField.requestFocus();
        if (showKeyboard) {
            KeyboardUtils.showKeyboard(getContext(), nameField);
        }
    }

    void loadItem (final ShoppingItem item, final boolean openAisle, final boolean openLabels,
                   final boolean openName, final Runnable action) {
        // Pending label text is committed against the old item before the form switches.
        if (labelsField.hasFocus()) {
            labelsFocusListener.onFocusChange (labelsField, false);
        }

        boolean wasNew = isNew;
        boolean newItemSetUp = false;
        // The same saved item in the same store only renews the store binding and runs the action.
        // Everything else rebuilds the form with listeners detached.
        if ((item.resolveId() != 0L) && (item.resolveId() == itemId) &&
            (item.getStoreId() == getStoreId())) {
            setStore(storeId);
            if (action != null) {
                action.run();
            }
        } else {
            detachListeners();

            // new item
            if (item.resolveId() == 0L) {
                // A new item starts with cleared fields, the default labels, priority 0 and no
                // coupon.
                quantityField.setText("");
                unitsField.setText("");
                price = 0.0;
                scheduleTotal();
                priceField.setText("");
                aisleField.setText("");
                groupField.setText("");
                labelsField.setTextKeepState (getLabelText());
                codesField.setText("");
                priorityControl.setSelected(0);
                couponCheckBox.setChecked (false);

                Bundle args = requireArguments();
                // The item's store wins, or else the store from the arguments. When no store can
                // be found at all, the activity is closed.
                storeId = (item.getStoreId() == 0L) ?
                        resolveStoreIdFromArgs(args) : item.getStoreId();
                if (storeId == 0L) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    setStore(storeId);
                    taxableCheckBox.setChecked(store.isTaxableDefault());
                }

                noteField.setText("");
                photo = new ShopImageStore(session.context);
                photo.loadInto(photoView);

                nameField.setText("");
                isNew = true;
                itemId = 0L;
                setCurrentItem(null);
                attachListeners();
                // An image passed in the arguments is used once. It is removed from the arguments
                // and saved with existingOnly false, which creates the item. The action runs only
                // when no such image was present.
                if (args.containsKey(ARG_NEW_IMAGE)) {
                    photo = new ShopImageStore(session.context, args.getBundle(ARG_NEW_IMAGE));
                    photo.loadInto(photoView);
                    args.remove(ARG_NEW_IMAGE);
                    saveItem (false);
                } else if (action != null) {
                    action.run();
                }
                newItemSetUp = true;

            // existing item
            } else {
                // A saved item becomes current first, so that setStore and fillFields read from
                // it.
                setCurrentItem (item);
                itemId = item.resolveId();
                isNew = false;
                setStore (storeId = item.getStoreId());
                detachListeners();
                fillFields();
                bindItemData (action, true);
                attachListeners();
            }
        }

        // Suggestion lists are rebuilt for the new store and item.
        scheduleLabels();
        scheduleAisles();
        scheduleUnits();
        scheduleGroups();

        // At most one field is focused, 120 ms later, in the order aisle, labels, name. The
        // keyboard comes up for the name only when a new item was set up.
        if (openAisle) {
            aisleField.postDelayed(() -> focusAisle(), 120);
        } else if (openLabels) {
            handler.postDelayed(() -> focusLabels(), 120);
        } else if (openName) {
            final boolean showKeyboard = newItemSetUp;
            nameField.postDelayed(() -> focusNameField(showKeyboard), 120);
        }
        // The host is told when loading changed whether the form shows a new item.
        if ((isNew != wasNew) && isAdded()) {
            host.onBasketChanged();
        }
    }

    void showItem (ShoppingItem source, boolean keepFocus) {
        // Loads the item without focusing aisle or labels. keepFocus only decides whether the name
        // field gets focus.
        loadItem (source, false, false, keepFocus, null);
    }

    void bindItemData (Runnable action, boolean loadPhoto) {
        // loadPhoto rebuilds the photo helper from the current item's info. The action runs before
        // the photo is drawn, and the note is set with its watcher detached. currentItem must not
        // be null.
        if (loadPhoto) {
            photo = new ShopImageStore(session.context,
                    (currentItem != null) ? currentItem.getInfo() : null);
        }
        if (action != null) {
            action.run();
        }
        photo.loadInto(photoView);
        setTextIfChanged (noteField, noteWatcher, currentItem.getInfoNote(), true);
    }

    void prefillName (String name) {
        // Only fills an empty name field, so text already typed is never overwritten. The name is
        // capitalised and written without a watcher.
        if ((name != null) && (name.length() > 0) && (nameField != null) && (nameField.length() == 0)) {
            name = Capitalizer.capitalizeWords(session.context, name);
            setTextIfChanged (nameField, null, name, false);
            nameField.requestFocus();
        }
    }

    ShoppingItem getItem () {
        // The first call after loading clears isNew. A cached item is returned when id and store
        // match, and an unsaved form is turned into a database item from its field values.
        boolean wasNew = isNew;
        isNew = false;

        if (itemId != 0L) {
            if ((currentItem != null) && (currentItem.resolveId() == itemId) &&
                (currentItem.getStoreId() == storeId)) {
                return currentItem;
            }
            ShoppingItem item = new ShoppingItem(session, itemId, storeId);
            // An item that lost its link to this store is dropped, and the photo helper is reset
            // to empty, so this method can return null.
            if (item.hasStoreLink()) {
                setCurrentItem(item);
            } else {
                currentItem = null;
                photo = new ShopImageStore(session.context);
            }
        } else {
            recalcPrice();
            setCurrentItem(new ShoppingItem(session, nameField.getText().toString().trim(),
                    getStoreIds(), storeId, (float) price,
                    aisleField.getText().toString().trim(),
                    groupField.getText().toString().trim(),
                    priorityControl.getSelected(),
                    labelsField.getText().toString().trim(),
                    codesField.getText().toString().trim()));
            itemId = currentItem.resolveId();
        }

        // Switches the bound store when the item belongs to another store, for example after
        // creation in the default store.
        if ((currentItem != null) && (currentItem.getStoreId() != storeId)) {
            setStore(currentItem.getStoreId());
        }
        if ((isNew != wasNew) && isAdded()) {
            host.onBasketChanged();
        }
        return currentItem;
    }

    long switchItem (long next_id) {
        // With no next id, the current item is copied and the form switches to the copy. With a
        // next id, that item is copied and loaded in its own store. With neither, nothing changes
        // and 0 is returned.
        if ((next_id == 0L) && (itemId != 0L)) {
            commitEdits();
            setCurrentItem(new ShoppingItem(session, itemId = getItem().copy(), storeId));

        } else if (next_id != 0L) {
            itemId = new ShoppingItem(session, next_id, 0L)
                    .copy();
            long storeId = new ShoppingItem(session, itemId, 0L).findStoreId(this.storeId);
            if (storeId != this.storeId) {
                setStore(storeId);
            }
            setCurrentItem(new ShoppingItem(session, itemId, this.storeId));
            detachListeners();
            fillFields();
            bindItemData (null, false);
            attachListeners();
        } else {
            return 0L;
        }
        isNew = false;
        updatePriorityView();
        return itemId;
    }

    @Override
    public void onDeleteResult(long itemId, int newState, boolean delete) {
        if (isAdded() && (host != null)) {
            ShoppingItem item = getItem();
            // A real state is set on the item directly. -1 pushes a coupon-state change of 0, with
            // the coupon flag kept only when the item was not deleted.
            if (newState != -1) {
                item.setState(newState);
            } else {
                host.getPresenter().push(this, item, isNew,
                        ItemUndoRecord.ChangeType.ICUET_STATE_COUPON, 0, !delete);
            }
        }
    }

    @Override
    public void onLookupResult(String codes, String name, String units) {
        // Empty lookup values leave their field alone. The name goes to the note instead of the
        // name field when RSS_CLOUD_NAME_IN_NOTE is on and units came back.
        if ((codes != null) && (codes.length() != 0)) {
            codesField.setText(codes);
        }
        if ((units != null) && (units.length() != 0)) {
            unitsField.setText(units);
        }
        if ((name != null) && (name.length() != 0)) {
            if (Prefs.FeatureFlag.RSS_CLOUD_NAME_IN_NOTE.isEnabled(session.context) &&
                    (units != null)) {
                noteField.setText(name);
            } else {
                nameField.setText(name);
            }
        }
        nameField.requestFocus();
    }

    @Override
    public void onItemQuantitySaved (long itemId, Amount quantity, String units, Amount price) {
        // A non-negative id applies the dialog's price, quantity and units. Anything below zero
        // reports the item as deleted.
        if (itemId > -1L) {
            applyPriceUpdate (price, quantity, units);
        } else if (isAdded()) {
            host.showError(R.string.item_edit_is_deleted);
        }
    }

    @Override
    public void onPriceEntered (long itemId, Amount total, Amount quantity, String units) {
        // Ensures an item exists before writing. A null or zero total changes only quantity and
        // units, and a positive total also sets the price.
        if ((this.itemId == 0L) || (currentItem == null)) {
            getItem();
        }
        if ((total == null) || (total.getValue() == 0.0)) {
            if (quantity != null) {
                if (units != null) {
                    currentItem.setQuantityUnits(quantity.getValueOrOne (), units);
                } else {
                    currentItem.setQuantity(quantity.getValueOrOne ());
                }
            } else if (units != null) {
                currentItem.setUnits(units);
            }
        } else {
            float p = (float) total.getPositiveValue();
            if (quantity != null) {
                if (units != null) {
                    currentItem.setPriceQuantityUnits(p, quantity.getValueOrOne (), units);
                } else {
                    currentItem.setPriceAndQuantity(p, quantity.getValueOrOne ());
                }
            } else {
                if (units != null) {
                    currentItem.setUnits(units);
                }
                currentItem.setPrice(p);
            }
        }
    }

    @Override
    public void onPriorityChosen(int priority, boolean allStores) {
        // A valid priority is pushed and selected. A negative one resets the selector to the
        // stored priority, or to 0 when there is no item. The priority buttons are refreshed in
        // every case.
        if (priority > -1) {
            if (isAdded()) {
                host.getPresenter().push(this, getItem(), isNew,
                        ItemUndoRecord.ChangeType.ICUET_PRIORITIES, priority, allStores);
                priorityControl.setSelected(priority);
            }
        } else if (itemId != 0L) {
            if (currentItem != null) {
                priorityControl.setSelected(currentItem.getPriority());
                if (isAdded()) {
                    host.showError(R.string.item_edit_is_deleted);
                }
            } else {
                priorityControl.setSelected(0);
            }
        } else {
            priorityControl.setSelected(0);
        }
        scheduleStoreRefresh (null, priorityControl, null);
    }

    @Override
    public void onIndexSelected (int priority) {
        if (isAdded()) {
            noteField.requestFocus();
            // Whether the priority applies to all stores comes from the one-tap preference, not
            // from a dialog.
            host.getPresenter().push(this, getItem(), isNew,
                    ItemUndoRecord.ChangeType.ICUET_PRIORITIES, priority,
                    Prefs.FeatureFlag.RSS_ONE_TAP_PRIORITY.isEnabled(getContext()));
            scheduleStoreRefresh (null, priorityControl, null);
        }
    }

    @Override
    public void onNewLabelRequested () {
        if (isAdded()) {
            host.showError (R.string.item_edit_is_deleted);
        }
    }

    @Override
    public void onLabelsChanged (long itemId, ItemLabelSet labelSet) {
        labelsField.setTextKeepState (labelSet.toString());
    }

    @Override
    public void onItemClicked (long itemId) {
        // The caret is moved to the end of the labels, and the keyboard is shown half a second
        // later.
        labelsField.requestFocus();
        labelsField.setSelection(labelsField.getText().length());
        handler.postDelayed(() -> showLabelKeyboard(), 500);
    }

    @Override
    public String getLabel (int scope, DatabaseSession ds, String delim, CharSequence filter) {
        String result;
        // Only scope 2 is answered, by joining item names that match the filter. The query is
        // closed before returning, and other scopes get null.
        if (scope == 2) {
            ItemQuery query = new ItemQuery (ds.uuid, true, delim, filter);
            result = query.joinItemNames(ds.resolver, filter);
            query.close();
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onMenuItem (int scope, String delim, MenuItem item) {
    }

    @Override
    public int[] getSelectedIndices (int scope) {
        return null;
    }

    @Override
    public boolean matchesFilter (int scope, DatabaseSession ds, String type, CharSequence filter,
                                  StringMatcher.MatchPredicate pred) {
        boolean result;
        // Only scope 2 can match. The contains predicate only checks whether the query returns a
        // row, and other predicates test item names with that predicate.
        if (scope == 2) {
            ItemQuery items = new ItemQuery(session.uuid, true, type, filter.toString());
            result = (pred == StringMatcher.containsPredicate) ? items.query (ds.resolver).moveToFirst() :
                    items.containsItemMatch (session.resolver, filter, pred);
            items.close();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onItemChanged(ShoppingItem item, int updateFlags) {
        // Bit 0x10 resets the form to a blank new item. Otherwise each set bit refreshes one group
        // of fields, with watchers and check-box listeners detached so the refresh is not pushed
        // back as an edit.
        if (photoView == null) {
            return;
        }
        if ((updateFlags & 0x10) != 0) {
            showItem(new ShoppingItem(session, 0L, storeId), false);
        } else {
            if (currentItem == null) {
                currentItem = item;
            }
            // Bit 1 refreshes the name, state, coupon, taxable, quantity, units, group and codes,
            // and rebuilds the units and group suggestions.
            if ((updateFlags & 1) != 0) {
                setTextIfChanged(nameField, nameWatcher, item.getName(), true);
                priorityView.bind(item.resolveId(), item.getState(), this);
                couponCheckBox.setOnCheckedChangeListener(null);
                couponCheckBox.setChecked(item.isCoupon());
                couponCheckBox.setOnCheckedChangeListener(couponListener);
                taxableCheckBox.setOnCheckedChangeListener(null);
                taxableCheckBox.setChecked(item.isTaxable());
                taxableCheckBox.setOnCheckedChangeListener(taxableListener);
                setPriceText(quantityField, quantityWatcher, new Amount(item.getQuantity()),
                        false, false);
                setTextIfChanged(unitsField, unitsWatcher, item.getUnits(), true);
                setTextIfChanged(groupField, groupWatcher, item.getGroup(), true);
                scheduleUnits();
                scheduleGroups();
                scheduleTotal();
                updatePriceField(false);
                setTextIfChanged(codesField, codesWatcher, item.getCodes(), true);
            }
            // Bit 8 rebuilds the photo and note, bit 2 refreshes price, aisle, store count and
            // priority, and bit 4 reloads the labels from the database.
            if ((updateFlags & 8) != 0) {
                bindItemData(null, true);
            }
            if ((updateFlags & 2) != 0) {
                price = item.getPrice();
                scheduleTotal();
                updatePriceField(false);
                setTextIfChanged(aisleField, aisleWatcher, item.getAisle(), true);
                scheduleAisles();
                scheduleStoreCount();
                priorityControl.setSelected(item.getPriority());
            }
            if ((updateFlags & 4) != 0) {
                String labels = new ItemLabelSet(session, item.resolveId()).toString();
                setTextIfChanged(labelsField, null, labels, false);
                scheduleLabels();
            }
        }
    }

}
