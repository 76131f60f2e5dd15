package com.DorvaNia.rShopping;

/**
 * The options a provider URI carries (ShoppingContract.readQueryOptions / queryFromUri): join,
 * limit, group_by and q. Handlers read q as a search text on queries and as a raw SET clause on
 * updates. Absent options are null.
 */
class QueryArgs {
	final String join;
	final String limit;
	final String groupBy;
	final String setClause;

	QueryArgs(String join, String limit, String groupBy, String q) {
		this.join = join;
		this.limit = limit;
		this.groupBy = groupBy;
		this.setClause = q;
	}

	/**
	 * The FROM clause: the table followed by the join, which starts with a space.
	 */
	String tableFor(String table) {
		return join == null ? table : table + join;
	}
}
