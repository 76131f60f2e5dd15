/*
 * Checks and lists the runtime permissions for location, activity recognition and notifications,
 * taking the running API level into account. Each has-check returns false when the permission
 * check throws.
 */
package com.DorvaNia.rShopping;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

abstract class LocationPermissions {

    static boolean hasActivityRecognitionPermission( Context context ) {
        boolean matched = false;
        try {
            // Before API 29 the permission is reported as granted without any check.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || androidx.core.content.ContextCompat.checkSelfPermission( context, Manifest.permission.ACTIVITY_RECOGNITION )
                    == PackageManager.PERMISSION_GRANTED ) {
                matched = true;
            }
        } catch ( Throwable e ) {
            // Ignore
        }
        return matched;
    }

    static boolean hasLocationPermissions( Context context ) {
        boolean matched = false;
        try {
            boolean fineLocation = androidx.core.content.ContextCompat.checkSelfPermission( context,
                    Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED; // location in use
            // From API 29 on, fine location, background location and activity recognition must all
            // be granted; before that, fine location alone decides.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                matched = fineLocation
                        && androidx.core.content.ContextCompat.checkSelfPermission( context,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION )
                                == PackageManager.PERMISSION_GRANTED // set to "allow all the time"
                        && androidx.core.content.ContextCompat.checkSelfPermission( context,
                                Manifest.permission.ACTIVITY_RECOGNITION )
                                == PackageManager.PERMISSION_GRANTED;
            } else {
                matched = fineLocation;
            }
        } catch ( Throwable e ) {
            // Ignore
        }
        return matched;
    }

    static String[] getLocationPermissions() {
        ArrayList<String> permission = new ArrayList<>( 3 );
        // The list depends on the API level. Below 29 it is fine location only; at exactly 29 it
        // is fine location, activity recognition and background location; above 29 it is activity
        // recognition only. The capacity of 3 fits the largest case.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ) {
            permission.add( Manifest.permission.ACCESS_FINE_LOCATION );
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            permission.add( Manifest.permission.ACTIVITY_RECOGNITION );
        }
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ) {
            permission.add( Manifest.permission.ACCESS_BACKGROUND_LOCATION );
        }
        return permission.toArray( new String[0] );
    }

    static String[] getNotificationPermissions() {
        return new String[] { Manifest.permission.POST_NOTIFICATIONS };
    }

    static boolean hasNotificationPermission( Context context ) {
        boolean matched = false;
        try {
            // Before API 33 no runtime notification permission is checked, and true is returned.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || androidx.core.content.ContextCompat.checkSelfPermission( context, getNotificationPermissions()[0] )
                    == PackageManager.PERMISSION_GRANTED ) {
                matched = true;
            }
        } catch ( Throwable e ) {
            // Ignore
        }
        return matched;
    }

}
