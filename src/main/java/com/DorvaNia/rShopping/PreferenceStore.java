/*
 * Wraps a SharedPreferences so that every call passes straight through to it, and adds two things:
 * doubles saved as the 64 bits of a long, and an editor whose apply() becomes a synchronous
 * commit() while the static switch is off. Prefs.getPrefs hands out one of these, and edit()
 * always returns the wrapping Editor, so code that edits through the store gets both additions.
 * The switch is static, so setFlag affects the editors of every instance, including editors that
 * are already open.
 */
package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * The app-wide settings (Prefs.getPrefs): SharedPreferences that also keep doubles, and whose
 * editor writes at once while setFlag(false) is in force (before the process is ended).
 */
class PreferenceStore implements SharedPreferences {
    /**
     * Shared by all stores and all their editors. It is read at each apply() call, not when the
     * editor is made, so changing it after edit() still changes what that editor's apply() does.
     */
    private static boolean applyLater = true;
    private final SharedPreferences prefs;

    PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** With false, apply() writes synchronously like commit(). */
    static void setFlag(boolean later) {
        applyLater = later;
    }

    /** A double is kept as the bits of a long. A missing key gives defValue, or 0 when that is null. */
    double getDouble(String key, Double defValue) {
        // contains() is checked first because getLong's own default is a long, not a double. A
        // stored key is read as raw long bits and turned back into a double, so 2.5 written by
        // putDouble reads back as exactly 2.5. The key must hold a long, which is what putDouble
        // writes.
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : defValue != null ? defValue : 0;
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Nullable @Override public String getString(String key, @Nullable String defValue) { return prefs.getString(key, defValue); }
    @Nullable @Override public Set<String> getStringSet(String key, @Nullable Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    /**
     * Each call builds a new wrapper around a new underlying editor, so the put methods below and
     * apply() always go through the Editor class here.
     */
    @Override public Editor edit() { return new Editor(prefs.edit()); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.unregisterOnSharedPreferenceChangeListener(listener); }

    static class Editor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * Raw bits keep the exact value, including NaN bit patterns, and getDouble reverses the
         * conversion with longBitsToDouble.
         */
        Editor putDouble(String key, double value) {
            editor.putLong(key, Double.doubleToRawLongBits(value));
            return this;
        }

        @Override public Editor putString(String key, @Nullable String value) { editor.putString(key, value); return this; }
        @Override public Editor putStringSet(String key, @Nullable Set<String> values) { editor.putStringSet(key, values); return this; }
        @Override public Editor putInt(String key, int value) { editor.putInt(key, value); return this; }
        @Override public Editor putLong(String key, long value) { editor.putLong(key, value); return this; }
        @Override public Editor putFloat(String key, float value) { editor.putFloat(key, value); return this; }
        @Override public Editor putBoolean(String key, boolean value) { editor.putBoolean(key, value); return this; }
        @Override public Editor remove(String key) { editor.remove(key); return this; }
        @Override public Editor clear() { editor.clear(); return this; }
        /**
         * Always synchronous and returns the result of the write, whatever applyLater holds.
         */
        @Override public boolean commit() { return editor.commit(); }

        @Override
        public void apply() {
            // With applyLater true, the write is queued in the background and apply() returns at
            // once. With false, the write is committed on this thread before apply() returns, and
            // the result of commit() is dropped.
            if (applyLater)
                editor.apply();
            else
                editor.commit();
        }
    }
}
