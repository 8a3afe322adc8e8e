/*
 * Lets any Holder reach an Instance through an extension property.
 */
package app.instance

/**
 * The getter ignores the Holder and calls getInstance on each read.
 */
val Holder.instance: Instance get() = Instance.getInstance()
