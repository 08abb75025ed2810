/*
 * Default result listener that ignores every decoded string it is given.
 */
package app.qrscanner

internal object NoOpStringListener : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
