/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.calnoza.lringoplus;

public abstract class AbstractMarkerD {
}
