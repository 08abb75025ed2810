/*
 * Drives the app from its start to the conference's places map, then checks the map's markers, the
 * address shown for a tapped hotel and the geo link that card sends. The map arrives only through
 * getMapAsync's callback, so the test settles before reading it. It then reads the map's markers
 * list and click listener through Stored.field. The Bristol marker found in the loop is the one
 * later clicked. The fake geo-handling activity is registered in the package manager before the
 * card is clicked.
 */
package jobs.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.model.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pl.elnobex.mkonferencja.activities.MapsActivity;
import pl.mkonferencja.kikeevents.R;

/** J27: the places map, opened from the conference information's map button, with the venue's addresses and the hotels. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapTest extends AppTest {
    @Test
    @SuppressWarnings("unchecked")
    public void placesMapShowsHotelsAndOpensTheirAddress() throws Exception {
        AppRun.main("KIKE Telecom Summit");
        AppRun.click(R.id.buttonConfMap);
        assertTrue(AppRun.current() instanceof MapsActivity);
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) AppRun.current()).getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array, because the lambda can only capture effectively final locals; the
        // callback stores the map here.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // Lets the async map callback run; without it map[0] would still be null below.
        AppRun.settle(1_000);
        List<String> places = new ArrayList<>();
        Marker bristol = null;
        for (Marker m : (List<Marker>) Stored.field(map[0], "markers")) {
            // Each marker's tag carries the Place it was drawn for.
            Place p = (Place) m.getTag();
            places.add(p.building);
            if ("Hotel Bristol".equals(p.building)) {
                bristol = m;
                assertEquals(52.2434, m.getPosition().latitude, 1e-6);
            }
        }
        // The message lists the buildings actually found when the check fails.
        assertTrue(places.toString(), places.containsAll(List.of("Expo Centre", "Evening gala: Old Town Hall", "Hotel Bristol", "Ibis Centrum")));

        ((GoogleMap.OnMarkerClickListener) Stored.field(map[0], "onMarkerClickListener")).onMarkerClick(bristol);
        AppRun.settle(1_000);
        assertTrue(((TextView) AppRun.view(R.id.textViewAddress)).getText().toString().contains("Hotel Bristol"));

        ComponentName maps = new ComponentName("com.example.maps", "Maps");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
        AppRun.view(R.id.mapCardView).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Latitude 52.2434 matches the marker checked above, with the building's name as the
        // query.
        assertEquals("geo:52.2434,21.0145?q=Hotel Bristol", open.getData().toString());
    }
}
