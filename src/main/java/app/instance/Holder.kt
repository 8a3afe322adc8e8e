package app.instance

/**
 * Receiver of the Holder.instance accessor in GlobalInstanceKt.kt.
 */
object Holder
