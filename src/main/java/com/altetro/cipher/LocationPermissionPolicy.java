/*
 * Declares an empty final class with no members or behaviour.
 */
package com.altetro.cipher;

public final class LocationPermissionPolicy {}
