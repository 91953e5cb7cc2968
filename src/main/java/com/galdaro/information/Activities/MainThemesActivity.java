/*
 * Shows a list of themes parsed from a downloaded XML tree, plus a live search over fact sheets.
 * On the first view, the tree is fetched through DataManager. downloadXML hands the body to
 * setupParser, which fills the shared static categories through parseXML and parseCategory.
 * setupUI then binds that list and wires up the search view. Search text is sent to
 * getSearchResults, and searchQueryCallback keeps only the reply to the call stored in
 * mSearchCall. setStateUI switches between the loading, error and main screens, and its retry
 * button either downloads the tree again or repeats the last navigation made through
 * AppUtils.handleIdNavigation.
 */
package com.galdaro.information.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galdaro.information.Adapters.MainMenuRecyclerAdapter;
import com.galdaro.information.Adapters.ResultsRecyclerAdapter;
import com.galdaro.information.AppUtils;
import com.galdaro.information.Models.Category;
import com.galdaro.information.Models.FactSheetResult;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.Network.DataManager;
import com.galdaro.information.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainThemesActivity extends ParserActivity
        implements MainMenuRecyclerAdapter.OnCategoryItemClickListener, ResultsRecyclerAdapter.OnQueryResultItemClickListener {

    /**
     * Static, so the parsed tree is shared by every instance and outlives the view. onCreateView
     * skips the download whenever this is already set.
     */
    public static List<Category> categories;
    private RecyclerView mainRecyclerView;
    private Context mContext;
    private SearchView mSearchView;
    private RecyclerView mResultsRecyclerView;
    private ResultsRecyclerAdapter mResultsAdapter;
    private ConstraintLayout mSearchLayout;
    private ConstraintLayout mSearchHolderView;
    private AVLoadingIndicatorView mLoadingIndicatorView;
    private TextView mSearchNoresultsTextView;
    private TextView mSearchNetworkErrorTextView;
    /**
     * Holds the last state passed to setStateUI. The UI_STATE_ values only need to be distinct,
     * because setStateUI matches them in a switch.
     */
    int mCurrentStateUI;
    final int UI_STATE_MAIN_SCREEN = 1;
    final int UI_STATE_LOADING_SCREEN = 2;
    final int UI_STATE_NETWORK_ERROR = 4;
    final int UI_STATE_SOMETHING_WRONG = 5;
    final int UI_STATE_LOADING_SCREEN_FIRST = 6;
    private RelativeLayout mLoadingView;
    private RelativeLayout mLoadingViewFirst;
    private LinearLayout mErrorConnectionScreen;
    private TextView mErrorConnectionScreenText;
    private Button mButtonTriggerAgain;
    /**
     * While true, setupSearchResults drops incoming results. A reply that arrives after the query
     * was emptied, closed or failed therefore cannot refill the list.
     */
    private boolean mSearchTermWasCleared = false;
    /**
     * The most recent search request. Both callback methods compare their call with it by identity
     * and ignore any other reply.
     */
    private Call<ResponseBody> mSearchCall;
    /**
     * Set when navigation starts from a category, a search result or a retry. onResume then
     * returns to the main screen once and clears the flag.
     */
    private boolean wasActivityStarted = false;
    /**
     * Set by setupUI once categories are bound. The retry button reads it to choose between
     * downloading the tree again and repeating the last navigation.
     */
    private boolean wasXMLReady = false;
    /**
     * Set when navigation starts from a search result. The next network-error or something-wrong
     * state closes and clears the search layer once, then resets it.
     */
    private boolean wasSearchTermDownload = false;
    /**
     * The id and title of the last navigation target, reused by retryAction.
     */
    private String currentItemCalled_id;
    private String currentItemCalled_title;
    private BottomNavigationView bottomNavigationView;

    private TextView title;
    private Toolbar toolbar;

    /**
     * Name passed to getXML to fetch the theme tree.
     */
    private final String MAIN_XML_NAME = "arborescence";

    private View fragmentContainer;

    public MainThemesActivity() {

    }

    public MainThemesActivity(View v) {
        fragmentContainer = v;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The context is taken from container, so container must be non-null when this view is
        // created.
        mContext = container.getContext();

        Bundle args = getArguments();
        // Both the favouriteArticleId and favouriteTitle arguments must be present. Navigation to
        // that article then starts at once, and the menu_item_actus entry of the bottom bar is
        // unchecked.
        if(args != null) {
            if(args.getString("favoriteTitle") != null &&
                    args.getString("favoriteArticleId") != null) {
                // Storing the target here lets the retry button repeat this navigation after a
                // failure.
                currentItemCalled_id = args.getString("favoriteArticleId");
                currentItemCalled_title = args.getString("favoriteTitle");
                AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(),
                        args.getString("favoriteArticleId"), args.getString("favoriteTitle"));
                BottomNavigationView bNV = getActivity().findViewById(R.id.bottom_nav_view);
                bNV.getMenu().findItem(R.id.menu_item_actus).setChecked(false);
            }
        }

        View rootView = inflater.inflate(R.layout.activity_main_themes, container, false);
        mResultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.results_recyclerview_main_menu_activity);
        mSearchLayout = (ConstraintLayout) rootView.findViewById(R.id.search_layout_main_menu_activity);
        mSearchHolderView = (ConstraintLayout) rootView.findViewById(R.id.searchview_holder_layout_main_menu_activity);
        mSearchView = (SearchView) rootView.findViewById(R.id.searchview_main_menu_activity);
        mSearchNetworkErrorTextView = (TextView) rootView.findViewById(R.id.network_error_textview_search_themes_activity);
        mSearchNoresultsTextView = (TextView) rootView.findViewById(R.id.no_results_textview_search_themes_activity);

        mLoadingIndicatorView = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator_view_main_menu_activity);

        mainRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_main_menu_activity);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        mLoadingView = (RelativeLayout) rootView.findViewById(R.id.loading_view_main_menu_activity);
        mErrorConnectionScreen = (LinearLayout) rootView.findViewById(R.id.main_menu_activity_error_connection);
        mErrorConnectionScreenText = (TextView) rootView.findViewById(R.id.main_menu_activity_error_connection_text);
        mButtonTriggerAgain = (Button) rootView.findViewById(R.id.main_menu_activity_button_trigger_again);
        mLoadingViewFirst = (RelativeLayout) rootView.findViewById(R.id.loading_view_first_main_menu_activity);

        // The bottom bar belongs to the host activity's layout, not to rootView, so it is looked
        // up through getActivity().
        bottomNavigationView = getActivity().findViewById(R.id.bottom_nav_view);

        rootView.findViewById(R.id.travel_banner_main_menu_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackCertificateBannerClicked(getContext());
                startActivity(new Intent(getContext(), TravelDeclarationActivity.class));
            }
        });

        // categories stays null until a download has been parsed, so a later view downloads again.
        if (categories == null) {
            // The loading screen stays up until downloadXML replies. Its onResponse switches to
            // the main screen before parsing starts.
            setStateUI(UI_STATE_LOADING_SCREEN);

            Call<ResponseBody>
                    call
                    = DataManager.getSharedInstance().getApiService().getXML(MAIN_XML_NAME);

            call.enqueue(downloadXML);
        } else {
            // Reuses the already parsed static list without any network call.
            setupUI();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Closes any open soft keyboard attached to this view's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // non main actions like back button, title etc
        toolbar = ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.top_bar_title);
        title.setText(R.string.main_themes_title);
        toolbar.setNavigationIcon(null);
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
    }

    /**
     * The toolbar is shared, so its icons and title are reset every time this fragment is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (toolbar != null && !hidden) {
            toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
            toolbar.findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
            toolbar.findViewById(R.id.share_button).setVisibility(View.INVISIBLE);
            if (title != null) {
                title.setText(R.string.main_themes_title);
            }
        }

        // Runs whether the view is being hidden or shown, so a loading overlay left by an earlier
        // navigation is removed on every visibility change.
        mLoadingView.setVisibility(View.GONE);

        // The selected bottom-bar item is matched by comparing its title text with the
        // vos_droits_item string. The keyboard is hidden only when that title matches exactly and
        // the view is being shown.
        MenuItem currentItem = bottomNavigationView.getMenu().findItem(bottomNavigationView.getSelectedItemId());
        if (!hidden) {
            String currentItemTitle = currentItem.getTitle().toString();
            if (currentItemTitle.compareTo(Objects.requireNonNull(getActivity()).getString(R.string.vos_droits_item)) == 0) {
                hideKeyboard();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning from a navigation that this view started, the screen goes back to the
        // main state once.
        if(wasActivityStarted) {
            setStateUI(UI_STATE_MAIN_SCREEN);
            wasActivityStarted = false;
        }

        // en cas de perte de focus de la searchbar
        mSearchLayout.setVisibility(View.GONE);
        // The flag is set after the query is emptied, so any reply still in flight is discarded by
        // setupSearchResults.
        mSearchView.setQuery("", false);
        mSearchTermWasCleared = true;
    }

    /**
     * A parse error is logged and shows the error screen, whose retry downloads the tree again.
     */
    private void setupParser(String strXML){
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            // The string is encoded as UTF-8 bytes and the input encoding is passed as null, which
            // lets the pull parser detect the encoding from the stream.
            ByteArrayInputStream in_s = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(in_s, null);
            // categories is assigned only after a full parse. A parse exception therefore leaves
            // its previous value in place.
            categories = parseXML(parser);

            setupUI();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            setStateUI(UI_STATE_SOMETHING_WRONG);
        } catch (IOException e) {
            e.printStackTrace();
            setStateUI(UI_STATE_SOMETHING_WRONG);
        }
    }

    private void setupUI() {
        // A new adapter is built on each call. setSearchViewLogic sets listeners, which replace
        // earlier ones, so calling it again does not stack handlers.
        RecyclerView.Adapter adapter = new MainMenuRecyclerAdapter(getActivity(), this, categories);
        mainRecyclerView.setAdapter(adapter);
        setSearchViewLogic();
        // From here on, the retry button repeats a navigation instead of downloading the tree.
        wasXMLReady = true;
    }

    /**
     * Walks the whole document. Each start tag named Item whose type attribute is Theme becomes a
     * Category. parseCategory advances the parser itself, so this loop resumes from wherever it
     * stopped. The list is created on START_DOCUMENT, so the parser must still be at the document
     * start when this is called.
     */
    private ArrayList<Category> parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        ArrayList<Category> categories = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            String name;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    categories = new ArrayList<Category>();
                    break;

                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("Item") && parser.getAttributeValue(null, "type").equals("Theme")){
                        Category category = parseCategory(parser);
                        categories.add(category);
                    }
                    break;
            }
            // After parseCategory returns, this moves past the event on which it stopped.
            eventType = parser.next();
        }
        return categories;
    }

    // Reads the theme title and at most three sub-category titles; text following an end tag is ignored
    private Category parseCategory(XmlPullParser parser) throws XmlPullParserException, IOException{

        Category category = new Category();
        // The id comes from the ID attribute of the Item tag the parser is positioned on.
        category.setId(parser.getAttributeValue(null, "ID"));

        // depth counts the Item tag itself as 1, so its direct Titre child sits at depth 2 and a
        // Titre inside a child element sits at depth 3. Example: for
        // <Item><Titre>A</Titre><Item><Titre>B</Titre></Item></Item>, Titre goes to depth 2 and A
        // becomes the title. The end tag goes back to 1, the inner Item goes to 2, and Titre goes
        // to 3, so B becomes a sub-category. The closing tags bring depth back to 0.
        int depth = 1;
        // The loop also stops once three sub-category titles have been read, with the parser still
        // inside the Item. parseXML then continues scanning from that point.
        int nbSubCat = 3;
        boolean titleAdded = false;
        String current_tag = "";
        while (depth != 0 && nbSubCat > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    titleAdded = true;
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    titleAdded = false;
                    current_tag = parser.getName();
                    depth++;
                    break;

                case XmlPullParser.TEXT:
                    if (!titleAdded) {
                        if (current_tag.equals("Titre") && depth == 2) {
                            category.title = parser.getText();
                        } else if (current_tag.equals("Titre") && depth == 3) {
                            String subcat = parser.getText();
                            category.subCategories.add(new Category(subcat));
                            nbSubCat--;
                        }
                    }
                    break;
            }
        }
        return category;
    }

    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each text change sends its own request. Only the reply to the latest one replaces the shown
     * list.
     */
    private void setSearchViewLogic() {

        // Tapping the holder fades in the search layer and expands the SearchView so it accepts
        // input.
        mSearchHolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                mSearchLayout.setAnimation(fadeIn);
                mSearchLayout.setVisibility(View.VISIBLE);
                mSearchView.setIconified(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                mSearchLayout.setVisibility(View.VISIBLE);
                mLoadingIndicatorView.setVisibility(View.VISIBLE);
                mSearchNetworkErrorTextView.setVisibility(View.GONE);
                mSearchNoresultsTextView.setVisibility(View.GONE);
                mSearchTermWasCleared = false;
                Call<ResponseBody>
                        call
                        = DataManager.getSharedInstance().getApiService().getSearchResults(query);
                // The call is recorded before it is enqueued, so replies to any earlier request
                // fail the identity check in searchQueryCallback.
                mSearchCall = call;
                call.enqueue(searchQueryCallback);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchNoresultsTextView.setVisibility(View.GONE);
                // Empty text sends no request. The results are cleared and the flag is set, so
                // even a pending reply to the current mSearchCall passes the identity check but is
                // then dropped by setupSearchResults.
                if(!newText.isEmpty()) {
                    mSearchTermWasCleared = false;
                    mLoadingIndicatorView.setVisibility(View.VISIBLE);
                    mSearchNetworkErrorTextView.setVisibility(View.GONE);
                    Call<ResponseBody>
                            call
                            = DataManager.getSharedInstance().getApiService().getSearchResults(newText);
                    mSearchCall = call;
                    call.enqueue(searchQueryCallback);
                } else {
                    if (mResultsAdapter != null) {
                        mResultsAdapter.clear();
                    }
                    mSearchTermWasCleared = true;
                }
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing acts like the back button. Returning true stops the SearchView from
                // running its own close handling.
                onBackButtonSearchMainMenuClick(null);
                return true;
            }
        });
    }

    /**
     * Shared by submit and change requests. A reply to any but the latest request is dropped.
     * The body must hold acces_direct.fiches_pratiques. If either key is missing, a JSONException
     * is raised and treated as a failure.
     */
    final Callback<ResponseBody> searchQueryCallback
            = new Callback<ResponseBody>() {
        @Override
        public void onResponse(
                Call<ResponseBody> call,
                Response<ResponseBody> response) {
            // Stale replies return before the loading indicator is touched, so the indicator stays
            // up while the latest request is still pending.
            if (call != mSearchCall) {
                return;
            }
            mLoadingIndicatorView.setVisibility(View.GONE);
            try {
                if(!response.isSuccessful()) {
                    // Reading errorBody may throw IOException, which is caught below and treated
                    // as a failure.
                    Log.w("MainAct", "[API ERROR]:: " + response.errorBody().string());
                    onSearchFailure();
                } else {
                    // Reading the body consumes it, so it is parsed only once, here.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject jObjectSpecialAccess = jsonObject.getJSONObject("acces_direct");
                    JSONArray jsonArray = jObjectSpecialAccess.getJSONArray("fiches_pratiques");
                    // setupSearchResults can also throw JSONException when an entry lacks title or
                    // url, and that is handled as a failure too.
                    setupSearchResults(jsonArray);
                }
            } catch (IOException | JSONException e) {
                onSearchFailure();
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            if (call != mSearchCall) {
                return;
            }
            mLoadingIndicatorView.setVisibility(View.GONE);
            onSearchFailure();
            t.printStackTrace();
        }
    };

    private void onSearchFailure() {
        mSearchNetworkErrorTextView.setVisibility(View.VISIBLE);
        if (mResultsAdapter != null) {
            mResultsAdapter.clear();
        }
        // Later successful replies are ignored until the user searches again.
        mSearchTermWasCleared = true;
    }

    private void setupSearchResults(JSONArray factSheetsArray) throws JSONException {
        // Set when the query was emptied, closed or failed after the request was sent.
        if(mSearchTermWasCleared) {
            return;
        }
        List<FactSheetResult> factSheets = new ArrayList<>();
        for (int i = 0; i < factSheetsArray.length(); i++) {
            JSONObject jsonObject = factSheetsArray.getJSONObject(i);
            FactSheetResult factSheetResult = new FactSheetResult();
            factSheetResult.setTitle(jsonObject.getString("title"));
            // The id is the last path segment of the url. For example, "a/b/F123" gives "F123".
            // String.split drops trailing empty strings, so "a/b/" gives "b".
            String[] splitStr = jsonObject.getString("url").split("/");
            factSheetResult.setId(splitStr[splitStr.length - 1]);
            factSheets.add(factSheetResult);
        }
        // Each accepted reply installs a new adapter, which fully replaces the previously shown
        // list.
        mResultsAdapter = new ResultsRecyclerAdapter(getContext(), factSheets, this);
        mResultsRecyclerView.setAdapter(mResultsAdapter);
        mResultsRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // An empty array still installs an empty adapter and then shows the no-results text.
        if(factSheetsArray.length() == 0) {
            mSearchNoresultsTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCategoryClick(int position) {
        // Ids starting with N or F keep the loading screen visible during navigation, while any
        // other id hides it right away.
        setStateUI(UI_STATE_LOADING_SCREEN);
        // Makes onResume restore the main screen when the user comes back.
        wasActivityStarted = true;
        currentItemCalled_id = categories.get(position).getId();
        currentItemCalled_title = categories.get(position).title;
        if(!currentItemCalled_id.startsWith("N") &&
                !currentItemCalled_id.startsWith("F")) {
            mLoadingView.setVisibility(View.GONE);
        }
        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(),
                categories.get(position).getId(), categories.get(position).title);
    }

    @Override
    public void onFailedDownload() {
        // Shows the error screen. Because wasXMLReady is already true once categories were bound,
        // retry then repeats the last navigation.
        setStateUI(UI_STATE_NETWORK_ERROR);
        wasActivityStarted = false;
    }

    @Override
    public void onItemClick(String resultId, String title) {
        wasActivityStarted = true;
        // Marks the navigation as started from search, so an error state also closes the search
        // layer.
        wasSearchTermDownload = true;
        currentItemCalled_id = resultId;
        currentItemCalled_title = title;
        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(),
                resultId, title);
    }

    /**
     * The view argument is not read, which lets onClose call this with null.
     */
    public void onBackButtonSearchMainMenuClick(View view) {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mSearchLayout.setAnimation(fadeOut);

        mSearchNetworkErrorTextView.setVisibility(View.GONE);
        mSearchNoresultsTextView.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.GONE);
        mSearchView.setQuery("", false);
        mSearchTermWasCleared = true;
    }

    final Callback<ResponseBody> downloadXML
            = new Callback<ResponseBody>() {
        @Override
        public void onResponse(
                Call<ResponseBody> call,
                Response<ResponseBody> response) {
            // Hides the loading view before parsing. A parse error shows the error screen.
            setStateUI(UI_STATE_MAIN_SCREEN);
            if(!response.isSuccessful()) {
                // A non-successful reply shows the error screen. Retry then downloads again,
                // because wasXMLReady is still false.
                setStateUI(UI_STATE_SOMETHING_WRONG);
            } else {
                try {
                    setupParser(response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                    setStateUI(UI_STATE_SOMETHING_WRONG);
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // Shows the network error. Retry downloads the tree again while wasXMLReady is false.
            setStateUI(UI_STATE_NETWORK_ERROR);
        }
    };

    void setStateUI(int newState) {

        // Every call first hides all three overlays, so at most one is visible afterwards.
        // UI_STATE_MAIN_SCREEN falls to default and leaves none of them visible.
        mCurrentStateUI = newState;
        mErrorConnectionScreen.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mLoadingViewFirst.setVisibility(View.GONE);

        switch (mCurrentStateUI) {
            case UI_STATE_LOADING_SCREEN:
                mLoadingView.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_NETWORK_ERROR:
                // The flag is reset here, so the search layer is closed only once per navigation
                // started from a search result.
                if(wasSearchTermDownload) {
                    wasSearchTermDownload = false;
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    mSearchLayout.setAnimation(fadeOut);
                    mSearchNetworkErrorTextView.setVisibility(View.GONE);
                    mSearchNoresultsTextView.setVisibility(View.GONE);
                    mSearchLayout.setVisibility(View.GONE);
                    mSearchView.setQuery("", false);
                    mSearchTermWasCleared = true;
                }
                mErrorConnectionScreenText.setText(R.string.droits_screen_network_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_SOMETHING_WRONG:
                if(wasSearchTermDownload) {
                    wasSearchTermDownload = false;
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    mSearchLayout.setAnimation(fadeOut);
                    mSearchNetworkErrorTextView.setVisibility(View.GONE);
                    mSearchNoresultsTextView.setVisibility(View.GONE);
                    mSearchLayout.setVisibility(View.GONE);
                    mSearchView.setQuery("", false);
                    mSearchTermWasCleared = true;
                }
                mErrorConnectionScreenText.setText(R.string.droits_screen_some_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_LOADING_SCREEN_FIRST:
                mLoadingViewFirst.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The listener is reinstalled on every state change. It reads wasXMLReady when the button
        // is clicked, not when the listener is installed.
        mButtonTriggerAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!wasXMLReady) {
                    setStateUI(UI_STATE_LOADING_SCREEN);
                    Call<ResponseBody>
                            call
                            = DataManager.getSharedInstance().getApiService().getXML(MAIN_XML_NAME);
                    call.enqueue(downloadXML);
                } else {
                    retryAction();
                }
            }
        });
    }

    private void retryAction() {
        // Repeats the last navigation with the stored id and title, and sets wasActivityStarted so
        // that onResume resets the screen afterwards.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasActivityStarted = true;
        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(),
                currentItemCalled_id, currentItemCalled_title);
    }
}
