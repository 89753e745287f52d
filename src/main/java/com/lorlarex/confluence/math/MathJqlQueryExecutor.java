package com.lorlarex.confluence.math;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.lorlarex.expression.QueryExecutor;

/** SKELETON: to be written. */
public class MathJqlQueryExecutor implements QueryExecutor
{
	public MathJqlQueryExecutor(ApplicationLinkService applicationLinkService) { }

	public Object[] getResultsByQuery(String jql, String appLinkName, long offset, long limit) throws Exception { throw new UnsupportedOperationException("TODO"); }

	public Object[] getResultFieldValues(String jql, String field, Object valueIfNull, String appLinkName, boolean fieldIsId) throws Exception { throw new UnsupportedOperationException("TODO"); }

	public long getNumberOfResults(String jql, String appLinkName) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
