/*
 * Lets the user pick up to three sort keys, each with a direction, for one store or label, saves
 * them through SortOrderStore and keeps three named favorite presets. newInstance packs the ids
 * and a display name into arguments, onAttach finds the result listener and opens a
 * DatabaseSession, and onCreate builds the allowed sort options that onCreateView needs for the
 * three slots. Slots hold positions in sortOptions while the store holds column ids, so
 * indexOfSortKey and sortKeyAt translate between them. Apply saves and either starts a reorder
 * dialog or finishes at once; each finishing path goes through onReorderFinished.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Acts as the listener for ReorderProgressDialog and InputDialogFragment, whose callbacks here are
 * onReorderFinished and onInputConfirmed.
 */
public class ArrangeDialogFragment extends BaseFragment implements ReorderProgressDialog.ReorderListener, InputDialogFragment.InputListener {
    private ArrangeListener arrangeListener;
    private String arrangeName;
    private DatabaseSession dbHelper;
    /**
     * Favorite the current action concerns: -1, -2 or -3, or 0 for the store and label being
     * arranged. It decides whose keys build the reorder clause and which slot a confirmed name
     * goes to.
     */
    private long favoriteId;
    private FavoriteSlot favoriteSlotOne;
    private FavoriteSlot favoriteSlotThree;
    private FavoriteSlot favoriteSlotTwo;
    private long labelId;
    private long storeId;
    /**
     * Options offered in every key dropdown, in enum order; slot positions index this array.
     */
    private SortOption[] sortOptions;
    private SortSlot sortSlotOne;
    private SortSlot sortSlotThree;
    private SortSlot sortSlotTwo;
    /**
     * Reported by onReorderFinished. It stays -1 unless cancel sets 0, and these values equal
     * Activity.RESULT_OK and RESULT_CANCELED.
     */
    private int resultCode = -1;

    public interface ArrangeListener {
        void onArrangeResult(int i);
    }

    /**
     * Declaration order fixes the order of the dropdown options and each key's index into the
     * sort_options label array.
     */
    private enum SortKey {
        DAC_NOTHING(true, 0, R.array.allitem_arrange_options),
        DAC_NEEDED_BASKET_GOTIT(true, 1, R.array.allitem_arrange_needed_items),
        DAC_BASKET_GOTIT_NEEDED(true, 2, R.array.allitem_arrange_basket_items),
        DAC_GOTIT_NEEDED_BASKET(true, 3, R.array.allitem_arrange_gotit_items),
        DAC_AISLE(false, 102, R.array.filter_title_aisle),
        DAC_COUPON(true, 5, R.array.add_item_coupon),
        DAC_GROUP(true, 7, R.array.add_item_category),
        DAC_NAME(true, 6, R.array.allitem_arrange_item),
        DAC_PRICE(false, 104, R.array.label_item_subtotal),
        DAC_PRIORITY(false, 101, R.array.add_item_priority),
        DAC_QUANTITY(true, 4, R.array.allitem_arrange_quantity),
        DAC_SUBTOTAL(false, 103, R.array.label_item_subtotal);
    
        /**
         * False limits the key to arranging a real store; see isSortKeyAllowed.
         */
        final boolean alwaysAvailable;
        /**
         * Value persisted by SortOrderStore and matched in indexOfSortKey; 7 is also gated by the
         * full-sort flag.
         */
        final int columnId;
        /**
         * String array shown in the direction dropdown once this key is chosen; position 0 means
         * not descending.
         */
        final int labelResId;

        SortKey(boolean availbale, int columnId, int labelId) {
            this.alwaysAvailable = availbale;
            this.columnId = columnId;
            this.labelResId = labelId;
        }
    }

    /**
     * Pairs a key with its display label; toString returns the label, so an adapter that shows
     * items by toString displays it.
     */
    static class SortOption {
        final SortKey sortKey;
        final String label;

        SortOption(SortKey sortKey, String label) {
            this.sortKey = sortKey;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * One row of the dialog: a key dropdown plus a direction dropdown whose entries change with
     * the chosen key.
     */
    private class SortSlot {
        boolean descending;
        private final DropdownTextHelper keySpinner;
        private final DropdownTextHelper orderSpinner;

        /**
         * keyIndex is a position in sortOptions; a value past the end falls back to 0, which is
         * always DAC_NOTHING because that key is first and passes every filter.
         */
        SortSlot(View rootView, int labelId, int keyId, int directionId, int keyIndex, boolean descending) {
            this.keySpinner = new DropdownTextHelper((TextView) rootView.findViewById(keyId), R.dimen.dropdown_max_height);
            BoldSelectionAdapter adapter = new BoldSelectionAdapter(ArrangeDialogFragment.this.dbHelper.context, android.R.layout.simple_spinner_dropdown_item, ArrangeDialogFragment.this.sortOptions);
            if (keyIndex >= ArrangeDialogFragment.this.sortOptions.length) {
                keyIndex = 0;
            }
            this.keySpinner.setAdapter(adapter);
            this.orderSpinner = new DropdownTextHelper((TextView) rootView.findViewById(directionId), 0);
            // The label view is optional in the layout; when present, tapping it opens the key
            // dropdown.
            View label = rootView.findViewById(labelId);
            if (label != null) {
                label.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        SortSlot.this.keySpinner.showPopup();
                    }
                });
            }
            this.orderSpinner.setSelectionListener(position -> SortSlot.this.onOrderChanged(position));
            this.keySpinner.setSelectionListener(position -> SortSlot.this.onKeyChanged(position));

            // descending is set before the key is selected so that onKeyChanged, if the selection
            // triggers it, restores the stored direction.
            this.descending = descending;
            this.keySpinner.setSelectedPosition(keyIndex);
        }

        private void onOrderChanged(int position) {
            this.descending = position != 0;
        }

        private void onKeyChanged(int position) {
            // Swaps the direction entries to the new key's labels and reselects the current
            // direction, so the ascending or descending choice survives a key change.
            int resId = ArrangeDialogFragment.this.sortOptions[position].sortKey.labelResId;
            ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(ArrangeDialogFragment.this.dbHelper.context, resId, android.R.layout.simple_spinner_dropdown_item);
            this.orderSpinner.setAdapter(aa);
            this.orderSpinner.setSelectedPosition(this.descending ? 1 : 0);
            aa.notifyDataSetChanged();
        }

        boolean isDescending() {
            return this.descending;
        }

        int getKey() {
            return this.keySpinner.getSelectedPosition();
        }

        /**
         * Display label of the selected option, used when proposing a default favorite name.
         */
        CharSequence getLabel() {
            int index = getKey();
            return ((SortOption) this.keySpinner.getItem(index)).toString();
        }
    }

    /**
     * Wraps one favorite button: a tap applies the favorite's saved keys, a long press asks for a
     * name and saves the current slots under it.
     */
    private class FavoriteSlot {
        final Button button;
        /**
         * Set by showFavorite; until then getFavoriteName returns null.
         */
        private boolean hasFavorite;
        final long slotId;

        /**
         * slotId doubles as a store id in SortOrderStore (with label 0) and as the suffix of the
         * name preference, e.g. ISPK_FAVORITE-2. The button shows as a favorite when a name is
         * saved or sort keys exist for the slot. With keys only, the name passed is null.
         */
        FavoriteSlot(View rootView, int buttonId, SharedPreferences preferences, long slotId) {
            this.button = (Button) rootView.findViewById(buttonId);
            this.slotId = slotId;
            this.button.setOnLongClickListener(v -> {
                return FavoriteSlot.this.onLongClick(slotId, v);
            });
            String favName = preferences.getString("ISPK_FAVORITE" + slotId, null);
            SortOrderStore cleaner = new SortOrderStore(ArrangeDialogFragment.this.dbHelper);
            if (favName != null || cleaner.hasSorts(slotId, 0L)) {
                showFavorite(favName);
            }
            this.button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // A nonzero favoriteId makes showArrangeDialog(1) build its clause from this
                    // favorite's keys, which are first copied to the current store and label.
                    outerFragment().favoriteId = slotId;
                    SortOrderStore.SortKey[] sortKeys = cleaner.getSortKeys(slotId, 0L);
                    cleaner.saveSortKeys(ArrangeDialogFragment.this.storeId, ArrangeDialogFragment.this.labelId, sortKeys);
                    // With the move-button flag on and a real store, items are reordered in a
                    // progress dialog that reports back through onReorderFinished; otherwise the
                    // result is reported at once.
                    if (Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(ArrangeDialogFragment.this.getActivity()) && ArrangeDialogFragment.this.storeId != 0) {
                        ArrangeDialogFragment.this.showArrangeDialog(1);
                    } else {
                        outerFragment().onReorderFinished();
                    }
                }
            });
        }

        /**
         * Records the slot for onInputConfirmed and opens the name prompt; returning true consumes
         * the long press so no click follows.
         */
        private boolean onLongClick(long slotId, View v) {
            ArrangeDialogFragment.this.favoriteId = slotId;
            ArrangeDialogFragment.this.showArrangeDialog(2);
            return true;
        }

        String getFavoriteName() {
            if (!this.hasFavorite) {
                return null;
            }
            // A keys-only favorite was shown with a null name, so this may be empty;
            // showArrangeDialog treats empty like null.
            CharSequence text = this.button.getText();
            return text.toString();
        }

        void showFavorite(String favorite) {
            this.button.setSingleLine();
            this.hasFavorite = true;
            this.button.setText(favorite);
        }

        final ArrangeDialogFragment outerFragment() {
            return ArrangeDialogFragment.this;
        }
    }

    /**
     * Example: with no store (showNeeded false) DAC_PRIORITY is rejected, and DAC_GROUP, column 7,
     * needs fullSort even though it is always available.
     */
    private boolean isSortKeyAllowed(SortKey sortKey, boolean showNeeded, boolean fullSort) {
        if (!showNeeded && !sortKey.alwaysAvailable) {
            return false;
        }
        return sortKey.columnId != 7 || fullSort;
    }

    /**
     * Maps a stored column id to its position in sortOptions; an id that is not offered, such as a
     * store-only key while arranging a label, yields 0, the no-sort option.
     */
    private int indexOfSortKey(int sortKey) {
        int optionIndex = -1;
        int loc = -1;
        int N = this.sortOptions.length;
        while (true) {
            optionIndex++;
            if (optionIndex >= N) {
                break;
            } else if (this.sortOptions[optionIndex].sortKey.columnId == sortKey) {
                loc = optionIndex;
                break;
            }
        }
        if (loc == -1) {
            return 0;
        }
        return loc;
    }

    /**
     * Counts allowed keys first to size the array, then fills it in enum order. Example: no store
     * and fullSort off keep 7 of the 12 keys; a store with fullSort on keeps all 12.
     */
    private void buildSortOptions(boolean showNeeded, boolean fullSort) {
        SortKey[] keys = SortKey.values();
        int n = 0;
        for (SortKey key : keys) {
            if (isSortKeyAllowed(key, showNeeded, fullSort)) {
                n++;
            }
        }
        this.sortOptions = new SortOption[n];
        // Labels are indexed by the position of the key among all sort keys.
        String[] labels = getResources().getStringArray(R.array.sort_options);

        int n2 = 0;
        // sort_options needs at least one entry per SortKey value, or labels[i] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++) {
            SortKey sortKey = keys[i];
            if (isSortKeyAllowed(sortKey, showNeeded, fullSort)) {
                this.sortOptions[n2] = new SortOption(sortKey, labels[i]);
                n2++;
            }
        }
    }

    /**
     * Stores the three slots as column ids with their directions; does nothing once detached,
     * since onDetach clears dbHelper.
     */
    private void saveSortOrder(long storeId, long labelId) {
        if (this.dbHelper != null) {
            SortOrderStore.SortKey[] sortSpecs = new SortOrderStore.SortKey[]{
                    new SortOrderStore.SortKey(sortKeyAt(this.sortSlotOne.getKey()), this.sortSlotOne.isDescending()),
                    new SortOrderStore.SortKey(sortKeyAt(this.sortSlotTwo.getKey()), this.sortSlotTwo.isDescending()),
                    new SortOrderStore.SortKey(sortKeyAt(this.sortSlotThree.getKey()), this.sortSlotThree.isDescending())
            };
            SortOrderStore cleaner = new SortOrderStore(this.dbHelper);
            cleaner.saveSortKeys(storeId, labelId, sortSpecs);
        }
    }

    /**
     * Inverse of indexOfSortKey: slot position to persisted column id.
     */
    private int sortKeyAt(int index) {
        return this.sortOptions[index].sortKey.columnId;
    }

    /**
     * Dismissal runs only when canClose reported the result directly; when a reorder dialog was
     * started, closing waits for its callback.
     */
    private void onApplyClicked() {
        if (canClose()) {
            this.dismissRunnable.run();
        }
    }

    /**
     * Cancel reports 0 without saving the slots.
     */
    private void onCancelClicked() {
        this.resultCode = 0;
        onReorderFinished();
    }

    /**
     * Packs the ids onCreate reads and resolves the subtitle while a DatabaseSession is at hand.
     * Example: storeId 0 with labelId -1 gives the all-items title, and storeId 0 with labelId 0
     * or any other non-positive value gives the unsorted title.
     */
    public static ArrangeDialogFragment newInstance(DatabaseSession dbHelper, boolean asDialog, long storeId, long labelId) {
        String arrangeName;
        ArrangeDialogFragment frag = new ArrangeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("DA.ShowAsDialog", asDialog);
        args.putLong("DA.store_id", storeId);
        args.putLong("DA.label_id", labelId);

        if (storeId != 0) {
            arrangeName = new StoreRecord(dbHelper, storeId).getName();
        } else if (labelId > 0) {
            ShoppingLabel label = new ShoppingLabel(dbHelper, labelId);
            arrangeName = label.getName();
        } else if (labelId == -1) {
            arrangeName = dbHelper.context.getString(R.string.all_items_title);
        } else {
            arrangeName = dbHelper.context.getString(R.string.unsorted_title);
        }

        args.putString("DA.ArrangeName", arrangeName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // The host activity wins over a parent fragment when both implement ArrangeListener.
        if (context instanceof ArrangeListener) {
            this.arrangeListener = (ArrangeListener) context;
        } else if (getParentFragment() instanceof ArrangeListener) {
            this.arrangeListener = (ArrangeListener) getParentFragment();
        }
        if (this.arrangeListener instanceof ItemArrangeActivity) {
            ((ItemArrangeActivity) this.arrangeListener).setArrangeDialog(this);
        }
        // Opened before super.onAttach and cleared again in onDetach.
        this.dbHelper = new DatabaseSession(context);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle b) {
        Bundle args = getArguments();
        if (args != null) {
            boolean asDialog = args.getBoolean("DA.ShowAsDialog");
            setShowsDialog(asDialog);

            this.storeId = args.getLong("DA.store_id");
            this.labelId = args.getLong("DA.label_id");
            this.arrangeName = args.getString("DA.ArrangeName");

            // showNeeded is true only for a real store; the options must exist before onCreateView
            // builds the slots.
            buildSortOptions((this.storeId != 0), Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP.isEnabled(getContext()));
        }

        super.onCreate(b);
    }


    @Override
    public void onInputConfirmed(String inputText) {
        // A null input closes the prompt with no change.
        if (inputText != null) {
            Prefs.getEditor(getActivity())
                    .putString("ISPK_FAVORITE" + this.favoriteId, inputText)
                    .apply();
            // Captures the slots as they are now, under the favorite's id with label 0, where
            // FavoriteSlot reads them.
            saveSortOrder(this.favoriteId, 0);

            // -3 and -2 pick their own slots; any other id, normally -1, picks slot one.
            FavoriteSlot fav = this.favoriteId == -3 ? this.favoriteSlotThree
                    : this.favoriteId == -2 ? this.favoriteSlotTwo : this.favoriteSlotOne;
            fav.showFavorite(inputText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarMenu(R.menu.toolbar_discard, null);

        View rootview = inflateDialogWithListeners(inflater, container, R.layout.fragment_arrange, false, getString(R.string.arrange_title),
                this.arrangeName,
                () -> onApplyClicked(), () -> onCancelClicked()
        );
        TextView beta = (TextView) rootview.findViewById(R.id.arrange_message);
        // The message shows only when storeId is 0.
        if (this.storeId == 0) {
            beta.setVisibility(View.VISIBLE);
        } else {
            beta.setVisibility(View.GONE);
        }

        boolean desc1;
        boolean desc2;
        boolean desc3;
        int key1;
        int key2;
        int key3;
        // Saved state already holds slot positions, while the store holds column ids that need
        // translating.
        if (savedInstanceState != null) {
            key1 = savedInstanceState.getInt("SORT_KEY1");
            desc1 = savedInstanceState.getBoolean("SORT_DESCENDING1");
            key2 = savedInstanceState.getInt("SORT_KEY2");
            desc2 = savedInstanceState.getBoolean("SORT_DESCENDING2");
            key3 = savedInstanceState.getInt("SORT_KEY3");
            desc3 = savedInstanceState.getBoolean("SORT_DESCENDING3");
            this.favoriteId = savedInstanceState.getLong("FAVORITE_ID");
        } else {
            SortOrderStore cleaner = new SortOrderStore(this.dbHelper);
            // Three entries are read, one per slot.
            SortOrderStore.SortKey[] keys = cleaner.getSortKeys(this.storeId, this.labelId);
            key1 = indexOfSortKey(keys[0].sortType);
            desc1 = keys[0].descending;
            key2 = indexOfSortKey(keys[1].sortType);
            desc2 = keys[1].descending;
            key3 = indexOfSortKey(keys[2].sortType);
            desc3 = keys[2].descending;
        }
        this.sortSlotOne = new SortSlot(rootview, R.id.sort_slot_one_label, R.id.sort_slot_one_item, R.id.sort_slot_one_direction, key1, desc1);
        this.sortSlotTwo = new SortSlot(rootview, R.id.sort_slot_two_label, R.id.sort_slot_two_item, R.id.sort_slot_two_direction, key2, desc2);
        this.sortSlotThree = new SortSlot(rootview, R.id.sort_slot_three_label, R.id.sort_slot_three_item, R.id.sort_slot_three_direction, key3, desc3);
        SharedPreferences preferences = Prefs.getPrefs(this.dbHelper.context);
        // Ids -1, -2 and -3 are what onInputConfirmed and showArrangeDialog map back to these
        // slots.
        this.favoriteSlotOne = new FavoriteSlot(rootview, R.id.sort_favorite_one, preferences, -1);
        this.favoriteSlotTwo = new FavoriteSlot(rootview, R.id.sort_favorite_two, preferences, -2);
        this.favoriteSlotThree = new FavoriteSlot(rootview, R.id.sort_favorite_three, preferences, -3);

        ThemeColors colors = ThemeColors.getOrCreate(getContext());
        int color = colors.dividerColor;
        rootview.findViewById(R.id.asort_separator).setBackgroundColor(color);
        rootview.findViewById(R.id.br_separator).setBackgroundColor(color);
        rootview.findViewById(R.id.favorite_separator).setBackgroundColor(color);
        return rootview;
    }

    @Override
    public void onDetach() {
        // Clearing dbHelper makes saveSortOrder and canClose skip the database after detach.
        this.dbHelper = null;
        this.arrangeListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Positions, not column ids, are saved, so onCreateView restores them without
        // indexOfSortKey; favoriteId is kept so a pending name prompt still saves to the right
        // slot.
        outState.putInt("SORT_KEY1", this.sortSlotOne.getKey());
        outState.putBoolean("SORT_DESCENDING1", this.sortSlotOne.isDescending());
        outState.putInt("SORT_KEY2", this.sortSlotTwo.getKey());
        outState.putBoolean("SORT_DESCENDING2", this.sortSlotTwo.isDescending());
        outState.putInt("SORT_KEY3", this.sortSlotThree.getKey());
        outState.putBoolean("SORT_DESCENDING3", this.sortSlotThree.isDescending());
        outState.putLong("FAVORITE_ID", this.favoriteId);
        super.onSaveInstanceState(outState);
    }

    /**
     * action 1 starts the reorder progress dialog, 2 the favorite-name prompt and 3 a
     * confirmation; any other value only removes old dialogs.
     */
    void showArrangeDialog(int action) {
        DialogFragment dialog;
        Context context = getContext();

        // Any shown reorder or name dialog is removed in its own committed transaction before the
        // new one is shown under tag DialogArrange plus the action.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment arrangeDialog = fm.findFragmentByTag("DialogArrange1");
        if (arrangeDialog != null) {
            ft.remove(arrangeDialog);
        }
        Fragment input = fm.findFragmentByTag("DialogArrange2");
        if (input != null) {
            ft.remove(input);
        }
        ft.commit();

        String tag = "DialogArrange" + Integer.toString(action);
        switch (action) {
            case 1 ->  {
                SortOrderStore cleaner = new SortOrderStore(this.dbHelper);
                // A nonzero favoriteId means the favorite's keys, stored under its id with label
                // 0, drive the reorder; otherwise the keys of the current store and label do.
                String sortClause = cleaner.getSortClause(
                        this.dbHelper.context,
                        this.favoriteId != 0 ? this.favoriteId : this.storeId,
                        this.favoriteId != 0 ? 0 : this.labelId,
                        "display_order DESC");
                dialog = ReorderProgressDialog.newInstance(this.storeId, sortClause);
            }
            case 2 ->  {
                String favName;
                if (this.favoriteId == -1) {
                    favName = this.favoriteSlotOne.getFavoriteName();
                } else if (this.favoriteId == -2) {
                    favName = this.favoriteSlotTwo.getFavoriteName();
                } else {
                    favName = this.favoriteSlotThree.getFavoriteName();
                }
                // Without a saved name, the proposal lists the labels of slots not at position 0,
                // the no-sort option, joined by a comma and space, or slot one's label when all
                // are 0. Example: slots at positions 5, 0 and 2 give the labels of options 5 and
                // 2.
                if (favName == null || favName.isEmpty()) {
                    StringBuilder sb = new StringBuilder(250);
                    if (this.sortSlotOne.getKey() != 0) {
                        sb.append(this.sortSlotOne.getLabel());
                    }
                    if (this.sortSlotTwo.getKey() != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(this.sortSlotTwo.getLabel());
                    }
                    if (this.sortSlotThree.getKey() != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(this.sortSlotThree.getLabel());
                    }
                    if (sb.length() == 0) {
                        sb.append(this.sortSlotOne.getLabel());
                    }
                    // The template's [name] and [details] placeholders take the subtitle and that
                    // key list.
                    favName = getString(R.string.arrange_favorites_default)
                            .replace("[name]", this.arrangeName)
                            .replace("[details]", sb.toString());
                }
                dialog = InputDialogFragment.newInstance(context, action, favName);
            }
            case 3 ->  {
                dialog = ConfirmDialogFragment.newInstance(context, action);
            }
            default -> {
                dialog = null;
            }
        }

        if (dialog != null) {
            dialog.show(fm, tag);
        }
    }

    /**
     * Saves the slots, then resets favoriteId so a reorder uses the keys just saved. Returns false
     * when a reorder dialog was started and will finish later, and true after reporting the result
     * directly, including when detached.
     */
    boolean canClose() {
        if (this.dbHelper != null) {
            saveSortOrder(this.storeId, this.labelId);
            this.favoriteId = 0;
            if (Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(this.dbHelper.context)
                    && this.storeId != 0) {
                showArrangeDialog(1);
                return false;
            }
        }

        onReorderFinished();
        return true;
    }

    @Override
    public void onReorderFinished() {
        if (getActivity() instanceof ItemArrangeActivity) {
            ((ItemArrangeActivity) getActivity()).finishWithResult(this.resultCode);
        } else if (this.arrangeListener != null) {
            this.arrangeListener.onArrangeResult(this.resultCode);
        }
    }
}
