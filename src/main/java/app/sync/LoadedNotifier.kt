/*
 * Reports a successful image load by calling onLoaded with true.
 */
package app.sync

class LoadedNotifier(private val listener: ImageLoader.GlideLoadListener) : Runnable {
    override fun run() {
        listener.onLoaded(true)
    }

}
