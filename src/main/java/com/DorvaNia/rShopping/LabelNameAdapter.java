/*
 * Fills the adapter with the label_name column of each row queryLabelCursor returns for label_id,
 * in cursor order; a null or empty cursor leaves it empty, and a non-null cursor is closed after
 * reading.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.widget.ArrayAdapter;

public class LabelNameAdapter extends ArrayAdapter<String>
{
    public LabelNameAdapter (long label_id, DatabaseSession db, int layout)
    {
        super (db.context, layout);

        ItemLabelSet lset = new ItemLabelSet (db);
        Cursor c = lset.queryLabelCursor (label_id, false);
        if (c != null) {
            if (c.moveToFirst()) {
                int name_col_no = c.getColumnIndexOrThrow("label_name");
                do {
                    add (c.getString (name_col_no));
                } while (c.moveToNext());
            }
            c.close();
        }
    }
}
