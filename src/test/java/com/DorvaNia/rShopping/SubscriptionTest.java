package com.DorvaNia.rShopping;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The application, the subscription state machine on the billing stand-in, markBusy. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** Records the codes the repository hands to a subscriber. */
    static class Codes implements SubscriptionBilling.SubStateListener {
        final List<Integer> seen = new ArrayList<>();

        @Override
        public String getKey() {
            return "test";
        }

        @Override
        public void onState(SubscriptionBilling.SubState subState) {
            seen.add(subState.getCode());
        }

        int last() {
            return seen.isEmpty() ? 0 : seen.get(seen.size() - 1);
        }
    }

    @Before
    public void setUp() {
        // Activities of earlier tests in this JVM may have left the busy count up.
        ReflectionHelpers.setStaticField(ShortcutRefresher.class, "openCount", 0);
    }

    @After
    public void tearDown() {
        TestBilling.reset();
    }

    private static Codes listen() {
        Codes codes = new Codes();
        ShopWithApplication.getRepository().subscribe(codes);
        return codes;
    }

    private static void settle() {
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static SettingViewHolder row(RecyclerView rv, Prefs.FeatureFlag key) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            SettingViewHolder h = (SettingViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.getItem() == key)
                return h;
        }
        throw new AssertionError("no row " + key);
    }

    private static String subtitle(View row) {
        return ((android.widget.TextView) row.findViewById(R.id.Setting_Subtitle)).getText().toString();
    }

    /**
     * The ShopWith settings page with ShopWith on: its resume marks the app busy, which starts
     * billing; the stand-in answers "not subscribed" (200), shown in the billing row once signed
     * in (before, the row ignores it); pressing the row starts the purchase flow, which ends
     * unpaid. The pause ends the busy mark 3.1 s later.
     */
    @Test
    public void settingsShowNotSubscribedAndPurchaseStaysUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ShopWithApplication);
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        TestBilling.countFlows();
        Intent intent = new Intent(app, PreferencesActivity.class).putExtra("PA_EXTRA_SHOP_WITH_PAGE", true);
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        Codes codes = listen();
        settle();
        assertEquals(Integer.valueOf(200), codes.seen.get(0));
        assertTrue(ShortcutRefresher.isBusy());

        Fragment f = c.get().getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView rv = f.getView().findViewById(R.id.recycler);
        assertEquals(app.getString(R.string.firebase_subscription_name),
                subtitle(row(rv, Prefs.FeatureFlag.RSS_SW_BILLING_STATUS).itemView));
        // The sign-in runs in Google's activity, over this screen.
        c.pause();
        CloudTest.signIn(c.get(), "ann", "ann@example.com", "Ann");
        c.resume();
        settle();
        View billing = row(rv, Prefs.FeatureFlag.RSS_SW_BILLING_STATUS).itemView;
        assertEquals(app.getString(R.string.sub_none), subtitle(billing));
        billing.findViewById(R.id.SettingsLayout).performClick();
        settle();
        assertEquals(1, TestBilling.flowsLaunched);
        assertFalse(codes.seen.contains(300));
        assertEquals(200, codes.last());

        c.pause();
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertFalse(ShortcutRefresher.isBusy());
        c.stop().destroy();
    }

    /**
     * Connection answers as the code sorts them: 5 is an error (100 with the library's code), 3
     * leaves billing pending (50); the next good connection clears the pending state and the query
     * gives 200, so a new subscriber hears only 200.
     */
    @Test
    public void errorAndPendingAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        TestBilling.connectAnswers(5, 3);
        SubscriptionBilling billing = ShopWithApplication.getRepository();
        Codes codes = listen();
        assertTrue(billing.initBilling());
        settle();
        assertEquals(100, codes.last());
        final String[] text = new String[1];
        billing.subscribe(new Codes() {
            @Override
            public void onState(SubscriptionBilling.SubState subState) {
                text[0] = subState.getMessage(app);
            }
        });
        settle();
        assertTrue(text[0], text[0].contains("error #5"));

        billing.initBilling();
        settle();
        assertEquals(50, codes.last());

        billing.initBilling();
        settle();
        assertEquals(200, codes.last());
        Codes late = listen();
        settle();
        assertEquals(java.util.Collections.singletonList(200), late.seen);
    }

    /** A test-only paid answer (an owned subscription) gives 300; ShopWith off starts nothing. */
    @Test
    public void paidAnswerGives300() {
        Application app = RuntimeEnvironment.getApplication();
        TestBilling.paid();
        SubscriptionBilling billing = ShopWithApplication.getRepository();
        Codes codes = listen();
        assertFalse(billing.initBilling());
        settle();
        assertTrue(codes.seen.isEmpty());

        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        assertTrue(billing.initBilling());
        settle();
        assertEquals(300, codes.last());
    }
}
