/*
 * Robolectric tests of the news tab. They cover the list built from the server's /news entries,
 * the offline and failure panels, the cached second visit, leaving before a reply, and the web
 * view an entry opens. setUp clears the static NewsActivity.mEntries so that no test sees
 * another's cache. It then fetches the expected entries with its own OkHttp request. Helpers
 * reused elsewhere are static and package-private.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.cutServer;
import static com.galdaro.information.TestSupport.disconnected;
import static com.galdaro.information.TestSupport.row;
import static com.galdaro.information.TestSupport.select;
import static com.galdaro.information.TestSupport.setNetwork;
import static com.galdaro.information.TestSupport.start;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MainThemesActivity;
import com.galdaro.information.Activities.NewsActivity;
import com.galdaro.information.Activities.NewsWebViewActivity;
import com.galdaro.information.Network.DataManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The news tab, from the bottom bar, on the stand-in server's entries. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The server's entries as parsed JSON; each test compares the screen against them.
     */
    private JsonArray entries;

    @Before
    public void setUp() {
        TestSupport.server();
        // The news are kept in this static field across fragments, so without this reset a
        // previous test's list would show without any download.
        NewsActivity.mEntries = null;
        // The entries array of the JSON object the /news path answers.
        entries = get("/news").getAsJsonObject().getAsJsonArray("entries");
    }

    /**
     * Every row is compared with its entry. The title must match as is, the summary with HTML tags
     * stripped, and the updated stamp rewritten as day/month/year à hour:minute.
     */
    @Test
    public void newsTabListsEachEntryWithTitleSummaryAndDate() {
        MainActivity a = start(R.id.menu_item_actus);
        RecyclerView list = loaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
        for (int i = 0; i < entries.size(); i++) {
            JsonObject e = entries.get(i).getAsJsonObject();
            View row = row(list, i);
            assertEquals(e.get("title").getAsString(), text(row, R.id.article_title));
            // The regex deletes anything between angle brackets, so "<p>Hi</p>" becomes "Hi".
            assertEquals(e.get("summary").getAsString().replaceAll("<[^>]+>", ""), text(row, R.id.summary));
            String u = e.get("updated").getAsString();
            // Cuts the stamp at fixed positions. For a value shaped YYYY-MM-DDThh:mm...,
            // characters 8-10 give DD, 5-7 give MM, 0-4 give YYYY and 11-16 give hh:mm. The result
            // reads DD/MM/YYYY à hh:mm.
            assertEquals(u.substring(8, 10) + "/" + u.substring(5, 7) + "/" + u.substring(0, 4) + " à " + u.substring(11, 16),
                    text(row, R.id.updated));
        }
    }

    @Test
    public void offlineShowsTheErrorPanelAndRetryLoadsOnceOnline() {
        // setNetwork returns the network it replaced, kept here so the retry can run online.
        NetworkInfo online = setNetwork(disconnected());
        MainActivity a = start(R.id.menu_item_actus);
        View error = a.findViewById(R.id.news_activity_error_connection);
        assertEquals(View.VISIBLE, error.getVisibility());

        setNetwork(online);
        a.findViewById(R.id.news_button_trigger_again).performClick();
        loaded(a);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
    }

    /**
     * Tapping an entry starts NewsWebViewActivity with the entry's link in its url extra. That
     * same intent then builds the activity so its page load can be checked.
     */
    @Test
    public void tappingAnEntryOpensItsLinkInTheWebView() {
        MainActivity a = start(R.id.menu_item_actus);
        row(loaded(a), 1).performClick();
        String link = entries.get(1).getAsJsonObject().get("link").getAsString();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("url"));

        NewsWebViewActivity web = Robolectric.buildActivity(NewsWebViewActivity.class, started).setup().get();
        assertLoadsWithSpinner(web.findViewById(R.id.news_webview), web.findViewById(R.id.webview_loading_indicator), link);
    }

    /**
     * With the themes download already finished, cutting the server makes only the news request
     * fail. The failure shows an error dialog and the retry panel, and hides the loader.
     */
    @Test
    public void aFailedDownloadShowsTheDialogAndTheRetryPanel() {
        MainActivity a = startSettled();
        cutServer();
        select(a, R.id.menu_item_actus);
        View error = a.findViewById(R.id.news_activity_error_connection);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.droits_screen_some_error), shadowOf(dialog).getMessage().toString());
        assertEquals(a.getString(R.string.ops_title), shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
    }

    /**
     * The first visit fills the static cache. After switching tabs and cutting the server, the
     * second visit still lists every entry with no error panel and no dialog.
     */
    @Test
    public void aSecondVisitShowsTheCachedEntriesWithoutDownloading() {
        MainActivity a = startSettled();
        select(a, R.id.menu_item_actus);
        loaded(a);
        select(a, R.id.menu_item_favorite);
        cutServer();
        select(a, R.id.menu_item_actus);
        settle();
        RecyclerView list = a.findViewById(R.id.news_recyclerview);
        assertEquals(entries.size(), list.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.news_activity_error_connection).getVisibility());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opening the news tab and leaving it at once must not crash or show a dialog when the failed
     * reply comes back afterwards.
     */
    @Test
    public void leavingBeforeTheDownloadFailsKeepsTheApp() {
        MainActivity a = startSettled();
        cutServer();
        BottomNavigationView bar = a.findViewById(R.id.bottom_nav_view);
        // no looper turn between opening and leaving, so the reply comes after the news are gone
        bar.setSelectedItemId(R.id.menu_item_actus);
        // Each tab switch is applied synchronously, so the news fragment is created and removed
        // without a looper turn in between.
        a.getSupportFragmentManager().executePendingTransactions();
        bar.setSelectedItemId(R.id.menu_item_favorite);
        a.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * An empty 200 answer is treated like a failure, and the retry panel shows with the loader
     * hidden.
     */
    @Test
    public void anEmptyAnswerShowsTheRetryPanel() throws IOException {
        MainActivity a = startSettled();
        HttpServer empty = TestSupport.answering(200, new AtomicInteger());
        System.setProperty(DataManager.SERVER_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            select(a, R.id.menu_item_actus);
            View error = a.findViewById(R.id.news_activity_error_connection);
            TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
        } finally {
            // The finally block stops the server and calls TestSupport.server() again, even if the
            // wait times out.
            empty.stop(0);
            TestSupport.server();
        }
    }

    // ---- helpers, some shared with SimulatorsTest ----

    /**
     * Starts MainActivity and lets the themes screen finish its download, so that cutting the
     * server afterwards leaves the themes' shared state whole.
     */
    static MainActivity startSettled() {
        // Cleared first, so the wait below can end only on this activity's own download.
        MainThemesActivity.categories = null;
        MainActivity a = start(0);
        TestSupport.waitFor(() -> MainThemesActivity.categories != null);
        return a;
    }

    /** Gives a request that should not have been made the time to fail. */
    static void settle() {
        try {
            // A fixed sleep rather than a condition, because the check that follows is that
            // nothing happened.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        TestSupport.idle();
    }

    private RecyclerView loaded(MainActivity a) {
        // The row count reaching the number of entries is the sign that the download finished and
        // bound every entry.
        RecyclerView list = a.findViewById(R.id.news_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == entries.size());
        return list;
    }

    /** The page loads with JavaScript on, the spinner showing until it has finished. */
    static void assertLoadsWithSpinner(WebView page, View spinner, String link) {
        // Robolectric's web view loads nothing, so the test reads the requested URL and then calls
        // onPageFinished by hand to drive the spinner.
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, link);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** What the stand-in server answers on that path, as the app receives it. */
    static JsonElement get(String path) {
        // A new OkHttpClient per call, and execute() runs the request synchronously on the test
        // thread.
        Request request = new Request.Builder().url(TestSupport.server() + path).build();
        // try-with-resources closes the response and its body, even when parsing throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string());
        } catch (IOException e) {
            // Wrapped as unchecked so callers such as setUp need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
