/*
 * Builds a category screen from the XML string in AppUtils.xmlFile and adds a live search backed
 * by the API. onCreateView reads the category id and name from the arguments, parseSubCategories
 * turns the XML into groups, and setupUI adds one section per group before wiring the search view.
 * Every search replaces mSearchCall and shares one callback, which keeps only the latest reply
 * unless mSearchTermWasCleared is set. Folder and result clicks call AppUtils.handleIdNavigation
 * behind a loading overlay; onFailedDownload swaps that overlay for an error screen whose retry
 * button repeats the last id and title.
 */
package com.galdaro.information.Activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Adapters.FolderRecyclerAdapter;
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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Used as a fragment hosted by MainActivity; the two onItemClick overloads receive taps from the
 * folder lists and from the search results list.
 */
public class FolderActivity extends ParserActivity implements FolderRecyclerAdapter.OnSubFolderItemClickListener, ResultsRecyclerAdapter.OnQueryResultItemClickListener {

    private LinearLayout mWrapperLayout;
    private RecyclerView mResultsRecyclerView;
    private AVLoadingIndicatorView mLoadingIndicatorView;
    private ConstraintLayout mSearchLayout,mSearchHolderView;
    private SearchView mSearchView;
    private TextView mSearchNetworkErrorTextView;
    private TextView mNoResultsTextView;
    private RelativeLayout mLoadingView;
    private ResultsRecyclerAdapter mResultsAdapter;
    private AppCompatImageButton mSearchBackButton;
    /**
     * When true, setupSearchResults discards whatever arrives; clearing, closing or failing a
     * search sets it, and each new search resets it to false.
     */
    private boolean mSearchTermWasCleared = false;
    /**
     * The most recently enqueued search; the callback compares calls by identity to drop replies
     * to older requests.
     */
    private Call<ResponseBody> mSearchCall;

    private List<Category> categories;
    private Toolbar toolbar;
    private TextView titleToolbar;
    private ImageButton mBackButton;
    private String categoryTitle;
    private FragmentManager fragmentManager;

    private LinearLayout mErrorConnectionScreen;
    private Button mButtonTriggerAgain;
    /**
     * The id and title of the last navigation, kept so retryAction can repeat it.
     */
    private String currentItemCalled_id;
    private String currentItemCalled_title;

    /**
     * Set by a folder click or a retry; onResume uses it to drop the loading overlay after
     * returning, and onFailedDownload clears it so the error screen stays.
     */
    private boolean wasActivityStarted  = false;
    /**
     * Set by both click handlers; the two error states use it to close and clear the search panel
     * once, then reset it.
     */
    private boolean wasSearchTermDownload = false;

    /**
     * State values passed to setStateUI; each one shows a different overlay.
     */
    final int UI_STATE_MAIN_SCREEN = 1;
    final int UI_STATE_LOADING_SCREEN = 2;
    final int UI_STATE_NETWORK_ERROR = 4;
    final int UI_STATE_SOMETHING_WRONG = 5;

    public FolderActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.activity_folder, container, false);
        Bundle bundle = getArguments();
        fragmentManager = getFragmentManager();

        // The arguments bundle must be present, or these getString calls throw
        // NullPointerException.
        String categoryId = bundle.getString("category_id");
        categoryTitle = bundle.getString("category_name");

        mSearchBackButton = view.findViewById(R.id.back_button_searchview_category_activity);
        mSearchBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackButtonSearchCategoryActivityClick(null);
            }
        });

        mWrapperLayout = view.findViewById(R.id.wrapper_layout_category_activity);
        mResultsRecyclerView = view.findViewById(R.id.results_recyclerview_category_activity);
        mLoadingIndicatorView = view.findViewById(R.id.loading_indicator_view_category_activity);
        mSearchLayout = view.findViewById(R.id.search_layout_category_activity);
        mSearchHolderView = view.findViewById(R.id.searchview_holder_layout_category_activity);
        mSearchView = view.findViewById(R.id.searchview_folder_activity);
        mSearchNetworkErrorTextView = view.findViewById(R.id.network_error_textview_folder_activity);
        mNoResultsTextView = view.findViewById(R.id.no_results_textview_folder_activity);
        mLoadingView = view.findViewById(R.id.loading_view_folder_activity);
        mErrorConnectionScreen = view.findViewById(R.id.folder_activity_error_connection);
        // This field is declared further down, next to the state handling.
        mErrorConnectionScreenText = view.findViewById(R.id.folder_activity_error_connection_text);
        mButtonTriggerAgain = view.findViewById(R.id.folder_activity_button_trigger_again);

        Analytics.trackRightsPageVisited(getContext(), categoryTitle, categoryId);

        // If parsing throws, setupUI is skipped: no sections are added and no search listeners are
        // set, but the toolbar is still initialised below.
        categories = new ArrayList<>();

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // The string is encoded as UTF-8, and passing a null encoding to setInput lets the
            // parser detect the encoding from the stream.
            InputStream FileData = new ByteArrayInputStream(AppUtils.xmlFile.getBytes(StandardCharsets.UTF_8));

            // Namespace processing is off, so tag names are matched as they are written, prefixes
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(FileData, null);
            categories = parseSubCategories(parser);

            setupUI( );

        } catch (XmlPullParserException | IOException e) { e.printStackTrace();}

        initToolBar();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wasActivityStarted) {
            wasActivityStarted = false;
            setStateUI(UI_STATE_MAIN_SCREEN );
        }

        mSearchLayout.setVisibility(View.GONE);
        mSearchView.setQuery("", false);
        mSearchTermWasCleared = true;
    }

    /**
     * Retitles the shared toolbar with this category, removes the navigation icon and shows a back
     * button that pops the fragment back stack.
     */
    public void initToolBar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        toolbar = mainActivity.findViewById(R.id.toolbar);
        titleToolbar = toolbar.findViewById(R.id.top_bar_title);
        titleToolbar.setText(categoryTitle);
        toolbar.setNavigationIcon(null);
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.VISIBLE);
        mBackButton = toolbar.findViewById(R.id.back_button_toolbar);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.popBackStack();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called on both hide and show; the shared toolbar is retitled only on show. Hiding the
        // loading view removes the overlay left by a navigation click.
        if (!hidden) {
            initToolBar();
            titleToolbar.setText(categoryTitle);
        }
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Each group gets its own inflated item view with a single-column grid of folders whose clicks
     * come back to this fragment. A group with a null title has its header hidden. Search wiring
     * runs only after every section is added.
     */
    private void setupUI() {

        for (Category folder: categories) {
            // Inflating with a null parent means the item root's layout_ attributes are not
            // applied when it is added to the wrapper.
            View categoryItemView = LayoutInflater.from(getContext()).inflate(R.layout.category_item_view, null);
            ConstraintLayout folderNameWrapperLayout = categoryItemView.findViewById(R.id.folder_name_wrapper_layout_item_view);
            TextView folderNameTextView = categoryItemView.findViewById(R.id.folder_name_category_item_view);
            RecyclerView subFolderRecyclerView = categoryItemView.findViewById(R.id.sub_folders_recyclerview_category_item_view);

            folderNameTextView.setText(folder.title);

            subFolderRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

            if (folder.getTitle() == null) {
                folderNameWrapperLayout.setVisibility(View.GONE);
            }
            subFolderRecyclerView.setAdapter(new FolderRecyclerAdapter(getContext(), this, folder.subCategories));

            mWrapperLayout.addView(categoryItemView);
        }

        setSearchViewLogic();
    }

    private void hideKeyboard( ) {
        // Does nothing if the fragment has no view yet.
        View view = getView();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setSearchViewLogic() {
        mSearchHolderView.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View view ) {
                // Tapping the holder fades the search panel in and expands the SearchView so it
                // can take input.
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                mSearchLayout.setAnimation(anim);
                mSearchLayout.setVisibility(View.VISIBLE);
                mSearchView.setIconified( false );
            }
        } );

        // Both submit and each non-empty text change fire a search on the same callback. Only the
        // reply to the latest request fills the list.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting hides the keyboard, shows the spinner and starts a search for the
                // full query; returning false keeps the SearchView's default submit behaviour.
                hideKeyboard();
                mSearchLayout.setVisibility(View.VISIBLE);
                mLoadingIndicatorView.setVisibility( View.VISIBLE );
                mSearchNetworkErrorTextView.setVisibility( View.GONE );
                mNoResultsTextView.setVisibility( View.GONE );
                mSearchTermWasCleared = false;

                // The previous call is not cancelled; it keeps running, but once mSearchCall
                // points elsewhere its reply is ignored by the callback.
                mSearchCall = DataManager.getSharedInstance()
                        .getApiService()
                        .getSearchResults( query );
                mSearchCall.enqueue( searchQueryCallback );

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mNoResultsTextView.setVisibility( View.GONE );

                // Every keystroke that leaves text starts a new request, so typing "abc" sends
                // three searches and only the reply for "abc" is used.
                if (!newText.isEmpty( )) {
                    mSearchTermWasCleared = false;
                    mLoadingIndicatorView.setVisibility( View.VISIBLE );
                    mSearchNetworkErrorTextView.setVisibility( View.GONE );

                    mSearchCall = DataManager.getSharedInstance()
                            .getApiService()
                            .getSearchResults( newText );
                    mSearchCall.enqueue( searchQueryCallback );
                }                else {
                    // Emptied text clears the current results and sets the flag so late replies do
                    // not refill the list.
                    if (mResultsAdapter != null) {
                        mResultsAdapter.clear();
                    }

                    mSearchTermWasCleared = true;
                }
                return false;
            }
        });

        mSearchView.setOnCloseListener( new SearchView.OnCloseListener( ) {
            @Override
            public boolean onClose() {
                onBackButtonSearchCategoryActivityClick(null);
                return true;
            }
        } );
    }

    /**
     * The error text shows and the list empties. The cleared flag stays set until the next
     * search, so responses landing meanwhile are dropped.
     */
    private void onSearchFailure() {
        // The network error text is shown whatever the cause, including a non-2xx status or a
        // malformed body.
        mSearchNetworkErrorTextView.setVisibility(View.VISIBLE);

        if (mResultsAdapter != null) {
            mResultsAdapter.clear();
        }

        mSearchTermWasCleared = true;
    }

    /**
     * Shared by every search; a reply to any but the latest request is dropped. The body must be
     * JSON with acces_direct.fiches_pratiques; a non-2xx status, a missing key or an unreadable
     * body all end in onSearchFailure.
     */
    final Callback<ResponseBody> searchQueryCallback = new Callback<ResponseBody>( ) {
        @Override
        public void onResponse( Call<ResponseBody> call, Response<ResponseBody> response ) {
            // A reply to an older request returns here before the spinner is touched, so the
            // spinner stays up for the newer request still pending.
            if (call != mSearchCall) {
                return;
            }
            mLoadingIndicatorView.setVisibility(View.GONE);

            try {
                // For a non-2xx status the error body is read only for the log; if reading it
                // throws IOException, the catch below still ends in onSearchFailure.
                if ( (response.isSuccessful( ) == false) ) {
                    Log.w( "MainAct", "[API ERROR]:: " + response.errorBody( ).string( ) );
                    onSearchFailure( );
                    return;
                }

                // Any IOException from reading the body, or any JSONException from parsing it or
                // from a missing acces_direct or fiches_pratiques key, goes to onSearchFailure.
                final JSONObject json = new JSONObject( response.body( ).string( ) );
                final JSONArray factSheetsArray = json.getJSONObject( "acces_direct" ).getJSONArray( "fiches_pratiques" );

                setupSearchResults( factSheetsArray );
            } catch ( IOException | JSONException exception ) {
                exception.printStackTrace( );
                onSearchFailure( );
            }
        }

        @Override
        public void onFailure( Call<ResponseBody> call, Throwable t ) {
            // Stale failures are ignored in the same way as stale responses.
            if (call != mSearchCall) {
                return;
            }
            mLoadingIndicatorView.setVisibility(View.GONE);
            onSearchFailure( );
            t.printStackTrace( );
        }
    };

    /**
     * Turns each entry into a FactSheetResult using its title and the last path segment of its
     * url, and replaces the adapter with a new one. A missing title or url key throws
     * JSONException, which the callback treats as a failed search.
     */
    private void setupSearchResults(JSONArray factSheetsArray) throws JSONException {
        // A reply can arrive after the user cleared or closed the search; in that case it is
        // dropped here.
        if (mSearchTermWasCleared) {
            return;
        }
        final List<FactSheetResult> factSheets = new ArrayList<>();

        for (int i = 0; i < factSheetsArray.length(); i++) {
            final JSONObject json = factSheetsArray.getJSONObject(i);
            final FactSheetResult sheetResult = new FactSheetResult();

            sheetResult.setTitle(json.getString("title"));

            final String idString = json.getString("url");
            // The id is the segment after the last slash: "a/b/123" gives "123". String.split
            // drops trailing empty parts, so "a/b/" gives "b", and a url without a slash is used
            // whole.
            final String[] idString_split = idString.split("/");
            sheetResult.setId(idString_split[idString_split.length - 1]);

            factSheets.add(sheetResult);
        }

        // A new adapter is built for every accepted reply, replacing the previous results rather
        // than appending to them.
        mResultsAdapter = new ResultsRecyclerAdapter(getContext(), factSheets, this);
        mResultsRecyclerView.setAdapter(mResultsAdapter);
        mResultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // An empty array still installs an empty adapter, so old results disappear and the
        // no-results text appears.
        if (factSheetsArray.length() == 0) {
            mNoResultsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tracks tag depth so that depth 2 means a direct child of the document element. A depth-2
     * SousTheme becomes a group whose Titre is its title and whose nested Dossier elements become
     * text-titled children. A depth-2 Dossier becomes a folder titled by its Titre and is
     * collected into one root group. For example, a SousTheme with Titre "T" and Dossier "X",
     * followed by a Dossier with Titre "Y", yields [T with child X, root with child Y].
     */
    private ArrayList<Category> parseSubCategories(XmlPullParser myParser) throws XmlPullParserException, IOException {

        ArrayList<Category> folders = new ArrayList<>();
        int event;
        int depth = 0;
        // Collects the top-level Dossier entries, shown as one untitled group
        Category rootCategory = new Category();
        Category currentFolder = null;
        Category currentSubTheme = null;

        event = myParser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT)
        {
            String name;
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    name = myParser.getName();

                    // The ID attribute is read with a null namespace, which matches because
                    // namespace processing is off.
                    if (name.equals("Dossier") && depth == 2) {
                        currentFolder = new Category();
                        currentFolder.setId(myParser.getAttributeValue(null, "ID"));
                    } else if (name.equals("SousTheme") && depth == 2) {
                        currentSubTheme = new Category();
                        currentSubTheme.setId(myParser.getAttributeValue(null, "ID"));
                    } else if (currentSubTheme != null) {
                        // nextText() consumes the end tag, so it is never seen as END_TAG
                        if (name.equals("Titre")) {
                            currentSubTheme.title = myParser.nextText();
                            depth--;
                        } else if (name.equals("Dossier")) {
                            // A nested Dossier must hold only text, because nextText throws
                            // XmlPullParserException when an element has child elements.
                            Category cat = new Category();
                            cat.setId(myParser.getAttributeValue(null, "ID"));
                            cat.title = myParser.nextText();
                            currentSubTheme.subCategories.add(cat);
                            depth--;
                        }
                    } else if (currentFolder != null && name.equals("Titre")) {
                        currentFolder.title = myParser.nextText();
                        depth--;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    name = myParser.getName();
                    // Only depth-2 folders reach this end tag, since nested Dossier end tags are
                    // consumed by nextText.
                    if (name.equals("Dossier") && currentFolder != null) {
                        rootCategory.subCategories.add(currentFolder);
                        currentFolder = null;
                    } else if (name.equals("SousTheme") && currentSubTheme != null) {
                        folders.add(currentSubTheme);
                        currentSubTheme = null;
                    }
                    break;
            }
            event = myParser.next();
        }

        // The root group is appended after all SousTheme groups, and only when at least one
        // top-level folder was found.
        if (rootCategory.subCategories.size() > 0)
            folders.add(rootCategory);

        return folders;
    }

    @Override
    public void onItemClick(Category category) {
        // Shows the loading overlay, records the target for retryAction, and passes this fragment
        // as the ParserActivity that navigation reports to.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasActivityStarted = true;
        wasSearchTermDownload = true;
        currentItemCalled_id = category.getId();
        currentItemCalled_title = category.title;

        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(), category.getId(), category.title);
    }

    /**
     * Also called with null by the search back button and the SearchView close listener, so the
     * view argument is unused. Setting the cleared flag means any reply still pending is ignored.
     */
    public void onBackButtonSearchCategoryActivityClick(View view) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mSearchLayout.setAnimation(anim);
        mSearchLayout.setVisibility(View.GONE);
        mSearchView.setQuery("", false);
        mSearchNetworkErrorTextView.setVisibility(View.GONE);
        mNoResultsTextView.setVisibility(View.GONE);
        mSearchTermWasCleared = true;
    }

    @Override
    public void onItemClick(String resultId, String title) {
        // Unlike a folder click, this leaves wasActivityStarted unset, so onResume does not reset
        // the UI state after navigating from a search result.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasSearchTermDownload = true;
        currentItemCalled_id = resultId;
        currentItemCalled_title = title;

        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(), resultId, title);
    }

    @Override
    public void onFailedDownload() {
        // Cleared so a later onResume does not replace the error screen with the main screen.
        wasActivityStarted = false;
        setStateUI(UI_STATE_NETWORK_ERROR);
    }

    //Invisible elements define for error cases like lost connection while navigating. Is only visible on case of error.
    private TextView mErrorConnectionScreenText;
    /**
     * The last state passed to setStateUI.
     */
    int mCurrentStateUI;

    /**
     * Hides both overlays first so that at most one shows. The two error states also close the
     * search panel when the failed navigation came from a click, then set the matching message.
     * The retry listener is bound again on every call.
     */
    void setStateUI(int state) {
        mCurrentStateUI = state;
        mErrorConnectionScreen.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        switch (mCurrentStateUI) {
            case UI_STATE_MAIN_SCREEN:
                break;
            case UI_STATE_LOADING_SCREEN:
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case UI_STATE_NETWORK_ERROR:
                // For example, a search result tap sets wasSearchTermDownload; a failed download
                // then closes and empties the search panel before the error screen appears, and
                // later errors skip this until the next click.
                if (wasSearchTermDownload) {
                    wasSearchTermDownload = false;
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    mSearchLayout.setAnimation(anim);
                    mSearchLayout.setVisibility(View.GONE);
                    mSearchView.setQuery("", false);
                    mSearchNetworkErrorTextView.setVisibility(View.GONE);
                    mNoResultsTextView.setVisibility(View.GONE);
                    mSearchTermWasCleared = true;
                }
                mErrorConnectionScreenText.setText(R.string.droits_screen_network_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_SOMETHING_WRONG:
                if (wasSearchTermDownload) {
                    wasSearchTermDownload = false;
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    mSearchLayout.setAnimation(anim);
                    mSearchLayout.setVisibility(View.GONE);
                    mSearchView.setQuery("", false);
                    mSearchNetworkErrorTextView.setVisibility(View.GONE);
                    mNoResultsTextView.setVisibility(View.GONE);
                    mSearchTermWasCleared = true;
                }
                mErrorConnectionScreenText.setText(R.string.droits_screen_some_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;
            default:
        }
        mButtonTriggerAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryAction();
            }
        });
    }

    private void retryAction() {
        // Repeats the last navigation with the stored id and title, and sets wasActivityStarted
        // even when the first attempt came from a search result.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasActivityStarted = true;

        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(), currentItemCalled_id, currentItemCalled_title);
    }
}
