/*
 * Builds content URIs for files through AndroidX FileProvider, with the app's package name plus
 * ".provider" as the authority. A file the provider rejects yields null instead of an exception.
 * getShareUri falls back to another entry whose name compares equal when the chosen entry's file
 * cannot be mapped.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class FileUriHelper {
    private static String getAuthority(Context context) {
        return context.getPackageName().concat(".provider");
    }

    static Uri getUriForFile(Context context, File file) {
        String authority = getAuthority(context);
        try {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, which ends here as a null result.
            return FileProvider.getUriForFile(context, authority, file);
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    static Uri getShareUri(Context context, FileEntry entry, FileEntry[] entries) {
        String authority = getAuthority(context);
        try {
            return FileProvider.getUriForFile(context, authority, entry.file);
        } catch (IllegalArgumentException ignored) {
        } catch (NullPointerException ignored) {
            return null;
        }
        // The fallback needs more than one entry; it skips the same object by identity and returns
        // the first name-equal entry whose file maps, or null if none does.
        if (entries != null && entries.length > 1) {
            for (FileEntry e : entries) {
                if (entry != e) {
                    if (entry.compareByName(e) == 0) {
                        try {
                            return FileProvider.getUriForFile(context, authority, e.file);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }
}
