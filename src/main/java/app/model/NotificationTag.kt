/*
 * Notification tag with a mutable status, displayed through the label it inherits.
 */
package app.model

data class NotificationTag(
    val id: Int,
    val title: String,
    val description: String,
    val slug: String,
    var status: Boolean,
    val serverStatus: String
) : LabeledItem() {
    init {
        // The inherited label is set from the title once, at construction.
        label = title
    }
}
