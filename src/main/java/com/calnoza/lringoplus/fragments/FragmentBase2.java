/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.calnoza.lringoplus.fragments;

public abstract class FragmentBase2 {}
