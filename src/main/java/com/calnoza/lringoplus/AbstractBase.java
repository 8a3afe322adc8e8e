/*
 * Declares an empty abstract base class whose only constructor does nothing.
 */
package com.calnoza.lringoplus;

public abstract class AbstractBase {
public AbstractBase() {
}
}
