/*
 * Empty abstract base class with no members, so subclasses inherit nothing from it.
 */
package com.calnoza.lringoplus.fragments;

public abstract class BaseListFragment {
}
