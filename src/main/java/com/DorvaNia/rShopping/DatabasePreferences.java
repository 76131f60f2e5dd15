/*
 * Wraps a SharedPreferences.Editor so that edits to a list's settings can be chained on one
 * PreferenceEditor and then written by finish, either blocking or in the background.
 */
package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Set;

/** The settings of one list (Prefs.openEditor). */
final class DatabasePreferences {
    /**
     * No instances are made; the class only holds the nested editor.
     */
    private DatabasePreferences() { }

    /** An editor of a list's settings file; finish writes the edits. */
    static class PreferenceEditor implements SharedPreferences.Editor {
        /**
         * Every put, remove and clear forwards here, and nothing is written until finish, commit
         * or apply runs.
         */
        private final SharedPreferences.Editor editor;

        PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** Writes the edits: at once with now, else in the background. */
        void finish(boolean now) {
            // commit writes before returning, while apply queues the write and returns at once.
            if (now)
                editor.commit();
            else
                editor.apply();
        }

        /**
         * Each override returns this wrapper rather than the inner editor, so a chain of calls can
         * end in finish.
         */
        @Override public PreferenceEditor putString(String key, @Nullable String value) { editor.putString(key, value); return this; }
        @Override public PreferenceEditor putStringSet(String key, @Nullable Set<String> values) { editor.putStringSet(key, values); return this; }
        @Override public PreferenceEditor putInt(String key, int value) { editor.putInt(key, value); return this; }
        @Override public PreferenceEditor putLong(String key, long value) { editor.putLong(key, value); return this; }
        @Override public PreferenceEditor putFloat(String key, float value) { editor.putFloat(key, value); return this; }
        @Override public PreferenceEditor putBoolean(String key, boolean value) { editor.putBoolean(key, value); return this; }
        @Override public PreferenceEditor remove(String key) { editor.remove(key); return this; }
        @Override public PreferenceEditor clear() { editor.clear(); return this; }
        /**
         * Unlike finish, this returns the inner editor's result.
         */
        @Override public boolean commit() { return editor.commit(); }
        @Override public void apply() { editor.apply(); }
    }
}
