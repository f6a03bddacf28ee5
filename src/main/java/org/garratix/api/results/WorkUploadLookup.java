/*
 * The upload id and target URL that UploadTask reads to send a file.
 */
package org.garratix.api.results;

public class WorkUploadLookup {
	public String uploadid;
	public String uploadurl;
}
