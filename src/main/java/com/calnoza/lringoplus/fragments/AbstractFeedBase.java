/*
 * An empty abstract base type that declares no members and no behaviour.
 */
package com.calnoza.lringoplus.fragments;

public abstract class AbstractFeedBase {
}
