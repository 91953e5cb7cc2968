/*
 * Robolectric tests of the town-hall map screen, opened by openMap through the bottom bar and the
 * services tile. setUp gives each test GPS switched on, a last known fix and the fine location
 * permission, so a test changes only what it needs before opening the map. Tests drive the
 * permission panels, the markers and details card, the call, directions and favourite buttons, the
 * error, no-results and loader panels, and the back paths. loaded() waits for the card and the map
 * before any marker is read. red() fails on two red markers and on any marker that is neither red
 * nor blue.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.db;
import static com.galdaro.information.TestSupport.idle;
import static com.galdaro.information.TestSupport.start;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MapActivity;
import com.galdaro.information.Activities.SimulatorActivity;
import com.galdaro.information.Models.City;
import com.galdaro.information.Network.DataManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Town halls near the device, from the bottom bar's services tab. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * This is the only permission the screen asks for, and answerPermission checks that it is the
     * first one requested.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Every fix and provider switch in these tests goes through this provider, and at() stamps its
     * locations with it.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER;

    private Application app;
    /**
     * Robolectric shadow of the app's LocationManager. Tests use it to switch GPS, set or clear
     * the last fix, push a live fix and count update listeners.
     */
    private ShadowLocationManager location;
    /**
     * Set by openMap, or by a test that starts on another tab, and used for toolbar views and
     * started intents.
     */
    private MainActivity activity;
    /**
     * view() and visible() search only this fragment's view, so it must be set, and looked up
     * again after any fragment change, before they are used.
     */
    private MapActivity map;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(GPS, true);
        // With a known fix the map can search at once. The live-fix tests clear this back to null.
        location.setLastKnownLocation(GPS, at(48.8566, 2.3522));
        // Granted by default; the permission test denies it again before opening the map.
        shadowOf(app).grantPermissions(FINE);
    }

    /**
     * Walks the whole refusal path. The request panel comes first, then a denied answer swaps it
     * for the dismissed panel. The settings button then opens the app details page, and once the
     * permission is granted the same button asks again and the markers load.
     */
    @Test
    public void refusedPermissionShowsTheDismissedScreenWhoseButtonLeadsToTheSettings() {
        shadowOf(app).denyPermissions(FINE);
        openMap();
        assertTrue(visible(R.id.map_permissions));

        view(R.id.map_button_permissions_accept).performClick();
        // Robolectric only records the request, so answerPermission feeds the denial into the
        // activity's result callback by hand.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(visible(R.id.map_dismiss_permissions));
        assertFalse(visible(R.id.map_permissions));

        // refused for good: the app's settings open; once granted there, the button asks again
        view(R.id.map_button_open_settings).performClick();
        // The intent is consumed here, so later getNextStartedActivity calls see only newer
        // intents.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app).grantPermissions(FINE);
        // The permission is now granted, so this tap asks again rather than opening the settings a
        // second time.
        view(R.id.map_button_open_settings).performClick();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Four markers is the search result at the default fix, the same count the offline retry
        // test expects.
        assertEquals(4, loaded().getMarkers().size());
        assertFalse(visible(R.id.map_dismiss_permissions));
    }

    /**
     * Checks the first search at the default fix. It expects four markers, the closest one red
     * with its card filled in and its closest badge shown, and the camera centred on it at zoom
     * 11.
     */
    @Test
    public void townHallsAroundTheDeviceAreMarkedAndTheClosestIsSelected() {
        openMap();
        GoogleMap g = loaded();

        assertEquals(app.getString(R.string.map_townHall_nearby), text(activity, R.id.top_bar_title));
        assertEquals(4, g.getMarkers().size());
        assertEquals("Villeclaire", red(g));
        assertEquals("Mairie de Villeclaire", text(map.requireView(), R.id.map_details_title));
        assertEquals("0.54 km", text(map.requireView(), R.id.map_details_distance));
        assertTrue(visible(R.id.map_details_closest));
        assertEquals(app.getString(R.string.favorite_map), text(map.requireView(), R.id.favorite_button));
        // The camera centre is the selected town hall's latitude, 48.86, not the device's 48.8566.
        // The directions test's geo link carries the same 48.86.
        assertEquals(48.86, g.getCameraPosition().target.latitude, 1e-9);
        assertEquals(11f, g.getCameraPosition().zoom, 0f);
        // the camera's first idle after the search does not offer "search this area"
        assertFalse(visible(R.id.map_search_this_area));
    }

    /**
     * Tapping moves the selection, the card and the camera to Montfleury. The camera lands on
     * latitude 48.88, the value the favourites test saves for Montfleury, and the closest badge
     * goes because Montfleury is not the nearest.
     */
    @Test
    public void tappingAnotherMarkerSelectsIt() {
        openMap();
        GoogleMap g = loaded();
        g.tapMarker(marker(g, "Montfleury"));
        idle();

        assertEquals("Montfleury", red(g));
        assertEquals("Mairie de Montfleury", text(map.requireView(), R.id.map_details_title));
        assertEquals("3.07 km", text(map.requireView(), R.id.map_details_distance));
        assertFalse(visible(R.id.map_details_closest));
        assertEquals(48.88, g.getCameraPosition().target.latitude, 1e-9);
        // A camera move made by selecting a marker does not count as the user moving the map.
        assertFalse(visible(R.id.map_search_this_area));
    }

    @Test
    public void tappingTheMapHidesTheDetails() {
        openMap();
        GoogleMap g = loaded();
        g.tapMap(new LatLng(48.85, 2.36));
        // idleFor runs tasks posted with delays of up to one second, which a plain idle of the
        // paused main looper would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(visible(R.id.map_details));
        // Closing the card also turns the selected marker back to blue, so red() finds none.
        assertNull(red(g));
    }

    /**
     * Moving the camera by hand offers the search-this-area button. Clicking it searches around
     * the new centre, which yields a single town hall.
     */
    @Test
    public void movingTheMapOffersToSearchThisArea() {
        openMap();
        GoogleMap g = loaded();
        // A centre away from the device's fix, at the same zoom 11 as the first search.
        g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.76, 4.83), 11f));
        idle();
        assertTrue(visible(R.id.map_search_this_area));

        view(R.id.map_search_this_area).performClick();
        // Both conditions are needed: the card alone was already visible from the first search,
        // before this one answered.
        TestSupport.waitFor(() -> g.getMarkers().size() == 1 && visible(R.id.map_details));
        assertEquals("Mairie de Fourvière-les-Bains", text(map.requireView(), R.id.map_details_title));
        assertEquals("0.63 km", text(map.requireView(), R.id.map_details_distance));
        assertTrue(visible(R.id.map_details_closest));
    }

    /**
     * Villeclaire, selected first, has a number, so the call button opens the dialler.
     * Saint-Rémi-des-Prés has none, so the screen shows a toast and starts nothing.
     */
    @Test
    public void callDialsTheTownHallOrSaysItHasNoNumber() {
        openMap();
        GoogleMap g = loaded();
        view(R.id.map_button_tel).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33199001001", dial.getDataString());

        g.tapMarker(marker(g, "Saint-Rémi-des-Prés"));
        idle();
        view(R.id.map_button_tel).performClick();
        assertEquals(app.getString(R.string.map_no_phone), ShadowToast.getTextOfLatestToast());
        // The dial intent was consumed above, so null here means the second tap started no
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The geo link carries the selected town hall's coordinates in the form
     * geo:latitude,longitude.
     */
    @Test
    public void directionsOpenAGeoLink() {
        openMap();
        loaded();
        view(R.id.map_button_nav).performClick();
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("geo:48.86,2.347", nav.getDataString());
    }

    /**
     * The star saves and deletes the selected town hall in the favourite places table, where it is
     * looked up by name. Its label follows whichever marker is selected.
     */
    @Test
    public void starAddsAndRemovesTheFavouriteAndFollowsTheSelection() {
        openMap();
        GoogleMap g = loaded();
        View star = view(R.id.favorite_button);

        star.performClick();
        assertEquals("Villeclaire", db().getFavoritePlacesDao().getPlaceName("Villeclaire"));
        assertEquals(app.getString(R.string.favorite_map_remove), text(map.requireView(), R.id.favorite_button));
        assertTrue(star.isSelected());

        // No idle is run between the taps and the label checks, so the label must change within
        // the tap itself.
        g.tapMarker(marker(g, "Montfleury"));
        assertEquals(app.getString(R.string.favorite_map), text(map.requireView(), R.id.favorite_button));
        g.tapMarker(marker(g, "Villeclaire"));
        assertEquals(app.getString(R.string.favorite_map_remove), text(map.requireView(), R.id.favorite_button));

        star.performClick();
        assertNull(db().getFavoritePlacesDao().getPlaceName("Villeclaire"));
        assertEquals(app.getString(R.string.favorite_map), text(map.requireView(), R.id.favorite_button));
        assertFalse(star.isSelected());
    }

    /**
     * A town hall saved in the database opens from the favourites list onto the map. It arrives
     * selected, with the remove label, and the bottom bar moves to the map tab.
     */
    @Test
    public void savedTownHallOpensFromTheFavouritesList() {
        City saved = new City();
        saved.setId("1002");
        saved.setNameOfficial("Montfleury");
        saved.setLatitude("48.88");
        saved.setLongitude("2.33");
        // Inserted before the activity starts, so the favourites list already holds it when it is
        // built.
        db().getFavoritePlacesDao().insertPlace(saved);
        activity = start(R.id.menu_item_favorite);

        ((ListView) activity.findViewById(R.id.map_favorites)).performItemClick(null, 1, 0);
        idle();
        // The list click replaced the container's fragment, so map is looked up here instead of
        // through openMap.
        map = (MapActivity) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GoogleMap g = loaded();
        assertEquals("Montfleury", red(g));
        assertEquals("Mairie de Montfleury", text(map.requireView(), R.id.map_details_title));
        assertEquals(app.getString(R.string.favorite_map_remove), text(map.requireView(), R.id.favorite_button));
        assertTrue(((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).getMenu()
                .findItem(R.id.menu_item_map).isChecked());
    }

    /**
     * With no active network the screen shows the error panel instead of searching. Restoring the
     * saved network and tapping retry loads the usual four markers.
     */
    @Test
    public void offlineShowsTheErrorScreenAndRetryLoads() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openMap();
        idle();
        assertTrue(visible(R.id.map_error_connection));

        shadowOf(cm).setActiveNetworkInfo(online);
        view(R.id.retry_mapflow).performClick();
        assertEquals(4, loaded().getMarkers().size());
        assertFalse(visible(R.id.map_error_connection));
    }

    /**
     * At this fix the search finds nothing. The no-results panel shows, and the card and the
     * loader stay hidden.
     */
    @Test
    public void noTownHallAroundShowsTheNoResultsScreen() {
        location.setLastKnownLocation(GPS, at(47.0, -5.0));
        openMap();
        TestSupport.waitFor(() -> visible(R.id.map_no_results));
        assertFalse(visible(R.id.map_details));
        assertFalse(visible(R.id.map_loader));
    }

    /**
     * Both the toolbar's back button and the system back press must leave the map for the services
     * screen.
     */
    @Test
    public void backReturnsToTheServicesScreen() {
        openMap();
        loaded();
        activity.findViewById(R.id.back_button_toolbar).performClick();
        idle();
        assertBackOnServices();

        // Reopens the map from the services tile so the system back path can be tried from the
        // same state.
        activity.findViewById(R.id.map_layout).performClick();
        idle();
        // The reopened screen is a new fragment, so map is found again before loaded() uses it.
        map = (MapActivity) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        loaded();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertBackOnServices();
    }

    /**
     * Without a last fix the screen shows its loader and registers one GPS listener. The first
     * simulated fix runs the search, and the nearest result is chosen by distance, not by its
     * order in the reply.
     */
    @Test
    public void withoutAFixTheMapWaitsForALiveLocationAndPicksTheNearestTownHall() {
        location.setLastKnownLocation(GPS, null);
        openMap();
        idle();
        assertTrue(visible(R.id.map_loader));
        // Exactly one listener, so a second registration would fail this check.
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());

        // Bois-Joli comes last in the server's answer but is the nearest to this fix
        location.simulateLocation(at(48.8210, 2.2910));
        GoogleMap g = loaded();
        assertEquals("Bois-Joli", red(g));
        assertEquals("0.13 km", text(map.requireView(), R.id.map_details_distance));
        assertTrue(visible(R.id.map_details_closest));
        // Once a fix has arrived the listener is unregistered, so later fixes cannot restart the
        // search.
        assertTrue(location.getLocationUpdateListeners(GPS).isEmpty());
    }

    /**
     * Leaving while still waiting for a fix must unregister the screen's GPS listener.
     */
    @Test
    public void leavingBeforeAFixStopsTheLocationUpdates() {
        location.setLastKnownLocation(GPS, null);
        openMap();
        idle();
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
        activity.findViewById(R.id.back_button_toolbar).performClick();
        idle();
        assertTrue(location.getLocationUpdateListeners(GPS).isEmpty());
    }

    /**
     * Three failures each end on the error panel: GPS switched off, a server answering 500, and a
     * stopped server. Each retry shows the loader before the failure comes back.
     */
    @Test
    public void gpsOffAFailingServerOrAnUnreachableOneShowTheErrorScreen() throws Exception {
        location.setProviderEnabled(GPS, false);
        openMap();
        idle();
        assertTrue(visible(R.id.map_error_connection));
        // GPS goes back on so the next two failures come from the server alone.
        location.setProviderEnabled(GPS, true);

        // A local HttpServer from TestSupport.answering, given status 500. The counter passed in
        // is not read by this test.
        HttpServer failing = TestSupport.answering(500, new AtomicInteger());
        // Every later request in this test goes to the port of this failing server, as the next
        // retry expects.
        System.setProperty(DataManager.SERVER_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            view(R.id.retry_mapflow).performClick();
            assertTrue(visible(R.id.map_loader));
            TestSupport.waitFor(() -> visible(R.id.map_error_connection));

            // The port is now closed, so the next retry fails to connect instead of getting a
            // reply.
            failing.stop(0);
            view(R.id.retry_mapflow).performClick();
            assertTrue(visible(R.id.map_loader));
            TestSupport.waitFor(() -> visible(R.id.map_error_connection));
            assertFalse(visible(R.id.map_details));
        } finally {
            // The finally block stops the server even when an assertion fails, then calls
            // TestSupport.server() again, the call each test begins with.
            failing.stop(0);
            TestSupport.server();
        }
    }

    // Bottom bar → services screen → town halls tile
    private void openMap() {
        // start() opens MainActivity on the given bottom bar item, and the tile click then
        // replaces the container's fragment.
        activity = start(R.id.menu_item_map);
        activity.findViewById(R.id.map_layout).performClick();
        idle();
        // The lookup runs after idle(), so the fragment transaction from the tile click has
        // already run.
        map = (MapActivity) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // Waits for the search's reply and the map, then returns the map
    private GoogleMap loaded() {
        // The card shows only after the search has answered, so it is awaited before the map is
        // fetched.
        TestSupport.waitFor(() -> visible(R.id.map_details));
        // A one-element array lets the async callback lambda hand the map back to this method.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> shown[0] = g);
        // getMapAsync may call back later, so the array is polled until it is filled.
        TestSupport.waitFor(() -> shown[0] != null);
        return shown[0];
    }

    /**
     * Answers the last recorded request with a single result after checking that fine location was
     * asked for first. It then idles so the screen reacts before the caller checks it.
     */
    private void answerPermission(int result) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        idle();
    }

    /**
     * The back path must show the services fragment again, restore its title and hide the toolbar
     * back button.
     */
    private void assertBackOnServices() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SimulatorActivity);
        assertEquals(app.getString(R.string.simulateurs_title), text(activity, R.id.top_bar_title));
        assertEquals(View.GONE, activity.findViewById(R.id.back_button_toolbar).getVisibility());
    }

    /**
     * Finds a marker by the official name of the City stored as its tag, so every marker must
     * carry a City. fail() throws, so the return after it only satisfies the compiler.
     */
    private static Marker marker(GoogleMap g, String name) {
        for (Marker m : g.getMarkers()) {
            if (((City) m.getTag()).getNameOfficial().equals(name)) return m;
        }
        fail("no marker for " + name);
        return null;
    }

    // The name of the one red (selected) marker, null when none is red
    private static String red(GoogleMap g) {
        // A marker icon that matches neither the red nor the blue default marker fails the test,
        // as does a second red marker.
        String name = null;
        for (Marker m : g.getMarkers()) {
            if (m.getIcon().equals(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))) {
                assertNull("two red markers", name);
                name = ((City) m.getTag()).getNameOfficial();
            } else {
                assertEquals(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE), m.getIcon());
            }
        }
        return name;
    }

    private View view(int id) {
        return map.requireView().findViewById(id);
    }

    /**
     * This reads only the view's own visibility, not whether its parents are shown.
     */
    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a fix from the GPS provider with the given coordinates and the current wall-clock
     * time.
     */
    private static Location at(double latitude, double longitude) {
        Location l = new Location(GPS);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
