/*
 * Builds a detail dialog for an item, a store or a label, chosen by which argument id is nonzero,
 * checked in that order. onCreateView loads the record through one DatabaseSession, assembles an
 * HTML string from info text, codes, per-store prices or the store address, and shows it. onStart
 * then loads any image named by the info record kept in labelList, so onCreateView must run first.
 * The toolbar's edit entry reports to the Callback found in onAttach; the navigation entry is
 * shown only when a store navigation Runnable was built.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;

/*
    Item detail display with optional property buttons.
 */

public class ItemDetailFragment extends BaseFragment {
    /**
     * Implemented by the parent fragment or the hosting context; handleMenuItem calls it when the
     * user picks edit.
     */
    interface Callback {
        void onActionChosen(int dialogId, final long itemId, final long storeId, final long labelId);
    }
    private Context context;
    private ZoomDragImage zoomImage;
    private Callback callback;
    /**
     * Info record for whatever is displayed; set in onCreateView and read in onStart to locate the
     * image file.
     */
    private ItemInfoRecord labelList;

    /**
     * Adds one price summary to buffer, preceded by an em dash when buffer already holds text. In
     * the store loop the store name is appended just before, so a line reads like "name★★ —
     * price". The quantity goes through Amount.formatOrOne and the price through Float.toString
     * before PriceSummary renders them.
     */
    static void appendPriceLine(Context cmContext, StringBuilder buffer,
                                double quantity, String units, float price){
        if(buffer.length() != 0)
            buffer.append(" — ");
        final Amount itemQuantity = new Amount(quantity);
        final PriceSummary summary = new PriceSummary(cmContext, Float.toString(price),
                itemQuantity.formatOrOne(cmContext), units);
        summary.appendFullPrice(cmContext, buffer);
    }

    /**
     * The chooser lets the user pick the app each time; ActivityNotFoundException is caught so a
     * missing handler leaves the dialog as it was.
     */
    private void startChooser(final Intent target){
        try {
            Intent chosenIntent = Intent.createChooser(target, getString(R.string.title_set_view_app));
            startActivity(chosenIntent);
        }catch(ActivityNotFoundException ae){
            //  Nothing can handle the intent; ignore.
        }
    }

    /**
     * Used when the dialog is not inside ItemChoose: builds the edit intent for the store's table
     * and marks it with the ICAI_NAVIGATE_TO extra.
     */
    private void openItemChooser(final String tableName){
        final Intent chooseIntent = WidgetStore.createEditIntent(getContext(), null,
                true, tableName, false);
        //  Extra information to reopen the store.
        chooseIntent.putExtra("ICAI_NAVIGATE_TO", true);
        startActivity(chooseIntent);
    }

    /**
     * Returns true only for items it handles, so other menu handlers can still act on the rest.
     * Edit passes the dialog id from the arguments plus the three ids to the callback; navigation
     * acts only when navRunner exists. Both dismiss the dialog afterwards.
     */
    private boolean handleMenuItem(final Bundle args, final long itemId,
                                   final long storeId, final long labelId, final Runnable navRunner,
                                   MenuItem item){

        final int id = item.getItemId();

        if(id == R.id.button_edit) {
            callback.onActionChosen(args.getInt("DIV.dialog_id"), itemId, storeId, labelId);
            dismiss();
            return true;
        }

        if(id == R.id.button_navigation && navRunner != null){
            //  Start whatever app the user specified for navigation.  This is for the
            //  store detail display.
            navRunner.run();
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Public no-argument constructor required for the framework to recreate the fragment; input
     * comes from newInstance's bundle.
     */
    @SuppressWarnings("WeakerAccess")
    public ItemDetailFragment(){
        super();
    }

    /**
     * boughtId is stored under DIV.label_id and read back in onCreateView as the label id. Pass 0
     * for ids that do not apply: an item id of 0 falls through to the store id, and a store id of
     * 0 to the label.
     */
    static ItemDetailFragment newInstance(final int dialogId,
                                                          final long itemId,
                                                          final long storeId,
                                                          final long boughtId){
        final ItemDetailFragment fragment = new ItemDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("DIV.dialog_id", dialogId);
        //  What are we viewing?
        args.putLong("DIV.item_id", itemId);
        args.putLong("DIV.store_id", storeId);
        args.putLong("DIV.label_id", boughtId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The parent fragment wins over the activity; if neither implements Callback, callback
        // keeps its old value.
        if(getParentFragment() instanceof Callback)
            callback = (Callback)getParentFragment();
        else {
            if(context instanceof Callback)
                callback = (Callback)context;
        }
        // Kept for the DatabaseSession and string lookups in onCreateView.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState){
        final Bundle args = requireArguments();
        final long itemId = args.getLong("DIV.item_id");
        final long storeId = args.getLong("DIV.store_id");
        final long boughtId = args.getLong("DIV.label_id");

        ShoppingItem currItem = null;
        StoreRecord currStore = null;

        final String titleText;
        final String descText;
        final long infoId;
        final float textSize;

        // One session serves every record lookup in this call, including the per-store loop below.
        final DatabaseSession session = new DatabaseSession(context);

        // Each branch sets titleText, descText, infoId and textSize, so the final locals are
        // assigned exactly once whatever was selected.
        if(itemId != 0){
            textSize = Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.
                    getTextSize(context, false);

            //  We started by selecting an item.
            currItem = new ShoppingItem(session, itemId, storeId);

            //  We want the store information along with the item information.
            descText = currItem.formatDescription(false, false,
                    true, true, false);

            infoId = currItem.getInfoId();
            //  Name is the item name.
            titleText = currItem.getName();
        } else {
            textSize = Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE.
                    getTextSize(context, false);
            //  No current item.
            if(storeId != 0){
                //  We started by selecting a store.
                currStore = new StoreRecord(session, storeId);
                // Both summaries go to formatSummary together to build the description text.
                PerStoreRecords.StoreSummary activeItems = currStore.createItemPager(1);
                PerStoreRecords.StoreSummary allItems = currStore.createItemPager(2);

                infoId = currStore.getInfoId();
                titleText = currStore.getName();
                descText = PerStoreRecords.formatSummary(context, activeItems, allItems, true);
            } else {
                //  We started by selecting a label.
                ShoppingLabel currLabel = new ShoppingLabel(session, boughtId);
                PerStoreRecords.StoreSummary activeItems = currLabel.createPagerSource(1);
                PerStoreRecords.StoreSummary allItems = currLabel.createPagerSource(2);

                //  Name is for the page.
                infoId = currLabel.getInfoId();
                titleText = currLabel.getName();
                descText = PerStoreRecords.formatSummary(context, activeItems, allItems, true);
            }
        }

        // With no info id, the record is created through the constructor taking false rather than
        // loaded by id.
        if(infoId != 0)
            //  Collect other parts of the information package.
            labelList = new ItemInfoRecord(session, null, infoId);
        else
            labelList = new ItemInfoRecord(session, null, false);


        // A null or empty name falls back to the no_title string.
        final String dialogTitle = titleText == null || titleText.length() == 0 ?
                getString(R.string.no_title) : titleText;

        //  Put together a single block of text.
        final StringBuilder infoString = new StringBuilder();

        // Newlines become <br/> because the text is later parsed by Html.fromHtml, which treats a
        // plain newline as ordinary whitespace.
        if(labelList.getText() != null){
            String currText = labelList.getText().trim();
            if(currText.length() != 0)
                infoString.append(currText.replace("\n", "<br/>"));
        }

        //  Anything specific to the item?
        final Runnable navRunner;

        // For an item the text gets its codes, then a header, then one line per store that carries
        // it.
        if(itemId != 0){
            if(currItem.getCodes() != null){
                String codeList = currItem.getCodes().trim();
                if(codeList.length() != 0) {
                    // Sections are joined by a blank line only when something comes before, so the
                    // text never starts with an empty line.
                    if(infoString.length() > 0)
                        infoString.append("<br/><br/>");
                    //  Add the list of codes.
                    infoString.append(context.getString(R.string.pattern_codes_list).replace("[codes]", codeList));
                }
            }

            //  Do we have any stores for the item?
            final long[] itemStore = ShoppingItem.getIdsForStore(session, itemId);
            // The header is appended even when the item has no stores; the plural title is chosen
            // for two or more stores.
            if(infoString.length() > 0)
                infoString.append("<br/><br/>");
            if(itemStore.length > 1)
                infoString.append(context.getString(R.string.title_item_store_list));
            else
                infoString.append(context.getString(R.string.text_item_for_store));

            // The cheapest store is underlined and the highest-priority store is bold; tags open u
            // then b and close b then u, so a store that is both still nests correctly.
            final long cheapId = currItem.getCheapestStoreId();
            final long useId = currItem.getHighestPriorityId();
            for(final long nextStore : itemStore){
                final StoreRecord nextStoreKey = new StoreRecord(session, nextStore);
                final ShoppingItem nextStorePair = new ShoppingItem(session, itemId, nextStore);
                final int priority = nextStorePair.getPriority();
                if(nextStore == cheapId)
                    infoString.append("<u>");
                if(nextStore == useId)
                    infoString.append("<b>");
                String storeName = nextStoreKey.getName();
                if(storeName == null || storeName.trim().length() == 0)
                    storeName = context.getString(R.string.no_name);
                infoString.append(storeName);
                // Priority selects that many stars from the five-star string, so it must be in 0
                // to 5; for example priority 3 gives "★★★", and 0 adds nothing.
                if(priority != 0)
                    //  Show it as a series of stars.
                    infoString.append("\u2605\u2605\u2605\u2605\u2605".subSequence(0, priority));
                // Because the store name is already in the buffer, appendPriceLine puts its em
                // dash between name and price.
                appendPriceLine(context, infoString, nextStorePair.getQuantity(), nextStorePair.getUnits(),
                        nextStorePair.getPrice());
                if(nextStore == useId)
                    infoString.append("</b>");
                if(nextStore == cheapId)
                    infoString.append("</u>");
                // Every store line ends in <br/>; the last one is stripped before display.
                infoString.append("<br/>");
            }
            //  Item information is displayed.
            navRunner = null;
        } else {
            //  No current item.
            if(storeId != 0){
                //  Add the store information.
                final String storeStreet = currStore.getAddress();
                // A null or empty address adds nothing, not even a separator.
                if(storeStreet != null && storeStreet.length() != 0) {
                    if(infoString.length() > 0)
                        infoString.append("<br/><br/>");
                    infoString.append(storeStreet);
                }
                //  Supported navigation depends on whether we're already in the item display activity.
                if(getActivity() instanceof ItemChoose){
                    //  Just try to launch the chooser immediately.
                    final Intent navIntent = currStore.getNavigationIntent();
                    // Inside ItemChoose, navigation opens a chooser on the store's own intent;
                    // without an intent no runner is made.
                    if(navIntent != null) {
                        navRunner = () -> ItemDetailFragment.this.startChooser(navIntent);
                    } else
                        navRunner = null;
                } else {
                    //  Run the display activity for the store.
                    if(currStore.getNavigationIntent() != null) {
                        // Outside ItemChoose, navigation opens the store's table in the item
                        // chooser, but only when the store has a navigation intent.
                        final String useTable = currStore.getTable();
                        navRunner = () -> ItemDetailFragment.this.openItemChooser(useTable);
                    } else
                        navRunner = null;
                }
            } else {
                // Labels get no navigation.
                navRunner = null;
            }
        }

        // The handler captures the ids and navRunner so the menu acts on what this call built.
        setToolbarMenu(R.menu.select_view_transient, menuItem -> ItemDetailFragment.this.handleMenuItem(args, itemId, storeId,
                boughtId, navRunner, menuItem));

        final View rval = inflateDialogWithListeners(inflater, container, R.layout.dialog_item_view, true,
                dialogTitle, descText, dismissRunnable, cancelAction);
        // The toolbar menu is read only after inflateDialogWithListeners, and the navigation entry
        // is hidden whenever handleMenuItem would ignore it.
        final Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.findItem(R.id.button_navigation).setVisible(navRunner != null);
        final TextView infoView = rval.findViewById(R.id.item_info);
        if(infoString.length() != 0) {
            // Trimming first lets the loop see a trailing <br/>; e.g. "A<br/>B<br/> " trims to
            // "A<br/>B<br/>" and then becomes "A<br/>B". Since endsWith matched, lastIndexOf finds
            // that final tag.
            String showString = infoString.toString().trim();
            //  Because '<br/>' is only a separator, drop all such elements that occur at the
            //  end of the string.
            final String trailingRunEnd = "<br/>";
            while(showString.endsWith(trailingRunEnd)){
                //  Strip one more element from end and repeat the test.
                showString = showString.substring(0, showString.lastIndexOf(trailingRunEnd)).trim();
            }

            // textSize comes from the item preference or the store and label preference, chosen in
            // the branch above.
            infoView.setTextSize(textSize);

            // Flags 0 is the legacy HTML mode, which renders the <u>, <b> and <br/> tags built
            // above.
            final Spanned htmlText = Html.fromHtml(showString, 0);
            infoView.setText(htmlText);
        } else
            infoView.setVisibility(View.GONE);

        // The image view is only found here; onStart decides whether to show it.
        zoomImage = rval.findViewById(R.id.item_image);

        return rval;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null file from the image store hides the view instead of leaving it empty.
        final ShopImageStore imageStore = new ShopImageStore(getContext(), labelList);
        final File imgFile = imageStore.getFile();

        if(imgFile != null) {
            //  We have an image to set.
            zoomImage.setVisibility(View.VISIBLE);
            zoomImage.loadImage(imgFile);
        } else
            //  No image available.
            zoomImage.setVisibility(View.GONE);
    }
}
