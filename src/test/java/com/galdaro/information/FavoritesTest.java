/*
 * Robolectric tests of the favourites tab. Rows are written straight into the Room database before
 * MainActivity starts. Then every position of the list's adapter is rendered and the text of its
 * favorite_item view is read. The expected order is an "Articles" heading, the articles in the
 * order saved, a "Mairies" heading, then the cities. The empty-state text is expected only when no
 * row exists.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.start;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.DB.FavoritesArticles;
import com.galdaro.information.Models.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The favourites tab, over rows saved in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void savedFichesAndTownHallsAreListedUnderTheirHeadings() {
        // textToShow is the title plus " (fiche)", so the expected row text proves the list shows
        // textToShow rather than the title.
        save(article("F1000", "Livret de famille"), article("F2000", "Allocations familiales"));
        save(city("Villeclaire"));
        MainActivity a = start(R.id.menu_item_favorite);
        assertEquals(Arrays.asList("Articles", "Livret de famille (fiche)", "Allocations familiales (fiche)", "Mairies",
                "Villeclaire"),
                rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.no_favorites).getVisibility());
        assertEquals(a.getString(R.string.favorite_toptitle), text(a, R.id.top_bar_title));
    }

    @Test
    public void withNothingSavedTheNoFavoritesTextShows() {
        MainActivity a = start(R.id.menu_item_favorite);
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_favorites).getVisibility());
    }

    @Test
    public void aGroupWithoutRowsHasNoHeading() {
        save(city("Villeclaire"));
        // With only a city saved, the expected rows start at "Mairies", with no "Articles"
        // heading.
        assertEquals(Arrays.asList("Mairies", "Villeclaire"), rows(start(R.id.menu_item_favorite)));
    }

    /**
     * Each row comes from getView(i, null, list), a fresh view per position, so rows outside the
     * visible area are read too.
     */
    private static List<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.map_favorites);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.favorite_item));
        }
        return rows;
    }

    /**
     * Dispatches by type: anything that is not a City is cast to FavoritesArticles. The handle is
     * closed once all rows are written.
     */
    private static void save(Object... rows) {
        AppDatabase db = TestSupport.db();
        for (Object row : rows) {
            if (row instanceof City) {
                db.getFavoritePlacesDao().insertPlace((City) row);
            } else {
                db.getFavoritesArticlesDao().insertArticle((FavoritesArticles) row);
            }
        }
        db.close();
    }

    private static FavoritesArticles article(String id, String title) {
        FavoritesArticles a = new FavoritesArticles();
        a.setId(id);
        a.setTitle(title);
        a.setTextToShow(title + " (fiche)");
        return a;
    }

    private static City city(String name) {
        City c = new City();
        // Every city gets the same id. That is harmless because the table's key is nameOfficial,
        // so cities with different names stay separate rows.
        c.setId("1001");
        c.setNameOfficial(name);
        c.setLatitude("48.86");
        c.setLongitude("2.347");
        return c;
    }
}
