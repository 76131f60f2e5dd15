package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class WidgetListAdapter extends RemoteViewsService implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final WidgetEntry entries[];
    final int textColor;

    private final IconStyler styler;

    public WidgetListAdapter() {
        context = this;
        styler = new IconStyler(this);
        entries = null;
        textColor = 0;
    }

    WidgetListAdapter(Intent intent, Context source) {
        context = source;
        styler = new IconStyler(source);
        entries = WidgetEntry.fromBundle(intent.getBundleExtra("WLA_EXTRA_ENTRIES"));
        textColor = intent.getIntExtra("WLA_EXTRA_TEXT_COLOR", 0);
    }

    /*-----------------------------------------------------------------------Exposed nested constructs*/

    static class IconStyler {
        private final Context context;

        IconStyler(Context source) {
            context = source;
        }

        private int pickStateIcon() {
            return Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X.isEnabled(context)? R.drawable.price_asc : R.drawable.price_desc;
        }

        int colorForIcon(int kind) {
            int result;
            Resources source = context.getResources();

            switch(kind) {
                case R.drawable.ic_restore_item: {
                    result = source.getColor(R.color.widget_icon_restore, null);
                    break;
                }//case

                case R.drawable.price_desc:
                case R.drawable.price_asc: {
                    result = source.getColor(R.color.widget_icon_state, null);
                    break;
                }//case

                default: {
                    result = source.getColor(R.color.widget_text_primary_bright, null);
                    break;
                }//case
            }//switch

            return result;
        }

        int iconForAction(int state) {
            int choice = R.drawable.empty;
            boolean red = Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context);

            if(red) {
                if (state == 0) {
                    choice = pickStateIcon();
                } else if (state != 2 && Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context)) {
                    choice = R.drawable.ic_restore_item;
                }//if..else
            } else {
                if (state==1) {
                    choice = pickStateIcon();
                } else if (state==2) {
                    choice = R.drawable.ic_restore_item;
                }//if..else
            }//if..else

            return choice;
        }

        int iconForCounts(int availableCount, int basketCount) {
            int result;

            if(basketCount > 0) {
                result = iconForAction(2);
            } else if(availableCount > 0) {
                result = iconForAction(1);
            } else {
                result = iconForAction(0);
            }//if..else

            return result;
        }

        int iconFor(PerStoreRecords.StoreSummary availableSummary, PerStoreRecords.StoreSummary basketSummary) {
            return iconForCounts((availableSummary == null? 0 : availableSummary.itemCount), (basketSummary == null ? 0 : basketSummary.itemCount));
        }
    }

    /*--------------------------------------------------------------------Exposed initialization and processing*/

    /**************************************************************************
     * Constructs and returns a factory object for managing the display of each
     * item in the container view.
     * @param intent The optional parameters for the factory which are
     *               given to the framework as part of the implicit intent to
     *               start this service. This could be static widget parameters,
     *               URIs, or other app-specific flags. Usually, either the
     *               intent extras or intent data are the appropriate
     *               place to store these parameters.
     * @return The factory object that is used to handle the display of each item.
     *************************************************************************/
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListAdapter(intent, context);
    }

    /**************************************************************************
     * Method to determine the number of visible items for all store collections
     * represented by the widget.
     * @return count of visible store names and individual items for all
     *         represented store collections.
     *************************************************************************/
    @Override
    public int getCount() {
        int result = 0;

        if(entries != null) {
            result = entries.length;
            for (WidgetEntry entry : entries) {
                result += entry.countItems(context);
            }//for
        }//if

        return result;
    }

    /**************************************************************************
     * Method to return a unique identifier for a specified list item.
     * @param position Specified position of a row in the list.
     * @return The item identifier associated to the item row.
     *************************************************************************/
    @Override
    public long getItemId(int position) {
        long result = 0;

        if(entries != null) {
            result = position;
        }//if

        return result;
    }

    /**************************************************************************
     * Method to return a loading view to be displayed while the data is being
     * fetched. If null is returned this indicates a default loading view is
     * to be used; which is the case when this method returns null.
     * @return null.
     *************************************************************************/
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /**************************************************************************
     * Method to construct a remote views object from a list item of a specified position.
     * @param position Specified position of a row in the list.
     * @return A RemoteViews object corresponding to the data at the specified position.
     *************************************************************************/
    @Override
    public RemoteViews getViewAt(int position) {
        if(entries == null) {
            return null;
        }//if

        int entryIndex = 0;
        int scanIndex;
        int viewCount;
        ShoppingItem storeItem;

        // Each entry occupies one header row followed by its item rows; scanIndex is -1 for a header row.
        while(true) {
            if(entryIndex < entries.length) {
                scanIndex = position - 1;
                if(scanIndex >= 0) {
                    viewCount = entries[entryIndex].countItems(context);
                    if(viewCount > scanIndex) {
                        break;
                    }//if

                    position = scanIndex - viewCount;
                    ++entryIndex;
                    continue;
                }//if
            }//if

            scanIndex = -1;
            break;
        }//while

        if( entryIndex >= entries.length ) {
            return null;
        }//if

        WidgetEntry rowEntry = entries[entryIndex].load(context);

        int viewResource = R.layout.link_control;
        int iconSize;
        String itemName;
        String summaryText;
        RemoteViews result = new RemoteViews(context.getPackageName(), viewResource);
        Intent intent = new Intent();
        float nameSize;
        float descSize;

        if (scanIndex > -1) {
            result.setViewVisibility(R.id.SUMMARY_ICON_BASKET, View.VISIBLE);
            intent.setAction(Intent.ACTION_VIEW);
            nameSize = Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getTextSize(context, false)-2.0f;
            descSize = Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, false)-2.0f;
            storeItem = rowEntry.queryEntry(context, scanIndex);

            if(storeItem != null) {
                itemName = storeItem.getName();
                if(itemName.trim().isEmpty()) {
                    itemName = context.getString(R.string.unnamed_item);
                }//if

                if(rowEntry.secondary != null) {
                    summaryText = storeItem.formatDescription(false, false, false, false, false);
                } else {
                    summaryText = storeItem.formatDescription(false, true, false, false, false);
                }//if..else

                intent.putExtra("ICAI_ITEM_ID", storeItem.resolveId());

                iconSize = styler.iconForAction(storeItem.getState());
            } else {
                itemName = summaryText = "";
                iconSize = 0;
            }//if..else
        } else {
            result.setViewVisibility(R.id.SUMMARY_ICON_BASKET, View.GONE);
            intent.setAction(Intent.ACTION_EDIT);

            PerStoreRecords.StoreSummary inStock;
            PerStoreRecords.StoreSummary inBasket;

            nameSize = Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE.getTextSize(context, false)-1.0f;
            descSize = Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE.getTextSize(context, false)-1.0f;
            if(rowEntry.secondary != null) {
                inStock = rowEntry.secondary.createItemPager(1);
                inBasket = rowEntry.secondary.createItemPager(2);
                itemName = rowEntry.secondary.getName();
            } else {
                if (rowEntry.primary == null) {
                    return null;
                }//if
                inStock = rowEntry.primary.createPagerSource(1);
                inBasket = rowEntry.primary.createPagerSource(2);
                itemName = rowEntry.primary.getName();
            }//if..else

            summaryText = PerStoreRecords.formatSummary(context, inStock, inBasket, true);
            iconSize = styler.iconFor(inStock, inBasket);

            if(rowEntry.enabled && iconSize != R.drawable.empty) {
                iconSize = 0;
            }//if
        }//if..else

        if(rowEntry.secondary != null) {
            intent.putExtra("ICAI_STORE_UUID", rowEntry.uuid.toString());
        } else {
            intent.putExtra("ICAI_LABEL_UUID", rowEntry.uuid.toString());
        }//if..else

        result.setTextColor(R.id.SUMMARY_TEXT, textColor);
        result.setOnClickFillInIntent(R.id.SUMMARY_TEXT, intent);

        if(summaryText == null || summaryText.isEmpty()) {
            result.setTextViewText(R.id.SUMMARY_TEXT, "");
        } else {
            result.setTextViewText(R.id.SUMMARY_TEXT, " -- ".concat(summaryText));
        }//if..else

        result.setTextViewTextSize(R.id.SUMMARY_TEXT, TypedValue.COMPLEX_UNIT_SP, descSize);

        if(iconSize != 0) {
            result.setImageViewResource(R.id.SUMMARY_SYMBOL, iconSize);
            result.setInt(R.id.SUMMARY_SYMBOL, "setColorFilter", styler.colorForIcon(iconSize));
            result.setViewVisibility(R.id.SUMMARY_SYMBOL, View.VISIBLE);
        } else {
            result.setViewVisibility(R.id.SUMMARY_SYMBOL, View.GONE);
        }//if..else

        result.setOnClickFillInIntent(R.id.SUMMARY_SEPARATOR, intent);
        result.setTextColor(R.id.SUMMARY_LABEL, textColor);
        result.setTextViewText(R.id.SUMMARY_LABEL, itemName);
        result.setOnClickFillInIntent(R.id.SUMMARY_LABEL, intent);

        result.setTextViewTextSize(R.id.SUMMARY_LABEL, TypedValue.COMPLEX_UNIT_SP, nameSize);

        return result;
    }

    /**************************************************************************
     * Method to indicate the number of different view types that are generated
     * by this object.
     * @return Number of different view formats; always 1 as the collection of rows
     *         for the widget list represents a single view format.
     *************************************************************************/
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**************************************************************************
     * Method to indicate whether or not each item in the widget list has a stable identifier.
     * @return Method always returns true to indicate the data set has stable identifiers.
     *************************************************************************/
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**************************************************************************
     * Callback invoked when the backing data for the widget list changes;
     * nothing is done here.
     *************************************************************************/
    @Override
    public void onDataSetChanged() {
        /*not implemented*/
    }
}
