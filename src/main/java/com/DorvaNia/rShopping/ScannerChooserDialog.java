/*
 * Builds a chooser listing every activity that answers any of the scan actions in
 * BarcodeScanLauncher, and saves the one the user picks. newInstance queries the package manager
 * once per action, collecting four parallel lists (labels, package names, class names, actions)
 * that share indices, and stores them in the dialog arguments. The dialog acts as its own
 * DialogListener: onDialogResult uses the chosen index to save the scanner, then either starts a
 * scan or passes the result to the host activity. getLabel maps a shown label back to its package
 * name through the same indices.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This displays a dialog allowing the user to choose a barcode scanning app.
 */
public class ScannerChooserDialog extends SearchDialog implements SearchDialog.DialogListener
{
    private static final String DPS_ARG_SCAN_AFTER_CHOICE = "DPS_ARG_SCAN_AFTER_CHOICE";
    private static final String DPS_ARG_PACKAGE_NAMES = "DPS_ARG_PACKAGE_NAMES";
    private static final String DPS_ARG_CLASS_NAMES = "DPS_ARG_CLASS_NAMES";
    private static final String DPS_ARG_ACTIONS = "DPS_ARG_ACTIONS";

    private static void addResolveInfos(PackageManager packageManager, String action, ArrayList<String> names,
                                        ArrayList<String> packageNames, ArrayList<String> classNames,
                                        ArrayList<String> actions)
    {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, so they can
        // be started from an implicit intent.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(BarcodeScanLauncher.createScanIntent(action), PackageManager.MATCH_DEFAULT_ONLY);

        if( resolveInfos.isEmpty() )
            return;

        // Counter for duplicate labels; it restarts at 1 for each action, so the first repeat in a
        // call gets the suffix (2).
        int i = 1;

        for( int ai = 0, asize = resolveInfos.size(); ai < asize; ++ai )
        {
            ResolveInfo ri = resolveInfos.get(ai);
            // These three adds happen for every result, before the label is chosen, so the lists
            // stay aligned with names by index.
            packageNames.add(ri.activityInfo.applicationInfo.packageName);
            classNames.add(ri.activityInfo.name);
            actions.add(action);
            // add an increment to differentiate those with same name
            String label = ri.loadLabel(packageManager).toString();

            // Compares case-insensitively against labels already listed, including ones from
            // earlier actions; e.g. a second "Scanner" becomes "Scanner (2)" and a third in the
            // same call becomes "Scanner (3)".
            for( String name : names )
            {
                if( name.equalsIgnoreCase(label) )
                {
                    ++i;
                    label = label + " (" + i + ")";
                    break;
                }
            }

            names.add(label);
        }
    }

    static ScannerChooserDialog newInstance(Activity activity, int menuKeyId, boolean scanAfterChoice)
    {
        ArrayList<String> names = new ArrayList<>(10);
        ArrayList<String> packageNames = new ArrayList<>(10);
        ArrayList<String> classNames = new ArrayList<>(10);
        ArrayList<String> actions = new ArrayList<>(10);
        PackageManager packageManager = activity.getPackageManager();

        for( int ai = 0; ai < BarcodeScanLauncher.scanActions.length; ++ai )
            addResolveInfos(packageManager, BarcodeScanLauncher.scanActions[ai], names, packageNames, classNames, actions);

        Bundle args = SearchDialog.buildArgs(menuKeyId, SearchViews.SearchScope.ST_MISC, activity.getString(R.string.ChooseScanner), null, null,
                -1, names, Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME.getString(activity));
        // The parallel lists go into the arguments so a chosen index can still be resolved after
        // the dialog is recreated.
        args.putBoolean(DPS_ARG_SCAN_AFTER_CHOICE, scanAfterChoice);
        args.putStringArrayList(DPS_ARG_PACKAGE_NAMES, packageNames);
        args.putStringArrayList(DPS_ARG_CLASS_NAMES, classNames);
        args.putStringArrayList(DPS_ARG_ACTIONS, actions);
        ScannerChooserDialog dialog = new ScannerChooserDialog();
        dialog.setArguments(args);
        return( dialog );
    }

    // DialogListener
    @Override
    public boolean matchesFilter(int menuKeyId, DatabaseSession activity, String tag, CharSequence text,
                                 StringMatcher.MatchPredicate predicate)
    {
       return( false );
    }

    @Override
    public int[] getSelectedIndices(int menuKeyId)
    {
        return( null );
    }

    @Override
    public void onDialogDismissed(int menuKeyId)
    {
    }

    @Override
    public void onDialogResult(int menuKeyId, int which, String string)
    {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();

        // A null string is ignored, as is a call made after the dialog has lost its arguments or
        // activity.
        if( string != null && args != null && activity != null )
        {
            List<String> packageNames = args.getStringArrayList(DPS_ARG_PACKAGE_NAMES);
            List<String> classNames = args.getStringArrayList(DPS_ARG_CLASS_NAMES);
            List<String> actions = args.getStringArrayList(DPS_ARG_ACTIONS);

            if( packageNames != null && classNames != null && actions != null )
            {
                // which indexes all three lists, because they were filled in step in
                // addResolveInfos.
                BarcodeScanLauncher.saveScanner(getContext(), packageNames.get(which), classNames.get(which), string, actions.get(which));

                // When the dialog was opened for a scan, scanning starts right away; otherwise the
                // host activity, if it is a DialogListener, gets the same result.
                if( args.getBoolean(DPS_ARG_SCAN_AFTER_CHOICE) )
                    BarcodeScanLauncher.launchScanner(activity);
                else if( activity instanceof DialogListener )
                    ((DialogListener)activity).onDialogResult(menuKeyId, which, string);
            }
        }
    }

    @Override
    public void onMenuItem(int menuKeyId, String string, MenuItem item)
    {
    }

    @Override
    public String getLabel(int menuKeyId, DatabaseSession activity, String selection, CharSequence text)
    {
        Bundle args = getArguments();

        if( args != null )
        {
            List<String> packageNames = args.getStringArrayList(DPS_ARG_PACKAGE_NAMES);
            String[] names = args.getStringArray(KEY_STRINGS);

            // Finds the label case-insensitively and returns the package name at the same index;
            // no match gives null.
            for( int i = 0; i < names.length; ++i )
            {
                if( names[i].equalsIgnoreCase(selection) )
                    return( packageNames.get(i) );
            }
        }

        return( null );
    }
}
