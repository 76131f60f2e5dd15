/*
 * Builds a chooser for sharing plain text and adds SMS apps to it. It queries the activities that
 * handle ACTION_SEND and those that view an "sms:" URI. Each SMS activity not already in the share
 * list is added as an extra initial intent carrying the message as "sms_body". An SMS activity
 * whose package also shares by another activity gets a suffixed label, so the two entries can be
 * told apart.
 */
package com.DorvaNia.rShopping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds share intents
 */
abstract class ShareIntents {

    /**
     * Returns an intent to chooser to Email or SMS.
     *
     * @param  ctx     Context
     * @param  subject Optional subject
     * @param  message Optional message body
     */
    static Intent createShareIntent(final Context ctx, final String subject, final String message) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        if (subject != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TITLE, subject);
        }
        if (message != null)
            share.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser wraps the plain share intent. Extra entries are attached later through
        // EXTRA_INITIAL_INTENTS.
        Intent shareAll = Intent.createChooser(share, ctx.getString(R.string.Prefs_share));

        final PackageManager pManager = ctx.getPackageManager();
        final List<ResolveInfo> appsShare = pManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        final int appsShareSize = appsShare.size();

        final Uri smsUri = Uri.fromParts("sms", "", null);
        final Intent sms = new Intent(Intent.ACTION_VIEW);
        sms.setData(smsUri);
        if (subject != null)
            sms.putExtra(Intent.EXTRA_TITLE, subject);

        final List<ResolveInfo> appsSMS = pManager.queryIntentActivities(sms, PackageManager.MATCH_DEFAULT_ONLY);
        final int appsSMSSize = appsSMS.size();

        final List<Intent> appIntents = new ArrayList<>(appsSMSSize);
        final String labelSuffix = " " + ctx.getString(R.string.SMS_suffix);
        Intent smsApp;
        int q, n;
        for (n = 0; n < appsSMSSize; n++) {
            boolean dupe = false;
            boolean samePackage = false;
            final ResolveInfo appSMS = appsSMS.get(n);
            final ActivityInfo aSMS = appSMS.activityInfo;
            final String packageSMS = aSMS.packageName;
            final String nameSMS = aSMS.name;

            // The inner scan compares package and activity name. An exact match marks a duplicate
            // and stops the scan, while a match on the package alone sets samePackage and keeps
            // looking.
            for (q = 0; q < appsShareSize; q++) {
                ActivityInfo eaShare = appsShare.get(q).activityInfo;
                if (eaShare.packageName.equals(packageSMS)) {
                    if (eaShare.name.equals(nameSMS)) {
                        dupe = true;
                        break;
                    }
                    samePackage = true;
                }
            }
            if (dupe)
                continue;
            final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(smsUri);
            if (message != null)
                smsIntent.putExtra("sms_body", message);
            // Each intent names its component explicitly, so its chooser entry opens that exact
            // activity.
            smsIntent.setComponent(new ComponentName(packageSMS, nameSMS));

            // apps that also appear in the share list get a suffixed label
            smsApp = samePackage ? new LabeledIntent(smsIntent, packageSMS,
                    TextUtils.concat(appSMS.loadLabel(pManager), labelSuffix), appSMS.icon)
                    : smsIntent;
            appIntents.add(smsApp);
        }
        // EXTRA_INITIAL_INTENTS is set only when there is at least one SMS entry to add.
        if (appIntents.size() > 0) {
            Intent[] additional = appIntents.toArray(new Intent[appIntents.size()]);
            shareAll.putExtra(Intent.EXTRA_INITIAL_INTENTS, additional);
        }

        return shareAll;
    }
}
