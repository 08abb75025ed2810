/*
 * Each click decrements the shared counter, and reaching zero runs action and refills it, so a
 * counter starting at 3 with resetCount 3 fires on clicks 3, 6 and 9.
 */
package app.listeners

import android.view.View
import kotlin.jvm.internal.Ref

class CountedClickListener(
    val counter: Ref.IntRef,
    val action: () -> Unit,
    val resetCount: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        counter.element--
        if (counter.element == 0) {
            action()
            counter.element = resetCount
        }
    }
}
