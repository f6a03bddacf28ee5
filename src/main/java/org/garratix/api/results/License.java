/*
 * A license code and names; toString returns shortname.
 */
package org.garratix.api.results;

public class License {
	public String code;
	public String name;
	public String shortname;
	
	public String toString() { 
		return shortname;
	}
}
