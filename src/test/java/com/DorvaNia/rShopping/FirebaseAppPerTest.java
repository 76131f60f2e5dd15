package com.DorvaNia.rShopping;

import com.google.firebase.FirebaseApp;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each Robolectric test starts the app as a new process (a new Application), but FirebaseApp keeps
 * its apps in a static map of the test JVM. Before each test's application is made, this forgets
 * them, so its onCreate initialises a default app of its own (registered in META-INF/services).
 */
public class FirebaseAppPerTest implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        FirebaseApp.clearInstancesForTest();
    }
}
