package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Cursor adapter for the store or holiday rows shown by the store/label chooser.
 * <p>
 * Rows can be reordered by drag and drop.  In store mode the new order is saved as the stores' display order.
 */

class ItemCursorAdapter extends RecyclerView.Adapter<StoreRowHolder> implements Filterable, DoneCallback,
        ChooserContract.DragStartListener, ChooserContract.ChooserListener {
    /**
     * Set only by attach. getItemCount, getFilter and the drag code read it without a null check,
     * so attach must run before the adapter is bound.
     */
    private AbstractItemFilter source;                  // Filters as user enters search text
    private final StoreLabelChoose.StoreLabelPage host; // Fragment that hosts this - used to set and remove Filterable
    /**
     * order[displayPosition] is the cursor position shown there, a permutation of 0..count-1.
     * Moving row 0 to spot 2 of four rows gives {1, 2, 0, 3}.
     */
    private int[] order;                                // Current order selected by user (null means unchanged)
    private PairHolder label;                           // Filter if we have one (holiday/section)
    /**
     * Moves since the order was last applied. applyPendingOrder resets it, and the 26th move in
     * one drag applies the order at once.
     */
    private int changeCount;                            // How many changes have been made to order
    private final DatabaseSession args;
    private final boolean storeIdMode;                  // Does this adapter collect items by store id?

    // Data observers for Pager event notification
    private final BackoffContentObserver cursorObserver =
            new BackoffContentObserver () {
                @Override
                void onThrottledChange () {
                    // With no chooser, the change is dropped.
                    final StoreLabelChoose chooser = host.getChooser();
                    if (chooser != null)
                        chooser.applySearchFilter();
                }
            },
    // Only monitor for changes to store if we are dealing with store items
            fieldObserver =
            new BackoffContentObserver () {
                @Override
                void onThrottledChange () {
                    // If store field changes, we need to change displayed format
                    cursorObserver.onThrottledChange();
                }
            };

    /**
     * Create a new cursor adapter for store or holiday rows.
     */
    ItemCursorAdapter (final DatabaseSession args, final StoreLabelChoose.StoreLabelPage host, final boolean storeIdMode) {
        super();

        this.args = args;
        this.storeIdMode = storeIdMode;

        // Save host for touch drag and click events
        this.host = host;

        // Ids are the store or holiday id of the row reached through the pending order, so a
        // dragged row keeps its id while it moves.
        setHasStableIds(true);
    }

    /**
     * Set or remove data observers that trigger updating of items with fields showing formatting in items
     * @param register Set true to set observer, false to remove it
     */

    private void observeStore (final boolean register) {
        final DatabaseSession dbFacts = this.args;
        final ContentResolver resolver = dbFacts.resolver;
        final String uuid = dbFacts.uuid;

        // Watch items and info table.  Don't need to know what changed - the chooser is refreshed.
        if (register) {
            // Descendant notification is on, so a change to any uri under these roots also
            // refreshes.
            resolver.registerContentObserver(ItemProviderHandler.itemUri(uuid),
                    true, this.cursorObserver);
            resolver.registerContentObserver(InfoTableHandler.buildInfoRootUri(uuid),
                    true, this.cursorObserver);

            // Only monitor for changes to store if we are dealing with store items
            if (this.storeIdMode) {
            //  Watch for any changes to stores (also any change to item order) - any will require update
                resolver.registerContentObserver(StoreTableHandler.storeUri(uuid),
                        true, this.fieldObserver);
                resolver.registerContentObserver(PerStoreTable.tableUri(uuid),
                        true, this.cursorObserver);
            }
            else {
            //  Watch for any changes to holidays - all we need is a complete refresh of what is on screen
                resolver.registerContentObserver(LabelTable.labelUri(uuid),
                        true, this.cursorObserver);
            }
        }
        else {
            // Unregistering removes an observer from every uri it was registered on, so these two
            // calls undo all registrations above. fieldObserver is also removed in holiday mode,
            // where it was never added.
            resolver.unregisterContentObserver(this.fieldObserver);
            resolver.unregisterContentObserver(this.cursorObserver);
        }
    }

    /**
     * Source of the cursor shown by this adapter.
     */

    interface CursorSource {
        void changeCursor (final Cursor cursor);
        Cursor getCursor ();
        void close ();
    }

    /**
     * Apply the pending drag order: build a cursor in the new order and, for stores, save the changed display
     * orders.  Nothing is done if the number of rows no longer matches the order array.
     */

    private void applyPendingOrder () {
        // Reset first, so the count is cleared even when the order cannot be applied below. order
        // itself stays until onDone clears it.
        this.changeCount = 0;

        if (this.order == null)
            return;

        final Cursor cursor = this.source.getCursor();
        final int sortSize = this.order.length;

        // If rows were added or removed since the drag began, the order no longer describes this
        // cursor and nothing is applied.
        if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() == sortSize)) {
            // Save the column names - need them to create new cursor
            final String[] columnNames = new String[cursor.getColumnCount()];

            for (int nameIndex = 0; nameIndex < columnNames.length; nameIndex++)
                columnNames[nameIndex] = cursor.getColumnName(nameIndex);

            // Store map of store ids and display order
            final HashMap<Long, Integer> ids = new HashMap<>(50);

            // Capture stores whose order has changed
            for (int spotIndex = 0; spotIndex < sortSize; spotIndex++) {
                // sortIndex is the cursor row now shown at spotIndex. With order {1, 2, 0}, spot 0
                // shows cursor row 1, and that store takes the display order of the store at
                // cursor row 0.
                final int sortIndex = this.order[spotIndex];

                // Rows left at their own spot keep their saved display order and get no map entry.
                if (sortIndex != spotIndex) {
                    // Get store id of place currently in this slot
                    final long id = idAt(sortIndex);

                    // Holiday rows record nothing, so in holiday mode only the cursor is rebuilt.
                    if (this.storeIdMode) {
                        // Take the display order of the store at this spot, to be saved for the moved store
                        final StoreRecord recovery = new StoreRecord(this.args, idAt(spotIndex));
                        // All display orders are read here, before any save is posted below, so
                        // each moved store gets a value from before this drag.
                        ids.put(id, recovery.getDisplayOrder());
                    }
                }
            }

            // Create a new cursor
            final MatrixCursor newCursor = new MatrixCursor(columnNames, sortSize);

            // Rows are added in display order, so in the new cursor the position equals the
            // display spot. Every spot is set to map to itself below.
            for (int index = 0; index < sortSize; index++) {
                // Save items show may need to be changed
                final long id = idAt(index);

                // Because order is a permutation, the cursor rows that moved and the spots that
                // changed are the same set. Each map entry is therefore found exactly once in this
                // loop.
                final Integer secondaryOrder = ids.get(id);

                // Start building up cursor
                final String[] newValues = new String[columnNames.length];

                // Move to cursor at item actually at this display spot
                cursor.moveToPosition(this.order[index]);

                // idAt above repositions this same cursor, so the move to order[index] must stay
                // after it and before the copy. Every column is copied as a string.
                for (int attribute = 0; attribute < newValues.length; attribute++)
                    //  Copy strings from old cursor to new cursor
                    newValues[attribute] = cursor.getString(attribute);

                // Add to new cursor we are building
                newCursor.addRow(newValues);

                // The new cursor is already in display order, so every spot now maps to itself
                this.order[index] = index;

                // If this store's position has changed, we need to also save a position in the cursor
                if (secondaryOrder != null) {
                    // Save the new display order off the current thread
                    HandlerThreads.post2("instruction holiday field",
                            () -> saveHolidayField(id, secondaryOrder));
                }
            }

            // Use the new cursor we just built
            this.source.changeCursor(newCursor);
        }
    }

    /**
     * For items changing due to dragging, return actual item position we want referenced - no change for section
     * @param controlIndex Index in view order
     * @return Position in the cursor
     */
    private int mapPosition (int controlIndex) {
        // If user is dragging items around, but has not released mouse, change where they are at
        return ((this.order == null) || (controlIndex < 0) || (controlIndex >= this.order.length)) ?
                controlIndex : this.order[controlIndex];
    }

    /**
     * Return store or holiday id at specified position
     * @param position View position we want id for
     * @return Specified store or holiday id
     */

    private long idAt (int position) {
        final Cursor cursor = this.source.getCursor();

        // Returns 0 for a missing or closed cursor or for an unreachable position. Store mode
        // reads the store_id column and throws if the cursor has none. Holiday mode reads column
        // 0.
        return ((cursor != null) && !cursor.isClosed() && (position >= 0) && cursor.moveToPosition(position)) ?
                (this.storeIdMode ? cursor.getLong(cursor.getColumnIndexOrThrow(
                        "store_id")) : cursor.getLong(0)) : 0;
    }

    /**
     * Save changed store display order to database.
     */

    private void saveHolidayField(final long id, final Integer secondaryOrder) {
        // Only store mode writes. Holiday rows have no saved order here.
        if (this.storeIdMode) {
            // Record secondary order being altered
            final StoreRecord secondaryStore = new StoreRecord(this.args, id);

            // Now alter store's display order
            secondaryStore.setDisplayOrder(secondaryOrder);
        }
    }

     /**
     * After cursor merge is complete, we can start observing again, and capture item moves by user.
     */

    private void startObserving () {
        // Set observer to capture changes of interest
        observeStore(true);

        // onDone calls notifyDataSetChanged, which RecyclerView expects on the main thread, so it
        // is posted to the main handler after the observers are back.
        HandlerThreads.mainHandler.post(this::onDone);
    }

    /**
     * While active, stop observing changes.  When no longer active, apply any pending order and observe again.
     */

    @Override
    public void setActive(final boolean active) {
        // Observers are off for the whole drag. Changes made meanwhile, including the display
        // orders saved by applyPendingOrder, cause no refresh.
        if (active)
            // Stop observing, because any change we make is bogus - user hasn't asked for it
            observeStore(false);
        else {
            // Apply possible user changes (if any)
            if (this.changeCount != 0)
                applyPendingOrder();

            // Runs even when nothing moved. Its onDone clears order and redraws every row.
            HandlerThreads.post2("instruction holiday field",
                    this::startObserving);
        }
    }

    /**
     * Bind the row at the given position, mapped through any pending drag order.
     */

    @Override
    public void onBindViewHolder(StoreRowHolder holder, int position) {
        final Cursor cursor = this.source.getCursor();
        final StoreLabelChoose chooser = this.host.getChooser();

        // Without a chooser, the holder is left unbound and keeps what it last showed.
        if (chooser != null)
            holder.bindCursor(this.args, cursor, mapPosition(position), chooser.getSearchController().getText());
    }

    /**
     * Create a new holder to hold a row.
     * @param parent View that will hold this item
     * @param viewType This will have meaning if we were to ever have different kinds of items.  But we don't.
     */

    @Override
    public StoreRowHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_row, parent, false);

        return new StoreRowHolder(rowItem, this.storeIdMode, this.host);
    }

    /**
     * Initialize and observe cursor from database via content provider.
     * @param autoSearch If listening to search text box changes, set this true to auto restart
     * @param searchText Text box we are using for searching, or null to not do this
     * @param section Section we want to filter on, or null for all
     */

    void attach (final boolean autoSearch, final TextView searchText, final PairHolder section) {
        // Save filter parameters
        if (this.storeIdMode)
            this.source = new StoreSearchAdapter(this.args, searchText, section == null ? null : section.first, this);
        else
            this.source = new SearchCursorFilter(this.args, searchText, section == null ? null : section.first, this);

        // Kept so detach can unregister the same pair.
        this.label = section;

        // Listen for changes to section title and abbreviated name
        if (this.label != null)
            ObserverRegistry.registerPair(this.label, this.args.uuid);

        // Set observer to capture changes of interest
        observeStore(true);

        // Enable autorelist for this cursor if we will be responding to search text box changes
        final StoreLabelChoose chooser = this.host.getChooser();

        // With no chooser, the search box is not hooked up, and detach likewise skips removal.
        if (chooser != null)
            chooser.getSearchController().addFilterableForced(this, autoSearch);
    }

    /**
     * Unhook fields in this adapter that reference parents, provider, database
     */

    void detach () {
        observeStore(false);

        // Release the current cursor (if any) because that is holding the database open
        this.source.close();

        // Stop listening for changes to section title and abbreviated name
        if (this.label != null)
            ObserverRegistry.unregisterPair(this.label);

        // Disconnect from the text box we used for filtering so it doesn't reference this
        final StoreLabelChoose chooser = this.host.getChooser();

        if (chooser != null)
           chooser.getSearchController().removeFilterable(this);
    }

    /**
     * Redisplay all rows and drop any pending drag order.
     */

    @Override
    public void onDone () {
        // No longer dragging items around.
        notifyDataSetChanged();

        // If adapter state changed temporarily, we are back to whatever matches sort criteria
        this.order = null;
    }

    /**
     * For moving rows between two visible positions of the list, we also need to update the order as
     * the user is dragging items.  This is an indirect mapping from display position to cursor position.
     *
     * @param controlIndex Position to be treated as "being dragged"
     * @param adapterIndex Position to be treated as "substitute for controlIndex"
     * @return True if the row was moved
     */

    @Override
    public boolean onItemMove(final int controlIndex, final int adapterIndex) {
        // Make sure move has meaning
        if ((controlIndex < 0) || (adapterIndex < 0))
            return false;

        // The first move of a drag starts from the identity order over the current row count.
        if (this.order == null) {
            final int totalItems = getItemCount();

            // If we haven't started moving items yet, order is kept array of numbers 0 = totalItems - 1
            this.order = new int[totalItems];

            // Initialize to an equivalent mapping - controlIndex = adapterIndex
            for (int index = 0; index < totalItems; index++)
                this.order[index] = index;
        }

        // Moving down: from {0, 1, 2, 3}, moving 0 to 2 shifts {1, 2} left and drops 0 at spot 2,
        // giving {1, 2, 0, 3}.
        if (controlIndex < adapterIndex) {
            // Dropping item in a position below where the control was originally dragged at - take
            // item in control position and put where we released it.
            final int movedItem = this.order[controlIndex];

            // Shift items below up to open up drop position
            System.arraycopy(this.order, controlIndex + 1, this.order, controlIndex, adapterIndex - controlIndex);

            // Put this item after the last one
            this.order[adapterIndex] = movedItem;

            notifyItemMoved(controlIndex, adapterIndex);

            // Too many pending moves - apply them now
            if (++this.changeCount > 25)
                applyPendingOrder();

            return true;
        }

        // Moving up: from {0, 1, 2, 3}, moving 3 to 1 shifts {1, 2} right and drops 3 at spot 1,
        // giving {0, 3, 1, 2}.
        if (controlIndex > adapterIndex) {
            // Dropping item in a position above where the control was originally held
            final int movedItem = this.order[controlIndex];

            // Shift items down to open up drop position
            System.arraycopy(this.order, adapterIndex, this.order, adapterIndex + 1, controlIndex - adapterIndex);

            // Put this item is spot just vacated
            this.order[adapterIndex] = movedItem;

            // Finish recording the move by updating the adapter
            notifyItemMoved(controlIndex, adapterIndex);

            // Too many pending moves - apply them now
            if (++this.changeCount > 25)
                applyPendingOrder();

            return true;
        }

        // Control item dropped on drop position - ignored
        return false;
    }

    /**
     * If our parent disappears while we have cursors hooked into it, we need to release the cursors.
     * @throws Throwable From superclass finalization
     */

    @Override
    protected void finalize () throws Throwable {
        // Runs on the finalizer thread and repeats detach whether or not it was already called.
        detach();

        super.finalize();
    }

    @Override
    public Filter getFilter() {
        return this.source;
    }

    @Override
    public int getItemCount() {
        // The count comes from the cursor alone. A pending order permutes the same rows and never
        // changes it.
        return this.source.getCursor().getCount();
    }

    @Override
    public long getItemId (final int index) {
        // The id is that of the row displayed at index, following any pending drag order. It is 0
        // when no row can be reached.
        return idAt(mapPosition(index));
    }
}
