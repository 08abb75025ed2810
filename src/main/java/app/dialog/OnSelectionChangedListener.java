package app.dialog;

/**
 * Simple selection changed callback.
 */
public interface OnSelectionChangedListener {
    /**
     * Carries no arguments, so receivers read the new selection themselves.
     */
    void onSelectionChanged();
}
