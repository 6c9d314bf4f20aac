package com.j256.ormlite.dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Wrapper around the results of a raw query.
 * 
 * <p>
 * NOTE: when finished with the results, you must call {@link #close()}.
 * </p>
 */
public interface GenericRawResults<T> extends CloseableWrappedIterable<T> {

	/**
	 * Return the column names associated with the raw query.
	 */
	public String[] getColumnNames();

	/**
	 * Return the number of columns associated with the raw query.
	 */
	public int getNumberColumns();

	/**
	 * Return the results of the raw query as a List.
	 */
	public List<T> getResults() throws SQLException;
}
