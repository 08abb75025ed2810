/*
 * Shared lambda that does nothing, usable as a default wherever an action is required.
 */
package app.listeners

object NoOpAction : () -> Unit {
    override operator fun invoke() {}
}
