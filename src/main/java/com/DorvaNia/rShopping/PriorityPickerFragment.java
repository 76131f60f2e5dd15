/*
 * Shows a dialog for choosing an item's priority from a row of buttons and reports the choice to a
 * PriorityListener found in onAttach. Two argument flags decide how it closes. When all-stores is
 * not possible, or is the only mode, tapping a priority or remove reports it and dismisses at
 * once. Otherwise taps only change the selection; confirming reports the priority without
 * all-stores, and the add button reports it with all-stores. The selection survives recreation
 * through the saved state.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PriorityPickerFragment
    extends BaseFragment
    implements ItemButtonsHolder.OnIndexSelectedListener
{
    interface PriorityListener
    {
        void onPriorityChosen( int priority, boolean allStores );
    }

    private ItemButtonsHolder priorityPicker;
    private int priority;
    /**
     * Both flags are read from the arguments in onCreateView and decide whether taps dismiss
     * immediately.
     */
    private boolean allStoresOnly;
    private boolean allStoresPossible;

    private PriorityListener listener;

    /**
     * Confirm action for the dialog; it reports with allStores false before dismissing.
     */
    private void dismissWithPriority()
    {
        if ( this.listener != null )
        {
            this.listener.onPriorityChosen( this.priority, false );
        }
        this.dismissRunnable.run();
    }

    /**
     * Creates the picker for the named item with the given priority.
     */
    static PriorityPickerFragment newInstance(
        final Context context, final String item_name,
        final boolean all_stores_possible, final boolean all_stores_only,
        final int priority )
    {
        PriorityPickerFragment fragment = new PriorityPickerFragment();
        Bundle args = new Bundle();
        args.putString( "DP.item_name", item_name );
        args.putBoolean( "DP.all_stores_possible", all_stores_possible );
        // A feature flag can also force all-stores-only mode.
        args.putBoolean( "DP.all_stores_only", all_stores_only ||
            Prefs.FeatureFlag.RSS_ONE_TAP_PRIORITY.isEnabled( context ) );
        args.putInt( "DP.priority", priority );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context )
    {
        if ( this.getParentFragment() instanceof PriorityListener )
        {
            this.listener = (PriorityListener) this.getParentFragment();
        }
        else if ( context instanceof PriorityListener )
        {
            this.listener = (PriorityListener) context;
        }
        super.onAttach( context );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState )
    {
        final Bundle extras = requireArguments();
        this.allStoresPossible =
            extras.getBoolean( "DP.all_stores_possible" );
        this.allStoresOnly =
            extras.getBoolean( "DP.all_stores_only" );
        String item_name = extras.getString( "DP.item_name" );
        // A blank or whitespace-only name falls back to the generic title.
        if ( item_name == null || item_name.trim().length() == 0 )
        {
            item_name = this.getString( R.string.priority_fragment_title );
        }
        final String subtitle = (this.allStoresOnly) ?
            getString( R.string.add_to_all_stores ) :
            getString( R.string.priority_description );
        // The toolbar menu appears only when all-stores is possible but not the only mode.
        if ( this.allStoresPossible && !this.allStoresOnly )
        {
            this.setToolbarMenu( R.menu.priority, null );
        }
        View root = this.inflateDialogWithListeners( inflater, container,
            R.layout.category_chooser, false,
            item_name, subtitle, () -> PriorityPickerFragment.this.dismissWithPriority(), this.cancelAction );
        // A saved priority takes precedence over the argument.
        if ( savedInstanceState != null )
        {
            this.priority = savedInstanceState.getInt( "DP.priority" );
        }
        else
        {
            this.priority = extras.getInt( "DP.priority" );
        }
        // The holder reports taps through onIndexSelected.
        this.priorityPicker = new ItemButtonsHolder( root.findViewById( 2131296588 ), this );
        this.priorityPicker.setSelected( this.priority );

        final DebouncedClickListener removeListener =
            new DebouncedClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    super.onClick( v );
                    // Priority 0 is selected on screen. In the mode that keeps the dialog open,
                    // nothing is reported and it stays open.
                    PriorityPickerFragment.this.priority = 0;
                    PriorityPickerFragment.this.priorityPicker.setSelected(
                        PriorityPickerFragment.this.priority );
                    if ( !PriorityPickerFragment.this.allStoresPossible ||
                        PriorityPickerFragment.this.allStoresOnly )
                    {
                        if ( PriorityPickerFragment.this.listener != null )
                        {
                            PriorityPickerFragment.this.listener
                                .onPriorityChosen(
                                    PriorityPickerFragment.this.priority,
                                    PriorityPickerFragment.this.allStoresOnly );
                        }
                        PriorityPickerFragment.this.dismissRunnable.run();
                    }
                }
            };
        // Null when all-stores is not possible, which selects the last button layout.
        final DebouncedClickListener addToAllStoresListener =
            (this.allStoresPossible) ? new DebouncedClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    super.onClick( v );
                    if ( PriorityPickerFragment.this.listener != null )
                    {
                        PriorityPickerFragment.this.listener.onPriorityChosen(
                            PriorityPickerFragment.this.priority, true );
                    }
                    PriorityPickerFragment.this.dismissRunnable.run();
                }
            }
            : null;

        final View button_bar = root.findViewById( R.id.confirmation_buttons );
        final Context btn_context = this.requireContext();
        // Both buttons show only when all-stores is possible but optional; the other two cases
        // show the same single remove button.
        if ( addToAllStoresListener != null && !this.allStoresOnly )
        {
            ButtonBarHelper.showTwoButtonsRes( btn_context,
                button_bar, R.string.add_to_all_stores, addToAllStoresListener,
                R.string.remove_from_list, removeListener );
        }
        else if ( addToAllStoresListener != null )
        {
            ButtonBarHelper.showButtonRes( btn_context,
                button_bar, R.string.remove_from_list, removeListener );
        }
        else
        {
            ButtonBarHelper.showButtonRes( btn_context,
                button_bar, R.string.remove_from_list, removeListener );
        }

        return root;
    }

    @Override
    public void onSaveInstanceState( Bundle out )
    {
        // Saved here so onCreateView can restore the selection after recreation.
        out.putInt( "DP.priority", this.priority );
        super.onSaveInstanceState( out );
    }

    @Override
    public void onIndexSelected( int index )
    {
        // Every tap records the index, so confirm and the add button report the latest choice.
        this.priority = index;
        // Same immediate-dismiss rule as the remove button.
        if ( !this.allStoresPossible || this.allStoresOnly )
        {
            if ( this.listener != null )
            {
                this.listener.onPriorityChosen( index, this.allStoresOnly );
            }
            this.dismissRunnable.run();
        }
    }
}
