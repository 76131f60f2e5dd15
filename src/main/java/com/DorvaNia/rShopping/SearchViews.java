/*
 * Provides a back-press callback that also drives a search text field: edits are debounced and
 * then pushed as the filter string to every registered Filterable. The text typed for each
 * SearchScope is kept in a static map shared by all instances, together with the time of the last
 * search. A new non-standalone view restores that text when its first Filterable is added.
 * Subclasses supply activation and bundle saving, and the static helpers apply these across
 * several views, for instance to keep two searches mutually exclusive.
 */
package com.DorvaNia.rShopping;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shared base for search text inputs that filter attached {@link Filterable}s. */
abstract class SearchViews extends OnBackPressedCallback {

    /**
     * Order matters: getStickyText falls back to ST_ITEMS only for scopes ordered before
     * ST_PREFERENCES, and saveState builds its bundle keys from ordinals.
     */
    enum SearchScope {
        ST_ITEMS,
        ST_STORE_LABEL,
        ST_SIZE,
        ST_AISLE,
        ST_GROUP,
        ST_PREFERENCES,
        ST_MISC
    }

    /**
     * Maps SearchScope to the last CharSequence typed under it; the map is shared across instances
     * and cleared as a whole once it expires.
     */
    private static final Map stickyTexts = new HashMap(SearchScope.values().length);
    /**
     * Milliseconds since the epoch, set by markSearchTime; getStickyText measures the one-minute
     * expiry from it.
     */
    private static long lastSearchTime;

    protected final boolean standalone;
    protected final SearchScope scope;
    final EditText editText;

    /**
     * Makes sure the sticky text is restored only on the first addFilterableForced call of this
     * instance.
     */
    private boolean initialTextApplied;
    private final TextWatcher textWatcher = new TextWatcher() {
        private final Runnable filterTask = () -> {runFilter();};

        private void runFilter() {
            applyFilter();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Removing the pending task before posting it again means that a fast burst of
            // keystrokes leads to a single applyFilter, 17 ms after the last change.
            if (editText != null) {
                editText.removeCallbacks(filterTask);
                // Debounce filtering briefly while the text is changing.
                editText.postDelayed(filterTask, 17);
            }
            // Recorded on every change, even without an EditText, so other views of the same scope
            // can restore it.
            stickyTexts.put(scope, s);
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
    };

    protected SearchViews(EditText text, SearchScope _scope, boolean isStandalone) {
        // The back callback starts disabled; handleOnBackPressed disables it again after each back
        // press.
        super(false);
        standalone = isStandalone;
        scope = _scope;
        editText = text;
        if (text != null) {
            // Attaching is posted to the view's queue, and reattachListener removes the watcher
            // first, so it is never registered twice.
            editText.post(this::reattachListener);
            if (!isStandalone) {
                ThemeColors.getOrCreate(text.getContext()).applyToEditTexts(text);
            }
        }
    }

    /**
     * Holds no duplicates or nulls, because addFilterableForced rejects both.
     */
    private final List filterables = new ArrayList(15);

    protected abstract void setActive(boolean active, boolean silent);
    protected abstract boolean isActive();

    protected abstract void saveToBundle(Bundle outState);

    /**
     * The other view is turned off only when v is being activated and the other is active at that
     * moment; for example, toggleExclusive(a, b) with a off and b on leaves a on and b off.
     */
    static void activateExclusively(SearchViews v, boolean active, boolean silent,
                                      SearchViews exclusiveOf) {
        v.setActive(active, silent);
        if (active && exclusiveOf != null && exclusiveOf.isActive()) {
            exclusiveOf.setActive(false, silent);
        }
    }

    /**
     * A null array, or null entries in it, are skipped; an empty set gives false.
     */
    static boolean anyActive(SearchViews... set) {
        if (set != null) {
            for (SearchViews s : set) {
                if (s != null && s.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each sticky text is stored under its scope's ordinal, so ST_SIZE goes under
     * "SUI.sticky_text.2"; after that every non-null view saves its own state.
     */
    static void saveState(Bundle outState, SearchViews... others) {
        outState.putLong("SUI.search_initiated_time", lastSearchTime);
        Set stickySet = stickyTexts.keySet();
        SearchViews.SearchScope []scopes =
                (SearchViews.SearchScope[])stickySet.toArray(new SearchViews.SearchScope[0]);
        for (SearchViews.SearchScope scope : scopes) {
            outState.putCharSequence("SUI.sticky_text." + Integer.toString(scope.ordinal()),
                    (CharSequence) stickyTexts.get(scope));
        }
        if (others != null)
            for (SearchViews o : others)
                if (o != null)
                    o.saveToBundle(outState);
    }

    static void toggle(SearchViews view) {
        activateExclusively(view, !view.isActive(), false, null);
    }

    static void toggleExclusive(SearchViews view, SearchViews exclusiveOf) {
        activateExclusively(view, !view.isActive(), false, exclusiveOf);
    }

    /**
     * Also called from getStickyText and removeFilterable, which restarts the one-minute window.
     */
    protected static void markSearchTime() {
        lastSearchTime = System.currentTimeMillis();
    }

    private void reattachListener() {
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
    }

    static void deactivateAll(SearchViews... set) {
        if (set != null) {
            for (SearchViews s : set) {
                if (s != null) {
                    s.setActive(false, false);
                }
            }
        }
    }

    /**
     * If fromScope has no text, toScope is set to null, which getStickyText treats the same as no
     * entry.
     */
    static void copyStickyText(SearchScope fromScope, SearchScope toScope) {
        stickyTexts.put(toScope, stickyTexts.get(fromScope));
    }

    static void selectAllActive(SearchViews... set) {
        if (set != null) {
            for (SearchViews s : set) {
                if (s != null) {
                    if (s.isActive()) {
                        s.editText.selectAll();
                    }
                }
            }
        }
    }

    void clearText() {
        // The watcher is detached while the text is cleared, so no debounced run is queued and the
        // stored sticky text stays as it was; the filter with "" then runs right away.
        editText.removeTextChangedListener(textWatcher);
        editText.setText("");
        editText.addTextChangedListener(textWatcher);
        applyFilter();
    }

    String getStickyText() {
        // Remembered texts expire one minute after the last search.
        if (lastSearchTime + 1000 * 60 * 1 < System.currentTimeMillis())
            stickyTexts.clear();

        CharSequence t = (CharSequence)stickyTexts.get(scope);
        // Scopes from ST_ITEMS to ST_GROUP fall back to the items text, while ST_PREFERENCES and
        // ST_MISC do not; reading the text also restarts the expiry window.
        if (t == null && scope.ordinal() < SearchScope.ST_PREFERENCES.ordinal())
            t = (CharSequence)stickyTexts.get(SearchScope.ST_ITEMS);
        markSearchTime();
        return t == null ? "" : t.toString();
    }

    void clearStickyText() {
        stickyTexts.remove(scope);
    }

    /**
     * Deactivates the search if it is active, then calls setEnabled(false).
     */
    @Override
    public void handleOnBackPressed() {
        if (isActive()) {
            setActive(false, false);
        }
        setEnabled(false);
    }

    /**
     * Filters right away only when the field already holds text.
     */
    void addFilterable(Filterable filterable) {
        addFilterableForced(filterable, false);
    }

    void addFilterableForced(Filterable filterable, boolean applyAnyway) {
        if (filterable == null || filterables.contains(filterable)) {
            return;
        }
        filterables.add(filterable);
        // The first call on a non-standalone view restores the sticky text, focuses the field and
        // shows the keyboard; if the sticky text is empty, nothing is filtered, even when
        // applyAnyway is set.
        if (!standalone && !initialTextApplied) {
            initialTextApplied = true;
            String text = getStickyText();
            if (text.length() > 0) {
                editText.setText(text);
                editText.selectAll();
                editText.requestFocus();
                KeyboardUtils.showKeyboard(editText.getContext(), editText);
                applyFilter();
            }
        } else {
            String text = getText();
            if (applyAnyway || text.length() > 0) {
                // Filters every registered Filterable again, not only the one just added.
                applyFilter();
            }
        }
    }

    void removeFilterable(Filterable filterable) {
        if (filterable != null) {
            filterables.remove(filterable);
            // Marking the time keeps the sticky texts from expiring while views are being torn
            // down and rebuilt.
            markSearchTime();
        }
    }


    String getText() {
        return editText == null ? "" : editText.getText().toString();
    }

    void applyFilter() {
        String t = getText();
        // Every filter gets the same current text in insertion order, and Filterables with no
        // Filter are skipped; Filter.filter does its work asynchronously.
        for (Filterable filterable : (List<Filterable>) filterables) {
            Filter filter = filterable.getFilter();
            if (filter != null)
                filter.filter(t);
        }
    }
}
