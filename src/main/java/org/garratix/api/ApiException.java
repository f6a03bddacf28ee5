package org.garratix.api;

/**
 * The error object of an {"error": {...}} reply, read by Gson in ApiCall.
 */
public class ApiException extends Exception {
	private String code;
	private String message;

	@Override
	public String getMessage() {
		return code + ": " + message;
	}
}
