/*
 * A spinner that lists shopping lists from the list provider, showing each list's name and tagging
 * each row view with that list's uuid. bindList replaces the adapter and its cursor, preselects a
 * list by uuid and forwards the tag of the chosen row to the listener. A separate arrow image
 * opens the drop-down.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

// Spinner for selecting a shopping list.

public class ShoppingDBListSpinner extends AppCompatSpinner {

    public ShoppingDBListSpinner( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }                                                       

    interface OnListSelectedListener {      // Callback when item selected, reports uuid of list.
        void onSelected( String uuid );
    }

    private String selectedValue;           // Currently selected list uuid.

    /**
     * Column order matters: index 0 is the uuid read by bindView, getItemId and indexOfValue,
     * index 1 is the displayed name, and _id is required by the cursor adapter.
     */
    private static final String[] LIST_PROJECTION = new String[] {
            "UUID",                             // 0
            "list_name",                        // 1
            "_id",                              // 2


    };

    private static final String[] DISPLAY_COLUMNS = new String[] {
            LIST_PROJECTION[ 1 ]
    };
    private static final int[] DISPLAY_VIEW_IDS = new int[] {
            android.R.id.text1
    };

    // Adapter over the list rows, each view is tagged with its list uuid.

    private static class DBListAdapter extends android.widget.SimpleCursorAdapter {

        DBListAdapter( DatabaseSession use ) {
            // The cursor comes from the list provider URI for the session's uuid and belongs to
            // the adapter, which closes it when changeCursor replaces it.
            super( use.context, android.R.layout.simple_spinner_item,
                    use.resolver.query( ListCursorProvider.buildListUri( use.uuid, null ),
                            LIST_PROJECTION, null, null, null ),
                    DISPLAY_COLUMNS, DISPLAY_VIEW_IDS, 0 );
            setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        }

        @Override
        public void bindView(View view, Context mContext, Cursor cursor ) {
            super.bindView( view, mContext, cursor );
            // The tag carries the list uuid to onItemSelected in bindList.
            view.setTag( cursor.getString( 0 ) );
        }

        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent ) {
            View view = super.getDropDownView( position, convertView, parent );
            // Drop-down rows use the theme's background color.
            view.setBackgroundColor( ThemeColors.getOrCreate( view.getContext() ).backgroundColor );
            return view;
        }

        @Override
        public long getItemId( int position ) {
            Cursor dbCursor = getCursor();
            if ( dbCursor != null && dbCursor.moveToPosition( position ) ) {
                // Ids come from the hash of the uuid string rather than from _id; 0 is returned
                // when the cursor is missing or the position is out of range.
                return dbCursor.getString( 0 ).hashCode();
            }
            return 0;
        }

        int indexOfValue( Cursor useCursor, String uuid ) {
            if ( useCursor == null || uuid == null ) return -1;
            // A linear scan that moves the cursor; returns -1 when uuid is null or absent.
            for ( int i = 0; i < useCursor.getCount(); ++i )
                if ( useCursor.moveToPosition( i ) && uuid.equals( useCursor.getString( 0 ) ) ) return i;
            return -1;
        }

        int indexOfSelected( String uuid ) {
            return indexOfValue( getCursor(), uuid );
        }
    }

    /** Bind spinner to adapter, false if not available. */

    boolean bindList( Context context, String setSelected, ImageView ivDropDown, final OnListSelectedListener listener ) {
        // Releases the previous adapter's cursor before a new one is queried.
        if ( getAdapter() instanceof DBListAdapter ) ( ( DBListAdapter ) getAdapter() ).changeCursor( null );
        DBListAdapter adapter = new DBListAdapter( new DatabaseSession( context, null ) );
        setAdapter( adapter );

        // With no lists, the cursor is closed at once and no listener or selection is set.
        if ( adapter.getCount() == 0 ) { adapter.changeCursor( null ); return false; }
        if ( listener != null ) setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                // A null tag keeps the previous selectedValue, and that value is still reported.
                if ( view == null ) return;
                if ( view.getTag() != null )
                    selectedValue = ( String ) view.getTag();
                listener.onSelected( selectedValue );
            }
            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
            }
        } );
        // Preset so the listener reports the requested uuid if the selected row has no tag; an
        // unknown uuid means no selection is applied.
        selectedValue = setSelected;
        int targetIndex = adapter.indexOfSelected( setSelected );
        if ( targetIndex != -1 ) setSelection( targetIndex );

        ShoppingDBListSpinner mSpinener = this;
        // Clicking the arrow image triggers the spinner's own click, which opens the drop-down.
        ivDropDown.setOnClickListener( view -> mSpinener.onViewClicked( view ) );
        ivDropDown.setImageTintList( ThemeColors.getOrCreate( context ).textColorState );
        ivDropDown.setAlpha( 0.6f );

        return true;
    }

    /** Activate drop down. */

    private void onViewClicked( View view ) {
        performClick();
    }

    /** Number of lists. */

    int itemCount() {
        // Reads the current adapter, so bindList must have run first.
        return getAdapter().getCount();
    }

}
