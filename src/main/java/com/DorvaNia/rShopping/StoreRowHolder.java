package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder for a row in the store or label chooser RecyclerView.
 * <p>
 * Displays an item thumbnail, the name, a description line, up to five
 * priority icons, an info or edit icon, a context menu button and, for
 * stores, a navigate button. A drag handle is shown when the page has a chooser.
 * The row data is loaded off the main thread.
 */
class StoreRowHolder
        extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener, ChooserContract.Highlightable {
    /** Context used for resource lookups. */
    private final Context context;

    /** Thumbnail of the row's items. */
    final StoreLabelStateButton thumbnailHolder;

    /** Cached text view for the name. */
    private final TextView nameView;

    /** Cached text view for the description line. */
    private final TextView descriptionView;

    /**
     * The five priority icons. setIconLevel shows the first n of them and hides the rest.
     */
    private final ImageView iconFirst;

    private final ImageView iconSecond;

    private final ImageView iconThird;

    private final ImageView iconFourth;

    private final ImageView iconFifth;

    /** Cached image view for the information button on the right side of the row. */
    private final ImageView infoButton;

    /** Cached image view for the edit icon on the right side of the row. */
    private final ImageView editIcon;

    /** Cached image view for the navigate button on the right side of the row. */
    private final ImageView navigateButton;

    /** Cached image view for the context menu button on the right side of the row. */
    final ImageView contextButton;

    /** True for store rows, false for label rows. */
    private final boolean reorderable;

    /** Summaries of the last bound data, kept for the thumbnail. */
    PerStoreRecords.StoreSummary firstSlot;

    /**
     * Set together with firstSlot, and only by bindRowWithData while the result still matches
     * boundStoreId.
     */
    PerStoreRecords.StoreSummary secondSlot;

    PerStoreRecords.StoreSummary thirdSlot;

    /** The row's root view. */
    private final View rowView;

    /** Callback interface for handling user interactions with this view holder. */
    final StoreLabelChoose.StoreLabelPage callbacks;

    /** ID of the currently bound store or label; 0 when uninitialized. */
    long boundStoreId;

    /**
     * Initializes the view holder with the given view and callback handler.
     * <p>
     * Looks up the row's views, applies text sizes and colors, shows or hides the
     * context menu button and the drag handle, and sets the row's click and
     * context menu listeners.
     * </p>
     *
     * @param view               the root view for this row
     * @param reorderable        {@code true} for a store row, {@code false} for a label row
     * @param callbacks          callback interface for row operations
     */
    StoreRowHolder(View view, boolean reorderable, StoreLabelChoose.StoreLabelPage callbacks) {
        super(view);
        rowView = view;
        context = view.getContext();
        thumbnailHolder = new StoreLabelStateButton(
                view.findViewById(R.id.store_item_container));
        nameView =
                view.findViewById(R.id.store_name);
        nameView.setSingleLine();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE.getTextSize(context, true));
        descriptionView =
                view.findViewById(R.id.store_desc);
        descriptionView.setSingleLine();
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE.getTextSize(context, false));
        ThemeColors tc = ThemeColors.getOrCreate(context);
        descriptionView.setTextColor(tc.hintColor);
        // All five icons share the theme's icon; later binds change only their visibility.
        int iconRes = tc.splashIconRes;
        iconFirst = view.findViewById(R.id.icon_one);
        iconFirst.setImageResource(iconRes);
        iconSecond = view.findViewById(R.id.icon_two);
        iconSecond.setImageResource(iconRes);
        iconThird = view.findViewById(R.id.icon_three);
        iconThird.setImageResource(iconRes);
        iconFourth = view.findViewById(R.id.icon_four);
        iconFourth.setImageResource(iconRes);
        iconFifth = view.findViewById(R.id.icon_five);
        iconFifth.setImageResource(iconRes);
        infoButton = view.findViewById(R.id.show_info_button);
        editIcon = view.findViewById(R.id.edit_icon);
        navigateButton =  view.findViewById(R.id.navigation_icon);
        contextButton = view.findViewById(R.id.context_menu_button);
        // Visibility is decided once here. bindRowWithData attaches the listener only under the
        // same flag.
        if (Prefs.FeatureFlag.RSS_CONTEXT_BUTTON_STORE.isEnabled(context)) {
            contextButton.setVisibility(View.VISIBLE);
        } else {
            contextButton.setVisibility(View.GONE);
        }
        RowMoveButton dragHandle = view.findViewById(R.id.move_button);

        // Simple assignments
        this.reorderable = reorderable;
        this.callbacks = callbacks;

        // Label rows never show the navigate button or priority icons.
        if (!reorderable) {
            navigateButton.setVisibility(View.GONE);
            // Hides all five icons. loadRowData leaves priority at 0 for labels, so later binds
            // keep them hidden.
            setIconLevel(0);
        }
        // The drag handle is only shown when there is a chooser to handle the drag.
        ChooserContract chooser = callbacks.getMoveHelper();
        if (chooser != null) {
            dragHandle.setVisibility(View.VISIBLE);
            // The listener is created for this holder so the chooser drags this row.
            dragHandle.setOnTouchListener(chooser.createTouchListener(this));
        } else {
            dragHandle.setVisibility(View.GONE);
        }
        view.setOnCreateContextMenuListener(this);
        // Reads boundStoreId when clicked, so a rebound row reports its current id.
        view.setOnClickListener(_view -> handleRowClick(callbacks, _view));
    }

    // ====================================================
    // CLICK LISTENERS
    // ====================================================

    /**
     * Click listener that reports the {@link #boundStoreId bound id} to the callbacks.
     */
    private void handleRowClick(StoreLabelChoose.StoreLabelPage callbacks, View _view) {
        HapticHelper.performHaptic(_view);
        callbacks.onItemSelected(boundStoreId);
    }

    // ====================================================
    // BIND WORKER FUNCTIONS
    // ====================================================

    private void bindRowWithData(
            StoreBindRequest request,
            PerStoreRecords.StoreSummary first,
            PerStoreRecords.StoreSummary second,
            PerStoreRecords.StoreSummary third,
            StoreRowData rd,
            long infoId) {
        // Results arrive asynchronously. bindCursor may have set a new boundStoreId since this
        // load was queued.
        if (boundStoreId != request.storeId) {
            // The row has been rebound since this request was made.
            return;
        }
        firstSlot = first;
        secondSlot = second;
        thirdSlot = third;
        StoreLabelStateButton ivh = thumbnailHolder;
        ivh.bindWithCounts(boundStoreId,
                reorderable,
                boundStoreId == callbacks.getStoreId(),
                second, first, new StoreRowHolderCallback(this, first, second));

        // Show the description only when there is text for it.
        int descriptionVisibility;
        // INVISIBLE rather than GONE keeps the description's layout space when the summary is
        // empty.
        if (rd.summary.length() > 0) {
            descriptionView.setText(rd.summary);
            descriptionVisibility = View.VISIBLE;
        } else {
            descriptionVisibility = View.INVISIBLE;
        }
        setIconLevel(rd.priority);
        // Shown only for store rows with the flag on and a non-empty navigationTarget.
        int navigationVisibility = View.GONE;
        // Show the navigate button only when there is a target
        if (reorderable
                && Prefs.FeatureFlag.RSS_NAVIGATE_BUTTONS_STORE.isEnabled(context)
                && rd.navigationTarget != null
                && rd.navigationTarget.length() != 0) {
            navigationVisibility = View.VISIBLE;
            // A new listener on each bind captures this bind's row data.
            navigateButton.setOnClickListener(new LabelClickListener(this, rd));
        }
        // With info to show: the info button if enabled, else the edit icon; without: neither
        int infoVisibility = View.GONE;
        int editVisibility = View.GONE;
        // An info id, a navigation target or a title counts as info to show.
        if (infoId != 0 || (rd.navigationTarget != null
                && rd.navigationTarget.length() != 0) || (rd.title != null
                && rd.title.length() != 0)) {
            if (Prefs.FeatureFlag.RSS_INFO_BUTTONS_STORE.isEnabled(context)) {
                infoVisibility = View.VISIBLE;
                // The listener keeps the request, so a click reports the id that was loaded.
                infoButton.setOnClickListener(new InfoClickListener(this, request));
            } else {
                editVisibility = View.VISIBLE;
            }
        }

        // Attach the context menu button listener if enabled.
        if (Prefs.FeatureFlag.RSS_CONTEXT_BUTTON_STORE.isEnabled(context)) {
            contextButton.setOnClickListener(new ContextButtonListener(this));
        }

        // Finally, update the visibility of the views.
        descriptionView.setVisibility(descriptionVisibility);
        infoButton.setVisibility(infoVisibility);
        editIcon.setVisibility(editVisibility);
        // Label rows leave the navigate button GONE, as the constructor set it.
        if (reorderable) {
            navigateButton.setVisibility(navigationVisibility);
        }
    }

    /**
     * Runs on the background job's thread and touches no views; the results reach them only
     * through the handler post.
     */
    private void loadRowData(
            StoreBindRequest request, Handler handler) {
        StoreRecord storeRecord = null;
        ShoppingLabel shoppingLabel = null;
        PerStoreRecords.StoreSummary first;
        PerStoreRecords.StoreSummary second;
        PerStoreRecords.StoreSummary third;
        String latLong = null;
        String address = null;
        long infoId;
        boolean isNotifications = false;
        boolean isJustWalking = false;
        int priority = 0;
        if (reorderable) {
            // Store row: location, address and priority
            storeRecord = new StoreRecord(request.session, request.storeId);
            latLong = storeRecord.getLatLong(",");
            isNotifications = storeRecord.isNotifications();
            address = storeRecord.getAddress();
            isJustWalking = storeRecord.isJustWalking();
            // The pagers are created with arguments 1, 2 and 0 for third, second and first.
            third = storeRecord.createItemPager(1);
            second = storeRecord.createItemPager(2);
            first = storeRecord.createItemPager(0);
            int priorityEnabled = 0;
            // The max priority is queried only when the flag is on and third has items; otherwise
            // no icons are shown.
            if (Prefs.FeatureFlag.RSS_PRIORITY_STORE.isEnabled(context)
                    && third.itemCount > 0) {
                priorityEnabled = StoreRecord.getMaxPriority(request.session, request.storeId);
            }
            priority = priorityEnabled;
            infoId = storeRecord.getInfoId();
        } else {
            shoppingLabel = new ShoppingLabel(request.session, request.storeId);
            third = shoppingLabel.createPagerSource(1);
            second = shoppingLabel.createPagerSource(2);
            first = shoppingLabel.createPagerSource(0);
            infoId = shoppingLabel.getInfoId();
        }

        // Matches of the search label, or else a summary of the counts.
        String matchLabel = "";
        // StoreBindRequest turns an empty label into null, so no search runs for it.
        if (request.label != null) {
            if (reorderable) {
                matchLabel = storeRecord.searchItems(request.label);
            } else {
                matchLabel = shoppingLabel.highlightMatches(request.label);
            }
        }
        // No search, or a search with no matches, falls back to the count summary.
        if (matchLabel.length() == 0) {
            matchLabel = PerStoreRecords.formatSummary(context, third, second, true);
        }

        // Positional arguments: latLong fills title, isNotifications hasNavigation, address
        // navigationTarget and isJustWalking isShared.
        StoreRowData rd = new StoreRowData(
                latLong, isNotifications, address, isJustWalking, priority, matchLabel);
        StoreRowHolder vh = this;
        handler.post(
                () -> vh.bindRowWithData(request, second, third, first, rd, infoId));
    }

    /**
     * Creates a task callback that loads the row data off the main
     * thread and posts it back to this holder.
     *
     * @param request the immutable per-bind inputs
     */
    private BackgroundJob.HandlerCallback loadRowAsync(StoreBindRequest request) {
        // Calling this only builds the callback; the load starts when the BackgroundJob invokes
        // it.
        StoreRowHolder vh = this;
        return handler ->
                vh.loadRowData(request, handler);
    }

    // ====================================================
    // HIGHLIGHTABLE
    // ====================================================

    /** Draws the drag or normal background for this row's view. */
    @Override
    public void setDragEnabled(boolean dragEnabled) {
        ChooserContract.setViewDragEnabled(rowView, dragEnabled);
    }

    // ====================================================
    // PUBLIC: CALLED FROM ITEM ADAPTER
    // ====================================================

    /**
     * Binds the row at the given cursor position: sets the name at once and
     * loads the rest of the row data in the background.
     *
     * @param session  session for the background thread to fetch the data
     * @param cursor   the store or label cursor
     * @param position the position of the row to bind
     * @param label   the search query for highlighting matches, or {@code null}
     */
    void bindCursor(DatabaseSession session, Cursor cursor, int position, String label) {
        // A null cursor or an unreachable position leaves the row as it was.
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToPosition(position)) {
            return;
        }
        long id;
        String storeName;
        if (reorderable) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(
                    "store_id"));
            storeName = cursor.getString(cursor.getColumnIndexOrThrow(
                    "store_name"));
            if (storeName == null || storeName.length() == 0) {
                storeName = context.getString(R.string.unnamed_shopping_list);
            }
        } else {
            // Label cursors are read by position: column 0 is the id, column 1 the name.
            id = cursor.getLong(0);
            storeName = cursor.getString(1);
        }
        // 0 is the unbound value, so such a row is not bound or loaded.
        if (id == 0) {
            return;
        }

        // For the same id the old data stays visible until the reload posts.
        if (id != boundStoreId) {
            // A different row: clear the old data until the new data is loaded.
            thumbnailHolder.applyState(-1);
            setIconLevel(0);
            descriptionView.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
        }
        nameView.setText(storeName);

        // boundStoreId must be set before the job starts, because the posted result is compared
        // against it. The tag holds the same id boxed as a Long.
        rowView.setTag(boundStoreId = id);
        BackgroundJob task = new BackgroundJob(loadRowAsync(
                new StoreBindRequest(session, id, label)));
        // A new load starts on every bind, even for an unchanged id.
        task.execute();
    }

    /**
     * The cases fall through: level 3 shows the first, second and third icons. Levels outside 1 to
     * 5 show none.
     */
    void setIconLevel(int level) {
        iconFirst.setVisibility(View.GONE);
        iconSecond.setVisibility(View.GONE);
        iconThird.setVisibility(View.GONE);
        iconFourth.setVisibility(View.GONE);
        iconFifth.setVisibility(View.GONE);
        // No break statements for the case statements so it adds extras when the number is higher.
        switch (level) {
            case 5 : iconFifth.setVisibility(View.VISIBLE);
            case 4 : iconFourth.setVisibility(View.VISIBLE);
            case 3 : iconThird.setVisibility(View.VISIBLE);
            case 2 : iconSecond.setVisibility(View.VISIBLE);
            case 1 : iconFirst.setVisibility(View.VISIBLE);
            default :
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    android.view.View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Populate the context menu for a row when there is an activity to host it.
        AppCompatActivity activity = callbacks.getChooser();
        // Without a host activity no menu is inflated.
        if (activity != null) {
            // Inflate the menu and allow the page to adjust the menu via callback.
            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(reorderable ? R.menu.store_menu : R.menu.store_label_choose, menu);

            callbacks.populateMenu(menu, this);
        }
    }

    // ====================================================
    // BACKGROUND TASK CLASSES
    // ====================================================

    /**
     * Immutable snapshot of the per-bind inputs the background {@link BackgroundJob}
     * needs (the store id is the identity token used to detect stale binds).
     */
    static class StoreBindRequest {
        final DatabaseSession session;
        /** Identity token: the store id this request was built for. */
        final long storeId;
        /** Optional search label used for highlighting matches; null when empty. */
        final String label;

        StoreBindRequest(DatabaseSession session, long storeId, String label) {
            this.session = session;
            this.storeId = storeId;
            // Empty or null labels both become null, so loadRowData has a single case to test.
            this.label = label != null && label.length() > 0 ? label : null;
        }
    }

    /** Data loaded for a row update. */
    static class StoreRowData {

        final
        String title;

        final boolean hasNavigation;

        final
        String navigationTarget;

        final boolean isShared;

        final int priority;

        final String summary;

        StoreRowData(
                String title,
                boolean hasNavigation,
                String navigationTarget,
                boolean isShared,
                int priority,
                String summary) {
            this.title = title;
            this.hasNavigation = hasNavigation;
            this.navigationTarget = navigationTarget;
            this.isShared = isShared;
            this.priority = priority;
            this.summary = summary;
        }
    }
}
