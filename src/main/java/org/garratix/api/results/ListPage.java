/*
 * One page of T items, with page and record totals.
 */
package org.garratix.api.results;

import java.util.List;

public class ListPage<T> {
	public int pagetotal;
	public int recordtotal;
	public List<T> list;
}
