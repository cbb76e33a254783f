/*
 * Declares an empty final class with no fields or methods.
 */
package com.garridex.fleetbook;

public final class Engine$$ExternalSyntheticBackport0 {}
