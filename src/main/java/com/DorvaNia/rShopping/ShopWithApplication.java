/*
 * Initializes Firebase at startup and holds app-wide objects: a billing repository created on
 * first request, a permission listener slot that is set and read through any context, and a small
 * map.
 */
package com.DorvaNia.rShopping;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

/**
 * Application object.
 */

public class ShopWithApplication extends Application {

    /**
     * Created on first use.
     */

    private SubscriptionBilling purchaseRepository;

    /**
     * Reaches the application through the default FirebaseAuth app's context, so Firebase must
     * already be initialized; the repository is created once and then reused.
     */
    static SubscriptionBilling getRepository() {
        ShopWithApplication app = ( ShopWithApplication ) FirebaseAuth.getInstance().getApp().getApplicationContext();
        if ( app.purchaseRepository == null ) {
            app.purchaseRepository = new SubscriptionBilling( app );
        }
        return app.purchaseRepository;
    }

    private PermissionSyncListener permissionStore;

    static PermissionSyncListener getStore( Context context ) {
        // Returns null when the application context is not this class; setStore uses the same
        // check and returns null when it cannot store.
        if ( context.getApplicationContext() instanceof ShopWithApplication ) {
            return ( ( ShopWithApplication ) context.getApplicationContext() ).permissionStore;
        }
        return null;
    }

    static PermissionSyncListener setStore( Context context, PermissionSyncListener t ) {
        if ( context.getApplicationContext() instanceof ShopWithApplication ) {
            ( ( ShopWithApplication ) context.getApplicationContext() ).permissionStore = t;
            return t;
        }
        return null;
    }

    final Map cache = new HashMap( 15 );

    @Override
    public void onCreate() {
        // If resources are missing, the process is ended before any setup runs.
        if ( getResources() == null ) android.os.Process.killProcess( android.os.Process.myPid() );
        super.onCreate();
        FirebaseApp.initializeApp( this );
    }

}
