/*
 * When invoked, passes the RegisterCallback's email to its fragment's listener, if one is set.
 */
package app.ui.screens

internal class NotifyListenerLambda(private val owner: RegisterCallback) : Function0<Unit> {
    override fun invoke() {
        owner.fragment.listener?.onHeadlineSelected(owner.email)
    }
}
