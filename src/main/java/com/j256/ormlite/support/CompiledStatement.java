package com.j256.ormlite.support;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.SqlType;

import java.sql.SQLException;

/**
 * Interface for a prepared statement that is our abstraction of the prepared statements under JDBC and/or Android.
 * 
 * <p>
 * NOTE: The {@link #close()} needs to be called after any of the run methods have been called.
 * </p>
 */
public interface CompiledStatement {

	/**
	 * Execute the SQL statement returning the number of rows that was updated.
	 */
	public int runExecute() throws SQLException;

	/**
	 * Run the prepared query and return a set of results.
	 */
	public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException;

	/**
	 * Return the number of columns.
	 */
	public int getColumnCount() throws SQLException;

	/**
	 * Return the name of a column. This can be used in conjunction with {@link #getColumnCount}.
	 */
	public String getColumnName(int column) throws SQLException;

	/**
	 * Bind a specific argument as an object and a column type.
	 */
	public void setObject(int parameterIndex, Object arg, SqlType sqlType) throws SQLException;

	/**
	 * Set the maximum number of rows that will be returned.
	 */
	public void setMaxRows(int maxRows) throws SQLException;

	/**
	 * Close the statement and any associated data.
	 */
	public void close() throws SQLException;
}
