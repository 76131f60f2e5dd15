/*
 * Edits one item's price, quantity, units, aisle and priority for a single store, then hands the
 * values to an ItemUpdateListener on save. On first creation the values come from the arguments
 * bundle built by newInstance; after recreation, price, priority, units and quantity come from the
 * state written by onSaveInstanceState. The price field shows either the unit price or the total,
 * set by the RSS_ITEM_PRICE_EACH flag, and a TextWatcher turns the typed text back into
 * pricePerUnit. setupDialogControls rebuilds the price controls on each onStart and after each
 * PriceEntryFragment result. The aisle list and price child dialogs report back through the
 * SearchDialog and PriceEntryFragment callbacks.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class ShoppingItemDialog extends BaseFragment implements PriceEntryFragment.PriceEntryListener, SearchDialog.DialogListener, SearchDialog.ResultListener {
    // Ids of the option dialogs opened from this dialog
    private static final int DPS_PRICE_ENTRY = 1;
    private static final int DPS_AISLE_LIST = 2;

    /**
     * Always a per-unit price. When the total is shown instead, the field displays pricePerUnit *
     * quantity.
     */
    private float pricePerUnit;
    private float quantity;
    private String units;
    private String storeName;
    private String itemName;
    private EditText priceInput;
    private AutoCompleteTextView aisleInput;
    private Button aisleButton;
    private ItemButtonsHolder priorityControl;
    /**
     * Copy of RSS_ITEM_PRICE_EACH, refreshed by setupDialogControls and by the spinner listener.
     */
    private boolean pricePerEach;
    private ItemUpdateListener listener;

    /**
     * Set true in onCreateView and false in onSaveInstanceState.
     */
    boolean viewActive = true;

    /**
     * Reports the aisle text, trimmed, and the selected priority along with the price fields, but
     * only when a listener was found on attach. The dialog is dismissed either way.
     */
    private void dismissSafely() {
        if (listener != null)
            listener.onItemUpdated(pricePerUnit, quantity, units, aisleInput.getText().toString().trim(), priorityControl.getSelected());
        dismiss();
    }

    /**
     * Passed to inflateDialogWithListeners as the save handler.
     */
    private final Runnable saveAction = () -> dismissSafely();

    /**
     * Builds suggestions from the store's aisles. With a threshold of 4, the dropdown opens only
     * after four characters are typed. It runs again after aisle list edits so that renamed or
     * deleted aisles show up.
     */
    private void loadAisleSuggestions(long storeId) {
        Context context = getContext();
        StoreRecord store = new StoreRecord(new DatabaseSession(context), storeId);
        ItemListAdapter aisleAdapter = new ItemListAdapter(context, android.R.layout.simple_dropdown_item_1line, store.getAisles(false));
        aisleInput.setAdapter(aisleAdapter);
        aisleInput.setThreshold(4);
    }

    /**
     * Fills the [store] and [item] placeholders. String.replace throws on a null replacement, so
     * storeName and itemName must be set first.
     */
    private void updatePriceHint() {
        String origHint = getString(pricePerEach ? R.string.dialog_store_hint_item_price_each : R.string.dialog_store_hint_item_price_item);
        String newHint = origHint.replace("[store]", storeName);
        newHint = newHint.replace("[item]", itemName);
        priceInput.setHint(newHint);
    }

    /**
     * Only afterTextChanged acts. In total mode with quantity 3, typing 12 sets pricePerUnit to 4.
     * With quantity 0, the text is taken as the unit price, so no division by zero happens.
     */
    private TextWatcher createPriceWatcher(EditText priceInput) {
        return new TextWatcher() {

            final Context context = getActivity();

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the stored flag rather than pricePerEach. The spinner listener keeps the
                // two in step.
                if (Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(context) || quantity == 0)
                    pricePerUnit = (float) new Amount(context, priceInput).getPositiveValue();
                else {
                    float totalPrice = (float) new Amount(context, priceInput).getPositiveValue();
                    pricePerUnit = totalPrice / quantity;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        };
    }

    /**
     * Stores whether the aisle field was the last to gain focus. Focus reaching any other watched
     * field stores false, and onCreateView uses the stored value to choose which field to focus.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                Context context = getContext();
                boolean focusAisleInput = (view == aisleInput);
                Prefs.FeatureFlag.RSS_PER_STORE_FOCUS_AISLE.put(context, focusAisleInput).apply();
            }
        }
    };

    /**
     * Does nothing without a context or for an unknown id. With no arguments, the store id falls
     * back to 0. The fragment tag is "DPSDialog" plus the id, and results come back through the
     * callbacks below.
     */
    private void showOptionDialog(int dialog_id) {
        Context context = getContext();
        if (context == null)
            return;
        DialogFragment dialog = null;
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        switch (dialog_id) {
            case DPS_AISLE_LIST:
                DatabaseSession db = new DatabaseSession(context);
                dialog = AisleListFragment.newInstance(dialog_id, db, args.getLong("DPS.store_id"), null);
                break;
            case DPS_PRICE_ENTRY:
                dialog = PriceEntryFragment.newInstance(0, itemName, args.getLong("DPS.store_id"), (double) pricePerUnit, true, units, new Amount(quantity).formatNumber(context, true));
                break;
        }
        if (dialog != null)
            dialog.show(getChildFragmentManager(), "DPSDialog" + Integer.toString(dialog_id));
    }

    /**
     * Held so it can be removed before any setText made in code. Otherwise the formatted text
     * would be parsed back into pricePerUnit, and repeated setup calls would add a second watcher.
     */
    TextWatcher priceWatcher;

    /**
     * Returns early with no context or dialog. With unit price 2.5 and quantity 4, per-each mode
     * shows 2.5 and total mode shows the formatted 10.
     */
    private void setupDialogControls() {
        final Context context = getContext();
        if (context == null)
            return;
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        pricePerEach = Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(context);
        View priceButton = dialog.findViewById(R.id.button_price);
        priceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                showOptionDialog(DPS_PRICE_ENTRY);
            }
        });
        Spinner priceSpinner = dialog.findViewById(R.id.spinner_price);
        // Position 0 means per each and position 1 means total.
        priceSpinner.setSelection(pricePerEach ? 0 : 1);

        String priceText;
        if (pricePerEach)
            priceText = new Amount(pricePerUnit).formatIfPositive(context);
        else {
            float totalCost = pricePerUnit * quantity;
            priceText = new Amount(totalCost).formatWithoutCents(context);
        }

        if (priceWatcher != null) {
            priceInput.removeTextChangedListener(priceWatcher);
            priceWatcher = null;
        }
        priceInput.setText(priceText);
        // Selecting the text lets typing replace the current price.
        if (priceInput.hasFocus())
            priceInput.selectAll();
        priceWatcher = createPriceWatcher(priceInput);
        priceInput.addTextChangedListener(priceWatcher);
        updatePriceHint();
        priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Compared with the stored flag, so a selection callback that reports the mode
                // already stored changes nothing.
                boolean newPricePerEach = (i == 0);
                boolean oldPricePerEach = Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.isEnabled(context);
                if (newPricePerEach != oldPricePerEach) {
                    String otherPrice;
                    Amount priceAmt = new Amount(context, priceInput);
                    String eachPrice;
                    // pricePerEach still holds the old mode here. Going from per each at 2 with
                    // quantity 3 to total, the field will show 6. Going the other way, the total
                    // is only reformatted, and the unit price comes from the value the watcher
                    // last derived.
                    if (pricePerEach) {
                        pricePerUnit = (float) priceAmt.getPositiveValue();
                        eachPrice = priceAmt.formatIfPositive(context);
                        float totalPrice = pricePerUnit * quantity;
                        otherPrice = new Amount(totalPrice).formatWithoutCents(context);
                    } else {
                        otherPrice = priceAmt.formatWithoutCents(context);
                        eachPrice = new Amount(pricePerUnit).formatIfPositive(context);
                    }
                    // The new mode is stored before the text is set, so the hint, the toast and
                    // the next watcher all use it.
                    Prefs.FeatureFlag.RSS_ITEM_PRICE_EACH.put(context, newPricePerEach).apply();
                    pricePerEach = newPricePerEach;
                    if (priceWatcher != null) {
                        priceInput.removeTextChangedListener(priceWatcher);
                        priceWatcher = null;
                    }
                    priceInput.setText(pricePerEach ? eachPrice : otherPrice);
                    updatePriceHint();
                    showToast(pricePerEach ? R.string.price_each : R.string.price_total);
                    priceWatcher = createPriceWatcher(priceInput);
                    priceInput.addTextChangedListener(priceWatcher);
                    // Focusing and selecting the text lets the user type over the converted price
                    // at once.
                    priceInput.requestFocus();
                    priceInput.selectAll();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Kept so that each new toast cancels the previous one instead of queuing behind it.
     */
    Toast toast;

    private void showToast(int id) {
        // The fragment might get deleted, app killed, etc along the activity lifecycle stages,
        // so the ItemUpdateListener is used as a proxy to indicate if the context is usable
        // at the moment.
        if (listener == null)
            return;
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        toast.show();
    }

    interface ItemUpdateListener {
        /**
         * Called once on save, with the unit price, quantity, units, trimmed aisle and priority.
         */
        void onItemUpdated(float newPricePerUnit, float quantity, String units, String newAisle, int newPriority);
    }

    /**
     * Stores each value under a "DPS." key, which onCreateView reads back. Quantity is stored as a
     * double and narrowed to float later.
     */
    static ShoppingItemDialog newInstance(String itemName, double quantity, String units, long storeId, String storeName, float pricePerUnit, String aisleName, int priority) {
        Bundle params = new Bundle();
        params.putString("DPS.item_name", itemName);
        params.putDouble("DPS.quantity", quantity);
        params.putLong("DPS.store_id", storeId);
        params.putString("DPS.store_name", storeName);
        params.putFloat("DPS.price_per_unit", pricePerUnit);
        params.putString("DPS.aisle", aisleName);
        params.putInt("DPS.priority", priority);
        params.putString("DPS.units", units);
        ShoppingItemDialog dialog = new ShoppingItemDialog();
        dialog.setArguments(params);
        return dialog;
    }

    @Override
    public boolean matchesFilter(int dialogId, DatabaseSession ignored, String storeValue, CharSequence filter, StringMatcher.MatchPredicate stringMatcher) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        // Prefers getParentFragment() when it implements the interface, then the host context. If neither does,
        // the listener stays null, so saves report nothing and toasts are skipped.
        if (getParentFragment() instanceof ItemUpdateListener)
            listener = (ItemUpdateListener) getParentFragment();
        else if (context instanceof ItemUpdateListener)
            listener = (ItemUpdateListener) context;
        super.onAttach(context);
    }

    @Override
    public int[] getSelectedIndices(int dialogId) {
        return null;
    }

    /**
     * A null argument leaves its current value unchanged. setupDialogControls then reformats the
     * price field for the new unit price and quantity.
     */
    @Override
    public void onPriceEntered(long storeId, Amount priceAmt, Amount quantityAmt, String unitsStr) {
        if (priceAmt != null)
            pricePerUnit = (float) priceAmt.getPositiveValue();
        if (quantityAmt != null)
            quantity = (float) quantityAmt.getValueOrOne();
        if (unitsStr != null)
            units = unitsStr;
        setupDialogControls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        Context context = getContext();
        ThemeColors themeColors = ThemeColors.getOrCreate(context);
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        viewActive = true;
        storeName = args.getString("DPS.store_name");
        itemName = args.getString("DPS.item_name");
        String origTitle = getString(R.string.dialog_store_hint_item_price_title);
        // The title and subtitle take the same [item] and [store] placeholders as the price hint.
        String newTitle = origTitle.replace("[item]", itemName);
        newTitle = newTitle.replace("[store]", storeName);
        String origSub = getString(R.string.dialog_store_hint_item_price_sub);
        String newSub = origSub.replace("[item]", itemName);
        newSub = newSub.replace("[store]", storeName);
        setToolbarMenu(R.menu.dialog_text_only, null);
        // saveAction runs dismissSafely on save, and cancelAction comes from BaseFragment.
        View view = inflateDialogWithListeners(inflater, rootContainer, R.layout.dialog_per_store_shopping, true, newTitle, newSub, saveAction, cancelAction);
        View priorityLayout = view.findViewById(R.id.row_priority);
        priorityControl = new ItemButtonsHolder(priorityLayout, null);
        view.findViewById(R.id.row_of_pincers).setVisibility(View.GONE);
        aisleInput = view.findViewById(R.id.enter_aisle);
        priceInput = view.findViewById(R.id.enter_price);
        themeColors.applyToEditTexts(aisleInput, priceInput);
        aisleInput.setOnFocusChangeListener(focusListener);
        aisleInput.setDropDownBackgroundDrawable(new ColorDrawable(themeColors.backgroundColor));
        priceInput.setOnFocusChangeListener(focusListener);
        Amount.setNumberInputOnly(priceInput);
        // On recreation, only price, priority, units and quantity are read from the saved state;
        // the aisle text is not set here.
        if (savedInstanceState == null) {
            pricePerUnit = args.getFloat("DPS.price_per_unit");
            aisleInput.setText(args.getString("DPS.aisle"));
            priorityControl.setSelected(args.getInt("DPS.priority"));
            units = args.getString("DPS.units");
            quantity = (float) args.getDouble("DPS.quantity");
        } else {
            pricePerUnit = savedInstanceState.getFloat("DPS.price_per_unit");
            priorityControl.setSelected(savedInstanceState.getInt("DPS.priority"));
            units = savedInstanceState.getString("DPS.units");
            quantity = (float) savedInstanceState.getDouble("DPS.quantity");
        }
        Prefs.configureField(aisleInput);
        String aisleHintTemplate = getString(R.string.hint_per_store_input_aisle);
        String aisleHint = aisleHintTemplate.replace("[store]", storeName);
        aisleInput.setHint(aisleHint);
        // The store id defaults to 0 when the arguments lack it.
        loadAisleSuggestions(args.getLong("DPS.store_id"));
        aisleButton = view.findViewById(R.id.button_aisle);
        aisleButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                showOptionDialog(DPS_AISLE_LIST);
            }
        });
        // Only the clear button depends on the context. It resets the priority selection to 0.
        if (context != null) {
            View clearPriority = view.findViewById(R.id.clear_priority);
            ButtonBarHelper.showButtonRes(context, clearPriority, R.string.clear, new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    priorityControl.setSelected(0);
                }
            });
        }

        // Focuses the field that last gained focus, as stored by focusListener, and opens the
        // keyboard there.
        if (Prefs.FeatureFlag.RSS_PER_STORE_FOCUS_AISLE.isEnabled(context)) {
            aisleInput.requestFocus();
            KeyboardUtils.showKeyboard(context, aisleInput);
        } else {
            priceInput.requestFocus();
            KeyboardUtils.showKeyboard(context, priceInput);
        }
        return view;
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // Dismissing the aisle list clears the aisle field and returns focus to it.
        if (dialogId == DPS_AISLE_LIST) {
            aisleInput.setText("");
            aisleInput.requestFocus();
        }
    }

    @Override
    public void onDialogResult(int dialogId, int nameId, String dialogInput) {
        if ((dialogInput == null) || (dialogId != DPS_AISLE_LIST))
            return;
        // A very high threshold stops the dropdown from opening on this setText. The restored
        // value must match the 4 used in loadAisleSuggestions.
        aisleInput.setThreshold(999999); // prevent auto-dropdown
        aisleInput.setText(dialogInput);
        aisleInput.selectAll();
        aisleInput.requestFocus();
        aisleInput.setThreshold(4); // restore auto-dropdown
    }

    @Override
    public void onMenuItem(int dialogId, String dialogTitle, MenuItem item) {
    }

    @Override
    public void onResult(int dialogId, String oldValue, String newValue) {
        // Ignores anything but aisle list results. oldValue must be non-null because it is
        // trimmed.
        if (dialogId != DPS_AISLE_LIST)
            return;
        String currentValue = aisleInput.getText().toString().trim();
        // Only changes the field when the edited aisle is the one shown here. An empty or null new
        // value clears it.
        if (currentValue.equals(oldValue.trim())) {
            // Our aisle was edited (to a new value or deleted)
            aisleInput.setThreshold(999999); // prevent auto-dropdown
            if (newValue == null || newValue.length() == 0)
                aisleInput.setText("");
            else {
                aisleInput.setText(newValue);
                aisleInput.selectAll();
                aisleInput.requestFocus();
            }
        }
        // Reloading the suggestions also resets the threshold to 4, including after the clear
        // branch, which left it high.
        Bundle args = getArguments();
        if (args != null)
            loadAisleSuggestions(args.getLong("DPS.store_id"));
    }

    @Override
    public String getLabel(int dialogId, DatabaseSession db, String itemValue, CharSequence filter) {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putFloat("DPS.price_per_unit", pricePerUnit);
        state.putInt("DPS.priority", priorityControl.getSelected());
        state.putString("DPS.units", units);
        state.putDouble("DPS.quantity", quantity);
        viewActive = false;
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView always set an adapter, so getAdapter is not null here. The aisle list
        // button is enabled only when the store has aisles.
        aisleButton.setEnabled(aisleInput.getAdapter().getCount() > 0);
        setupDialogControls();
    }
}
