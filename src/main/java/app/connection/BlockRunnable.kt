package app.connection

/**
 * A [Runnable] running [block]
 */
class BlockRunnable(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
