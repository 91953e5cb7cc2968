/*
 * Lists the saved favourite places and articles from the local Room database and opens the
 * matching screen when an entry is tapped. onCreateView opens the database before loadFavorites
 * reads both favourite tables into one list adapter. Article entries replace the shared fragment
 * container with the themes fragment, and any other entry replaces it with the map fragment. Each
 * time the fragment is shown or hidden, the list is reloaded and the shared toolbar in
 * MainActivity is retitled. The view owns the database handle, which onDestroyView closes.
 */
package com.galdaro.information.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.room.Room;

import com.galdaro.information.Adapters.FavoriteListAdapter;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.DB.FavoritesArticles;
import com.galdaro.information.Models.City;
import com.galdaro.information.Models.FavoriteItems;
import com.galdaro.information.Models.Items;
import com.galdaro.information.R;

import java.util.List;

/**
 * Runs as a fragment inside MainActivity; onFailedDownload is the ParserActivity hook, left empty
 * here.
 */
public class FavoritesActivity extends ParserActivity {

    private ListView favoriteList;
    private TextView noFavorites;
    private Toolbar toolbar;

    private AppDatabase db;

    public FavoritesActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_favorites, container, false);

        // allowMainThreadQueries lets loadFavorites query synchronously on the UI thread, and
        // fallbackToDestructiveMigration drops and recreates the tables when the schema version
        // does not match, so stored favourites are lost in that case.
        db = Room.databaseBuilder(getContext(),
                AppDatabase.class, "populus-database").allowMainThreadQueries().fallbackToDestructiveMigration().build();

        favoriteList = view.findViewById(R.id.map_favorites);
        noFavorites = view.findViewById(R.id.no_favorites);

        // loadFavorites needs db and favoriteList, so it has to run after both are assigned above.
        loadFavorites( );
        initToolBar( );
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user forced it open, so a keyboard left
        // open when this screen appears is closed.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view opens its own database in onCreateView, so it is closed with that view.
        db.close();
    }

    /**
     * Builds a fresh adapter on every call from both tables merged by FavoriteItems, rebinds the
     * click listener, and shows the empty-state label when the merged list is empty.
     */
    public void loadFavorites(){
        List<City> places = db.getFavoritePlacesDao().getAllPlaces();
        List<FavoritesArticles> articles = db.getFavoritesArticlesDao().getAllArticles();

        final FavoriteItems favoriteItems = new FavoriteItems(places,articles);
        final FavoriteListAdapter adapter = new FavoriteListAdapter(getContext(),favoriteItems.getFavorites());

        favoriteList.setAdapter(adapter);

        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Items type = adapter.getItem(i);
                Bundle bundle = new Bundle();

                // Only entries whose type is null navigate; taps on any other entry do nothing.
                if(type.getType()==null){
                    Fragment displayedFragment;
                    // An entry with an article id opens the themes fragment with that id and title
                    // as arguments; otherwise it is treated as a place and its City goes to the
                    // map fragment as a Serializable.
                    if(type.getIdArticle()!=null){
                        displayedFragment = new MainThemesActivity(getActivity().findViewById(R.id.fragment_container));
                        bundle.putString("favoriteArticleId", type.getIdArticle());
                        bundle.putString("favoriteTitle", type.getTitle());
                    }else{
                        displayedFragment = new MapActivity();
                        bundle.putSerializable("city", type.getCity());
                    }
                    displayedFragment.setArguments(bundle);

                     // No addToBackStack call is made, so this replacement is not recorded on the
                     // back stack.
                     getFragmentManager().beginTransaction().replace(R.id.fragment_container, displayedFragment).commit();
                }
            }
        });

        if(favoriteItems.getFavorites().size() > 0)
            noFavorites.setVisibility(View.GONE);
        else
            noFavorites.setVisibility(View.VISIBLE);
    }

    private void initToolBar() {

        // The cast throws ClassCastException if the hosting activity is not MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();

        // The toolbar belongs to the activity and is shared by every fragment, so each screen
        // resets its title, icon and back button when it becomes visible.
        toolbar = mainActivity.findViewById(R.id.toolbar);
        TextView titleToolbar = toolbar.findViewById(R.id.top_bar_title);
        titleToolbar.setText(R.string.favorite_toptitle);

        toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        loadFavorites( );
        initToolBar();
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onFailedDownload() {

    }
}
