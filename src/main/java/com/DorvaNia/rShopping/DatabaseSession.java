/*
 * Groups three final values for database calls; the two shorter constructors fill in what is
 * missing, the resolver from the context and the UUID from the RSS_DB_UUID preference, and all end
 * in the three-argument constructor.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Holds the context, content resolver and database UUID used for database access.
 */
class DatabaseSession {
    final String uuid;
    final Context context;
    final ContentResolver resolver;

    DatabaseSession(Context context, String uuid) {
        this(context, context.getContentResolver(), uuid);
    }

    DatabaseSession(Context context, ContentResolver resolver, String uuid) {
        this.context = context;
        this.resolver = resolver;
        this.uuid = uuid;
    }


    DatabaseSession(Context context) {
        this(context, Prefs.FeatureFlag.RSS_DB_UUID.getString(context));
    }
}
