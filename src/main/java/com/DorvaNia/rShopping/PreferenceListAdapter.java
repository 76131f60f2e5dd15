package com.DorvaNia.rShopping;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/**
 * Base adapter for preference rows holding lists of options.
 * <p>
 * Displays the options that are checked (shown).  When the user selects a row, the matching dialog
 * is shown by the activity.
 */

abstract class PreferenceListAdapter extends RecyclerView.Adapter<SettingViewHolder> {
    /**
     * Holds a key-to-Boolean entry for every item, filled in the constructor. A key absent here
     * belongs to an item of another list.
     */
    private final Map selection;                        // Shown state of each item, by key
    private final Prefs.FeatureFlag[] items;            // All items this adapter may display
    protected final int category;                       // Category prefs we display in
    protected final PreferencesActivity activity;       // Activity to post dialogs on
    /**
     * Always equals the number of true values in selection, and is the row count.
     */
    private int checkedCount;                           // Count of items checked

    PreferenceListAdapter (final PreferencesActivity activity, final int category, final Prefs.FeatureFlag[] items) {
        this.items = items;

        // Locate the owner activity, so we can display notification messages
        this.activity = activity;

        // Save preference fields
        this.category = category;

        // Initialize map of initially selected items
        this.selection = new ArrayMap<>(items.length);

        // Set the initial states of all items
        for (final Prefs.FeatureFlag item : items) {
            // Set the default state of this item
            final boolean checked = isInitiallyChecked(item);

            if (checked)
                this.checkedCount++;

            // Every key gets an entry, so setChecked later finds all of this list's items.
            this.selection.put(item.key, checked);
        }

        // Ids are indices into items, so a row keeps its id while others are shown or hidden.
        setHasStableIds(true);
    }

    /**
     * Return index in checked items array of specified item.
     */

    private int checkedIndexOf (final Prefs.FeatureFlag value) {
        // Counts the checked items before value, ignoring value's own state, so its index is the
        // same before and after it flips. With A unchecked, B checked and C checked, C gets index
        // 1. An unknown key gives NO_POSITION.
        int index = 0;

        // Count checked items to get index of specified item
        for (final Prefs.FeatureFlag item : this.items) {
            if (item.key.equals(value.key))
                return index;

            final Boolean state = (Boolean)this.selection.get(item.key);

            if ((state != null) && state)
                index++;
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Looks through array for next item that is checked.
     * @param index Index in collection of items that are actually checked in this pref
     * @return Index in item array representing checked item index.
     */

    private int toItemIndex (final int index) {
        // Maps a row position to an index in items. States false, true, false, true with index 1
        // give 3. A position past the last checked item returns index plus the number of unchecked
        // items.
        int result = index;
        int indexCount = index;

        // Skip unchecked items to get index of specified item
        for (final Prefs.FeatureFlag item : this.items) {
            final Boolean state = (Boolean)this.selection.get(item.key);

            if ((state != null) && state) {
                // If this is the index we want, done
                if (indexCount == 0)
                    return result;

                indexCount--;
            }
            else
                result++;
        }

        return result;
    }

    /**
     * Invoked when item title (main line) is clicked.
     * @param item Item selected by user in activity
     */

    private void onItemClick (final Prefs.FeatureFlag item) {
        // With the title click, show our custom dialog
        this.activity.showChoiceDialog(item);
    }

    /**
     * Give animation time to finish (131 ms) before posting a dialog.
     */

    private void onItemClickDelayed (final Prefs.FeatureFlag item) {
        HandlerThreads.mainHandler.postDelayed(() -> onItemClick(item), 131);
    }

    /**
     * Invoked for float settings: show the text dialog.
     */

    private void onItemPress (final Prefs.FeatureFlag item) {
        this.activity.showTextDialog(item);
    }

    private void onItemPressDelayed (final Prefs.FeatureFlag item) {
        // Give animation time to finish
        HandlerThreads.mainHandler.postDelayed(() -> onItemPress(item), 131);
    }

    /**
     * Bind the checked item at the given position to the holder.
     */

    @Override
    public void onBindViewHolder(final SettingViewHolder holder, final int index) {
        // The row position is mapped past unchecked items before lookup.
        final Prefs.FeatureFlag value = this.items[toItemIndex(index)];
        // A reused holder first reports its previous item with a null holder, so per-row state for
        // that item can be dropped before rebinding.
        final Prefs.FeatureFlag formerItem = holder.getItem();

        // If holder was showing another item, unbind that one first
        if ((formerItem != null) && (formerItem != value))
            onRowBound(formerItem, null);

        holder.bind(this.activity, this, value);

        // Forward any additional row binding
        onRowBound(value, holder);
    }

    /**
     * Create a new holder to hold an item.
     * @param parent View that will hold this item
     * @param viewType This will have meaning if we were to ever have different kinds of items.  But we don't.
     */

    @Override
    public SettingViewHolder onCreateViewHolder (final ViewGroup parent, final int viewType) {
        final View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_row, parent, false);

        return new SettingViewHolder(rowItem);
    }

    /**
     * Create the action run when the pref item is clicked (user clicks on title).
     * @param value Detailed information about item
     * @return Runnable to execute action with delay (this allows animations time to finish), or null.
     */

    Runnable createAction (final Prefs.FeatureFlag value) {
        // Tested before the Float check, so a delayed-press item with a Float value gets the
        // choice dialog.
        if (Prefs.hasChoices(value))
            return () -> onItemClickDelayed(value);

        if (value.value instanceof Float)
            return () -> onItemPressDelayed(value);

        return null;
    }

    /**
     * Extract human readable subtitle from pref field.
     *
     * @param value  Detailed information about most recently selected item
     * @param extra  Child specific string to replace [selected] in subtitle format
     * @return String to display as subtitle for pref field
     */

    String bindSubtitle (final Prefs.FeatureFlag value, final String extra) {
        // Only a Boolean value expected to be TRUE uses the checked title. Every other type uses
        // the unchecked title.
        int subtitleId;

        // Set initial view state based on attributes
        if ((value.value instanceof Boolean) && value.value.equals(Boolean.TRUE))
            subtitleId = value.checkedTitle;
        else
            subtitleId = value.uncheckedTitle;

        // A title id of 0 means no subtitle, and null is then also passed to the search
        // controller.
        final String subtitle = (subtitleId != 0) ? Prefs.resolveString(this.activity, subtitleId) : null;

        // If no subtitle, assume no search text to replace
        final String resolvedSubtitle;

        if (subtitle != null) {
            // With extra "Large", "Size: [selected]" becomes "Size: Large". A null extra leaves
            // the text as it is.
            resolvedSubtitle = (extra == null) ? subtitle :
                    subtitle.replace("[selected]", extra);
        } else
            resolvedSubtitle = null;

        this.activity.searchController.setItemValue(value, this.category, resolvedSubtitle);

        return resolvedSubtitle;
    }

    /**
     * Create optional secondary action created when user selects value.
     */

    Runnable createSecondaryAction (final Prefs.FeatureFlag value) {
        // Default is no secondary handler
        return null;
    }

    /**
     * Hook for additional row binding.  Called from onBindViewHolder().
     *
     * @param value Item to be configured
     * @param holder Holder to be updated, or null when the holder is being switched to another item
     */

    void onRowBound (final Prefs.FeatureFlag value, final SettingViewHolder holder) {
        // Default is to ignore
    }

    /**
     * Whether the item starts out checked (shown).
     */

    boolean isInitiallyChecked (final Prefs.FeatureFlag value) {
        return true;
    }

    /**
     * Set the specified state of the item, and insert or remove its row.
     */

    boolean setChecked (final Prefs.FeatureFlag value, final boolean newState) {
        // Ignore items not in this list
        final Boolean oldState = (Boolean)this.selection.get(value.key);

        // Unknown keys and unchanged states return false without touching counts or rows.
        if ((oldState != null) && (oldState != newState)) {
            this.selection.put(value.key, newState);

            // Adjust number of items found checked, and notify of row at this item's index
            if (newState) {
                this.checkedCount++;

                notifyItemInserted(checkedIndexOf(value));
            }
            else {
                this.checkedCount--;
                notifyItemRemoved(checkedIndexOf(value));
            }

            return true;
        }

        return false;
    }

    /**
     * Only checked items are shown.
     */

    @Override
    public int getItemCount() {
        return this.checkedCount;
    }

    @Override
    public long getItemId(final int index) {
        // Same index as used for binding, so the id follows the item rather than the row position.
        return toItemIndex(index);
    }
}
