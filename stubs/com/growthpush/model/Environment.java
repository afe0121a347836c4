/*
 * Stand-in for the push service's environment (GrowthPush).
 */
package com.growthpush.model;

public enum Environment {
	development, production
}
