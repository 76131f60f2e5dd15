/*
 * Shows a one-line summary for a store, coloured by the theme and kept current by a content
 * observer on the store's per-store rows and on the label's item links. Each change posts a
 * background job that builds the text from two item pagers, then sets it on the main thread and
 * hides the view when the text is empty.
 */
package com.DorvaNia.rShopping;

import android.database.ContentObserver;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Manages a summary view for a ShoppingLabel and store.
 */
public class LabelSummaryView {

    private final DatabaseSession env;
    private ContentObserver observer;
    private final TextView summaryView;
    /**
     * Null while unbound; refreshAsync checks it, so a change that arrives after unbind does
     * nothing.
     */
    StoreRecord summary;

    LabelSummaryView(DatabaseSession env, View summaryView) {
        this.summaryView = (TextView) summaryView;
        this.env = env;
    }

    private void refreshAsync() {
        if (summary != null) {
            // Copies into finals so the posted job keeps the record it was queued for, even if
            // bind replaces the field meanwhile.
            final StoreRecord edge = summary;
            final TextView ts = summaryView;
            HandlerThreads.post2("grimace carpet origin",
                    () -> computeSummary(edge, ts));
        }
    }

    private static void setVisibleIf(TextView view, boolean visibleIf) {
        if (visibleIf && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else if (!visibleIf && view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private static void setTextAndVisibility(TextView view, String value) {
        setVisibleIf(view, value.length() > 0);
        view.setText(value);
    }

    private static void computeSummary(StoreRecord record, TextView view) {
        PerStoreRecords.StoreSummary pager1 = record.createItemPager(1);
        PerStoreRecords.StoreSummary pager2 = record.createItemPager(2);
        final String summaryText =
                PerStoreRecords.formatSummary(view.getContext(), pager1, pager2, false);
        // This method runs on the background thread, so the view is changed only through the main
        // handler.
        HandlerThreads.mainHandler.post(() -> setTextAndVisibility(view, summaryText));
    }

    /**
     * Binds the summary to a store and to a label's item list.
     */
    void bind(long storeId, long labelId) {
        unbind(); // unregister replaced content observer, if any
        summary = new StoreRecord(env, storeId);
        // A store id of 0 or a disabled status flag registers no observer and hides the view.
        if (storeId != 0 && Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS.isEnabled(env.context)) {
            ThemeColors themeColors = ThemeColors.getOrCreate(env.context);
            summaryView.setBackgroundColor(themeColors.accentColor);
            summaryView.setTextColor(themeColors.secondaryTextColor);
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS_SIZE.getTextSize(env.context, false));
            // construct content observer and refresh summary again
            observer = new BackoffContentObserver() {

                @Override
                void onThrottledChange() {
                    refreshAsync();
                }
            };
            // Calls the observer once by hand, so a first refresh is requested before any real
            // change arrives.
            observer.onChange(true);
            Uri uri = PerStoreTable.tableUriWithId(env.uuid, storeId);
            // Both URIs are registered with descendants included, so a change to either triggers a
            // refresh.
            env.resolver.registerContentObserver(uri, true, observer);
            uri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
            env.resolver.registerContentObserver(uri, true, observer);
        } else {
            setVisibleIf(summaryView, false);
        }
    }

    /**
     * Unregisters the content observer and drops the summary.
     */
    void unbind() {
        if (observer != null) {
            env.resolver.unregisterContentObserver(observer);
            observer = null;
        }
        if (summary != null) {
            summary = null;
        }
    }

}
