/*
 * Robolectric test that builds MainActivity through its full setup and checks the opening screen.
 * The themes fragment must sit in the fragment container and the top bar must show its title. The
 * side drawer must hold its two items, and the bottom bar must hold five items with the middle one
 * checked. TestSupport.server() is called before the activity is built.
 */
package com.galdaro.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MainThemesActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheThemesScreenWithItsBars() {
        // This runs before buildActivity because setup() already shows the themes screen.
        TestSupport.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof MainThemesActivity);
        assertEquals(activity.getString(R.string.main_themes_title),
                ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertEquals(2, drawer.getMenu().size());
        assertNotNull(drawer.getMenu().findItem(R.id.menuItem1));
        assertNotNull(drawer.getMenu().findItem(R.id.menuItem2));

        BottomNavigationView bottom = activity.findViewById(R.id.bottom_nav_view);
        assertEquals(5, bottom.getMenu().size());
        // Index 2 of the five items is the middle one, so the bar opens on its centre tab.
        assertTrue(bottom.getMenu().getItem(2).isChecked());
    }
}
