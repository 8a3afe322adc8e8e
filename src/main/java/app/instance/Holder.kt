package app.instance

/**
 * Receiver of the Holder.instance accessor in GlobalInstance.kt.
 */
object Holder
