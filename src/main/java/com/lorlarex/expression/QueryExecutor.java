package com.lorlarex.expression;

/**
 * Interface for query/sorting/grouping/summary operations
 */
public interface QueryExecutor {
	/**
	 * Executes query over the collection of items
	 * @param sql - report SQL
	 * @param query - query text
	 * @return Query data items represented by arrays of objects.
	 */
	public Object[] getResultsByQuery(String sql, String query, long offset, long limit) throws Exception;

	/**
	 * Fetches column values of query results
	 * @param sql - report SQL
	 * @param query - query text
	 * @return List of column values 
	 */
	public Object[] getResultFieldValues(String sql, String query, Object obj, String query2, boolean isAsc) throws Exception;

	/**
	 * Fetches number of query results
	 * @param sql - report SQL
	 * @param query - query text
	 * @return Number of query results
	 */
	public long getNumberOfResults(String sql, String query) throws Exception;
}
