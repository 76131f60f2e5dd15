package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Discovers and launches external barcode-scanner apps via scan intents (SCAN_MODE).
 *
 * <p>Two discovery strategies are used:
 * <ol>
 *   <li>Saved scanner: if a scanner was resolved before, its package, class and intent action
 *       are stored in preferences and targeted directly via setClassName().</li>
 *   <li>Action probe: a list of well-known scan actions is tried in order; when exactly one
 *       app resolves, its package, class, label and action are saved.</li>
 * </ol>
 *
 * <p>Callers must implement ScannerHost.
 */
public abstract class BarcodeScanLauncher {

    /**
     * Implemented by the Activity passed to launchScanner. Every callback is reached through a
     * cast, so an Activity that does not implement it fails with ClassCastException.
     */
    interface ScannerHost {
        /**
         * Start a scan with the provided intent.
         *
         * @param intent SCAN_MODE intent.
         */
        void startScan( Intent intent );
        /**
         * More than one scanner app matches the intent.
         */
        void onMultipleScanners();
        /**
         * No scanner app was found.
         */
        void onNoScanner();
    }

    static final String debugScanAction = null;
    /**
     * This is the probe order. The first action that resolves to at least one app ends the search,
     * so earlier entries win when several scanners are installed.
     */
    static final String[] scanActions = new String[] {
        "com.google.zxing.client.android.SCAN",
        "com.android.barcodes.SCAN",
        "com.visionsmarts.pic2shop.SCAN"
    };

    /**
     * Resolve the intent; when exactly one scanner matches, save it if it differs from the saved
     * one and launch it.  When several match, the host lets the user choose.
     *
     * @return true if the host handled the scan request.
     */
    private static boolean tryLaunch( Activity activity, PackageManager manager, Intent intent ) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, which is the
        // category createScanIntent adds.
        List<ResolveInfo> matchingAction = manager.queryIntentActivities( intent,
                                                                          PackageManager.MATCH_DEFAULT_ONLY );
        // No match returns false, so the caller moves on to the next strategy or action.
        if ( matchingAction.isEmpty() ) {
            return false;

        } else if ( matchingAction.size() > 1 ) {
            // Couldn't save multiple scanner applications, user must choose one.
            ( (ScannerHost) activity ).onMultipleScanners();
            // Returning true stops further probing. The host owns the choice, and nothing is saved
            // because no single scanner was chosen.
            return true;

        } else { // only one choice for scanner app
            ResolveInfo selectedScanner = matchingAction.get( 0 );
            String packageName = selectedScanner.activityInfo.applicationInfo.packageName;
            // The package is compared case-insensitively, and preferences are rewritten only when
            // the scanner changes. Saving happens before the launch, so the scanner stays saved
            // even if startScan then throws.
            if ( ! packageName.equalsIgnoreCase(
                    Prefs.FeatureFlag.RSS_BARCODE_SCANNER_PACKAGE.getString( activity ) ) ) {
                BarcodeScanLauncher.saveScanner( activity,
                                                 packageName,
                                                 selectedScanner.activityInfo.name,
                                                 selectedScanner.loadLabel( manager ).toString(),
                                                 intent.getAction() );
            }
            // A SecurityException from startScan is treated like having no scanner: false is
            // returned and the caller keeps trying.
            try {
                ( (ScannerHost) activity ).startScan( intent );
                return true;
            } catch ( SecurityException e ) {
                // fall through to "no scanner available"
            }
        }
        return false;
    }

    /**
     * Try to launch a scanner for the given scan action.
     */
    private static boolean tryAction( Activity activity, PackageManager manager, String action ) {
        Intent intent = createScanIntent( action );
        return tryLaunch( activity, manager, intent );
    }

    /**
     * Try to launch the given scanner component with the given scan action.
     */
    private static boolean tryComponent( Activity activity, PackageManager manager,
                                         String packageName, String scannerClass,
                                         String action ) {
        Intent intent = createScanIntent( action );
        // The component is explicit, so the query resolves only that scanner. If it was
        // uninstalled the list is empty and launchScanner falls back to the action probe.
        intent.setClassName( packageName, scannerClass );
        return tryLaunch( activity, manager, intent );
    }

    /**
     * Build the standard SCAN_MODE intent for the given action.
     * Includes the DEFAULT category and requests product mode.
     */
    static Intent createScanIntent( String action ) {
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "SCAN_MODE", "PRODUCT_MODE" );
        return intent;
    }

    /**
     * Persist scanner metadata (package, class, label, action) so future launches
     * can target the scanner directly via setClassName() instead of probing.
     */
    static void saveScanner( Context context, String packageName, String className, String appName, String action ) {
        SharedPreferences.Editor editor = Prefs.FeatureFlag.RSS_BARCODE_SCANNER_PACKAGE.put( context, packageName );
        Prefs.FeatureFlag.RSS_BARCODE_SCANNER_CLASS.put( editor, className );
        Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME.put( editor, appName );
        Prefs.FeatureFlag.RSS_BARCODE_SCANNER_ACTION.put( editor, action );
        // One editor and one apply(), so the four values are committed together, asynchronously.
        editor.apply();
    }

    /**
     * Launch the best available barcode scanner for the current caller.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>If a debug scan action is configured, try the debug scanner.</li>
     *   <li>If a saved (package, class, action) tuple exists, attempt a direct component launch.</li>
     *   <li>Probe the known action list via tryAction (ZXing, pic2shop, etc.).</li>
     *   <li>If all probes fail, call onNoScanner() on the host.</li>
     * </ol>
     *
     * @param activity caller
     */
    public static void launchScanner( Activity activity ) {
        PackageManager manager = activity.getPackageManager();

        // Debug only
        if ( debugScanAction != null
                && tryAction( activity, manager, "com.DorvaNia.rShopping.DebugScanner.SCAN" ) ) {
            return;
        }

        // If remembered scanner component, try it directly (fastest path).  Scanner may have been removed.
        String packageName = Prefs.FeatureFlag.RSS_BARCODE_SCANNER_PACKAGE.getString( activity );
        // Null and empty both mean no scanner has been saved yet.
        if ( packageName != null && packageName.length() > 0 ) {
            String scannerClass = Prefs.FeatureFlag.RSS_BARCODE_SCANNER_CLASS.getString( activity );
            String action = Prefs.FeatureFlag.RSS_BARCODE_SCANNER_ACTION.getString( activity );
            if ( tryComponent( activity, manager, packageName, scannerClass, action ) ) {
                return;
            }
        }

        // Otherwise, try known actions in order (ZXing, pic2shop, etc.).
        for ( String action : scanActions ) {
            if ( tryAction( activity, manager, action ) ) {
                return;
            }
        }

        // An IllegalStateException from the host is swallowed, so launchScanner never throws from
        // this callback.
        try {
            ( (ScannerHost) activity ).onNoScanner();
        } catch ( IllegalStateException e ) {
            // ignored
        }
    }

    /**
     * Extract the barcode string from a scanner result intent.
     *
     * <p>Tries the standard SCAN_RESULT extra first, then falls back to the BARCODE extra.
     *
     * @param intent scan result data, may be null.
     * @return barcode string, or empty string if not present.
     */
    static String extractScanResult( Intent intent ) {
        String barcode = "";
        if ( intent != null ) {
            barcode = intent.getStringExtra( "SCAN_RESULT" );
            // An empty SCAN_RESULT also falls back to BARCODE. The result is never null.
            if ( barcode == null || barcode.length() == 0 ) {
                barcode = intent.getStringExtra( "BARCODE" );
                if ( barcode == null ) {
                    barcode = "";
                }
            }
        }
        return barcode;
    }

}
