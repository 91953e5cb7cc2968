/*
 * Robolectric tests of the rights guide. They walk from the themes list through a theme's grouped
 * folders and a dossier's blocks to the fiches. A fiche may be drawn inline, as expandable
 * chapters or as situation tabs, or be handed to the browser. Each test starts MainActivity
 * through start() or a helper built on it. It then clicks and waits with TestSupport.waitFor until
 * the wanted fragment is on top, through waitTop, or until a panel shows. Screen contents are
 * compared with strings built by text(), and error paths cut the server with cutServer and bring
 * it back with TestSupport.server().
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.click;
import static com.galdaro.information.TestSupport.cutServer;
import static com.galdaro.information.TestSupport.db;
import static com.galdaro.information.TestSupport.idle;
import static com.galdaro.information.TestSupport.row;
import static com.galdaro.information.TestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.FactSheetActivity;
import com.galdaro.information.Activities.FolderActivity;
import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.MainThemesActivity;
import com.galdaro.information.Activities.SubFolderActivity;
import com.galdaro.information.DB.FavoritesArticles;
import com.galdaro.information.Models.Items;
import com.galdaro.information.Network.DataManager;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rights guide, from the themes screen down to the fiches, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RightsTest {

    /**
     * Base of the web page a fiche opens in the browser; tests append the fiche id, as in WEB +
     * "F1001".
     */
    private static final String WEB = "https://www.service-public.fr/particuliers/vosdroits/";

    /**
     * The activity under test, set by start() and searched by every helper that looks up
     * fragments, the toolbar or started intents.
     */
    private MainActivity a;

    /**
     * The server's two themes each show their title and at most three sub-titles; the second has
     * only one.
     */
    @Test
    public void themeListShowsEachThemeWithUpToThreeSubTitles() {
        start();
        RecyclerView list = view(themes(), R.id.recycler_view_main_menu_activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Famille\nMariage, Pacs, concubinage\nNaissance\nPapiers de la famille", text(row(list, 0)));
        assertEquals("Papiers - Citoyenneté\nPapiers de la famille", text(row(list, 1)));
    }

    /**
     * After a failed download, the error panel shows the network error text. A themes screen
     * opened again from the favourites tab downloads again, and its retry button succeeds once the
     * server is back.
     */
    @Test
    public void themeListCanBeDownloadedAgainAfterAFailure() {
        // categories is static, so it is cleared to make this activity download instead of reusing
        // an earlier list.
        MainThemesActivity.categories = null;
        cutServer();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept apart from the later error view because the second themes screen has its own panel.
        View first = view(themes(), R.id.main_menu_activity_error_connection);
        TestSupport.waitFor(() -> first.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.droits_screen_network_error),
                text(view(themes(), R.id.main_menu_activity_error_connection_text)));

        // a later themes screen downloads again, and its retry button too
        select(a, R.id.menu_item_favorite);
        click(a.findViewById(R.id.fab));
        View error = view(themes(), R.id.main_menu_activity_error_connection);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        TestSupport.server();
        click(view(themes(), R.id.main_menu_activity_button_trigger_again));
        RecyclerView list = view(themes(), R.id.recycler_view_main_menu_activity);
        // The adapter is null until a download has succeeded, hence the null check before
        // counting.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, error.getVisibility());
    }

    /**
     * Opening the first theme shows its folders in three blocks, with the first two headed by a
     * group title. Its first dossier shows a description and blocks of fiche lists, each headed by
     * a title.
     */
    @Test
    public void themeOpensItsGroupedFoldersThenADossierItsDescriptionAndFicheLists() {
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 0));
        FolderActivity folder = waitTop(FolderActivity.class);
        assertEquals("Famille", toolbarTitle());
        LinearLayout groups = view(folder, R.id.wrapper_layout_category_activity);
        assertEquals(3, groups.getChildCount());
        assertEquals("Couple\nMariage, Pacs, concubinage", text(groups.getChildAt(0)));
        assertEquals("Enfants\nNaissance", text(groups.getChildAt(1)));
        assertEquals("Papiers de la famille", text(groups.getChildAt(2)));

        // blockRow(block, 0) is the first row of that block's inner list.
        click(blockRow(groups.getChildAt(0), 0));
        SubFolderActivity dossier = waitTop(SubFolderActivity.class);
        assertEquals("Mariage, Pacs, concubinage", toolbarTitle());
        assertEquals("Les différentes formes d'union et les démarches qui les accompagnent.",
                text(view(dossier, R.id.folder_description_textview_folder_activity)));
        LinearLayout blocks = view(dossier, R.id.wrapper_layout_folder_activity);
        assertEquals("Se marier\nMariage civil\nPeut-on se marier à l'étranger ?", text(blocks.getChildAt(0)));
        assertEquals("Après le mariage\nLivret de famille\nComment faire si on perd son livret de famille ?",
                text(blocks.getChildAt(1)));
    }

    /**
     * A fiche with one chapter has neither a chapter list nor tabs. Its content, online service
     * button and in-text links are drawn straight into the content layout.
     */
    @Test
    public void ficheWithOneChapterIsDrawnInlineAndItsInAppLinkOpensTheLinkedFiche() {
        FactSheetActivity fiche = openFicheFromPapers(0);
        assertEquals("Livret de famille", toolbarTitle());
        assertEquals(View.GONE, view(fiche, R.id.chapters_recyclerview_factsheet_activity).getVisibility());
        assertEquals(View.GONE, view(fiche, R.id.tablayout_wrapper_factsheet_activity).getVisibility());
        String content = text(view(fiche, R.id.factsheet_content_wrapper_layout));
        assertTrue(content, content.startsWith("Le livret de famille est remis gratuitement lors du mariage civil"));
        assertTrue(content, content.contains("•\nUn acte de mariage\n•\nUn acte de naissance de chaque enfant"));
        assertTrue(content, content.contains("Demande de duplicata en ligne\nFaire la demande de second livret en ligne"));

        click(find(fiche.getView(), R.id.service_online_button_view));
        assertBrowser("https://example.org/teleservices/livret-de-famille");

        // The in-app link opens the linked fiche on top and only hides this one, so the earlier
        // fiche stays in the fragment manager.
        tapLink(view(fiche, R.id.factsheet_content_wrapper_layout), "mariage civil");
        // The extra predicate makes the wait skip the fiche that is already on top and end on the
        // newly opened one.
        FactSheetActivity linked = waitTop(FactSheetActivity.class, f -> f != fiche);
        assertEquals("Mariage civil", toolbarTitle());
        assertTrue(fiche.isHidden());
        assertEquals(4, this.<RecyclerView>view(linked, R.id.chapters_recyclerview_factsheet_activity).getAdapter().getItemCount());
    }

    /**
     * F1001's four chapters cover every section kind. They hold text with notes, warnings and
     * links, then prices with an image and a form, then locations, then a section the app cannot
     * draw, which offers the web page.
     */
    @Test
    public void ficheWithChaptersExpandsEachChapterWithEverySectionKind() {
        FactSheetActivity fiche = openFiche("F1001");
        RecyclerView chapters = view(fiche, R.id.chapters_recyclerview_factsheet_activity);
        assertEquals(4, chapters.getAdapter().getItemCount());
        View first = row(chapters, 0);
        assertEquals("Conditions", text(find(first, R.id.chapter_title_textview_item_view)));
        // expand() fails unless the body goes from gone to visible on the header tap.
        View body = expand(first);
        assertEquals("Les futurs époux doivent être majeurs et fournir un justificatif de domicile. Le Code civil est "
                + "expliqué sur le site de l'état civil.\nLe délai de publication des bans est de 10 jours.\n"
                + "La présence des deux témoins est obligatoire.\nMariage d'un mineur\n"
                + "Une dispense du procureur de la République est nécessaire.", text(body));
        assertNotNull(find(body, R.id.note_text_textview_item));
        assertNotNull(find(body, R.id.attention_text_textview_item));
        tapLink(body, "site de l'état civil");
        assertBrowser("https://example.org/etat-civil/mariage");
        // An external link opens its own URL, while this glossary link opens a glossary page whose
        // address ends in its id.
        tapLink(body, "justificatif de domicile");
        assertBrowser("https://www.service-public.fr/particuliers/glossaire/R1101");
        // A second tap on the header collapses the body.
        click(find(first, R.id.collapsed_chapter_item_wrapper_layout));
        assertEquals(View.GONE, body.getVisibility());

        View second = expand(row(chapters, 1));
        assertEquals("En mairie\nGratuit\nAu consulat\nFrais consulaires de 25 €\nDossier de mariage\nCerfa º13517*04\n"
                + "Formulaire à remplir par les futurs époux\nAccéder au formulaire", text(second));
        assertNotNull(find(second, R.id.image_imageview_section_view));
        click(find(second, R.id.form_button_service_online_form_view));
        assertBrowser("https://example.org/formulaires/dossier-mariage.pdf");

        View third = expand(row(chapters, 2));
        assertEquals("En France\nLe dossier est déposé à la mairie du domicile.\nMairie\n"
                + "À l'étranger\nLe dossier est déposé au consulat.", text(third));
        click(find(third, R.id.location_text_textview_item));
        assertBrowser("https://example.org/annuaire/mairie");

        View fourth = expand(row(chapters, 3));
        // The section the app cannot draw shows two resource strings, and its button opens the
        // fiche's web page.
        assertEquals(a.getString(R.string.rights_unavailable_text) + "\n" + a.getString(R.string.rights_consult_in_web), text(fourth));
        click(find(fourth, R.id.consult_in_web_button_unavailable_section));
        assertBrowser(WEB + "F1001");
    }

    /**
     * F1002 has two situations, one tab each. Switching tabs rebinds the same chapter list from
     * two chapters to one, and a lone chapter shows already open, without a header.
     */
    @Test
    public void ficheWithSituationsShowsOneTabEachWithItsChaptersAndTheNationalAddress() {
        FactSheetActivity fiche = openFiche("F1002");
        TabLayout tabs = view(fiche, R.id.tablayout_factsheet_activity);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Parent isolé", tabs.getTabAt(0).getText().toString());
        assertEquals("Enfant recueilli", tabs.getTabAt(1).getText().toString());
        RecyclerView chapters = view(fiche, R.id.chapters_recyclerview_factsheet_activity);
        assertEquals(2, chapters.getAdapter().getItemCount());
        // The blank lines come from line breaks inside the address text itself, since text() skips
        // only empty TextViews.
        assertEquals("Caisse d'allocations familiales\n\nPar téléphone\n32 30\n\nHoraires\nDu lundi au vendredi de 9h à 16h",
                text(find(row(chapters, 1), R.id.location_text_textview_item)));

        tabs.getTabAt(1).select();
        // idle() lets the tab change rebind the list before it is read.
        idle();
        assertEquals(1, chapters.getAdapter().getItemCount());
        View only = row(chapters, 0);
        assertEquals(View.GONE, find(only, R.id.collapsed_chapter_item_wrapper_layout).getVisibility());
        assertEquals("L'enfant doit être privé de l'aide de ses deux parents.\n" + a.getString(R.string.rights_unavailable_text)
                + "\n" + a.getString(R.string.rights_consult_in_web), text(find(only, R.id.expanded_chapter_item_wrapper_layout)));
    }

    /**
     * Fiche types the app does not draw open their web page in the browser, and the dossier stays
     * the top fragment.
     */
    @Test
    public void ficheTypesNotDrawnInTheAppOpenTheirWebPage() {
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 0));
        // Row 0 of block 0 in the folder's wrapper; the three-argument blockRow picks the block
        // first.
        click(blockRow(view(waitTop(FolderActivity.class), R.id.wrapper_layout_category_activity), 0, 0));
        View blocks = view(waitTop(SubFolderActivity.class), R.id.wrapper_layout_folder_activity);
        click(blockRow(blocks, 0, 1));
        assertBrowser(WEB + "F2000");
        click(blockRow(blocks, 1, 1));
        assertBrowser(WEB + "F2002");

        click(a.findViewById(R.id.back_button_toolbar));
        // Back on the folder, the next dossier is in its third block, index 2.
        click(blockRow(view(waitTop(FolderActivity.class), R.id.wrapper_layout_category_activity), 2, 0));
        click(blockRow(view(waitTop(SubFolderActivity.class), R.id.wrapper_layout_folder_activity), 0, 2));
        assertBrowser(WEB + "F2001");
        assertTrue(top() instanceof SubFolderActivity);
    }

    /**
     * The search overlay opens from its holder, and a query fills the results list. A result opens
     * its fiche, and back returns to the same themes fragment. With an empty query, the close
     * button hides the overlay.
     */
    @Test
    public void searchFromTheThemesScreenOpensAResultAndTheCrossClosesIt() {
        start();
        MainThemesActivity themes = themes();
        View overlay = view(themes, R.id.search_layout_main_menu_activity);
        click(view(themes, R.id.searchview_holder_layout_main_menu_activity));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        SearchView search = view(themes, R.id.searchview_main_menu_activity);
        // submit is false, so the search has to run as the text changes.
        search.setQuery("livret", false);
        RecyclerView results = view(themes, R.id.results_recyclerview_main_menu_activity);
        TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        assertEquals("Livret de famille", text(row(results, 0)));

        click(row(results, 0));
        waitTop(FactSheetActivity.class);
        assertEquals("Livret de famille", toolbarTitle());

        click(a.findViewById(R.id.back_button_toolbar));
        // assertSame checks for the same themes fragment instance, not merely one of the same
        // class.
        assertSame(themes, top());
        click(view(themes, R.id.searchview_holder_layout_main_menu_activity));
        // SearchView's close button clears the text when there is some, so the query is emptied
        // first and the tap then closes the overlay.
        search.setQuery("", false);
        click(search.findViewById(R.id.search_close_btn));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Inside a theme, a query with no hits shows the no-results text, and a query while the server
     * is cut shows the error text. A later good query hides both. The overlay's back button closes
     * it and empties the query.
     */
    @Test
    public void searchInsideAThemeShowsNoResultsOrAnErrorAndItsBackButtonClosesIt() {
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 0));
        FolderActivity folder = waitTop(FolderActivity.class);
        View overlay = view(folder, R.id.search_layout_category_activity);
        View noResults = view(folder, R.id.no_results_textview_folder_activity);
        View error = view(folder, R.id.network_error_textview_folder_activity);
        click(view(folder, R.id.searchview_holder_layout_category_activity));
        SearchView search = view(folder, R.id.searchview_folder_activity);
        search.setQuery("introuvable", false);
        TestSupport.waitFor(() -> noResults.getVisibility() == View.VISIBLE);

        cutServer();
        search.setQuery("mariage", false);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        TestSupport.server();
        search.setQuery("livret", false);
        RecyclerView results = view(folder, R.id.results_recyclerview_category_activity);
        TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.GONE, noResults.getVisibility());

        click(view(folder, R.id.back_button_searchview_category_activity));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("", search.getQuery().toString());
    }

    /**
     * Each tap goes up one level, from fiche to dossier to folder to themes. On the themes screen
     * the back button is hidden.
     */
    @Test
    public void toolbarBackButtonGoesUpOneLevelAtATime() {
        openFicheFromPapers(0);
        click(a.findViewById(R.id.back_button_toolbar));
        assertTrue(top() instanceof SubFolderActivity);
        assertEquals("Papiers de la famille", toolbarTitle());
        click(a.findViewById(R.id.back_button_toolbar));
        assertTrue(top() instanceof FolderActivity);
        assertEquals("Papiers - Citoyenneté", toolbarTitle());
        click(a.findViewById(R.id.back_button_toolbar));
        assertTrue(top() instanceof MainThemesActivity);
        assertEquals(a.getString(R.string.main_themes_title), toolbarTitle());
        assertEquals(View.GONE, a.findViewById(R.id.back_button_toolbar).getVisibility());
    }

    /**
     * The star is a RadioButton whose checked state follows the favourite articles table. The
     * share button starts a chooser wrapping a SEND intent whose text holds the fiche's web link.
     */
    @Test
    public void favouriteButtonAddsAndRemovesTheFicheAndShareSendsItsLink() {
        openFicheFromPapers(0);
        RadioButton favourite = a.findViewById(R.id.favorite_button);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        assertFalse(favourite.isChecked());
        click(favourite);
        assertTrue(favourite.isChecked());
        FavoritesArticles saved = db().getFavoritesArticlesDao().getAllArticles().get(0);
        assertEquals("F1000", saved.getId());
        assertEquals("Livret de famille", saved.getTitle());
        click(favourite);
        assertFalse(favourite.isChecked());
        assertTrue(db().getFavoritesArticlesDao().getAllArticles().isEmpty());

        click(a.findViewById(R.id.share_button));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser intent carries the intent it offers in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(WEB + "F1000\n"));
    }

    /**
     * A favourite fiche opens from the favourites list with its star already checked.
     */
    @Test
    public void favouriteFicheOpensFromTheFavouritesList() {
        openFicheFromPapers(0);
        click(a.findViewById(R.id.favorite_button));
        select(a, R.id.menu_item_favorite);
        ListView favourites = a.findViewById(R.id.map_favorites);
        int at = 0;
        // The fiche's position in the list is not fixed, so the adapter is scanned for the item
        // whose article id is F1000.
        while (!"F1000".equals(((Items) favourites.getAdapter().getItem(at)).getIdArticle())) {
            at++;
        }
        // Passes the adapter's own row view, with the position used both as position and as id.
        favourites.performItemClick(favourites.getAdapter().getView(at, null, favourites), at, at);
        waitTop(FactSheetActivity.class);
        assertEquals("Livret de famille", toolbarTitle());
        assertTrue(((RadioButton) a.findViewById(R.id.favorite_button)).isChecked());
    }

    // ---- rules and error paths ----

    @Test
    public void failedNavigationShowsTheErrorOverlayAndRetryRepeatsIt() {
        // A 404 on one folder entry and a cut server on another both show the folder's error
        // overlay. Retry repeats the navigation that failed last, which then opens the dossier.
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 1));
        FolderActivity folder = waitTop(FolderActivity.class);
        View error = view(folder, R.id.folder_activity_error_connection);
        click(blockRow(view(folder, R.id.wrapper_layout_category_activity), 0, 1)); // N9999: 404
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.droits_screen_network_error),
                text(view(folder, R.id.folder_activity_error_connection_text)));

        cutServer();
        click(blockRow(view(folder, R.id.wrapper_layout_category_activity), 0, 0));
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        TestSupport.server();
        // The last failure was row 0 of block 0, so retry opens that dossier and not the 404
        // entry.
        click(view(folder, R.id.folder_activity_button_trigger_again));
        waitTop(SubFolderActivity.class);
        assertEquals("Papiers de la famille", toolbarTitle());
    }

    /**
     * When a favourite fiche fails to load from the favourites list, the themes screen's error
     * panel shows. Once the server is back, its retry button opens the fiche.
     */
    @Test
    public void retryOpensAFavouriteFicheThatFailedToLoad() {
        openFicheFromPapers(0);
        click(a.findViewById(R.id.favorite_button));
        select(a, R.id.menu_item_favorite);
        cutServer();
        ((ListView) a.findViewById(R.id.map_favorites)).performItemClick(null, 1, 1);
        idle();
        View error = view(themes(), R.id.main_menu_activity_error_connection);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

        TestSupport.server();
        click(view(themes(), R.id.main_menu_activity_button_trigger_again));
        waitTop(FactSheetActivity.class);
        assertEquals("Livret de famille", toolbarTitle());
    }

    /**
     * A dossier reached straight by id from the themes screen hides the star and share buttons
     * again when a fiche above it is closed.
     */
    @Test
    public void aDossierAtTheBottomOfTheStackHidesTheStarAndShareAgain() {
        start();
        MainThemesActivity themes = themes();
        // Goes straight to the dossier N358 without clicking through a theme first.
        AppUtils.handleIdNavigation(a, themes, themes.getParentFragmentManager(), "N358", null);
        SubFolderActivity dossier = waitTop(SubFolderActivity.class);
        click(blockRow(view(dossier, R.id.wrapper_layout_folder_activity), 0, 0));
        waitTop(FactSheetActivity.class);
        click(a.findViewById(R.id.back_button_toolbar));
        assertSame(dossier, top());
        // INVISIBLE rather than GONE, so both buttons keep their place in the toolbar.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.favorite_button).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.share_button).getVisibility());
    }

    /**
     * In F1003, chapters without a title are left out when there are several. In the second tab, a
     * lone unavailable chapter shows open with only the unavailable text and its button.
     */
    @Test
    public void untitledChaptersAreDroppedWhenAFicheHasSeveralAndALoneUnavailableOneShowsOpen() {
        FactSheetActivity fiche = openFiche("F1003");
        RecyclerView chapters = view(fiche, R.id.chapters_recyclerview_factsheet_activity);
        assertEquals(2, chapters.getAdapter().getItemCount());
        assertEquals("Pièces à fournir", text(find(row(chapters, 0), R.id.chapter_title_textview_item_view)));
        assertEquals("Délais", text(find(row(chapters, 1), R.id.chapter_title_textview_item_view)));

        this.<TabLayout>view(fiche, R.id.tablayout_factsheet_activity).getTabAt(1).select();
        idle();
        View only = row(chapters, 0);
        assertEquals(View.GONE, find(only, R.id.collapsed_chapter_item_wrapper_layout).getVisibility());
        assertEquals(a.getString(R.string.rights_unavailable_text) + "\n" + a.getString(R.string.rights_consult_in_web),
                text(find(only, R.id.expanded_chapter_item_wrapper_layout)));
    }

    /**
     * Submitting the same text again after a failed search must search again, not be skipped as an
     * unchanged query.
     */
    @Test
    public void aFailedSearchSubmittedAgainShowsItsResults() {
        start();
        MainThemesActivity themes = themes();
        click(view(themes, R.id.searchview_holder_layout_main_menu_activity));
        SearchView search = view(themes, R.id.searchview_main_menu_activity);
        View error = view(themes, R.id.network_error_textview_search_themes_activity);
        cutServer();
        search.setQuery("livret", true);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        TestSupport.server();
        search.setQuery("livret", true);
        RecyclerView results = view(themes, R.id.results_recyclerview_main_menu_activity);
        TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
    }

    /**
     * Two queries go out back to back, and the server holds the reply for the shorter one until
     * the second's result has shown. The late reply must then not replace the results.
     */
    @Test
    public void aLateReplyForEarlierSearchTextIsDropped() throws Exception {
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 0));
        FolderActivity folder = waitTop(FolderActivity.class);
        click(view(folder, R.id.searchview_holder_layout_category_activity));
        // answers each term with one result titled by it; the reply for "li" waits for the latch
        CountDownLatch late = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets the server answer livret while the li handler blocks on the
        // latch; without an executor, handlers run one at a time on the server's own thread.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", ex -> {
            // The term is everything after "term=", so the query must hold that one parameter
            // only.
            String term = ex.getRequestURI().getQuery().substring("term=".length());
            try {
                if (term.equals("li")) {
                    late.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // One fiche titled with the term, so the row shown tells which reply won.
            byte[] body = ("{\"acces_direct\":{\"fiches_pratiques\":[{\"title\":\"" + term + "\",\"url\":\"a/F1000\"}]}}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            // Counted after the exchange closes, so a count of two means both replies have been
            // written.
            answered.incrementAndGet();
        });
        s.start();
        System.setProperty(DataManager.SERVER_PROPERTY, "http://127.0.0.1:" + s.getAddress().getPort());
        try {
            SearchView search = view(folder, R.id.searchview_folder_activity);
            search.setQuery("li", false);
            search.setQuery("livret", false);
            RecyclerView results = view(folder, R.id.results_recyclerview_category_activity);
            // A single row before the latch is released can only come from the livret reply.
            TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
            late.countDown();
            TestSupport.waitFor(() -> answered.get() == 2);
            // 25 rounds of 20 ms sleep and idle give the late reply about half a second to be
            // handled before the row is read.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals("livret", text(row(results, 0)));
        } finally {
            // Released again in finally so a failed assertion does not leave the handler thread
            // blocked.
            late.countDown();
            s.stop(0);
        }
    }

    /**
     * The article row is inserted only after the fiche has opened, and one tap on the star must
     * leave no row with that id.
     */
    @Test
    public void favouriteStoredBehindTheButtonIsRemovedFromTheArticles() {
        openFiche("F1001");
        FavoritesArticles article = new FavoritesArticles();
        article.setId("F1001");
        db().getFavoritesArticlesDao().insertArticle(article);
        click(a.findViewById(R.id.favorite_button));
        assertNull(db().getFavoritesArticlesDao().getId("F1001"));
    }

    /**
     * F1002's first paragraph has one clickable span, the dossier link, while acronym links stay
     * plain text. Tapping the link shows the fiche's loading view and then opens the dossier over
     * the hidden fiche.
     */
    @Test
    public void acronymLinksStayTextAndDossierLinksOpenInTheApp() {
        FactSheetActivity fiche = openFiche("F1002");
        TextView paragraph = find(row(view(fiche, R.id.chapters_recyclerview_factsheet_activity), 0), R.id.paragraph_textview_item);
        Spanned text = (Spanned) paragraph.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("papiers de la famille", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(paragraph);
        assertEquals(View.VISIBLE, view(fiche, R.id.loading_view_factsheet_activity).getVisibility());
        waitTop(SubFolderActivity.class);
        assertTrue(fiche.isHidden());
    }

    // ---- helpers ----

    private void start() {
        // The server comes first and the static categories are cleared, so every test downloads
        // the two themes itself. The method returns once the list shows both.
        TestSupport.server();
        MainThemesActivity.categories = null;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = view(themes(), R.id.recycler_view_main_menu_activity);
        // The adapter is null until the download has bound it.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /** Papiers - Citoyenneté, Papiers de la famille, then the fiche at that row. */
    private FactSheetActivity openFicheFromPapers(int fiche) {
        start();
        click(row(view(themes(), R.id.recycler_view_main_menu_activity), 1));
        // Each step waits for the next fragment to be on top, with its view built, before clicking
        // into it.
        click(blockRow(view(waitTop(FolderActivity.class), R.id.wrapper_layout_category_activity), 0, 0));
        click(blockRow(view(waitTop(SubFolderActivity.class), R.id.wrapper_layout_folder_activity), 0, fiche));
        return waitTop(FactSheetActivity.class);
    }

    /** Routes an id the way a link does, from the themes screen. */
    private FactSheetActivity openFiche(String id) {
        start();
        MainThemesActivity themes = themes();
        AppUtils.handleIdNavigation(a, themes, themes.getParentFragmentManager(), id, null);
        return waitTop(FactSheetActivity.class);
    }

    /**
     * Scans every fragment rather than the top one, so the themes screen is found even while other
     * screens hide it.
     */
    private MainThemesActivity themes() {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainThemesActivity) {
                return (MainThemesActivity) f;
            }
        }
        throw new AssertionError("no themes screen");
    }

    /**
     * Screens are added over earlier ones and hide them, so the last unhidden fragment in the
     * container is the one shown. The method returns null when none is shown.
     */
    private Fragment top() {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f.getId() == R.id.fragment_container && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private <T extends Fragment> T waitTop(Class<T> type) {
        return waitTop(type, f -> true);
    }

    private <T extends Fragment> T waitTop(Class<T> type, Predicate<Fragment> also) {
        // top() is read afresh in each check, and the view must exist so callers can search it at
        // once.
        TestSupport.waitFor(() -> type.isInstance(top()) && also.test(top()) && top().getView() != null);
        return type.cast(top());
    }

    private String toolbarTitle() {
        return ((TextView) a.findViewById(R.id.top_bar_title)).getText().toString();
    }

    private void assertBrowser(String url) {
        // The browser intent may follow a network round trip, so it is awaited with peek, then
        // consumed with get so the next assertBrowser sees only its own intent.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Taps the in-text link whose words are label. */
    private static void tapLink(View root, String label) {
        // Walks the visible TextViews under root in layout order and taps the first clickable span
        // whose text equals the label exactly. It then idles so the link's effect has run on
        // return.
        for (TextView t : textViews(root, new ArrayList<>())) {
            if (t.getText() instanceof Spanned) {
                Spanned s = (Spanned) t.getText();
                for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                    if (label.equals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString())) {
                        span.onClick(t);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no link " + label);
    }

    private static <T extends View> T view(Fragment f, int id) {
        // Throws if the fragment has no view yet, which waitTop rules out for the fragments it
        // returns.
        return find(f.getView(), id);
    }

    private static <T extends View> T find(View root, int id) {
        // Generic so callers get the view type without a cast; a wrong type fails with
        // ClassCastException at the caller.
        return root.findViewById(id);
    }

    /** Taps a chapter's header and returns its opened body. */
    private static View expand(View chapter) {
        View body = find(chapter, R.id.expanded_chapter_item_wrapper_layout);
        assertEquals(View.GONE, body.getVisibility());
        // The collapsed layout acts as the chapter's header.
        click(find(chapter, R.id.collapsed_chapter_item_wrapper_layout));
        assertEquals(View.VISIBLE, body.getVisibility());
        return body;
    }

    /** Row of the list inside the block at that index of a wrapper of category blocks. */
    private static View blockRow(View wrapper, int block, int position) {
        // The wrapper's children are the blocks, in order.
        return blockRow(((ViewGroup) wrapper).getChildAt(block), position);
    }

    private static View blockRow(View block, int position) {
        // Each block holds its rows in its own RecyclerView.
        return row(find(block, R.id.sub_folders_recyclerview_category_item_view), position);
    }

    /** The visible texts under root, one a line, in layout order. */
    private static String text(View root) {
        // For example, a title view holding "Couple" and a row holding "Naissance" give
        // "Couple\nNaissance", while an empty TextView adds no line.
        StringBuilder out = new StringBuilder();
        for (TextView t : textViews(root, new ArrayList<>())) {
            if (t.getText().length() > 0) {
                out.append(out.length() == 0 ? "" : "\n").append(t.getText());
            }
        }
        return out.toString();
    }

    private static List<TextView> textViews(View v, List<TextView> into) {
        // A hidden or gone view is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) {
            return into;
        }
        // row() is called on the first item of a non-empty list for its effect before the children
        // are read, and the view it returns is ignored. Any visible RecyclerView reached here must
        // have an adapter.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter().getItemCount() > 0) {
            row((RecyclerView) v, 0);
        }
        if (v instanceof TextView) {
            into.add((TextView) v);
        } else if (v instanceof ViewGroup && !(v instanceof SearchView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textViews(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }
}
