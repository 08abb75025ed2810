/*
 * Places a two-row RecyclerView decorated with SpacingDecoration(16) in an exact 300 x 400 frame
 * under Robolectric. It then reads the laid-out row bounds to check the offsets the decoration
 * applied on each side.
 */
package app.ui.decoration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpacingDecorationTest {

    @Test
    public void singleSpacingPutsHalfAboveAndBelowTheItems() {
        // A set-up Activity supplies the context and window that the RecyclerView and its rows are
        // created in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SpacingDecoration(16));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Each row fills the width and is 40 px tall, so only the decoration moves its
                // edges.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        activity.setContentView(list);
        // Measuring and laying out by hand with EXACTLY specs fixes the list at 300 x 400,
        // whatever the host screen is.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 400);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // The full 16 applies on the left and right, while the top of the first row gets half of
        // it, 8.
        assertEquals(16, first.getLeft());
        assertEquals(8, first.getTop());
        assertEquals(300 - 16, first.getRight());
        // Top of the second row: 8 above the first row, plus its 40 height, plus 8 below it, plus
        // 8 above the second row, which is 64.
        assertEquals(40 + 8 + 8 + 8, second.getTop());
    }
}
