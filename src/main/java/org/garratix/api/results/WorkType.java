/*
 * A work type code and name; toString returns the name.
 */
package org.garratix.api.results;

public class WorkType {
	public String code;
	public String name;
	
	public String toString() {
		return name;
	}
}
