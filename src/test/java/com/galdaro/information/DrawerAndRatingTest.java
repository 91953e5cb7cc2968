/*
 * Robolectric tests of MainActivity's drawer and its rating prompt. Drawer tests trigger a menu
 * item, capture the intent MainActivity started, and build the target activity from that intent to
 * check its screen and back button. Rating tests seed the "apprate" preferences with a launch
 * count and first-launch time, start MainActivity again, and inspect the newest AlertDialog. The
 * preferences persist across starts within a test, so every launch() call also advances the stored
 * count the next one sees.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.idle;
import static com.galdaro.information.TestSupport.start;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galdaro.information.Activities.ContactActivity;
import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MentionsLegalsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer, its legal and contact screens, and the rating prompt at start. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndRatingTest {

    /**
     * Same preference file the activity reads. Writes use commit so they are on disk before the
     * next start.
     */
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.server();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprate", Context.MODE_PRIVATE);
    }

    @Test
    public void legalNoticesOpenFromTheDrawerAndBackClosesThem() {
        Intent started = fromDrawer(R.id.menuItem1);
        assertEquals(MentionsLegalsActivity.class.getName(), started.getComponent().getClassName());
        MentionsLegalsActivity legal = Robolectric.buildActivity(MentionsLegalsActivity.class, started).setup().get();
        legal.findViewById(R.id.legal_back).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void contactShowsTheVersionOffersTheMailAppsAndBackCloses() {
        Intent started = fromDrawer(R.id.menuItem2);
        assertEquals(ContactActivity.class.getName(), started.getComponent().getClassName());
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, started).setup().get();
        // The expected text is the label, a space, then the version string.
        assertEquals(contact.getString(R.string.contact_app_version) + " 1.0.13.53", text(contact, R.id.contact_app_version));

        contact.findViewById(R.id.contact_send_mail).performClick();
        // The click starts a chooser, so the mail intent is checked one level in, inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(contact.getString(R.string.contact_selector), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals(contact.getString(R.string.contact_email_address), mail.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.contact_back).performClick();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void backWithTheDrawerOpenKeepsTheApp() {
        MainActivity a = start(0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is already open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        idle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void ratePromptAfterThreeLaunchesAndTwoDaysAndYesOpensTheStoreForGood() {
        // A stored count of 2 plus this launch reaches three, and a first launch three days back
        // passes the two-day limit, so the prompt must appear.
        prefs.edit().putLong("launch_count", 2).putLong("date_firstLaunch", daysAgo(3)).commit();
        AlertDialog prompt = launch();
        assertTrue(shadowOf(prompt).getMessage().toString().contains(main.getString(R.string.app_name)));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galdaro.information", store.getDataString());
        // Once dontshowagain is set, even a count of 10 brings no prompt.
        assertTrue(prefs.getBoolean("dontshowagain", false));

        prefs.edit().putLong("launch_count", 10).commit();
        assertNull(launch());
    }

    @Test
    public void yesOnADeviceWithoutAnAppStoreJustClosesThePrompt() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // stands for a device with no store. The asserts check that the prompt closes and the
        // activity keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        prefs.edit().putLong("launch_count", 2).putLong("date_firstLaunch", daysAgo(3)).commit();
        AlertDialog prompt = launch();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void laterStartsTheLaunchCountAgain() {
        prefs.edit().putLong("launch_count", 2).putLong("date_firstLaunch", daysAgo(3)).commit();
        launch().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Later resets the count to 0. The next two launches reach 1 and 2 with no prompt, and the
        // third reaches 3, with the old date still past two days, so the prompt returns.
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertNull(launch());
        assertNull(launch());
        assertNotNull(launch());
    }

    @Test
    public void noPromptBeforeThreeLaunchesOrBeforeTwoDays() {
        // A count of 1 becomes 2 with this launch, still under three even though 30 days have
        // passed.
        prefs.edit().putLong("launch_count", 1).putLong("date_firstLaunch", daysAgo(30)).commit();
        assertNull(launch());

        // With empty preferences, three launches do reach count 3. The first-launch time is then
        // recorded as now, so the two-day limit blocks the prompt, and the last assert checks that
        // the time was written.
        prefs.edit().clear().commit();
        for (int i = 0; i < 3; i++) {
            assertNull(launch());
        }
        assertTrue(prefs.getLong("date_firstLaunch", 0) > 0);
    }

    private Intent fromDrawer(int item) {
        MainActivity a = start(0);
        NavigationView drawer = a.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static long daysAgo(int days) {
        // 24L makes the arithmetic long before it can overflow. For example, 30 days is
        // 2,592,000,000 ms, above the int maximum of 2,147,483,647.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    /** Starts MainActivity; returns the rating prompt it shows, or null. */
    private AlertDialog launch() {
        // The latest dialog survives from earlier launches in the same test, so only a dialog that
        // is new and still showing counts as this launch's prompt.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main = start(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == before || !dialog.isShowing()) {
            return null;
        }
        // Any dialog returned is asserted to be the rating prompt by its title.
        assertEquals(main.getString(R.string.rate_app_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}
