package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** List adapter showing the items whose names match a filter text. */

class ItemSearchAdapter extends RecyclerView.Adapter implements Filterable {
  /** The database the items are read from. */
  private final DatabaseSession context;
  private final ItemsSectionFragment listener;
  private final RecyclerView recyclerView;

  /** Current results; closed when replaced. */
  private Cursor cursor;

  /** -1 until the column indices are known. */
  private int idColumn = -1;
  private int nameColumn = -1;
  private int stateColumn = -1;

  private final CursorFilter filter;
  final LayoutAnimationController layoutAnimation;

  private class CursorFilter extends Filter {
    @Override protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      // Display nothing if there is no query criteria, else query for the items that match it.
      if (constraint == null || constraint.length() <= 0) {
        results.values = null;
        results.count = 0;
      } else {
        // splitByMatch needs nameColumn, so this first query only serves bindColumns. After the
        // first time, bindColumns changes nothing.
        BaseCursorQuery name = new ItemQuery(context, constraint.toString());
        // Find the column indices once.
        bindColumns(name.query(context.resolver));
        // Match the name column against the filter text.
        name.splitByMatch(nameColumn, constraint);

        // The count and the cursor come from two separate queries with the same criteria.
        results.count = name.count(context.resolver);
        results.values = name.query(context.resolver);
      }
      return results;
    }

    @Override protected void publishResults(CharSequence constraint,
                                            FilterResults results) {
      int oldCount = 0;
      // The old count is read before closing, because a closed cursor cannot be counted.
      if (cursor != null && !cursor.isClosed()) {
        oldCount = cursor.getCount();
        cursor.close();
      }
      // Use the new cursor.  If it is null, nothing is listed.
      cursor = (Cursor) results.values;
      // The animation runs only when the list goes from empty to non-empty, not on every change of
      // the filter text.
      if (oldCount == 0 && results.count > 0) {
        recyclerView.setLayoutAnimation(layoutAnimation);
        recyclerView.scheduleLayoutAnimation();
      }
      // Redraws the list with the new cursor.
      ItemSearchAdapter.this.notifyDataSetChanged();
    }
  };

  ItemSearchAdapter(DatabaseSession c, RecyclerView rv, ItemsSectionFragment owner) {
    super();
    context = c;
    recyclerView = rv;
    filter = new CursorFilter();
    listener = owner;

    layoutAnimation =
        AnimationUtils.loadLayoutAnimation(context.context, R.anim.linear_animator);
    setHasStableIds(true);
  }

  /** Save off the column indexes from the first cursor data. */
  private void bindColumns(Cursor data) {
    // This binds columns only once.
    if (data != null && idColumn == -1) {
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
      // cursor.
      idColumn = data.getColumnIndexOrThrow("item_id");
      nameColumn = data.getColumnIndexOrThrow("item_name");
      stateColumn = data.getColumnIndexOrThrow("item_state");
    }
    // Otherwise there is no data.
  }

  /** Runs the filter with no text, which empties the list. */
  void refresh() {
    // A null constraint yields a null cursor, so the list is emptied. Filter runs this
    // asynchronously.
    getFilter().filter(null);
  }

  @Override
  protected void finalize() throws Throwable {
    // Closes the last cursor if it is still open when the adapter is collected.
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
      cursor = null;
    }
    super.finalize();
  }

  /** {@inheritDoc}.
   * This returns the one filter of this adapter. */
  @Override
  public android.widget.Filter getFilter() {
    return filter;
  }

  @Override
  public int getItemCount() {
    // A missing or closed cursor counts as zero rows.
    return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
  }

  /** Returns the item's ID value. This is a stable ID, which means
   * the id remains the same even when items are sorted. */
  @Override
  public long getItemId(int position) {
    // 0 when the cursor is gone or the position no longer exists.
    long id = 0;
    if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position))
      id = cursor.getLong(idColumn);
    return id;
  }

  /** Fill in the values for the current cursor entry.
   * The entry already has what must be shown and what is to operate. */
  public void bindViewHolder(ItemSearchRowHolder holder, int position) {
    // Moves the shared cursor to the row. If the position is out of range, the holder is left
    // unbound.
    if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
      holder.bind(
          cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getInt(stateColumn));
    }
    // Otherwise the item has been removed at an awkward moment and there is no more data for it.
  }

  /** Returns a new view holder for an item. */
  @NonNull
  @Override
  public ItemSearchRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(context.context).inflate(R.layout.item_layout, parent, false);
    return new ItemSearchRowHolder(itemView, listener);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    bindViewHolder((ItemSearchRowHolder) holder, position);
  }
}
