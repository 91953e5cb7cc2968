package com.galdaro.information;

import static com.galdaro.information.NewsTest.start;
import static com.galdaro.information.NewsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;

import com.galdaro.information.Activities.FactSheetActivity;
import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MainThemesActivity;
import com.galdaro.information.Activities.MapActivity;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.DB.FavoritesArticles;
import com.galdaro.information.Models.City;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: the favourites tab, over rows saved in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void savedFichesAndTownHallsAreListedUnderTheirHeadings() {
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
        assertEquals(Arrays.asList("Mairies", "Villeclaire"), rows(start(R.id.menu_item_favorite)));
    }

    @Test
    public void aSavedFicheOpensIt() {
        save(article("F1000", "Livret de famille"));
        MainActivity a = start(R.id.menu_item_favorite);
        tap(a, 1);
        TestSupport.waitFor(() -> shown(a) instanceof FactSheetActivity);
        Fragment themes = a.getSupportFragmentManager().getFragments().get(0);
        assertTrue(themes instanceof MainThemesActivity);
        assertEquals("F1000", themes.getArguments().getString("favoriteArticleId"));
        assertEquals("Livret de famille", themes.getArguments().getString("favoriteTitle"));
    }

    @Test
    public void aSavedTownHallOpensTheMapOnIt() {
        save(city("Villeclaire"));
        MainActivity a = start(R.id.menu_item_favorite);
        Fragment opened = tap(a, 1);
        assertTrue(opened instanceof MapActivity);
        assertEquals("Villeclaire", ((City) opened.getArguments().getSerializable("city")).getNameOfficial());
        assertTrue(((BottomNavigationView) a.findViewById(R.id.bottom_nav_view)).getMenu()
                .findItem(R.id.menu_item_map).isChecked());
    }

    private static List<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.map_favorites);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.favorite_item));
        }
        return rows;
    }

    private static Fragment tap(MainActivity a, int position) {
        ListView list = a.findViewById(R.id.map_favorites);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(a);
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void save(Object... rows) {
        AppDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class,
                "populus-database").allowMainThreadQueries().build();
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
        c.setId("1001");
        c.setNameOfficial(name);
        c.setLatitude("48.86");
        c.setLongitude("2.347");
        return c;
    }
}
