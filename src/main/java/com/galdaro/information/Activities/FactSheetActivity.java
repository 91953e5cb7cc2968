/*
 * Renders one fact sheet inside the host activity: it parses the XML held in AppUtils.xmlFile into
 * models and shows them under the shared toolbar, which gets favorite and share buttons.
 * onCreateView opens the Room database, wires the toolbar, runs parseXml, then picks a layout:
 * tabs of situations, a recycler of chapters, or one chapter's sections added inline. parseXml
 * hands each Chapitre to parseChapter, which sends child elements to one parser per section kind.
 * Each parser starts on its element's start tag and returns after consuming the matching end tag,
 * so each caller lowers its own depth counter once after the call.
 */
package com.galdaro.information.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.google.android.material.tabs.TabLayout;
import com.galdaro.information.Adapters.ChaptersRecyclerAdapter;
import com.galdaro.information.AppUtils;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.DB.FavoritesArticles;
import com.galdaro.information.Models.AdresserSection;
import com.galdaro.information.Models.AttentionSection;
import com.galdaro.information.Models.CaseBlockItem;
import com.galdaro.information.Models.CaseBlockSection;
import com.galdaro.information.Models.Chapter;
import com.galdaro.information.Models.ChapterSection;
import com.galdaro.information.Models.ImageSection;
import com.galdaro.information.Models.KnowAboutSection;
import com.galdaro.information.Models.ListSection;
import com.galdaro.information.Models.NoteSection;
import com.galdaro.information.Models.ParagraphSection;
import com.galdaro.information.Models.ServiceOnlineFormSection;
import com.galdaro.information.Models.ServiceOnlineSection;
import com.galdaro.information.Models.Situation;
import com.galdaro.information.Models.UnavailableSection;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Used as a fragment: it reads "id" and "title" from getArguments, returns its view from
 * onCreateView and updates the shared toolbar again in onHiddenChanged when its host shows it.
 */
public class FactSheetActivity extends ParserActivity {

    //View attributes
    private TabLayout mTabLayout;
    /**
     * Wraps the tab strip and is hidden when the document has no Situation elements, so only
     * chapters are shown.
     */
    private ConstraintLayout mTabLayoutWrapperLayout;

    /**
     * Title view owned by the host activity's toolbar, not by this fragment's layout, so other
     * screens can overwrite it; onHiddenChanged writes activityTitle back.
     */
    private TextView mTitleTextView;

    /**
     * Lists chapters through ChaptersRecyclerAdapter: the top-level chapters, or those of the
     * selected situation tab.
     */
    private RecyclerView mChaptersRecyclerView;
    /**
     * Replaced by a new instance each time a tab is selected instead of being updated in place.
     */
    private ChaptersRecyclerAdapter adapter;

    /**
     * Toolbar back button; clicking it pops the fragment back stack.
     */
    private ImageButton mBackButton;

    //BDD & fav
    private AppDatabase db;

    /**
     * Toolbar RadioButton used as a favorite toggle; the click listener reads its selected state
     * and sets checked and selected together on every branch.
     */
    private RadioButton favorite_button;

    /**
     * Overlay shown by initLoadingView and hidden by onResume, onFailedDownload and
     * onHiddenChanged.
     */
    private RelativeLayout mLoadingView;

    private Toolbar toolbar;

    /**
     * Taken from getFragmentManager in onCreateView; used for back navigation and to read the top
     * back stack entry in onHiddenChanged.
     */
    private FragmentManager fragmentManager;

    /**
     * Set only by initLoadingView, so onResume hides the loading overlay only after a load was
     * started here and clears the flag so it happens once.
     */
    private boolean wasActivityStarted = false;

    /**
     * Filled from the dc:title element during parseXml; used as the toolbar title, for analytics
     * and as the stored favorite text.
     */
    private String activityTitle;
    /**
     * Situations parsed from the document; a non-empty list selects the tabbed layout in
     * onCreateView.
     */
    private List<Situation> situations;
    /**
     * Chapters found outside any Situation element; used only when situations is empty.
     */
    private List<Chapter> chapters;

    //Chapter / Cat / article IDs
    String factSheetId;
    /**
     * The "title" argument; read only by shareArticle for logging.
     */
    String factSheetTitle;

    private ImageButton mShareButton;

    /**
     * Expects arguments holding "id" and "title"; getArguments must not return null, since args is
     * dereferenced at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        fragmentManager = getFragmentManager();
        String fsId = args.getString("id");

        String title = args.getString("title");

        // allowMainThreadQueries lets the favorite checks below run synchronously on the UI
        // thread; fallbackToDestructiveMigration drops and rebuilds the tables when the schema
        // version changes with no migration. The instance is closed in onDestroyView.
        db = Room.databaseBuilder(getContext(), AppDatabase.class, "populus-database")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.activity_fact_sheet, container, false);

        mChaptersRecyclerView = root.findViewById(R.id.chapters_recyclerview_factsheet_activity);
        mTabLayout = root.findViewById(R.id.tablayout_factsheet_activity);
        mTabLayoutWrapperLayout = root.findViewById(R.id.tablayout_wrapper_factsheet_activity);

        mChaptersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mLoadingView = root.findViewById(R.id.loading_view_factsheet_activity);

        // The toolbar belongs to the host, so the cast requires this fragment to be hosted by
        // MainActivity; any other host throws ClassCastException here.
        toolbar = ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        mTitleTextView = toolbar.findViewById(R.id.top_bar_title);

        // The parsed title replaces this text once parseXml has run, through setupUI or
        // setupUIWithoutSituations.
        mTitleTextView.setText(activityTitle);

        favorite_button = toolbar.findViewById(R.id.favorite_button);
        favorite_button.setVisibility(View.VISIBLE);

        mShareButton = toolbar.findViewById(R.id.share_button);
        mShareButton.setVisibility(View.VISIBLE);

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle();
            }
        });

        mBackButton = toolbar.findViewById(R.id.back_button_toolbar);
        // Clearing the navigation icon leaves the custom back button as the only back control on
        // the toolbar.
        toolbar.setNavigationIcon(null);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the screen that pushed this fact sheet.
                fragmentManager.popBackStack();
            }
        });


        // The listener captures the title argument for stored favorites; it reads factSheetId from
        // the field at click time, so assigning the field after registration below is enough.
        setFavoriteButtonListener(title);

        this.factSheetId = fsId;
        factSheetTitle = title;

        //Parse XML
        XmlPullParserFactory xmlFactoryObject;

        try {
            xmlFactoryObject = XmlPullParserFactory.newInstance();

            XmlPullParser xmlParser = xmlFactoryObject.newPullParser();

            // The whole document is kept as a string in AppUtils, so it is re-encoded to UTF-8
            // bytes; passing a null encoding to setInput lets the parser detect it from the input.
            ByteArrayInputStream input = new ByteArrayInputStream(AppUtils.xmlFile.getBytes(StandardCharsets.UTF_8));

            // With namespace processing off, a prefixed name such as "dc:title" comes back as the
            // literal string that parseXml matches on.
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(input, null);

            parseXml(xmlParser);

            // Runs after parsing so that activityTitle already holds the document title.
            Analytics.trackRightsPageVisited(getContext(), activityTitle, factSheetId);

            // Documents with situations get tabs; otherwise the chapter count decides between
            // inline views and a recycler.
            if (situations.size() != 0) {
                setupUI();
            } else {
                setupUIWithoutSituations(root);
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        // Syncs the toggle with the database on every view creation, so it matches favorites
        // changed elsewhere.
        if (isArticleFavorite(fsId)) {
            favorite_button.setChecked(true);
            favorite_button.setSelected(true);
        } else {
            favorite_button.setChecked(false);
            favorite_button.setSelected(false);
        }

        return root;
    }

    /**
     * Rebuilt from onHiddenChanged with a null title, so favorites saved after the fragment is
     * shown again take activityTitle as their title. The state is read from isSelected, and each
     * branch sets checked and selected to the same value.
     */
    private void setFavoriteButtonListener(final String title) {
        favorite_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton fav = (RadioButton) v;
                // Selected means currently a favorite: any stored row for this id is removed and
                // the button is cleared.
                if (fav.isSelected()) {
                    if (isArticleFavorite(factSheetId)) {
                        db.getFavoritesArticlesDao().deleteArticle(factSheetId);
                    }
                    fav.setChecked(false);
                    fav.setSelected(false);
                } else {

                    // A row is inserted only when none exists for this id; an existing row is
                    // deleted instead, and the button is then marked selected in both cases.
                    if (isArticleFavorite(factSheetId)) {
                        db.getFavoritesArticlesDao().deleteArticle(factSheetId);
                    } else {
                        FavoritesArticles favoritePlace = new FavoritesArticles();
                        favoritePlace.setId(factSheetId);
                        // A null title, as passed by onHiddenChanged, falls back to the parsed
                        // document title; the shown text is always the parsed title.
                        if (title == null) {
                            favoritePlace.setTitle(activityTitle);
                        } else {
                            favoritePlace.setTitle(title);
                        }
                        favoritePlace.setTextToShow(activityTitle);

                        db.getFavoritesArticlesDao().insertArticle(favoritePlace);
                    }
                    fav.setChecked(true);
                    fav.setSelected(true);
                }
            }
        });
    }

    /**
     * The DAO's getId returns null when no row has this id; the query runs on the calling thread,
     * which the database builder allows.
     */
    private boolean isArticleFavorite(String id) {
        if (db.getFavoritesArticlesDao().getId(id) == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the flag, every resume would also hide the overlay when no load was started.
        if (wasActivityStarted) {
            wasActivityStarted = false;
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The database opened in onCreateView is closed with the view that uses it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the Room instance built in onCreateView, so a new view opens a fresh database.
        db.close();
    }

    /**
     * Called when the host hides or shows this fragment instead of replacing it. The toolbar
     * buttons are hidden when the back stack holds at least two entries and the top one is not
     * named "FactSheet". Example: with 3 entries and the top named otherwise, the index is 2, so
     * both buttons become invisible; with 1 entry, the index is 0 and they stay visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        int highestFragmentFactSheetIndex = fragmentManager.getBackStackEntryCount() - 1;
        if (highestFragmentFactSheetIndex > 0 && !"FactSheet".equals(fragmentManager.getBackStackEntryAt(highestFragmentFactSheetIndex).getName())) {
            favorite_button.setVisibility(View.INVISIBLE);
            mShareButton.setVisibility(View.INVISIBLE);
        } else {
            favorite_button.setVisibility(View.VISIBLE);
            mShareButton.setVisibility(View.VISIBLE);
        }

        // Another screen may have changed the favorite while this one was hidden, so the toggle is
        // read again from the database.
        if (isArticleFavorite(factSheetId)) {
            favorite_button.setChecked(true);
            favorite_button.setSelected(true);
        } else {
            favorite_button.setChecked(false);
            favorite_button.setSelected(false);
        }
        // The toolbar button is shared, so the listener is registered again to point back at this
        // fact sheet's id.
        setFavoriteButtonListener(null);
        mTitleTextView.setText(activityTitle);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Called only when situations is non-empty, which setupTabLayout relies on when it opens the
     * first situation.
     */
    private void setupUI() {
        mTitleTextView.setText(this.activityTitle);
        setupTabLayout();
    }

    /**
     * With exactly one chapter its sections are added straight into the content layout and the
     * recycler is hidden; any other count, zero included, goes to the recycler adapter.
     */
    private void setupUIWithoutSituations(View root) {
        mTitleTextView.setText(this.activityTitle);
        mTabLayoutWrapperLayout.setVisibility(View.GONE);

        if (chapters.size() == 1) {
            mChaptersRecyclerView.setVisibility(View.GONE);
            LinearLayout wrapperLL = root.findViewById(R.id.factsheet_content_wrapper_layout);
            // A chapter flagged while parsing shows only one unavailable block instead of its
            // partly parsed sections.
            if (chapters.get(0).willBeUnavailable) {
                wrapperLL.addView(AppUtils.inflateUnavailableSection(getContext(), factSheetId));
            } else {
                // Each section kind is matched to its AppUtils inflater in order; a section
                // matching none of the branches adds no view.
                for (ChapterSection chapterSection : chapters.get(0).sections) {
                    if (chapterSection instanceof ParagraphSection) {
                        wrapperLL.addView(AppUtils.inflateParagraphSection(getContext(), this, chapterSection));
                    } else if (chapterSection instanceof AdresserSection) {
                        // The national flag is set by parseAdresser when the element's type
                        // attribute is "national", and those sections use a separate layout.
                        if (((AdresserSection) chapterSection).isNationalType) {
                            wrapperLL.addView(AppUtils.inflateLocationSectionNational(getContext(), (AdresserSection) chapterSection));
                        } else {
                            wrapperLL.addView(AppUtils.inflateLocationSection(getContext(), (AdresserSection) chapterSection));
                        }
                    } else if (chapterSection instanceof AttentionSection) {
                        wrapperLL.addView(AppUtils.inflateAttentionSection(getContext(), this, chapterSection));
                    } else if (chapterSection instanceof NoteSection) {
                        wrapperLL.addView(AppUtils.inflateNoteSection(getContext(), this, chapterSection));
                    } else if (chapterSection instanceof ServiceOnlineSection) {
                        wrapperLL.addView(AppUtils.inflateServiceOnlineSection(getContext(), this, (ServiceOnlineSection) chapterSection));
                    } else if (chapterSection instanceof ServiceOnlineFormSection) {
                        wrapperLL.addView(AppUtils.inflateServiceOnlineFormSection(getContext(), (ServiceOnlineFormSection) chapterSection));
                    } else if (chapterSection instanceof ListSection) {
                        wrapperLL.addView(AppUtils.inflateListSection(getContext(), this, (ListSection) chapterSection));
                    } else if (chapterSection instanceof Chapter) {
                        wrapperLL.addView(AppUtils.inflateSubChapterSection(getContext(), this, (Chapter) chapterSection));
                    } else if (chapterSection instanceof ImageSection) {
                        wrapperLL.addView(AppUtils.inflateImageSection(getContext(), (ImageSection) chapterSection));
                    } else if (chapterSection instanceof CaseBlockSection) {
                        // A case block inflates to several views, which are added in order.
                        for (View v : AppUtils.inflateCaseBlockSection(getContext(), this, (CaseBlockSection) chapterSection)) {
                            wrapperLL.addView(v);
                        }
                    } else if (chapterSection instanceof UnavailableSection) {
                        wrapperLL.addView(AppUtils.inflateUnavailableSection(getContext(), factSheetId));
                    }
                }
            }
        } else {
            adapter = new ChaptersRecyclerAdapter(getContext(), this, chapters, factSheetId);
            mChaptersRecyclerView.setAdapter(adapter);
            mChaptersRecyclerView.setFocusable(false);
        }
    }

    /**
     * Tabs are added in the same order as situations, so a tab's position is also its situation's
     * index in the listener below.
     */
    private void setupTabLayout() {
        for (Situation situation : situations) {
            TabLayout.Tab newTab = mTabLayout.newTab();
            newTab.setText(situation.title);
            mTabLayout.addTab(newTab);
        }

        // The first tab is selected by default, so its chapters are shown before any selection
        // event fires.
        adapter = new ChaptersRecyclerAdapter(getContext(), this, situations.get(0).chapters, factSheetId);
        mChaptersRecyclerView.setAdapter(adapter);
        mChaptersRecyclerView.setFocusable(false);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A new adapter is built for the selected situation's chapters rather than
                // swapping data in the existing one.
                adapter = new ChaptersRecyclerAdapter(getContext(), FactSheetActivity.this, situations.get(tab.getPosition()).chapters, factSheetId);
                mChaptersRecyclerView.setAdapter(adapter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Walks the document from its current event and resets situations and chapters first. A
     * Situation start tag opens a situation that collects the following Titre and Chapitre
     * elements until its end tag adds it to the list. Each Chapitre is consumed whole by
     * parseChapter, so titles inside chapters never reach this loop, and this loop never sees a
     * Chapitre end tag.
     */
    private void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String name = null;

        situations = new ArrayList<>();
        chapters = new ArrayList<>();
        Situation situation = null;

        boolean isInSituationsList = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    switch (name) {
                        case "ListeSituations":
                            isInSituationsList = true;
                            break;

                        case "dc:title":
                            // nextText leaves the parser on the title's end tag, which the next
                            // call to next steps past.
                            activityTitle = parser.nextText();
                            break;

                        case "Situation":
                            situation = new Situation();
                            break;
                    }

                    if (situation != null) {
                        if (name.equals("Titre")) {
                            situation.title = parser.nextText();
                        } else if (name.equals("Chapitre")) {
                            Chapter chapter = parseChapter(parser);
                            situation.chapters.add(chapter);
                        }
                    } else {
                        // Chapters outside any Situation go to the top-level list used when the
                        // document has no situations.
                        if ((name.equals("Chapitre"))) {
                            Chapter chapter = parseChapter(parser);
                            chapters.add(chapter);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("Situation") && situation != null) {
                        situations.add(situation);
                        situation = null;
                    } else if (name.equals("ListeSituations")) {
                        // Parsing stops at the end of the situations list, so later chapters in
                        // the document are not read.
                        return;
                    } else if (name.equals("Texte") && !isInSituationsList && chapters.size() > 0) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Entered on a Chapitre, SousChapitre or table Cellule start tag, with depth 1 for that open
     * element; returns once its end tag brings depth to 0. Each handled child raises depth on its
     * start tag, and the call that consumes the child through its end tag is followed by one
     * decrement. Example: for Chapitre holding one Paragraphe, depth goes 1 to 2, back to 1 after
     * parseText, and to 0 at the Chapitre end tag.
     */
    private Chapter parseChapter(XmlPullParser parser) throws XmlPullParserException, IOException {
        Chapter chapter = new Chapter();
        String name = null;

        int depth = 1;
        boolean inTitle = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    name = parser.getName();

                    switch (name) {
                        case "Paragraphe":
                            // Inside a Titre, the Paragraphe becomes the chapter title instead of
                            // a section; inTitle is cleared at once so later paragraphs in the
                            // same Titre become sections.
                            if (inTitle) {
                                chapter.titleChapter = parseText(parser);
                                depth--;
                                inTitle = false;
                            } else {
                                String text = parseText(parser);
                                depth--;
                                chapter.sections.add(new ParagraphSection(text));
                            }
                            break;

                        case "Image":
                            ImageSection imageSection = parseImageSection(parser);
                            depth--;
                            chapter.sections.add(imageSection);
                            break;

                        case "ASavoir":
                            KnowAboutSection s = parseKnowAboutSection(parser);
                            depth--;
                            chapter.sections.add(s);
                            break;

                        case "Attention":
                            ChapterSection attentionSection = parseAttentionSection(parser);
                            depth--;
                            chapter.sections.add(attentionSection);
                            break;

                        case "ANoter":
                            ChapterSection noteSection = parseNoteSection(parser);
                            depth--;
                            chapter.sections.add(noteSection);
                            break;

                        case "ServiceEnLigne":
                            ChapterSection service;
                            // The type attribute must be present, since equals is called on it;
                            // "Formulaire" selects the form parser, any other value the plain one.
                            if (parser.getAttributeValue(null, "type").equals("Formulaire")) {
                                service = parseServiceOnlineForm(parser);
                            } else {
                                service = parseServiceOnline(parser);
                            }
                            depth--;
                            chapter.sections.add(service);
                            break;

                        case "Liste":
                            ListSection listSection = parseList(parser);
                            depth--;
                            chapter.sections.add(listSection);
                            break;

                        case "OuSAdresser":
                            ChapterSection adresserSection = parseAdresser(parser);
                            depth--;
                            chapter.sections.add(adresserSection);
                            break;

                        case "Tableau":
                            List<ChapterSection> tableSectionsItems = parseTable(parser);
                            depth--;
                            // A null result means parseTable rejected the table's layout, so an
                            // unavailable placeholder takes its place; otherwise each data cell's
                            // chapter becomes a section.
                            if (tableSectionsItems == null) {
                                chapter.sections.add(new UnavailableSection(factSheetId));
                            } else {
                                chapter.sections.addAll(tableSectionsItems);
                            }
                            break;

                        case "BlocCas":
                            // Display types other than "onglet" and "radio" only flag the chapter;
                            // the block is not consumed, so its child elements are read by this
                            // same loop as if they were direct children, and its end tag lowers
                            // depth.
                            if (!parser.getAttributeValue(null, "affichage").equals("onglet") && !parser.getAttributeValue(null, "affichage").equals("radio")) {
                                chapter.willBeUnavailable = true;
                            } else {
                                ChapterSection section = parseCaseBlock(parser);
                                depth--;

                                // parseCaseBlock returns null for more than three cases or an
                                // unsupported nested block, which makes the whole chapter
                                // unavailable.
                                if (section == null) {
                                    chapter.willBeUnavailable = true;
                                } else {
                                    chapter.sections.add(section);
                                }
                            }
                            break;

                        // Depth stays raised until the Titre end tag, which also clears inTitle in
                        // the END_TAG branch.
                        case "Titre":
                            inTitle = true;
                            break;

                        case "SousChapitre":
                            Chapter c = parseChapter(parser);
                            depth--;

                            // An unavailable subchapter marks its parent unavailable and is not
                            // added as a section.
                            if (c.willBeUnavailable) {
                                chapter.willBeUnavailable = true;
                            } else {
                                chapter.sections.add(c);
                            }
                            break;

                        default:
                            // Unknown elements are consumed whole, children included, so their
                            // content never reaches this loop.
                            skipElement(parser);
                            depth--;
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    name = parser.getName();
                    if (name.equals("Titre")) {
                        inTitle = false;
                    }
                    break;

                default:
                    break;
            }
        }
        return chapter;
    }

    /**
     * Entered on a Paragraphe start tag; turns its mixed content into an HTML-like string and
     * returns once its end tag is consumed, without appending that end tag. Valeur adds bold,
     * Citation italic, LienIntra and LienInterne add anchors, and every nested element is also
     * copied as a raw tag with its attributes. Example: Pay <Valeur>10</Valeur> now yields Pay
     * <b><Valeur >10</b></Valeur> now.
     */
    private String parseText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        int depth = 1;
        StringBuilder result = new StringBuilder();

        // Holds the mapped tag of the most recent handled element; every nested end tag closes
        // that tag before the raw closing tag is written.
        String typeOfOpenTag = "";

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:

                    depth++;
                    StringBuilder attribute = new StringBuilder();
                    name = parser.getName();
                    switch (name) {
                        case "Valeur":
                            typeOfOpenTag = "b";
                            result.append("<b>");
                            break;

                        case "Citation":
                            typeOfOpenTag = "i";
                            result.append("<i>");
                            break;

                        case "LienIntra":
                            typeOfOpenTag = "a";
                            result.append("<a href=" + "https://www.service-public.fr/particuliers/glossaire/" + parser.getAttributeValue(null, "LienID") + ">");
                            break;

                        case "LienInterne":
                            // LienInterne elements typed Sigle or Acronyme get no anchor and keep
                            // only the raw tag; for all others the type attribute must be present.
                            if (!parser.getAttributeValue(null, "type").equals("Sigle") && !parser.getAttributeValue(null, "type").equals("Acronyme")) {
                                result.append("<a href=" + '\"' + parser.getAttributeValue(null, "LienPublication") + '\"' + ">");
                                typeOfOpenTag = "a";
                            }
                            break;
                    }

                    // Every attribute is copied into the raw tag as name="value" followed by a
                    // space.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attribute.append(parser.getAttributeName(i) + "=" + '\"' + parser.getAttributeValue(i) + '\"' + " ");
                    }

                    result.append("<" + parser.getName() + " " + attribute.toString() + ">");
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    // Depth 0 means the Paragraphe itself closed, and its end tag is left out of
                    // the text.
                    if (depth > 0) {
                        switch (typeOfOpenTag) {
                            case "a":
                                result.append("</a>");
                                break;
                            case "b":
                                result.append("</b>");
                                break;
                            case "i":
                                result.append("</i>");
                                break;
                        }
                        result.append("</" + parser.getName() + ">");
                    }
                    break;

                default:
                    // Text events are appended as they come; next only yields start tags, end
                    // tags, text and end of document, and the loop exits at depth 0 first.
                    result.append(parser.getText());
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Entered on an Attention start tag. The title comes from the text right after a Titre start
     * tag, and the text from parseText on each Paragraphe, so the last Paragraphe wins.
     */
    private ChapterSection parseAttentionSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        AttentionSection attentionSection = new AttentionSection();
        String sectionName = "";
        int depth = 1;
        // True once an end tag has been met since the last start tag
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    sectionName = parser.getName();
                    depth++;
                    // End tags set sectionName to the closing element's name, so whitespace after
                    // a Titre end tag would match "Titre"; the flag keeps it from overwriting the
                    // title until the next start tag.
                    skipFirstEndTag = false;

                    if (sectionName.equals("Paragraphe")) {
                        String text = parseText(parser);
                        depth--;
                        attentionSection.text = text;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (!skipFirstEndTag && sectionName.equals("Titre")) {
                        attentionSection.title = parser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    sectionName = parser.getName();
                    depth--;
                    skipFirstEndTag = true;
                    break;

                default:
                    break;
            }
        }
        return attentionSection;
    }

    /**
     * Entered on an ANoter start tag; same title and text rules as parseAttentionSection, with the
     * last Paragraphe as the text.
     */
    private ChapterSection parseNoteSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        NoteSection noteSection = new NoteSection();
        String sectionName = "";

        int depth = 1;
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    sectionName = parser.getName();
                    depth++;
                    skipFirstEndTag = false;
                    if (sectionName.equals("Paragraphe")) {
                        noteSection.text = parseText(parser);
                        depth--;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (!skipFirstEndTag && sectionName.equals("Titre")) {
                        noteSection.title = parser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    sectionName = parser.getName();
                    depth--;
                    skipFirstEndTag = true;
                    break;

                default:
                    break;
            }
        }
        return noteSection;
    }

    /**
     * Entered on a BlocCas start tag with depth 1. Items are collected into caseBlockItemTmp, and
     * each Cas end tag stores it in cases and starts a new one. Elements not matched below are not
     * skipped, so their children are read here as if they were items of the current case. Returns
     * null when there are more than three cases or an unsupported nested block.
     */
    private ChapterSection parseCaseBlock(XmlPullParser parser) throws XmlPullParserException, IOException {
        CaseBlockSection caseBlockSection = new CaseBlockSection();
        String name = null;

        List<CaseBlockItem> cases = new ArrayList<>();
        CaseBlockItem caseBlockItemTmp = new CaseBlockItem();
        // The display type, onglet or radio, comes from the block's affichage attribute, which
        // callers have already checked.
        caseBlockSection.caseBlockSectionType = parser.getAttributeValue(null, "affichage");

        int depth = 1;
        int casesCount = 0;
        boolean inTitle = false;
        // Set when a nested case block has an unsupported display type
        boolean hasUnsupportedBlock = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    depth++;

                    switch (name) {
                        case "Paragraphe":
                            // The first Paragraphe in a Cas title becomes the case title; every
                            // other paragraph is an item.
                            if (inTitle) {
                                caseBlockItemTmp.title = parseText(parser);
                            } else {
                                caseBlockItemTmp.itemsList.add(new ParagraphSection(parseText(parser)));
                            }
                            depth--;
                            break;

                        case "Image":
                            ImageSection imageSection = parseImageSection(parser);
                            caseBlockItemTmp.itemsList.add(imageSection);
                            depth--;
                            break;

                        case "Liste":
                            caseBlockItemTmp.itemsList.add(parseList(parser));
                            depth--;
                            break;

                        case "Tableau":
                            List<ChapterSection> tableSectionsItems = parseTable(parser);
                            depth--;
                            if (tableSectionsItems == null) {
                                caseBlockItemTmp.itemsList.add(new UnavailableSection(factSheetId));
                            } else {
                                caseBlockItemTmp.itemsList.addAll(tableSectionsItems);
                            }
                            break;

                        case "BlocCas":
                            // Nested onglet and radio blocks are parsed recursively, and a
                            // rejected one becomes an unavailable placeholder inside this case.
                            if (parser.getAttributeValue(null, "affichage").equals("onglet")) {
                                ChapterSection tabs = parseCaseBlock(parser);
                                depth--;

                                if (tabs == null) {
                                    caseBlockItemTmp.itemsList.add(new UnavailableSection(factSheetId));
                                } else {
                                    caseBlockItemTmp.itemsList.add(tabs);
                                }
                            } else if (parser.getAttributeValue(null, "affichage").equals("radio")) {
                                ChapterSection radio = parseCaseBlock(parser);
                                depth--;

                                if (radio == null) {
                                    caseBlockItemTmp.itemsList.add(new UnavailableSection(factSheetId));
                                } else {
                                    caseBlockItemTmp.itemsList.add(radio);
                                }
                            } else {
                                // Other display types are not consumed, so their contents, Cas end
                                // tags included, are read by this loop; the flag makes the whole
                                // block null anyway.
                                hasUnsupportedBlock = true;
                            }
                            break;

                        case "Titre":
                            inTitle = true;
                            break;

                        case "Attention":
                            ChapterSection attention = parseAttentionSection(parser);
                            caseBlockItemTmp.itemsList.add(attention);
                            depth--;
                            break;

                        case "ANoter":
                            ChapterSection s = parseNoteSection(parser);
                            caseBlockItemTmp.itemsList.add(s);
                            depth--;
                            break;

                        case "OuSAdresser":
                            caseBlockItemTmp.itemsList.add(parseAdresser(parser));
                            depth--;
                            break;

                        case "ServiceEnLigne":
                            ChapterSection serviceOnline;
                            if (parser.getAttributeValue(null, "type").equals("Formulaire")) {
                                serviceOnline = parseServiceOnlineForm(parser);
                            } else {
                                serviceOnline = parseServiceOnline(parser);
                            }

                            caseBlockItemTmp.itemsList.add(serviceOnline);
                            depth--;
                            break;
                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();

                    depth--;
                    if (name.equals("Cas")) {
                        casesCount++;
                        cases.add(caseBlockItemTmp);
                        caseBlockItemTmp = new CaseBlockItem();
                    } else if (name.equals("Titre")) {
                        inTitle = false;
                    }
                    break;

                default:
                    break;
            }
        }

        // Example: four Cas elements give casesCount 4, so the block is null and the caller shows
        // it as unavailable.
        if (hasUnsupportedBlock || casesCount > 3) {
            return null;
        }

        caseBlockSection.cases = cases;

        return caseBlockSection;
    }

    /**
     * Entered on a Tableau start tag. Accepts only tables with some Colonne typed header and at
     * most two Rangée rows, and returns null otherwise. Header row paragraphs become titles, and
     * each Cellule in a data row is parsed as a Chapter; title i is then given to cell i. Example:
     * a header row with paragraphs X and Y and one data row of two cells gives two chapters titled
     * X and Y.
     */
    private List<ChapterSection> parseTable(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        int numberOfRows = 0;
        int depth = 1;
        boolean depassement = false;

        List<String> titres = new ArrayList<>();
        List<ChapterSection> items = new ArrayList<>();

        boolean firstColumnHeader = false;
        boolean isHeaderRow = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    name = parser.getName();

                    if (name.equals("Colonne")) {

                        // Every Colonne must carry a type attribute, since equals is called on it.
                        if (parser.getAttributeValue(null, "type").equals("normal")) {
                        } else if (parser.getAttributeValue(null, "type").equals("header")) {
                            firstColumnHeader = true;
                        }

                    } else if (name.equals("Rang\u00e9e")) {
                        numberOfRows++;

                        // Past the second row only the overflow flag changes, so later rows keep
                        // the header state of the second one.
                        if (numberOfRows > 2) {
                            depassement = true;
                        } else {
                            if (parser.getAttributeValue(null, "type").equals("header")) {
                                isHeaderRow = true;
                            } else {
                                isHeaderRow = false;
                            }
                        }

                    } else if (isHeaderRow && name.equals("Paragraphe")) {
                        titres.add(parseText(parser));
                        depth--;
                    } else if (!isHeaderRow && name.equals("Cellule")) {
                        Chapter cellChapter = parseChapter(parser);
                        depth--;
                        items.add(cellChapter);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                default:
                    break;
            }
        }

        if (!firstColumnHeader || depassement) {
            return null;
        }

        for (int i = 0; i < titres.size(); i++) {
            String t = titres.get(i);
            ((Chapter) items.get(i)).titleChapter = t;
        }

        return items;
    }

    /**
     * Consumes everything up to and including the end tag of the element whose start tag is
     * current, by counting nested start and end tags.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Entered on a Liste start tag. Only the first Paragraphe of each Item is parsed into an item
     * string; later paragraphs in the same Item only raise depth and their text is ignored.
     * Example: an Item with paragraphs a and b adds only a.
     */
    private ListSection parseList(XmlPullParser parser) throws XmlPullParserException, IOException {
        ListSection listSection = new ListSection();
        String name = null;
        int depth = 1;
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    name = parser.getName();
                    if (name.equals("Paragraphe") && !skipFirstEndTag) {
                        listSection.items.add(parseText(parser));
                        depth--;
                        skipFirstEndTag = true;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    name = parser.getName();

                    // The flag is cleared at each Item end tag so the next Item's first paragraph
                    // is read.
                    if (name.equals("Item")) {
                        skipFirstEndTag = false;
                    }
                default:
                    break;
            }
        }

        return listSection;
    }

    /**
     * Entered on a ServiceEnLigne start tag whose type is not "Formulaire". The link comes from
     * the URL attribute, the title from text right after a Titre start tag, and the text from the
     * last Paragraphe.
     */
    private ChapterSection parseServiceOnline(XmlPullParser parser) throws XmlPullParserException, IOException {
        ServiceOnlineSection serviceOnlineSection = new ServiceOnlineSection();

        String sectionName = "";
        serviceOnlineSection.webUrl = parser.getAttributeValue(null, "URL");
        int depth = 1;
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    sectionName = parser.getName();
                    depth++;
                    skipFirstEndTag = false;

                    if (sectionName.equals("Paragraphe")) {
                        String text = parseText(parser);
                        depth--;
                        serviceOnlineSection.text = text;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (!skipFirstEndTag && sectionName.equals("Titre")) {
                        serviceOnlineSection.title = parser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    sectionName = parser.getName();
                    depth--;
                    skipFirstEndTag = true;
                    break;

                default:
                    break;
            }
        }
        return serviceOnlineSection;
    }

    /**
     * Same reading rules as parseServiceOnline, plus the numerocerfa attribute stored in
     * cerfaNumber.
     */
    private ChapterSection parseServiceOnlineForm(XmlPullParser parser) throws XmlPullParserException, IOException {
        ServiceOnlineFormSection serviceOnlineFormSection = new ServiceOnlineFormSection();
        String sectionName = "";
        serviceOnlineFormSection.webUrl = parser.getAttributeValue(null, "URL");
        serviceOnlineFormSection.cerfaNumber = parser.getAttributeValue(null, "numerocerfa");

        int depth = 1;
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {

                case XmlPullParser.START_TAG:
                    sectionName = parser.getName();
                    depth++;
                    skipFirstEndTag = false;

                    if (sectionName.equals("Paragraphe")) {
                        serviceOnlineFormSection.text = parseText(parser);
                        depth--;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (!skipFirstEndTag && sectionName.equals("Titre")) {
                        serviceOnlineFormSection.title = parser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    sectionName = parser.getName();
                    depth--;
                    skipFirstEndTag = true;
                    break;

                default:
                    break;
            }
        }
        return serviceOnlineFormSection;
    }

    /**
     * Sends a fixed text/plain message containing a web address built from factSheetId through the
     * system chooser; the chooser title is null.
     */
    private void shareArticle() {
        Log.wtf("Article name", factSheetTitle);
        Log.wtf("Article ID", factSheetId);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Cet article pourrait t'intéresser.\n https://www.service-public.fr/particuliers/vosdroits/" + factSheetId + "\n\nJe l'ai trouvé dans l'application Mes Démarches:\n http://www.store-link.example/redirection-application/");
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, null));
    }

    /**
     * Entered on an OuSAdresser start tag; its type attribute must be present. A case-insensitive
     * "national" value builds grouped text, and any other value reads a title, a source text and a
     * link.
     */
    private ChapterSection parseAdresser(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = "";
        boolean isNational = parser.getAttributeValue(null, "type").equalsIgnoreCase("national");

        if (isNational) {
            AdresserSection adresserSection = new AdresserSection();
            adresserSection.isNationalType = true;

            ArrayList<String> list = new ArrayList<>();

            String titre = "";
            String paragraph = "";
            int depth = 1;
            // Same whitespace guard as the other section parsers: text met after an end tag is
            // ignored until the next start tag.
            boolean skipFirstEndTag = false;
            // True while inside a "Titre" element
            boolean processText = false;

            while (depth != 0) {

                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("Titre")) {
                            processText = true;
                        }
                        depth++;
                        skipFirstEndTag = false;
                        break;

                    case XmlPullParser.TEXT:
                        // name holds the latest start or end tag, so the branches below look at
                        // the element that most recently opened.
                        if (!skipFirstEndTag) {

                            // At depth 2 the Titre is the section's own title. A deeper Titre
                            // starts a new group in textList, and the previous group is stored
                            // when the next heading is met, the last one when the section ends.
                            if (name.equals("Titre") && depth == 2) {
                                adresserSection.title = parser.getText();
                            } else if (name.equals("Titre") && depth > 2) {
                                // Groups are stored only under a non-empty heading, so paragraph
                                // text met before any group heading is not kept.
                                if (!titre.equals("")) {
                                    adresserSection.textList.put(titre, list);
                                }
                                titre = parser.getText();
                                list = new ArrayList<>();
                            } else if (name.equals("Paragraphe")) {
                                // A Paragraphe inside a Titre replaces the current group's heading
                                // instead of adding text to the group.
                                if (processText) {
                                    titre = parser.getText();
                                } else {
                                    list.add(parser.getText());
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equals("Titre")) {
                            processText = false;
                        }
                        depth--;
                        skipFirstEndTag = true;
                        break;

                    default:
                        break;
                }
            }
            // The last group has no following heading to trigger its storing, so it is added here.
            if (!titre.equals("")) {
                adresserSection.textList.put(titre, list);
            }
            return adresserSection;
        } else {
            AdresserSection adresserSection = new AdresserSection();
            String sectionName = "";

            int depth = 1;

            boolean skipFirstEndTag = false;

            while (depth != 0) {

                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        sectionName = parser.getName();
                        depth++;
                        // The link is read from the URL attribute of a RessourceWeb child element.
                        if (sectionName.equals("RessourceWeb")) {
                            adresserSection.webUrl = parser.getAttributeValue(null, "URL");
                        }
                        skipFirstEndTag = false;
                        break;

                    case XmlPullParser.TEXT:
                        if (!skipFirstEndTag) {
                            if (sectionName.equals("Titre")) {
                                adresserSection.title = parser.getText();
                            } else if (sectionName.equals("Source")) {
                                adresserSection.text = parser.getText();
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        sectionName = parser.getName();
                        depth--;
                        skipFirstEndTag = true;
                        break;

                    default:
                        break;
                }
            }
            return adresserSection;
        }
    }

    /**
     * Entered on an ASavoir start tag. Titre and Paragraphe text is read directly, without
     * parseText, so inline markup is dropped and only the text before a paragraph's first child
     * element is kept. Example: Pay <Valeur>10</Valeur> now gives "Pay ". The last paragraph wins.
     */
    private KnowAboutSection parseKnowAboutSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        KnowAboutSection knowAboutSection = new KnowAboutSection();
        String sectionName = "";

        int depth = 1;
        boolean skipFirstEndTag = false;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    sectionName = parser.getName();
                    skipFirstEndTag = false;
                    break;

                case XmlPullParser.TEXT:
                    if (!skipFirstEndTag) {
                        if (sectionName.equals("Titre")) {
                            knowAboutSection.title = parser.getText();
                        } else if (sectionName.equals("Paragraphe")) {
                            knowAboutSection.text = parser.getText();
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    sectionName = parser.getName();
                    skipFirstEndTag = true;
                    break;

                default:
                    break;
            }
        }
        return knowAboutSection;
    }

    /**
     * Builds the image address from a fixed base plus the LienPublication attribute, then consumes
     * the rest of the element as skipElement does.
     */
    private ImageSection parseImageSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        ImageSection imageSection = new ImageSection();

        String imageUrl = "https://www.service-public.fr/resources-vdd/" + parser.getAttributeValue(null, "LienPublication");
        imageSection.setWebUrl(imageUrl);
        Log.wtf("MainAct", "IMAGE URL: " + imageUrl);

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                default:
                    break;
            }
        }
        return imageSection;
    }

    /**
     * Called on a failed download: clears the started flag so onResume won't act on it, hides the
     * overlay and shows a short network error message.
     */
    @Override
    public void onFailedDownload() {
        wasActivityStarted = false;
        mLoadingView.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the overlay and sets the flag that lets the next onResume hide it.
     */
    @Override
    public void initLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        wasActivityStarted = true;
    }
}
