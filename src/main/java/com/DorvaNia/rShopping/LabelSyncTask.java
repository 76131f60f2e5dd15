package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

/**
 * Preference write step that loads a label, with this task as callback.
 */
class LabelSyncTask
    extends ChainedPreferenceWrite
{
    private final ShoppingLabel label;

    /**
     * Creates a new Label sync task from the given editor and label.
     * @param editor Editor to write into.
     * @param label Label to load data from.
     */
    LabelSyncTask( SharedPreferences.Editor editor, ShoppingLabel label )
    {
        // The label's table is passed to the chained write, and the label itself is kept for
        // runStep.
        super( editor, label.getTable() );
        this.label = label;
    }

    /**
     * Loads the label with this task as the callback object.
     */
    @Override
    void runStep()
    {
        this.label.loadInfo( this );
    }
}
