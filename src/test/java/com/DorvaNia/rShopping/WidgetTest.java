/*
 * Robolectric tests for the home-screen widgets and launcher shortcuts. Each widget test binds a
 * widget id through the shadow AppWidgetManager, using provider info read from the receiver's
 * manifest meta-data. It then runs the configure activity with the launcher's configure intent and
 * checks the result code, the stored widget ids and the views the shadow holds for that id. For
 * the detailed widget, the test also runs the list's RemoteViewsFactory and sends a row's fill-in
 * intent to reach ItemChoose. The shortcut test resets the static open count, pauses the only
 * activity and advances the main looper past the rebuild delay.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home-screen widgets and dynamic launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The Robolectric application, used for the package manager, the widget and shortcut services
     * and preferences.
     */
    private Context context;
    /**
     * Gives each test a way to read and add stores and items in the app's database.
     */
    private DatabaseSession session;
    /**
     * The shadow lets a test bind widget ids without a launcher and read back the views the app
     * pushed for each id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The application comes fresh from Robolectric for every test, so each setUp rebuilds the
        // session and shadow against it.
        context = RuntimeEnvironment.getApplication();
        session = new DatabaseSession(context, null);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The current list with its stores and items, as after the first start.
        StoreRecord.getTopStoreId(session);
    }

    /** Work the screens posted to the app's background threads ends within the test. */
    @After
    public void settleBackgroundWork() {
        StartTest.settleBackgroundWork();
    }

    /**
     * Binds a widget of the receiver as the launcher does, with the provider info its manifest
     * meta-data names, and returns the info.
     */
    private AppWidgetProviderInfo bind(int widgetId, Class<?> receiver) throws Exception {
        ComponentName provider = new ComponentName(context, receiver);
        PackageManager pm = context.getPackageManager();
        // The receiver's meta-data entry names the appwidget-provider XML resource, and the
        // assertion below catches a receiver without it.
        XmlResourceParser xml = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        assertNotNull(xml);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        assertEquals("appwidget-provider", xml.getName());
        // getAttributeResourceValue and getAttributeValue find android: attributes only by their
        // namespace URI, not by the prefix.
        String android = "http://schemas.android.com/apk/res/android";
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // A missing initialLayout reads as 0, which the callers' layout assertions would reject.
        info.initialLayout = xml.getAttributeResourceValue(android, "initialLayout", 0);
        info.configure = new ComponentName(context, xml.getAttributeValue(android, "configure"));
        // After this, getViewFor(widgetId) returns whatever RemoteViews the app's widget code
        // pushes for this id.
        widgets.addBoundWidget(widgetId, info);
        return info;
    }

    /**
     * Builds the intent a launcher sends when a widget is added: the provider's configure activity
     * plus the new widget id.
     */
    private static Intent configureIntent(AppWidgetProviderInfo info, int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /**
     * Runs the toolbar's done action through its menu, as a tap would, without needing the menu to
     * be drawn.
     */
    private static void pressDone(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.config_menu_done, 0);
    }

    @Test
    public void overviewWidgetIsConfiguredWithAListAndShowsItsSummary() throws Exception {
        AppWidgetProviderInfo info = bind(41, WidgetReceiverOverview.class);
        assertEquals(WidgetConfigureOverview.class.getName(), info.configure.getClassName());
        assertEquals(R.layout.widget_store_summary, info.initialLayout);

        // The only list is picked at once.
        WidgetConfigureOverview configure = Robolectric.buildActivity(WidgetConfigureOverview.class,
                configureIntent(info, 41)).setup().get();
        // With one list there is nothing to choose, so setup() alone finishes the activity, and
        // the launcher needs RESULT_OK plus the widget id back.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(41, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The view is inflated from the RemoteViews the configure step pushed for id 41.
        View widget = widgets.getViewFor(41);
        assertEquals(Prefs.getListName(context, null), ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.s_summary_description)).getText().length() > 0);
        // The configured id is recorded, so later updates can reach this widget.
        assertArrayEquals(new int[]{41}, WidgetStore.getWidgetIds(context));
    }

    /**
     * The qualifiers give a phone screen of 411 by 891 dp, the size the fully-shown check of the
     * configure list is made for.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void detailedWidgetShowsThePickedStoreWithItsItemsAndOpensItemChoose() throws Exception {
        AppWidgetProviderInfo info = bind(42, WidgetReceiverDetailed.class);
        assertEquals(WidgetConfigureDetailed.class.getName(), info.configure.getClassName());
        assertEquals(R.layout.widget_with_options, info.initialLayout);
        long storeId = StoreRecord.getTopStoreId(session);
        new ShoppingItem(session, "Widget apples", new long[]{storeId}, storeId, 1f, "", "", 0, "", "").resolveId();
        new ShoppingItem(session, "Widget pears", new long[]{storeId}, storeId, 0f, "", "", 0, "", "").resolveId();

        WidgetConfigureDetailed configure = Robolectric.buildActivity(WidgetConfigureDetailed.class,
                configureIntent(info, 42)).setup().get();
        // The list of stores and labels fills the phone's screen below its toolbar.
        RecyclerView rows = configure.findViewById(R.id.dialog_recycler_view_outer);
        // Lets the adapter's posted updates and layout run before the list is measured.
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.fullyShown(rows));
        String storeName = new StoreRecord(session, storeId).getName();
        // Picks the row whose checkbox text equals the top store's name; if none matches, storeRow
        // stays null and the assertion names the store.
        View storeRow = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (storeName.contentEquals(((CheckBox) rows.getChildAt(i).findViewById(R.id.checkBox)).getText()))
                storeRow = rows.getChildAt(i);
        assertNotNull("no row for " + storeName, storeRow);
        storeRow.findViewById(R.id.checkBox).performClick();
        // Show the store's items too, with the box that says so.
        assertTrue(((CheckBox) storeRow.findViewById(R.id.flagBox)).getText().length() > 0);
        storeRow.findViewById(R.id.flagBox).performClick();
        pressDone(configure);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        // The widget's list: the store's header row, then its items.
        ListView list = widgets.getViewFor(42).findViewById(R.id.widget_list);
        ListAdapter rowsAdapter = list.getAdapter();
        assertNotNull(rowsAdapter);
        // The expected count is the header row plus the items counted by countMatchingItems with 1
        // and with 2; for example, two counted items give 3 rows.
        int itemCount = new StoreRecord(session, storeId).countMatchingItems(1, 0)
                + new StoreRecord(session, storeId).countMatchingItems(2, 0);
        assertEquals(1 + itemCount, rowsAdapter.getCount());
        List<String> names = new ArrayList<>();
        // -1 marks the apples row as not found; the check below also needs it after index 0, the
        // header.
        int apples = -1;
        for (int i = 0; i < rowsAdapter.getCount(); i++) {
            View row = rowsAdapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.SUMMARY_LABEL)).getText().toString());
            if (names.get(i).equals("Widget apples"))
                apples = i;
        }
        assertEquals(storeName, names.get(0));
        assertTrue(names.toString(), apples > 0);
        // The store row counts its needed items and totals their price; an item row has its price.
        String price = new Amount(1).formatCurrency(context);
        String summary = ((TextView) rowsAdapter.getView(0, null, list).findViewById(R.id.SUMMARY_TEXT)).getText().toString();
        assertTrue(summary, summary.contains(new StoreRecord(session, storeId).countMatchingItems(1, 0) + " ")
                && summary.contains(price));
        assertTrue(((TextView) rowsAdapter.getView(apples, null, list).findViewById(R.id.SUMMARY_TEXT)).getText().toString().contains(price));

        // Tapping a row's name sends the list's template intent filled in with the row's intent
        // (the launcher's part). The row comes from the widget's own RemoteViewsFactory.
        Intent serviceIntent = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent");
        // The service is built with the same intent the framework's remote adapter holds, reached
        // by reflection, so it serves this widget's list.
        WidgetListAdapter service = Robolectric.buildService(WidgetListAdapter.class, serviceIntent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(serviceIntent);
        // onCreate then onDataSetChanged is the order the framework uses; without the second call
        // the factory would hold no rows to count.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(rowsAdapter.getCount(), factory.getCount());
        Intent fillIn = null;
        // Reads the row's RemoteViews actions by reflection to find the click response set on the
        // label view and take its fill-in intent.
        for (Object action : (List<?>) ReflectionHelpers.getField(factory.getViewAt(apples), "mActions"))
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == R.id.SUMMARY_LABEL)
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
        assertNotNull(fillIn);
        ((PendingIntent) list.getTag()).send(context, 0, fillIn);
        // Sending the template PendingIntent with the fill-in merged starts an activity, which the
        // shadow application records.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ItemChoose.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        ItemChoose choose = Robolectric.buildActivity(ItemChoose.class, started).setup().get();
        // ItemChoose keeps running, so it accepted the merged view intent.
        assertTrue(!choose.isFinishing());
    }

    @Test
    public void detailedWidgetWithNothingPickedIsNotAdded() throws Exception {
        AppWidgetProviderInfo info = bind(43, WidgetReceiverDetailed.class);
        WidgetConfigureDetailed configure = Robolectric.buildActivity(WidgetConfigureDetailed.class,
                configureIntent(info, 43)).setup().get();
        pressDone(configure);
        assertTrue(configure.isFinishing());
        // With no store or label picked, the launcher must get RESULT_CANCELED, and no widget id
        // is stored, so getWidgetIds gives null.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertNull(WidgetStore.getWidgetIds(context));
    }

    @Test
    public void shortcutsAreRebuiltWhenTheLastActivityPauses() {
        // The busy count is static; earlier tests in this JVM may have left activities resumed.
        ReflectionHelpers.setStaticField(ShortcutRefresher.class, "openCount", 0);
        // The launch intent opens StoreLabelChoose; pausing it right after setup drops the open
        // count to zero and starts the rebuild delay.
        StoreLabelChoose lists = Robolectric.buildActivity(StoreLabelChoose.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().pause().get();
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Idling without moving the clock runs only tasks that are already due, so no shortcut
        // exists yet.
        ShadowLooper.idleMainLooper();
        assertEquals(0, manager.getDynamicShortcuts().size());

        // Moving the clock 3.1 s runs the delayed rebuild.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        // At least a list shortcut and a store shortcut, and no more than 5 in all.
        assertTrue(shortcuts.size() >= 2 && shortcuts.size() <= 5);
        String uuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        ShortcutInfo list = null, store = null;
        // The list shortcut is the one whose id is the database uuid; any shortcut that opens
        // ItemChoose is taken as the store one.
        for (ShortcutInfo shortcut : shortcuts)
            if (shortcut.getId().equals(uuid))
                list = shortcut;
            else if (ItemChoose.class.getName().equals(shortcut.getIntent().getComponent().getClassName()))
                store = shortcut;
        assertNotNull(list);
        assertEquals(Prefs.getListName(context, null), list.getShortLabel().toString());
        assertEquals(StoreLabelChoose.class.getName(), list.getIntent().getComponent().getClassName());
        assertNotNull(store);
        assertEquals(new StoreRecord(session, StoreRecord.getTopStoreId(session)).getName(), store.getShortLabel().toString());
        // A store shortcut's id is its store's uuid, and it also carries the database uuid, so it
        // names one store of one list.
        assertEquals(store.getId(), store.getIntent().getStringExtra("ICAI_STORE_UUID"));
        assertEquals(uuid, store.getIntent().getStringExtra("DB_UUID"));
        // Rebuilding the shortcuts also tells the backup manager that data has changed.
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
    }

    /** The detailed widget's list of stores and labels is still there after leaving the screen and coming back. */
    @Test
    public void detailedConfigureListIsKeptAfterGoingToTheBackground() throws Exception {
        AppWidgetProviderInfo info = bind(44, WidgetReceiverDetailed.class);
        org.robolectric.android.controller.ActivityController<WidgetConfigureDetailed> c =
                Robolectric.buildActivity(WidgetConfigureDetailed.class, configureIntent(info, 44)).setup();
        RecyclerView rows = c.get().findViewById(R.id.dialog_recycler_view_outer);
        ShadowLooper.idleMainLooper();
        int shown = rows.getAdapter().getItemCount();
        assertTrue(shown > 0);

        // Restarting keeps the same activity instance, so rows still refers to the shown list, and
        // its item count must survive the saved state.
        c.pause().stop().saveInstanceState(new android.os.Bundle()).restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, rows.getAdapter().getItemCount());
    }
}
