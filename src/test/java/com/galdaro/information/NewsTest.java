package com.galdaro.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Issue 6: the news tab, from the bottom bar, on the stand-in server's entries. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private JsonArray entries;

    @Before
    public void setUp() {
        TestSupport.server();
        NewsActivity.mEntries = null;
        entries = get("/news").getAsJsonObject().getAsJsonArray("entries");
    }

    @After
    public void tearDown() {
        TestSupport.server();
    }

    @Test
    public void newsTabListsEachEntryWithTitleSummaryAndDate() {
        MainActivity a = start(R.id.menu_item_actus);
        RecyclerView list = loaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
        for (int i = 0; i < entries.size(); i++) {
            JsonObject e = entries.get(i).getAsJsonObject();
            View row = row(list, i);
            assertEquals(e.get("title").getAsString(), text(row, R.id.article_title));
            assertEquals(e.get("summary").getAsString().replaceAll("<[^>]+>", ""), text(row, R.id.summary));
            String u = e.get("updated").getAsString();
            assertEquals(u.substring(8, 10) + "/" + u.substring(5, 7) + "/" + u.substring(0, 4) + " à " + u.substring(11, 16),
                    text(row, R.id.updated));
        }
    }

    @Test
    public void offlineShowsTheErrorPanelAndRetryLoadsOnceOnline() {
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

    // ---- helpers shared by the tests of issue 6 ----

    /** Starts MainActivity and, unless 0, taps that bottom bar item. */
    static MainActivity start(int bottomItem) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (bottomItem != 0) {
            select(a, bottomItem);
        }
        return a;
    }

    /**
     * Starts MainActivity and lets the themes screen finish its download, so that cutting the
     * server afterwards leaves the themes' shared state whole.
     */
    static MainActivity startSettled() {
        MainThemesActivity.categories = null;
        MainActivity a = start(0);
        TestSupport.waitFor(() -> !MainThemesActivity.categories.isEmpty());
        return a;
    }

    /** Points the app at a closed port: the next request fails. */
    static void cutServer() {
        System.setProperty(DataManager.SERVER_PROPERTY, "http://127.0.0.1:1");
    }

    /** Gives a request that should not have been made the time to fail. */
    static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(MainActivity a, int bottomItem) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav_view)).setSelectedItemId(bottomItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView loaded(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.news_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == entries.size());
        return list;
    }

    /** Lays the list out tall enough for every row and returns the row at that position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page loads with JavaScript on, the spinner showing until it has finished. */
    static void assertLoadsWithSpinner(WebView page, View spinner, String link) {
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, link);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the active network and returns the one it replaces. */
    static NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return old;
    }

    static NetworkInfo disconnected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    }

    /** What the stand-in server answers on that path, as the app receives it. */
    static JsonElement get(String path) {
        Request request = new Request.Builder().url(TestSupport.server() + path).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
