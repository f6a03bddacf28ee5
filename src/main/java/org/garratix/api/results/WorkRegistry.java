/*
 * Holds a single code field for a work registry.
 */
package org.garratix.api.results;

public class WorkRegistry {
	public String code;
}
