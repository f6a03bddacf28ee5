/*
 * Holds a newly created auth key and its matching private key.
 */
package org.garratix.api.results;

public class AuthkeyCreate {
	public String authkey;
	public String privatekey;
}
