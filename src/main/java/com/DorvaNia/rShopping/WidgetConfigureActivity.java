/*
 * Configures a home-screen widget. The widget id and type come from the launching intent, a list
 * is picked with ShoppingDBListSpinner, and for type 2 the list's entries are shown in a
 * RecyclerView through SearchResultsAdapter, filtered by the ListController search header. The
 * done menu item writes a WidgetStore and returns RESULT_OK with the widget id. The navigation
 * button asks for confirmation before cancelling, and any other exit shows a cancel toast. The
 * chosen list uuid and the entries survive recreation through the saved state.
 */
package com.DorvaNia.rShopping;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Activity to configure a widget on launch.
 * <p>
 * Widget type 1 only needs a list to be picked. Widget type 2 also shows the list's content
 * and lets the user pick entries from it.
 */
abstract class WidgetConfigureActivity extends AppCompatActivity
        implements ConfirmDialogFragment.ConfirmListener {
    private static final String KEY_ENTRIES = "WC".concat(".entries");
    private static final String KEY_LIST_UUID = "WC".concat(".list_uuid");

    private String listUuid;
    private View emptyView;
    private RecyclerView recyclerView;
    private SearchResultsAdapter adapter;
    private ListController labelHelper;
    private Toolbar toolbar;
    /**
     * Must be 1 or 2; any other value finishes the activity.
     */
    private int widgetType;
    private int widgetId;
    /**
     * The picked entries. The same list object is handed to SearchResultsAdapter, and it is
     * cleared whenever another list is chosen.
     */
    private ArrayList entries = new ArrayList<>(4);
    /**
     * Set by updateWidgetAndFinish, so that onPause does not treat a save as a cancel.
     */
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored entries are loaded again with this activity before use.
        if (savedInstanceState != null) {
            entries = savedInstanceState.getParcelableArrayList(KEY_ENTRIES);
            if (entries != null && entries.size() > 0) {
                for (Object o : entries) {
                    ((WidgetEntry) o).load(this);
                }
            }
            listUuid = savedInstanceState.getString(KEY_LIST_UUID);
        } else {
            // A fresh start opens the list uuid stored in RSS_DB_UUID.
            listUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(this);
        }
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        ThemeColors colors = ThemeColors.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure_dark_activity);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            widgetType = extras.getInt("WC_EXTRA_WIDGET_TYPE");
            // finish() does not return here, so the rest of onCreate still runs.
            if (widgetType != 2 && widgetType != 1) {
                finish();
            }
        } else {
            finish();
        }
        labelHelper = new ListController(findViewById(R.id.search_header_dark_layout),
                SearchViews.SearchScope.ST_STORE_LABEL, true, savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);
        toolbar.setTitle(R.string.configure_widget_title);
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                showConfigureDialog(0);
            }
        });
        // Called with null so that the toolbar's own menu is inflated and its item listeners are
        // attached.
        onPrepareOptionsMenu(null);
        TextView successMessage = findViewById(R.id.quiz_result);
        successMessage.setText(widgetType == 1 ? R.string.widget_configure_msg_dark :
                R.string.widget_configure_msg_light);
        successMessage.setTextColor(colors.secondaryTextColor);
        successMessage.setBackgroundColor(colors.accentColor);
        ShoppingDBListSpinner listList = findViewById(R.id.widget_list_picker);
        if (widgetType == 2) {
            findViewById(R.id.list_config_top_divider).setVisibility(View.VISIBLE);
            recyclerView = findViewById(R.id.dialog_recycler_view_outer);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            emptyView = findViewById(R.id.alt_search_text);
            setupList();
        } else {
            // Type 1 has no entry list, so the search header is switched off.
            labelHelper.setActive(false, true);
        }
        // If binding fails, the activity finishes. With exactly one list there is nothing to
        // choose: type 1 saves at once, and type 2 hides the spinner.
        if (!listList.bindList(this, listUuid,(ImageView) findViewById(R.id.widget_list_spinner_icon),
                (s) -> onListSelected(s))) {
            finish();
        } else if (listList.itemCount() == 1) {
            if (widgetType == 1) {
                updateWidgetAndFinish();
            } else if (widgetType == 2) {
                findViewById(R.id.list_spinner).setVisibility(View.GONE);
            }
        }
        // labelHelper is registered as the back-press callback.
        getOnBackPressedDispatcher().addCallback(this, labelHelper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu_dark, menu);
        return true;
    }

    @Override
    protected void onPause() {
        ShortcutRefresher.markBusy(this, false);
        super.onPause();
        // For example, back or swipe-away finishes without updateWidgetAndFinish, so finishing is
        // still false and the cancel toast is shown.
        if (!finishing && isFinishing()) {
            onConfirmed(0);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        // The menu is inflated only while empty, so repeated calls do not add duplicate items.
        if (menu.size() == 0) {
            onCreateOptionsMenu(menu);
        }
        menu.findItem(R.id.config_menu_done).setOnMenuItemClickListener((item) -> onSaveMenuClick(item));
        menu.findItem(R.id.menu_dark_mode).setOnMenuItemClickListener((item) -> onSearchMenuClick(item));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShortcutRefresher.markBusy(this, true);
        if (widgetType == 2 && adapter == null && recyclerView != null) {
            setupList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cursor is closed and the adapter dropped before saving; onResume then rebuilds it
        // through setupList because adapter is null.
        if (adapter != null) {
            adapter.closeCursor();
            labelHelper.removeFilterable(adapter);
            adapter = null;
        }
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        outState.putParcelableArrayList(KEY_ENTRIES, entries);
        SearchViews.saveState(outState, labelHelper);
        outState.putString(KEY_LIST_UUID, listUuid);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        SearchViews.toggleExclusive(labelHelper, null);
        return true;
    }

    @Override
    public void onConfirmed(int dialogId) {
        if (dialogId == 0) {
            finish();
            Toast.makeText(this, R.string.config_cancelled, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupList() {
        if (adapter != null) {
            adapter.closeCursor();
        }
        labelHelper.removeFilterable(adapter);
        recyclerView.setAdapter(adapter = new SearchResultsAdapter(listUuid, entries, emptyView, labelHelper));
        labelHelper.addFilterable(adapter);
    }

    private void updateWidgetAndFinish() {
        // A type 2 widget with no picked entries finishes without setting RESULT_OK.
        if (widgetType == 1 || entries.size() > 0) {
            WidgetStore store = new WidgetStore(this, widgetId, listUuid, entries);
            store.update(this, AppWidgetManager.getInstance(this));
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
        }
        // Set before finish(), so the onPause that follows does not report a cancel.
        finishing = true;
        finish();
    }

    private void showConfigureDialog(int dialogId) {
        DialogFragment d = null;
        // Only dialog id 0 exists; any other id shows nothing.
        if (dialogId == 0) {
            d = ConfirmDialogFragment.newInstance(this, dialogId);
        }
        if (d != null) {
            d.show(getSupportFragmentManager(), "WidgetConfigureDialog".concat(Integer.toString(dialogId)));
        }
    }

    private boolean onSaveMenuClick(MenuItem item) {
        updateWidgetAndFinish();
        return true;
    }

    private boolean onSearchMenuClick(MenuItem item) {
        onSearchRequested();
        return true;
    }

    /**
     * Entries belong to the previous list, so type 2 clears them and rebuilds the adapter; type 1
     * only keeps the new uuid.
     */
    private void onListSelected(String listUuid) {
        this.listUuid = listUuid;
        if (widgetType == 2) {
            entries.clear();
            setupList();
        }
    }
}
