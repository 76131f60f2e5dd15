/*
 * Fills in the query fields inherited from BaseCursorQuery (uriPath, sortKey, selection,
 * selectionArgs, projection, orderBy, filterKey) for two kinds of query. One constructor lists
 * labels by name, optionally matched against a glob pattern; the other selects items of one label
 * in one state, either as a count or by name.
 */
package com.DorvaNia.rShopping;

/** Query for ShoppingList label displays. */
class LabelQuery extends BaseCursorQuery
{
	/**
	 * label_id is renamed to _id, the id column name that Android cursor adapters expect.
	 */
	private static final String[]	labelProjection	= new String[] {
			"label_id" + " AS " + "_id",
			"label_name", ShoppingContract.labelInfoIdColumn };
	/**
	 * Returns one counted row; the amount and tax columns are present only as constant zeros.
	 */
	private static final String[]	itemCountProjection = new String[] {
			"COUNT(" + ShoppingContract.itemIdColumn + ") AS " + "_count", "0 AS _amount",
			"0 AS _taxable",
			"0 AS _nontaxable" };
	private static final String[]	itemNameProjection =
			new String[] { "item_name" };

	/** Labels, filtered by name or info text when a non-empty pattern is given. */
	LabelQuery(String searchText, String type)
	{
		super(searchText);

		this.uriPath = "label";

		// Null or empty type lists every label; otherwise the same glob is bound to both
		// placeholders, so a label matches on either its name or its info text.
		if (type != null && type.length() != 0)
		{
			sortKey = ShoppingContract.labelInfoJoin;
			selection = "(" + ShoppingContract.lower("label_name") + " GLOB ? "
					+ " OR " + ShoppingContract.lower("info_text")
					+ " GLOB ? " + " )";

			String globText = SqlGlob.globPattern(type);
			selectionArgs = new String[] { globText, globText };
		}

		projection = labelProjection;
		orderBy = SortOrderStore.buildAisleOrder(false, "label_name", false);
	}

	/** Items of the given label and state, either counted or by name. */
	LabelQuery(String itemName, long labelId, int state, boolean countItems)
	{
		super(itemName);

		this.uriPath = "label_item";

		sortKey = ShoppingContract.labelItemItemJoin;
		selection = ShoppingContract.qualifiedLabelItemLabelIdSelection + " AND "
				+ ShoppingContract.itemStateSelection;
		selectionArgs = new String[] { String.valueOf(labelId), String.valueOf(state) };

		if (countItems)
			projection = itemCountProjection;
		else
		{
			projection = itemNameProjection;
			this.filterKey = "7";
		}
	}
}
