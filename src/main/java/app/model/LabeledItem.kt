package app.model

/**
 * A list item shown by its label. The label is the Setting name that the choice dialogs show,
 * and the Setting's enabled flag holds the item's selection in such a dialog.
 */
open class LabeledItem : Setting() {
    var label: String
        get() = name
        set(value) {
            name = value
        }
}
