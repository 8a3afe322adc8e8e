/*
 * Declares an empty abstract class that has no members at all.
 */
package com.calnoza.lringoplus.fragments;

public abstract class PlaceholderBase {
}
