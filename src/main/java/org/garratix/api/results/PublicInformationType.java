/*
 * Five choices of public information, from NONE to WORK_ORIGINAL_METADATA.
 */
package org.garratix.api.results;

public enum PublicInformationType { NONE, ONLY_INFORMATION, WORK_PREVIEW, WORK_ORIGINAL, WORK_ORIGINAL_METADATA }
