package com.j256.ormlite.dao;

import java.util.Collection;

/**
 * Collection of foreign objects that also supports our close-able iterator.
 * 
 * <p>
 * NOTE: when iterating, you should either use the close-able iterator or call {@link #getWrappedIterable()} and close
 * the wrapped iterable when done so that any open database connections and their results are released.
 * </p>
 */
public interface ForeignCollection<T> extends CloseableIterable<T>, Collection<T> {

	/**
	 * Return true if this foreign collection is eager, i.e. it was preloaded before the assignment.
	 */
	public boolean isEager();

	/**
	 * Returns a wrapper around the iterator of this collection which can be closed once the iteration is done.
	 * 
	 * <pre>
	 * CloseableWrappedIterable&lt;LocationHistory&gt; wrappedIterable = cartPlace.getLocationHistory()
	 * 		.getWrappedIterable();
	 * try {
	 *   for ( LocationHistory locationHistory : wrappedIterable ) {
	 *      ...
	 *   }
	 * } finally {
	 *   wrappedIterable.close();
	 * }
	 * </pre>
	 */
	public CloseableWrappedIterable<T> getWrappedIterable();
}
