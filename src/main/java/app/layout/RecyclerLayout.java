/*
 * Bundles a FrameLayout and a RecyclerView into one holder whose two final, non-null fields are
 * set once by the constructor and never change.
 */
package app.layout;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerLayout {
    @NonNull
    public final FrameLayout container;

    @NonNull
    public final RecyclerView recycler;

    public RecyclerLayout(@NonNull FrameLayout container, @NonNull RecyclerView recycler) {
        this.container = container;
        this.recycler = recycler;
    }
}
