/*
 * An Android Filter that must also supply cursors through ItemCursorAdapter.CursorSource.
 */
package com.DorvaNia.rShopping;

import android.widget.Filter;

abstract class AbstractItemFilter extends Filter implements ItemCursorAdapter.CursorSource {
}
