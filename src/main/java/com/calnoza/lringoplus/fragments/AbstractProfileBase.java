/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.calnoza.lringoplus.fragments;

public abstract class AbstractProfileBase {
}
