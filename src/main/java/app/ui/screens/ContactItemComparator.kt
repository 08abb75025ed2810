/*
 * Orders items by their RichText start value, casting both arguments.
 */
package app.ui.screens

import app.model.RichText

class ContactItemComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as RichText).start, (o2 as RichText).start)
    }
}
