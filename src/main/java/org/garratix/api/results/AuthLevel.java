/*
 * Three access levels, used by AuthkeyState.level.
 */
package org.garratix.api.results;

public enum AuthLevel { GET, ADD, MANAGE }
