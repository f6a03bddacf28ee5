/*
 * A named group of WorkType entries; toString returns the name.
 */
package org.garratix.api.results;

public class WorkTypeGroup {
	public String code;
	public String name;
	public WorkType[] worktypes;

	public String toString() {
		return name;
	}
}
