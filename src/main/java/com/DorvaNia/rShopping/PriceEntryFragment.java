/*
 * Shows a dialog with a calculator keypad and two item rows, each edited through a
 * ShoppingItemEditor. The dialog compares the rows' unit prices and passes the chosen row's price,
 * quantity and description to a PriceEntryListener. Digit and separator keys go to the
 * CalculatorInput that a row last reported through onSectionSelected. Operator keys run
 * applyOperator, which applies '*' and '/' before a preceding '+' or '-'. Each row's contents and
 * focused section are written to shared preferences under indexes 1 and 2; onCreateView can seed a
 * passed-in price there before the row editors are built with the same indexes. onDelayedUpdate
 * rewrites both row titles and underlines the cheaper row.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class PriceEntryFragment
    extends BaseFragment
    implements ShoppingItemEditor.ItemEditorListener
{
    /**
     * Called from addToCartAction with the item id taken from the arguments.
     */
    interface PriceEntryListener
    {
        void onPriceEntered( long item_id, Amount price, Amount quantity, String item_size );
    }

    /**
     * Set in onAttach; stays null when neither the parent fragment nor the context implements
     * PriceEntryListener.
     */
    private PriceEntryListener listener;

    /**
     * Null until a row reports a selection; until then the key handlers do nothing.
     */
    private CalculatorInput calculator;

    /**
     * Current operator. Will be one of:
     * 0 - none (i.e. assignment operator)
     * 1 - plus (+)
     * 2 - minus (-)
     * 3 - times (*)
     * 4 - divide (/ or :)
     */
    private int operator = 0;
    /**
     * A '+' or '-' held back while a following '*' or '/' is applied first.
     */
    private int pendingOperator = 0;

    /**
     * accumulator holds the running result; previousValue holds the '+' or '-' result saved while
     * a '*' or '/' chain runs.
     */
    private double accumulator = 0, previousValue = 0;

    /**
     * Built in onViewStateRestored; several methods skip their work while either is null.
     */
    private ShoppingItemEditor row1, row2;

    /**
     * Kept so a new message can cancel the one still showing.
     */
    private Toast toast;
    private boolean stateSaved;

    /**
     * key_code is the operator just pressed (0 to 4) and value is the display value. The operator
     * stored from the previous key is applied first, then key_code is stored. Example, when the
     * first branch runs for each key: 2 '+' stores 2 and operator 1. 3 '*' saves 2 and '+' as
     * pending and starts the chain at 3. 4 '=' gives 3*4=12, and the pending '+' then gives
     * 2+12=14.
     */
    private void applyOperator( int key_code, double value )
    {
        // When neither condition holds, no arithmetic runs here; key_code simply replaces the
        // stored operator at the end, though a pending '+' or '-' may still resolve below.
        if ( calculator.isKeyDispatched() || operator == 0 )
        {
            switch( key_code )
            {
                case 3:
                case 4:
                    // '*' and '/' after '+' or '-' are applied first.
                    if ( operator == 1 || operator == 2 )
                    {
                        // Keep the result so far and its operator; the new
                        // value starts the '*' / '/' chain.
                        previousValue = accumulator;
                        pendingOperator = operator;
                        accumulator = value;
                        break;
                    }
                    // fallthrough intended
                default:
                    // Otherwise, just compute the previous operation
                    switch( operator )
                    {
                        // Covers operator 0: the display value replaces the accumulator instead of
                        // being combined with it.
                        default:
                            // Assignment operator
                            accumulator = calculator.getValue();
                            break;
                        case 1:
                            accumulator += value;
                            break;
                        case 2:
                            accumulator -= value;
                            break;
                        case 3:
                            accumulator *= value;
                            break;
                        case 4:
                            // Dividing by zero clears the display and leaves the accumulator
                            // unchanged; setValue below writes that unchanged value back.
                            if ( value == 0 )
                            {
                                calculator.clearDisplay();
                            }
                            else
                            {
                                accumulator /= value;
                            }
                            break;
                    }
            }
        }
        // Any key other than '*' or '/' ends the chain. With 2+3*4 followed by '+', the
        // accumulator becomes 14 and '+' is stored.
        if ( pendingOperator != 0 && key_code != 3 &&
            key_code != 4 )
        {
            // The '*' / '/' chain has ended; apply the held-back operator.
            if ( pendingOperator == 1 )
            {
                accumulator = previousValue + accumulator;
            }
            else
            {
                accumulator = previousValue - accumulator;
            }
            pendingOperator = 0;
        }
        // The accumulator takes whatever setValue returns, so the next operation continues from
        // the value the calculator holds.
        accumulator = calculator.setValue( accumulator );
        calculator.focusAndSelect( this );
        // This operator is applied when the next operator key arrives.
        operator = key_code;
    }

    /**
     * action_index is the operator code 0 to 4 passed to applyOperator.
     */
    private void setKeyClickListener( final View view, int resId,
        final int action_index )
    {
        view.findViewById( resId ).setOnClickListener(
            v -> onKeyClicked( action_index, v ) );
    }

    /**
     * action is a KeyEvent code forwarded to the active calculator.
     */
    private void setActionClickListener( final View view, final int action )
    {
        view.setOnClickListener( v -> onActionClicked( action, v ) );
    }

    /**
     * Does nothing unless the view, its context and the arguments all exist. onDataChanged
     * finishes pending arithmetic so the row holds the final value. saveFocusState then stores
     * both rows before dismiss, so the later dismiss-path call does nothing.
     */
    private final Runnable addToCartAction = new Runnable()
    {
        @Override
        public void run()
        {
            View view = getView();
            if ( view != null )
            {
                Context context = view.getContext();
                if ( context != null )
                {
                    Bundle extras = getArguments();
                    if ( extras != null )
                    {
                        onDataChanged();
                        saveFocusState();
                        // Row 1 is reported when it has a selected section, otherwise row 2.
                        UnitPricedItem up_item = (PriceEntryFragment.this.row1.getSelectedIndex() > -1) ?
                            PriceEntryFragment.this.row1.item : PriceEntryFragment.this.row2.item;
                        String unit_desc = up_item.formatDescription( context );
                        Amount total_price = up_item.getTotalPrice();
                        Amount quantity = up_item.getBigQuantity();

                        listener.onPriceEntered( extras.getLong( "DPC.item_id" ), total_price, quantity, unit_desc );
                        dismiss();
                    }
                }
            }
        }
    };

    private void setAddClickListener( View button )
    {
        // The debounced listener guards the add action, which reports and dismisses.
        button.setOnClickListener( new DebouncedClickListener()
        {
            @Override
            public void onClick( View v )
            {
                super.onClick( v );
                PriceEntryFragment.this.addToCartAction.run();
            }
        } );
    }

    /**
     * Writes both rows' focus and contents once. stateSaved stays true until onStart resets it, so
     * dismiss, cancel, onDestroyView and onSaveInstanceState calls after the first write nothing.
     */
    private void saveFocusState()
    {
        // Needs both rows; before onViewStateRestored builds them nothing is written and
        // stateSaved stays false.
        if ( !stateSaved && row1 != null && row2 != null )
        {
            final Context context = getContext();
            final SharedPreferences.Editor editor = Prefs.getEditor( context );
            editor.putInt( "_DPC.ROW1_FOCUS", row1.getSelectedIndex() );
            editor.putInt( "_DPC.ROW2_FOCUS", row2.getSelectedIndex() );
            // Finishes pending arithmetic so the saved row holds the computed value.
            onDataChanged();
            final PreferenceStore.Editor store_editor = (PreferenceStore.Editor) editor;
            // Rows are stored under indexes 1 and 2, the same indexes onCreateView uses when it seeds a
            // passed-in price.
            row1.item.saveTo( context, store_editor, 1 );
            row2.item.saveTo( context, store_editor, 2 );
            // All focus and row values go out in one asynchronous apply.
            editor.apply();
            stateSaved = true;
        }
    }

    private void showMessage( int textId )
    {
        showToast( getString( textId ) );
    }

    /**
     * Cancels the previous toast so quick repeated toggles show only the latest message.
     */
    private void showToast( String text )
    {
        if ( toast != null )
        {
            toast.cancel();
        }
        toast = Toast.makeText( getContext(), text, Toast.LENGTH_SHORT );
        toast.show();
    }

    /**
     * With a quantity, the total is the positive price times the quantity, or times one via
     * getValueOrOne; price 2.5 and quantity 3 give 7.5. Without a quantity, the price is copied
     * unchanged. The clip is labelled with the total-price string.
     */
    static void copyToClipboard( Context context, Amount totalPrice, Amount quantity )
    {
        if ( quantity != null )
        {
            totalPrice = new Amount( totalPrice.getPositiveValue() * quantity.getValueOrOne() );
        }
        else
        {
            totalPrice = new Amount( totalPrice );
        }
        Toast.makeText( context, R.string.entry_price_copied,
            Toast.LENGTH_LONG ).show();
        ClipboardManager clipboard = (ClipboardManager)
            context.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText(
            context.getString( R.string.quantity_total_price ),
            totalPrice.formatDigits( context ) );
        clipboard.setPrimaryClip( clip );
    }

    /**
     * action is the operator code for applyOperator, applied to the active calculator's current
     * value.
     */
    private void onKeyClicked( int action, View view )
    {
        HapticHelper.performHaptic( view );
        if ( this.calculator != null )
        {
            applyOperator( action, this.calculator.getValue() );
        }
    }

    private void onActionClicked( final int action, final View view )
    {
        HapticHelper.performHaptic( view );
        if ( this.calculator != null )
        {
            this.calculator.sendKey( action );
        }
    }

    /**
     * Resets the arithmetic state and, through grabFocus, resets and refocuses the active
     * calculator.
     */
    private void onClearClicked( View view )
    {
        HapticHelper.performHaptic( view );
        onSelectionChanged( true );
    }

    /**
     * Forwarded as a delete key press to the active calculator.
     */
    private void onDeleteClicked( final View view )
    {
        HapticHelper.performHaptic( view );
        if ( this.calculator != null )
        {
            this.calculator.sendKey( KeyEvent.KEYCODE_DEL );
        }
    }

    /**
     * Finishes pending arithmetic, then switches both rows to the opposite of the unit used by the
     * focused row. Each row's quantity and price sections are refilled from the converted items,
     * and a toast names the new unit kind. When a row is missing, only the arithmetic is finished.
     */
    private void onToggleDiscount( View view )
    {
        HapticHelper.performHaptic ( view );
        onDataChanged();
        if ( this.row1 != null && this.row2 != null )
        {
            final UnitPricedItem top_item = this.row1.item;
            final UnitPricedItem bottom_item = this.row2.item;
            // Use row 1's unit if row 1 has a selection, else row 2's.
            final boolean use_unit_one;
            if ( this.row1.getSelectedIndex() >= 0 )
            {
                use_unit_one = top_item.isUnitOne();
            }
            else
            {
                use_unit_one = bottom_item.isUnitOne();
            }
            // Switch both rows to the other unit.
            final boolean next_unit_one = !use_unit_one;
            top_item.convertUnits( next_unit_one );
            bottom_item.convertUnits( next_unit_one );

            this.row1.secondSection.setValue(
                top_item.getCalcQuantityValue() );
            this.row2.secondSection.setValue(
                bottom_item.getCalcQuantityValue() );

            this.row1.firstSection.setValue(
                top_item.getPriceValue() );
            this.row2.firstSection.setValue(
                bottom_item.getPriceValue() );

            showMessage( next_unit_one ? R.string.entry_saved_count :
                R.string.entry_saved_weight );
        }
    }

    private void onDialogDismissed( Dialog dialog, DialogInterface dialog_interface )
    {
        // Saves before the base dismiss handling; the listener is installed in
        // onViewStateRestored.
        saveFocusState();
        super.onDismiss( dialog );
    }

    private void onDialogCancelled( Dialog dialog, DialogInterface dialog_interface )
    {
        // Same as dismissal, but for cancel.
        saveFocusState();
        super.onCancel( dialog );
    }

    /**
     * price is optional. When it is null, "DPC.price" is absent and onCreateView seeds no row.
     */
    static PriceEntryFragment newInstance( final long item_id,
        final String item_name, final long store_id, final Double price,
        final boolean price_each, final String item_size,
        final String item_quantity )
    {
        PriceEntryFragment fragment = new PriceEntryFragment();
        Bundle args = new Bundle();
        args.putLong( "DPC.item_id", item_id );
        args.putString( "DPC.item_name", item_name );
        args.putLong( "DPC.store_id", store_id );
        if ( price != null )
        {
            args.putDouble( "DPC.price", price );
        }
        // item_size and item_quantity may be null; they are passed as they are to the seeded
        // UnitPricedItem.
        args.putBoolean( "DPC.price_each", price_each );
        args.putString( "DPC.item_size", item_size );
        args.putString( "DPC.item_quantity", item_quantity );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onDataChanged()
    {
        // Finishing with code 0 also resolves a pending '+' or '-' and resets operator to 0, so a
        // second call does nothing.
        if ( this.operator != 0 && this.calculator != null )
        {
            // Apply the current operator to the entered value and return
            // to the assignment operator.
            applyOperator( 0, this.calculator.getValue() );
        }
    }

    @Override
    public void onAttach( Context context )
    {
        // A listener from getParentFragment() takes precedence over the context. If neither implements the
        // interface, listener stays null.
        if ( this.getParentFragment() instanceof PriceEntryListener )
        {
            this.listener = (PriceEntryListener) this.getParentFragment();
        }
        else if ( context instanceof PriceEntryListener )
        {
            this.listener = (PriceEntryListener) context;
        }
        super.onAttach( context );
    }

    /**
     * Clears all four arithmetic fields so the newly selected section starts fresh. With grabFocus
     * it also resets and refocuses the active calculator; onStart passes false.
     */
    @Override
    public void onSelectionChanged( boolean grabFocus )
    {
        if ( grabFocus && this.calculator != null )
        {
            this.calculator.reset();
            this.calculator.focusAndSelect( this );
        }
        this.operator = 0;
        this.pendingOperator = 0;
        this.accumulator = 0;
        this.previousValue = 0;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState )
    {
        final Context context = getContext();
        final ThemeColors colors = ThemeColors.getOrCreate( context );

        final String subtitle;
        final Bundle extras = this.getArguments();
        final String fragment_title;
        // A non-empty item name becomes the title, with a subtitle naming the store or a no-store
        // text. Otherwise a generic title is used with no subtitle.
        String item_name = extras.getString( "DPC.item_name" );
        if ( item_name != null && item_name.length() != 0 )
        {
            fragment_title = item_name;
            final long store_id = extras.getLong( "DPC.store_id" );
            String store_name = null;
            // Store id 0 skips the database lookup.
            if ( store_id != 0 )
            {
                // Look up the store name.
                final StoreRecord store = new StoreRecord(
                    new DatabaseSession( context ), store_id );
                store_name = store.getName();
            }
            if ( store_name == null || store_name.length() == 0 )
            {
                store_name = getString( R.string.no_store_selected );
            }
            // The store name replaces the "[store]" placeholder in the subtitle string.
            subtitle = getString( R.string.entry_fragment_subtitle )
                .replace( "[store]", store_name );
        }
        else
        {
            fragment_title = getString( R.string.entry_fragment_title );
            subtitle = null;
        }

        View view = inflateDialogFull( inflater, container, R.layout.calculator,
            false, fragment_title, subtitle, true );

        // On first creation, store the passed-in price in the row that
        // keeps focus.
        if ( savedInstanceState == null &&
            extras.containsKey( "DPC.price" ) )
        {
            final SharedPreferences prefs = Prefs.getPrefs( context );
            final PreferenceStore.Editor editor = (PreferenceStore.Editor) prefs.edit();
            // Defaults match onViewStateRestored: row 1 has focus index 0, and row 2 has -1, meaning none.
            final int row1_focus = prefs.getInt( "_DPC.ROW1_FOCUS", 0 );
            final int row2_focus = prefs.getInt( "_DPC.ROW2_FOCUS", -1 );
            // A stored focus of 1 becomes 0, written through the same editor as the seeded row.
            if ( row1_focus == 1 )
            {
                editor.putInt( "_DPC.ROW1_FOCUS", 0 );
            }
            if ( row2_focus == 1 )
            {
                editor.putInt( "_DPC.ROW2_FOCUS", 0 );
            }
            // Row 1 receives the price unless its saved focus is -1; with the defaults (0 and -1),
            // that is row 1.
            final int row_index = (row1_focus > -1 ?
                1 : 2);
            final UnitPricedItem item = new UnitPricedItem( context,
                new Amount( extras.getDouble( "DPC.price" ) )
                    .formatIfPositive( context ),
                extras.getBoolean( "DPC.price_each" ),
                extras.getString( "DPC.item_quantity" ),
                extras.getString( "DPC.item_size" ) );
            // saveTo returns the editor, so the focus rewrites and the row values are applied
            // together.
            item.saveTo( context, editor, row_index )
                .apply();
        }

        setActionClickListener( view.findViewById( R.id.number_one ), KeyEvent.KEYCODE_1 );
        setActionClickListener( view.findViewById( R.id.number_two ), KeyEvent.KEYCODE_2 );
        setActionClickListener( view.findViewById( R.id.number_three ), KeyEvent.KEYCODE_3 );
        setActionClickListener( view.findViewById( R.id.number_four ), KeyEvent.KEYCODE_4 );
        setActionClickListener( view.findViewById( R.id.number_five ), KeyEvent.KEYCODE_5 );
        setActionClickListener( view.findViewById( R.id.number_six ), KeyEvent.KEYCODE_6 );
        setActionClickListener( view.findViewById( R.id.number_seven ), KeyEvent.KEYCODE_7 );
        setActionClickListener( view.findViewById( R.id.number_eight ), KeyEvent.KEYCODE_8 );
        setActionClickListener( view.findViewById( R.id.number_nine ), KeyEvent.KEYCODE_9 );
        setActionClickListener( view.findViewById( R.id.number_zero ), KeyEvent.KEYCODE_0 );
        final TextView dot = (TextView) view.findViewById( R.id.number_dot );
        // The separator key's label and key code follow the locale's decimal separator.
        if ( Amount.getDecimalSeparator( context ) == ',' )
        {
            dot.setText( "," );
            setActionClickListener( dot, KeyEvent.KEYCODE_COMMA );
        }
        else
        {
            dot.setText( "." );
            setActionClickListener( dot, KeyEvent.KEYCODE_PERIOD );
        }

        // Operator codes match applyOperator: 0 assign, 1 plus, 2 minus, 3 times, 4 divide.
        setKeyClickListener( view, R.id.assign, 0 );
        setKeyClickListener( view, R.id.plus, 1 );
        setKeyClickListener( view, R.id.minus, 2 );
        setKeyClickListener( view, R.id.times, 3);
        setKeyClickListener( view, R.id.divide, 4 );

        view.findViewById( R.id.clear ).setOnClickListener(
            this::onClearClicked );
        view.findViewById( R.id.delete ).setOnClickListener(
            this::onDeleteClicked );

        final Resources resources = this.getResources();
        TextView toggle_button = (TextView) view.findViewById(
            R.id.toggle_discount );
        // Text color follows the theme's dark flag.
        toggle_button.setTextColor(
            resources.getColor( colors.dark ? R.color.app_icon_color_dark :
                R.color.app_icon_color_light, null ) );
        toggle_button.setOnClickListener( this::onToggleDiscount );
        setAddClickListener( view.findViewById( R.id.add_to_cart ) );

        // Back presses and outside touches do not close the dialog, so it closes through its own
        // actions.
        setCancelable( false );

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // One of several calls to saveFocusState; stateSaved turns the later ones into no-ops.
        saveFocusState();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        saveFocusState();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Clears arithmetic left from before. Resetting stateSaved lets the next dismiss, view
        // destruction or state save write again.
        onSelectionChanged( false );
        stateSaved = false;
        KeyboardUtils.hideKeyboard( this.requireContext(), this.requireView() );
    }

    @Override
    public void onViewStateRestored( Bundle savedInstanceState )
    {
        final Context context = this.getContext();

        final View view = this.getView();
        if ( view != null )
        {
            // Indexes 1 and 2 match those used by saveFocusState and onCreateView. Each row is
            // given the other as its only sibling.
            this.row1 = new ShoppingItemEditor( view, 1, this );
            this.row2 = new ShoppingItemEditor( view, 2, this );
            this.row1.setSiblings( new ShoppingItemEditor[]{this.row2} );
            this.row2.setSiblings( new ShoppingItemEditor[]{this.row1} );

            final SharedPreferences prefs = Prefs.getPrefs( context );
            // Focus defaults here must match those read in onCreateView.
            this.row1.focusEdit( prefs.getInt( "_DPC.ROW1_FOCUS", 0 ) );
            this.row2.focusEdit( prefs.getInt( "_DPC.ROW2_FOCUS", -1 ) );
        }
        // Compare the unit prices of both rows.
        this.onDelayedUpdate();

        final Dialog dialog = this.getDialog();
        if ( dialog != null )
        {
            dialog.setOnDismissListener(
                dialog_interface -> onDialogDismissed( dialog, dialog_interface ) );
            dialog.setOnCancelListener(
                dialog_interface -> onDialogCancelled( dialog, dialog_interface ) );
        }

        super.onViewStateRestored( savedInstanceState );
    }

    /**
     * Converts one unit in each direction between the two rows' quantity units. When both factors
     * are nonzero, each row's unit price is scaled into the other row's unit and added to its
     * title. Row 1 wins when its unit price is at most row 2's scaled price, or when row 2's unit
     * price is zero, so ties go to row 1. When a factor is zero, a winner is chosen only for
     * identical units: equal 2.0 prices underline row 1, as does a zero bottom price.
     */
    @Override
    public void onDelayedUpdate()
    {
        final Context context = this.getContext();
        final int sourceUnit = this.row1.item.getQuantityIndex();
        final int destUnit = this.row2.item.getQuantityIndex();
        final Amount topUnitPrice = this.row1.item.getUnitPrice();
        final Amount bottomUnitPrice = this.row2.item.getUnitPrice();
        final double topValue = UnitHelper.convert( context, 1, destUnit, sourceUnit );
        final double bottomValue = UnitHelper.convert( context, 1, sourceUnit, destUnit );
        final String topLabel = this.row1.item.getUnitLabelOrDefault( context, false );
        final String bottomLabel = this.row2.item.getUnitLabelOrDefault(
            context, false );

        ShoppingItemEditor top_cheaper = null;
        StringBuilder top_text = this.row1.item.appendDescription( context, null );
        StringBuilder bottom_text = new StringBuilder();
        if ( (topValue != 0) && (bottomValue != 0) )
        {
            // Calculate unit prices for top and bottom based on the
            // relationship between selected quantities.
            final Amount top_calc_price = new Amount( topValue * topUnitPrice.getPositiveValue() );
            final Amount bottom_calc_price = new Amount( bottomValue * bottomUnitPrice.getPositiveValue() );
            this.row1.item.appendUnitDescription( context, top_text,
                top_calc_price, bottomLabel );
            this.row2.item.appendUnitDescription( context, bottom_text,
                bottom_calc_price, topLabel );
            this.row2.item.appendDescription( context, bottom_text );

            if ( (topUnitPrice.getPositiveValue() <= bottom_calc_price.getPositiveValue()) ||
                (bottomUnitPrice.getPositiveValue() == 0) )
            {
                top_cheaper = this.row1;
            }
            else
            {
                top_cheaper = this.row2;
            }
        }
        else
        {
            this.row2.item.appendDescription( context, bottom_text );
            if ( sourceUnit == destUnit )
            {
                if ( topUnitPrice.getPositiveValue() <= bottomUnitPrice.getPositiveValue() ||
                    bottomUnitPrice.getPositiveValue() == 0 )
                {
                    top_cheaper = this.row1;
                }
                else
                {
                    top_cheaper = this.row2;
                }
            }
        }
        this.row1.setTitle( top_text.toString() );
        this.row2.setTitle( bottom_text.toString() );
        if ( top_cheaper != null )
        {
            top_cheaper.underlineTitle();
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // The base dialog is kept; only its window flags change.
        Dialog dialog = super.onCreateDialog( savedInstanceState );

        // Place the dialog independently of the input method.
        final Window window = dialog.getWindow();
        if ( window != null )
        {
            window.addFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );
        }

        return dialog;
    }

    /**
     * Method for ShoppingItemEditor.ItemEditorListener.
     *
     * @param calc CalculatorInput spinner to set as active calculator.
     */
    @Override
    public void onSectionSelected( CalculatorInput calc )
    {
        // Later digit and operator keys go to this calculator.
        this.calculator = calc;
    }
}
