/*
 * An abstract base type that declares no fields or methods of its own.
 */
package com.calnoza.lringoplus.fragments;

public abstract class AbstractFragmentStub {



}
