/*
 * Robolectric tests drive MainActivity from the services tab into the simulator list and check
 * what it shows against the "/galdaro/simulateurs" JSON that setUp fetches from the same test
 * server. The helper openList clicks simulation_layout, runs the looper and asserts that the list
 * fragment fills fragment_container. loadedList also waits until the adapter holds more items than
 * there are simulators, which means header rows have arrived. The RecordingAnalytics shadow keeps
 * each FirebaseAnalytics.logEvent call in a static list and then passes it on to the real method.
 */
package com.galdaro.information;

import static com.galdaro.information.NewsTest.startSettled;
import static com.galdaro.information.TestSupport.cutServer;
import static com.galdaro.information.TestSupport.disconnected;
import static com.galdaro.information.TestSupport.idle;
import static com.galdaro.information.TestSupport.row;
import static com.galdaro.information.TestSupport.select;
import static com.galdaro.information.TestSupport.setNetwork;
import static com.galdaro.information.TestSupport.start;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.SimulatorActivity;
import com.galdaro.information.Activities.SimulatorListFragment;
import com.galdaro.information.Activities.SimulatorWebViewActivity;
import com.galdaro.information.Network.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/** The simulators list (services tab → simulation_layout) and the screens' analytics. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorsTest {

    /**
     * The simulators in server order, used as the expected contents and order of the list.
     */
    private JsonArray sims;

    @Before
    public void setUp() {
        TestSupport.server();
        // Expected values are read from the running server, so the assertions follow whatever data
        // it serves rather than fixed literals.
        sims = NewsTest.get("/galdaro/simulateurs").getAsJsonArray();
    }

    @Test
    public void simulatorListShowsAHeaderBeforeEachCategory() {
        MainActivity a = start(R.id.menu_item_map);
        RecyclerView list = openList(a);
        // A "# name" entry is added only when the category differs from the previous item's.
        // Categories A, A, B give "# A", anchor1, anchor2, "# B", anchor3: five rows for three
        // simulators.
        List<String> expected = new ArrayList<>();
        String category = null;
        for (JsonElement e : sims) {
            String name = e.getAsJsonObject().getAsJsonObject("category").get("name").getAsString();
            if (!name.equals(category)) {
                expected.add("# " + name);
                category = name;
            }
            expected.add(e.getAsJsonObject().get("anchor").getAsString());
        }
        // Loading is asynchronous, so the test waits until the adapter's count equals the expected
        // header-plus-simulator count.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < expected.size(); i++) {
            View row = row(list, i);
            // Every row holds both a header view and a simulator view, and exactly one of them
            // must be visible.
            boolean header = row.findViewById(R.id.sim_header).getVisibility() == View.VISIBLE;
            assertEquals(header ? View.GONE : View.VISIBLE, row.findViewById(R.id.sim_row).getVisibility());
            // Headers get the same "# " prefix as the expected list, so one list comparison checks
            // both order and row kind.
            shown.add(header ? "# " + text(row, R.id.text_header) : text(row, R.id.anchor));
        }
        assertEquals(expected, shown);
        assertEquals(a.getString(R.string.simulator_title), text(a, R.id.top_bar_title));
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator_simulators).getVisibility());
    }

    @Test
    public void aHeaderDoesNothingWhenTappedAfterHoldingASimulator() {
        MainActivity a = start(R.id.menu_item_map);
        RecyclerView list = loadedList(a);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The same holder is bound first to position 1, a simulator row, and then to position 0,
        // the first header. A click after rebinding must start no activity, so nothing from the
        // simulator binding may carry over.
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(recycled, 0);
        recycled.itemView.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheErrorPanelAndRetryLoadsOnceOnline() {
        MainActivity a = start(R.id.menu_item_map);
        // The returned network info is kept and passed back later to bring the app online again.
        NetworkInfo online = setNetwork(disconnected());
        RecyclerView list = openList(a);
        View error = a.findViewById(R.id.activity_error_connection);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator_simulators).getVisibility());

        setNetwork(online);
        a.findViewById(R.id.button_trigger_again).performClick();
        // More items than simulators means at least one header row has been added, so the retry
        // has loaded the list.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > sims.size());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void tappingASimulatorOpensItsLinkAndBackReturnsToServices() {
        MainActivity a = start(R.id.menu_item_map);
        RecyclerView list = loadedList(a);
        // Row 0 is the first category header, so row 1 is the first simulator. That is why its
        // link is read from sims.get(0).
        row(list, 1).performClick();
        String link = sims.get(0).getAsJsonObject().get("link").getAsString();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SimulatorWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("url"));

        // Robolectric only records started activities, so the web view screen is built from the
        // captured intent.
        SimulatorWebViewActivity web = Robolectric.buildActivity(SimulatorWebViewActivity.class, started).setup().get();
        NewsTest.assertLoadsWithSpinner(web.findViewById(R.id.news_webview),
                web.findViewById(R.id.webview_loading_indicator), link);

        // Going back from the list must restore the services fragment with its title and a hidden
        // toolbar back button.
        a.onBackPressed();
        idle();
        assertTrue(shown(a) instanceof SimulatorActivity);
        assertEquals(a.getString(R.string.simulateurs_title), text(a, R.id.top_bar_title));
        assertEquals(View.GONE, a.findViewById(R.id.back_button_toolbar).getVisibility());
    }

    @Test
    public void theToolbarBackButtonAlsoReturnsToServices() {
        MainActivity a = start(R.id.menu_item_map);
        openList(a);
        View back = a.findViewById(R.id.back_button_toolbar);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        idle();
        assertTrue(shown(a) instanceof SimulatorActivity);
        assertEquals(a.getString(R.string.simulateurs_title), text(a, R.id.top_bar_title));
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void aFailedDownloadShowsTheErrorDialog() {
        MainActivity a = startSettled();
        select(a, R.id.menu_item_map);
        // The server is cut after the app has settled and the tab is shown, so the list's download
        // is the request that fails.
        cutServer();
        openList(a);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.droits_screen_some_error), shadowOf(dialog).getMessage().toString());
        assertEquals(a.getString(R.string.ops_title), shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator_simulators).getVisibility());
    }

    @Test
    public void leavingBeforeTheDownloadFailsKeepsTheApp() {
        MainActivity a = startSettled();
        select(a, R.id.menu_item_map);
        cutServer();
        // no looper turn between opening and leaving, so the reply comes after the list is gone
        a.findViewById(R.id.simulation_layout).performClick();
        // Fragment transactions are committed directly, which swaps the fragments without turning
        // the looper.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(a) instanceof SimulatorListFragment);
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        // Settling now delivers the failed reply after the list fragment is gone. The services
        // screen must remain and no dialog may appear.
        NewsTest.settle();
        assertTrue(shown(a) instanceof SimulatorActivity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = RecordingAnalytics.class)
    public void theScreensEventsReachFirebaseAnalytics() {
        // The event list is static and shared across tests, so it is cleared before recording.
        RecordingAnalytics.events.clear();
        MainActivity a = start(R.id.menu_item_map);
        row(loadedList(a), 1).performClick();
        a.findViewById(R.id.fab).performClick();
        idle();
        select(a, R.id.menu_item_map);
        a.findViewById(R.id.map_layout).performClick();
        idle();

        List<String> names = new ArrayList<>();
        for (Object[] e : RecordingAnalytics.events) {
            names.add((String) e[0]);
        }
        // The expected names follow the clicks in order. Index 2 is the simulator-opened event.
        assertEquals(Arrays.asList(Analytics.MM_SIMULATORS_CLICKED, Analytics.SIMULATORS_SIMULATORS_CLICKED,
                Analytics.SIMULATORS_SIMULATOR_OPENED, Analytics.MM_YOUR_RIGHTS_CLICKED,
                Analytics.MM_SIMULATORS_CLICKED, Analytics.SIMULATORS_TOWNALLS_CLICKED), names);
        // Row 1 was tapped, so the opened event's bundle must carry the first simulator's id.
        assertEquals(sims.get(0).getAsJsonObject().get("id").getAsInt(),
                ((Bundle) RecordingAnalytics.events.get(2)[1]).getInt("simulator_id"));
    }

    /**
     * Works only from the services fragment. It returns the list view straight away, possibly
     * before any data has loaded.
     */
    private RecyclerView openList(MainActivity a) {
        assertTrue(shown(a) instanceof SimulatorActivity);
        a.findViewById(R.id.simulation_layout).performClick();
        idle();
        assertTrue(shown(a) instanceof SimulatorListFragment);
        return a.findViewById(R.id.sim_recyclerview);
    }

    /**
     * Used by tests that need rows to tap. The wait ends once any header row is present.
     */
    private RecyclerView loadedList(MainActivity a) {
        RecyclerView list = openList(a);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > sims.size());
        return list;
    }

    /**
     * Returns whichever fragment currently fills the container, or null, for instanceof checks.
     */
    private static Object shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Sees each event that reaches the real FirebaseAnalytics.logEvent, then lets it run. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Shadows exist one per real object, so a static list gathers events from every
         * FirebaseAnalytics instance.
         */
        static final List<Object[]> events = new ArrayList<>();

        /**
         * The FirebaseAnalytics instance this shadow stands in for.
         */
        @RealObject
        private FirebaseAnalytics real;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            events.add(new Object[] {name, params});
            // The @Direct reflector calls the original logEvent and skips this shadow, so the call
            // does not recurse and the real logging still runs.
            reflector(LogEvent.class, real).logEvent(name, params);
        }

        /**
         * Declares the real method's signature so the reflector can reach it on FirebaseAnalytics.
         */
        @ForType(FirebaseAnalytics.class)
        interface LogEvent {
            @Direct
            void logEvent(String name, Bundle params);
        }
    }
}
