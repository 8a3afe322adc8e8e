/*
 * Declares an empty abstract base type that has no members.
 */
package com.calnoza.lringoplus.fragments;

public abstract class FragmentBase {
}
