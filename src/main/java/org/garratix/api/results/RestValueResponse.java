/*
 * A state reply; isReady is true only for "ready", and false for null.
 */
package org.garratix.api.results;

public class RestValueResponse {
	public String state;

	public boolean isReady() {
		return "ready".equals(state);
	}
}
