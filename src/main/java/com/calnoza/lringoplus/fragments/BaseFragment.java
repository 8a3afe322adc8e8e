/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.calnoza.lringoplus.fragments;

public abstract class BaseFragment {
}
