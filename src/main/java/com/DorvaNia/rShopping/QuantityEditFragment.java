/*
 * Dialog fragment for editing an item's quantity, units and price per unit. onCreateView reads the
 * arguments (saved state overrides quantity and price), fills the units field with suggestions
 * from the store, and wires plus and minus buttons that repeat while held. It also refreshes the
 * price label 333 ms after the quantity text stops changing. Tapping the label opens a child
 * PriceEntryFragment whose result returns through onPriceEntered. On save, the listener found in
 * onAttach hears of the change only when quantity, units or formatted price differ from the stored
 * item.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class QuantityEditFragment extends BaseFragment implements PriceEntryFragment.PriceEntryListener {
    private QuantityListener listener;
    private AutoCompleteTextView nameInput;
    private EditText quantityInput;
    private double pricePerUnit;
    private String itemName;
    private long itemId;
    private long storeId;
    private TextView priceLabel;

    /**
     * On press it steps once, then repeats through the handler until release or cancel: first
     * after about 500 ms, then every 200 ms, and every 33 ms after ten repeats.
     */
    private class AutoRepeatTouchListener implements View.OnTouchListener, Runnable {
        private final Handler handler;
        private final boolean increase;
        private int repeatCount = 0;
        private float step;
        /**
         * Taken when the listener is built in onCreateView.
         */
        final Context context = getContext();

        AutoRepeatTouchListener(Handler handler, boolean increase) {
            this.handler = handler;
            this.increase = increase;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    HapticHelper.performHaptic(view);
                    // The step is worked out on the first press only and kept for later presses.
                    // It follows the decimals in the current text: "2.50" gives 0.01, "2.5" gives
                    // 0.1, no separator or four or more decimals give 1. The minus button negates
                    // it.
                    if (step == 0f) {
                        step = 1f;
                        String input = new Amount(context, quantityInput).formatOrOne(context);
                        String separator = String.valueOf(Amount.getDecimalSeparator(context));
                        if (input.contains(separator)) {
                            String decimals = input.substring(input.indexOf(Amount.getDecimalSeparator(context)) + 1);
                            if (decimals.length() == 3) 
                                step = 0.001f;
                            else if (decimals.length() == 2) 
                                step = 0.01f;
                            else if (decimals.length() == 1) 
                                step = 0.1f;
                        }
                        if (!increase)
                            step = -step;
                    }
                    long downTime = SystemClock.elapsedRealtime();
                    repeatCount = 0;
                    run();
                    // run() has just posted the next repeat; removing it lets the longer first
                    // delay replace it. That delay is 500 ms plus the time run() took.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, SystemClock.elapsedRealtime() + 500L - downTime);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(this);
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(this);
                    view.performClick();
                    break;
            }
            // The event is never consumed; release also calls performClick.
            return false;
        }

        @Override
        public void run() {
            // Not reposting here ends the repeat chain once the fragment is no longer added.
            if (!isAdded())
                return;
            long timeRun = SystemClock.elapsedRealtime();
            repeatCount++;
            // repeat faster once the button has been held for a while
            long delay = repeatCount > 10 ? 33 : 200;

            double value = new Amount(context, quantityInput).getValueOrOne();
            // An empty or unreadable quantity counts as one, so the first plus gives 2.
            double newValue = value + step;
            Amount amount = new Amount(newValue);
            // Clearing and appending leaves the cursor at the end; selectAll then lets typing
            // replace the whole value.
            quantityInput.setText("");
            quantityInput.append(amount.formatNumber(context, true));
            quantityInput.selectAll();
            quantityInput.setCursorVisible(false);
            quantityInput.invalidate();
            // The next run waits the chosen delay plus the time this run took.
            handler.postDelayed(this, delay + SystemClock.elapsedRealtime() - timeRun);
        }
    }

    private void openComparePrices() {
        Context context = requireContext();
        Amount quantity = new Amount(context, quantityInput);
        PriceEntryFragment.newInstance(itemId, itemName, storeId, pricePerUnit, true, nameInput.getText().toString().trim(), quantity.formatNumber(context,false))
                .show(getChildFragmentManager(), "DQPriceCompare");
    }

    /**
     * Quantities are compared as doubles and prices as formatPrecise strings. The dialog is
     * dismissed whether or not the listener was told.
     */
    private void saveAndClose(@NonNull Context context) {
        // Re-wrapping through getValueOrOne saves 1 for an empty field.
        Amount quantity = new Amount(new Amount(context, quantityInput).getValueOrOne());
        String units = nameInput.getText().toString().trim();
        Amount ppu = new Amount(pricePerUnit);
        String price = ppu.formatPrecise(context);
        ShoppingItem item = new ShoppingItem(new DatabaseSession(context), itemId, storeId);
        String data = new Amount(item.getPrice()).formatPrecise(context);
        if (item.getQuantity() != quantity.getValue() || !units.equals(item.getUnits()) || !price.equals(data)) {
            QuantityListener listener = this.listener;
            if (listener != null)
                listener.onItemQuantitySaved(itemId, quantity, units, ppu);
        }
        dismissRunnable.run();
    }

    static QuantityEditFragment newInstance(long itemId, long storeId, String itemName, double defaultQuantity, double defaultPrice, String units) {
        QuantityEditFragment dialog = new QuantityEditFragment();
        Bundle args = new Bundle();
        args.putLong("DQ.item_id", itemId);
        args.putLong("DQ.store_id", storeId);
        args.putString("DQ.item_name", itemName);
        args.putDouble("DQ.quantity", defaultQuantity);
        args.putDouble("DQ.ppu", defaultPrice);
        args.putString("DQ.units", units);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // A parent fragment that implements the interface wins over the activity.
        if (getParentFragment() instanceof QuantityListener)
            this.listener = (QuantityListener) getParentFragment();
        else if (context instanceof QuantityListener)
            this.listener = (QuantityListener) context;
        super.onAttach(context);
    }

    @Override
    public void onPriceEntered(long itemId, @Nullable Amount price, @Nullable Amount quantity, @Nullable String defaultUnits) {
        Context context = getContext();
        if (quantity != null) {
            quantityInput.setText(quantity.formatNumber(context, false));
        }
        if (price != null) {
            pricePerUnit = price.getPositiveValue();
            updatePrice(new Amount(context, quantityInput).getValueOrOne());
        }
        if (defaultUnits != null)
            nameInput.setText(defaultUnits);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        Context context = requireContext();
        ThemeColors colors = ThemeColors.getOrCreate(context);
        double quantity;
        // Only quantity and price per unit come from saved state; id, name, store and units always
        // come from the arguments.
        if (savedInstanceState != null) {
            quantity = savedInstanceState.getDouble("DQ.quantity");
            pricePerUnit = savedInstanceState.getDouble("DQ.ppu");
        } else {
            quantity = arguments.getDouble("DQ.quantity");
            pricePerUnit = arguments.getDouble("DQ.ppu");
        }
        itemId = arguments.getLong("DQ.item_id");
        itemName = arguments.getString("DQ.item_name");
        storeId = arguments.getLong("DQ.store_id");
        String defaultUnits = arguments.getString("DQ.units");

        this.setToolbarMenu(R.menu.add_item, null);
        boolean saveOrDone = true;

        View root = inflateDialogWithListeners(inflater, container, R.layout.quantity_edit_box, saveOrDone,
                itemName, null, () -> saveAndClose(context), cancelAction);

        nameInput = root.findViewById(R.id.item_input);
        quantityInput = root.findViewById(R.id.quantity_value);
        colors.applyToEditTexts(nameInput, quantityInput);
        if (defaultUnits != null && defaultUnits.length() != 0)
            nameInput.setText(defaultUnits);
        else
            nameInput.setText("");
        nameInput.setHint(context.getString(R.string.units_hint));

        long store_id = arguments.getLong("DQ.store_id");
        StoreRecord store = new StoreRecord(new DatabaseSession(context), store_id);
        ItemListAdapter adapter = new ItemListAdapter(context, android.R.layout.simple_dropdown_item_1line, store.getUnitItems(false));
        nameInput.setAdapter(adapter);
        // Suggestions appear after two typed characters.
        nameInput.setThreshold(2);

        // One handler serves both buttons; each listener removes only its own callbacks.
        Handler handler = new Handler();

        quantityInput.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                quantityInput.selectAll();
                quantityInput.setCursorVisible(true);
            }
        });

        priceLabel = root.findViewById(R.id.ppu_label);
        // Without a store (id 0) the price label and the compare dialog are hidden.
        if (store_id != 0L) {
            priceLabel.setVisibility(View.VISIBLE);
            priceLabel.setTextColor(colors.tintColor);
            priceLabel.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    openComparePrices();
                }
            });
        } else
            priceLabel.setVisibility(View.GONE);

        root.findViewById(R.id.btn_minus).setOnTouchListener(new AutoRepeatTouchListener(handler, false));
        root.findViewById(R.id.btn_plus).setOnTouchListener(new AutoRepeatTouchListener(handler, true));

        final long updatePriceDelay = 333;
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts the 333 ms wait, so the label refreshes once typing pauses.
                priceLabel.removeCallbacks(updatePriceTask);
                priceLabel.postDelayed(updatePriceTask, updatePriceDelay);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the text fires the watcher, which fills the price label 333 ms later.
        quantityInput.setText(new Amount(quantity).formatNumber(context, true));

        if (savedInstanceState == null) {
            quantityInput.selectAll();
            quantityInput.requestFocus();
        }

        return root;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending refresh so it does not touch the label after the view is gone.
        priceLabel.removeCallbacks(updatePriceTask);
        super.onDestroyView();
    }

    private final Runnable updatePriceTask = () -> dismissSafely();

    /**
     * Refreshes the price only while the fragment still has a context and is added.
     */
    private void dismissSafely() {
        Context context = getContext();
        if (context != null && isAdded())
            updatePrice(new Amount(context, quantityInput).getValueOrOne());
    }

    /**
     * A price per unit of 0 or less gives a total of 0 and the add-price text. Otherwise the total
     * replaces "[price]" in the compare text: 2.5 per unit times 3 shows 7.5 in currency format.
     */
    public void updatePrice(double quantity) {
        double price = 0;
        if (pricePerUnit > 0)
            price = pricePerUnit * quantity;
        if (price != 0)
            priceLabel.setText(getString(R.string.price_compare_link).replace("[price]", new Amount(price).formatCurrency(getContext())));
        else
            priceLabel.setText(R.string.add_price_link);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes nothing without a dialog, and onCreateView then reads the arguments.
        Dialog dialog = getDialog();
        if (dialog != null) {
            outState.putDouble("DQ.quantity", new Amount(getContext(), dialog.findViewById(R.id.quantity_value)).getValueOrOne());
            outState.putDouble("DQ.ppu", pricePerUnit);
        }
        super.onSaveInstanceState(outState);
    }

    public interface QuantityListener {
        public void onItemQuantitySaved(long itemId, Amount newValue, String defaultUnits, Amount ppu);
    }
}
