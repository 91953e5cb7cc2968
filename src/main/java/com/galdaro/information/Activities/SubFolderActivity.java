package com.galdaro.information.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Adapters.FolderRecyclerAdapter;
import com.galdaro.information.AppUtils;
import com.galdaro.information.Models.Category;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shows the sub folders and fiches of one folder, parsed from AppUtils.xmlFile. Tapping an item
 * navigates through AppUtils.handleIdNavigation while a loader is shown.
 */
public class SubFolderActivity extends ParserActivity implements FolderRecyclerAdapter.OnSubFolderItemClickListener {

    /**
     * The parser sets this to true when a Fiche appears outside any SousDossier. Nothing sets it
     * back to false except onCreateView.
     */
    private boolean onlyOneSubfolder;
    private FragmentManager fragmentManager;
    private LinearLayout mWrapperLayout;
    private TextView mFolderDescTextView;
    private LinearLayout mErrorConnectionScreen;
    private TextView mErrorConnectionScreenText;
    private Button mButtonTriggerAgain;
    private RelativeLayout mLoadingView;
    List<Category> subCategories;
    String mainSubCategoryDescription;
    private boolean wasActivityStarted = false;
    private String currentItemCalled_title;
    private String currentItemCalled_id;
    private Toolbar toolbar;
    private String title;
    private ImageButton mShareButton;
    private ImageView mBackButton;

    private RadioButton favorite_button;

    /**
    * Various UI state.
    */
    final int UI_STATE_MAIN_SCREEN = 1;
    final int UI_STATE_LOADING_SCREEN = 2;
    final int UI_STATE_NETWORK_ERROR = 4;
    final int UI_STATE_SOMETHING_WRONG = 5;
    int mCurrentStateUI;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstances) {

        View view = inflater.inflate(R.layout.activity_sub_folder,
                                     container, false);
        // This is reset before parsing, because parseSubCategory can only set it to true.
        onlyOneSubfolder = false;

        fragmentManager = getFragmentManager();
        // Connect the xml with the java
        // Layout for dynamically added views. Sub folders views are added to this view.
        mWrapperLayout = view.findViewById(R.id.wrapper_layout_folder_activity);
        mFolderDescTextView = view.findViewById(R.id.folder_description_textview_folder_activity);

        // All the UI related to the error is attached with this LinearLayout.
        // Like error message text view and error button to call the network request again.
        mLoadingView = view.findViewById(R.id.loading_view_sub_folder_activity);
        mErrorConnectionScreen = view.findViewById(R.id.sub_folder_activity_error_connection);
        mErrorConnectionScreenText = view.findViewById(R.id.sub_folder_activity_error_connection_text);
        mButtonTriggerAgain = view.findViewById(R.id.sub_folder_activity_button_trigger_again);

        toolbar = ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        favorite_button = toolbar.findViewById(R.id.favorite_button);
        mShareButton = toolbar.findViewById(R.id.share_button);

        Bundle bundle = getArguments();
        // Arguments with "id" and "title" are required. If there are no arguments, this throws.
        String fragmentId = bundle.getString("id");
        title = bundle.getString("title");

        Analytics.trackRightsPageVisited(getContext(), title, fragmentId);

        // Initialize the list that will hold all subfolder objects.
        subCategories = new ArrayList<>();
        XmlPullParserFactory xmlPullParserFactory = null;
        XmlPullParser parser = null;
        InputStream inputStream = null;
        try {
            // Use XmlPullParser parse the XML file;
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            parser = xmlPullParserFactory.newPullParser();
            // The XML comes from an in-memory string. Passing a null encoding to setInput lets the
            // parser detect it from the bytes.
            inputStream = new ByteArrayInputStream(AppUtils.xmlFile.getBytes(StandardCharsets.UTF_8));
            // With namespaces off, getName returns the raw tag text that parseSubCategory compares
            // against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // setupUI runs only if parsing succeeds. If it fails, the error is printed and the
            // folder area stays empty.
            subCategories = parseSubCategory(parser);
            // We update the UI to display the sub folders just once in this method.
            setupUI();

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initToolBar();
    }

    public void initToolBar()
    {
        if (toolbar != null) {
            TextView titleToolbar = toolbar.findViewById(R.id.top_bar_title);
            titleToolbar.setText(title);
            toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
            toolbar.findViewById(R.id.share_button).setVisibility(View.INVISIBLE);

            mBackButton = toolbar.findViewById(R.id.back_button_toolbar);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This pops only the top entry, returning to the previous folder.
                    fragmentManager.popBackStack();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a navigation started here: leave the loading state.
        if(wasActivityStarted) {
            wasActivityStarted = false;
            setStateUI(UI_STATE_MAIN_SCREEN);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The shared toolbar is retitled only when this screen shows again.
        if (!hidden) {
            initToolBar();
        }

        // This is the index of the top entry. Example: with 3 entries it checks entry 2. Favorite
        // and share are shown only when the top entry is "FactSheet".
        int topEntryIndex = fragmentManager.getBackStackEntryCount()-1;
        if(topEntryIndex >= 0 && !"FactSheet".equals(fragmentManager.getBackStackEntryAt(topEntryIndex).getName())) {
            favorite_button.setVisibility(View.INVISIBLE);
            mShareButton.setVisibility(View.INVISIBLE);
        } else {
            favorite_button.setVisibility(View.VISIBLE);
            mShareButton.setVisibility(View.VISIBLE);
        }

        mLoadingView.setVisibility(View.GONE);
    }

    private void setupUI(){

        // No subfolders description.
        if (mainSubCategoryDescription == null) {
            mFolderDescTextView.setVisibility(View.GONE);
        } else {
            mFolderDescTextView.setText(mainSubCategoryDescription);
        }

        // Fiches that are not inside a sub folder are shown in a single list without a folder name.
        if(onlyOneSubfolder){
            // With a null root, the layout params of the inflated root are ignored when it is
            // added to mWrapperLayout.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.category_item_view, null);
            View wrapperLayout = view.findViewById(R.id.folder_name_wrapper_layout_item_view);
            RecyclerView mRecyclerView = view.findViewById(R.id.sub_folders_recyclerview_category_item_view);
            wrapperLayout.setVisibility(View.GONE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            // This fragment is registered as the item click listener.
            FolderRecyclerAdapter folderRecyclerAdapter = new FolderRecyclerAdapter(getContext(), this, subCategories);
            mRecyclerView.setAdapter(folderRecyclerAdapter);
            mWrapperLayout.addView(view);
        } else {
            // If there are multiple sub folders inside one folder, we will create list of UI and append it to
            // wrapperLayout adapter for each folder.
            for(final Category t : subCategories){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.category_item_view, null);
                TextView folderName = view.findViewById(R.id.folder_name_category_item_view);
                RecyclerView mRecyclerView = view.findViewById(R.id.sub_folders_recyclerview_category_item_view);
                folderName.setText(t.title);
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
                // This fragment is registered as the item click listener.
                FolderRecyclerAdapter folderRecyclerAdapter = new FolderRecyclerAdapter(getContext(), this, t.subCategories);
                mRecyclerView.setAdapter(folderRecyclerAdapter);
                mWrapperLayout.addView(view);
            }
        }
    }

    /**
     * Returns one Category per SousDossier, each with its Titre and its Fiche children, or the
     * loose fiches themselves. categories is only non-null if the parser starts at START_DOCUMENT.
     * Any Paragraphe after Introduction overwrites mainSubCategoryDescription, so the last one
     * wins.
     */
    private List<Category> parseSubCategory(XmlPullParser parser) throws XmlPullParserException, IOException {

        List<Category> categories = null;
        Category currentCategory = null;
        String mainSubCategoryTitle = null;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    categories = new ArrayList<>();
                    break;

                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("Introduction")) {
                        mainSubCategoryTitle = "";
                    } else if (name.equals("Paragraphe") && mainSubCategoryTitle != null) {
                        // nextText leaves the parser on this element's END_TAG, so the END_TAG
                        // case never handles these tags.
                        mainSubCategoryDescription = parser.nextText();
                    } else if (name.equals("SousDossier")) {
                        currentCategory = new Category();
                        currentCategory.setId(parser.getAttributeValue(null, "ID"));
                    } else if (currentCategory != null){
                        if (name.equals("Titre")) {
                            currentCategory.title = parser.nextText();
                        } else if (name.equals("Fiche")) {
                            Category category = new Category();
                            category.setId(parser.getAttributeValue(null, "ID"));
                            category.title = parser.nextText();
                            currentCategory.subCategories.add(category);
                        }
                    } else if (currentCategory == null && name.equals("Fiche")) {
                        onlyOneSubfolder = true;
                        Category category = new Category();
                        category.setId(parser.getAttributeValue(null, "ID"));
                        category.title = parser.nextText();
                        if (categories != null) {
                            categories.add(category);
                        }
                    } else if (name.equals("Publication")) {
                        // nothing to do
                    } else {
                        skipUnusedTags(parser);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // The category is stored only when it closes, so its title and fiches are
                    // complete by then.
                    if (name.equals("SousDossier") && currentCategory != null ){
                        if (categories != null) {
                            categories.add(currentCategory);
                        }
                        currentCategory = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }

        return categories;
    }

    // This method will be called when the tags are not in need.
    private void skipUnusedTags(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    public void onFailedDownload() {
        // Clearing the flag stops onResume from replacing the error screen with the main screen.
        wasActivityStarted = false;
        setStateUI(UI_STATE_NETWORK_ERROR);
    }

    @Override
    public void onItemClick(Category category) {
        // Show loader.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasActivityStarted = true;
        // The id and title are kept so retryAction repeats the same navigation.
        currentItemCalled_id = category.getId();
        currentItemCalled_title = category.getTitle();
        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(), category.getId(), currentItemCalled_title);
    }

    /**
     * <p>Method to set UI state.</p>
     * <p>It set to error screen which is hidden in the layout for network error and some error ui.</p>
     *
     * @param state - For which state UI need to be changed. Network error or some error.
     */
    void setStateUI(int state) {

        // UI_STATE_MAIN_SCREEN matches no case, so both the loader and the error panel end up
        // hidden.
        mCurrentStateUI = state;

        // By default all loading views are kept hidden.
        // If requirement changes then need to override those views.
        mErrorConnectionScreen.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        switch (mCurrentStateUI) {

            case UI_STATE_LOADING_SCREEN:
                mLoadingView.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_NETWORK_ERROR:
                mErrorConnectionScreenText.setText(R.string.droits_screen_network_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_SOMETHING_WRONG:
                mErrorConnectionScreenText.setText(R.string.droits_screen_some_error);
                mErrorConnectionScreen.setVisibility(View.VISIBLE);
                break;
        }

        // Add the same tap gesture on error button for both the errors.
        // Because we want the request to be placed again.
        mButtonTriggerAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryAction();
            }
        });
    }

    private void retryAction(){
        // This retries the last item tapped with the same id and title.
        setStateUI(UI_STATE_LOADING_SCREEN);
        wasActivityStarted = true;
        AppUtils.handleIdNavigation(getContext(), this, getFragmentManager(), currentItemCalled_id, currentItemCalled_title);
    }

}
