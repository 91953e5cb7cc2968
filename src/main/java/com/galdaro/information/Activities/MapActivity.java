/*
 * Locates the device, asks a remote API for places near that position and shows each one as a map
 * marker, with a detail panel for the selected place. Once fine-location permission is granted,
 * startMapflow takes the last known location, or one live location result, and hands it to
 * callSearchPlaces. searchPlacesCallback parses the JSON reply into cPlaceList and records the
 * nearest ID. callMap then loads the map, and onMapReady draws the markers and selects a place.
 * The fields cSelectedPlace, cPlaceClosestID, myPosition and mMarkerArray carry state between
 * these steps, and setStateUI decides which panel is visible. Favorites go to a Room database that
 * is opened in onViewCreated and closed in onDestroyView.
 */
package com.galdaro.information.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.Models.City;
import com.galdaro.information.Models.CityRetrofitRequest;
import com.galdaro.information.Models.CoordinateRequest;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.Network.DataManager;
import com.galdaro.information.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Map Screen, Is able to collect the user geolocation and showing the closest town halls (Mairies in french) near of the user.
 */
public class MapActivity extends Fragment implements OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener{

    // User information
    City cSelectedPlace;
    /**
     * ID of the nearest place from the latest reply. onMapReady uses it to pick a default
     * selection, and showPlaceDetails uses it to show the closest label. The search-this-area
     * button resets it to null.
     */
    String cPlaceClosestID;
    /**
     * Centre of the current search: the device location, or the camera target when searching this
     * area. callSearchPlaces and every distance calculation dereference it, so it must be set
     * before they run.
     */
    LatLng myPosition;
    /**
     * Places parsed from the last non-empty reply; cleared before each parse and by
     * search-this-area. callMap only loads the map when it holds at least one place.
     */
    final List <City> cPlaceList = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;

    // Fragment attributes
    private GoogleMap mGoogleMap; // Maps API
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code are ignored.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

    // Map zoom
    float zoom_map = 11f;

    /**
     * Child map fragment looked up by id in callMap each time the map is loaded.
     */
    SupportMapFragment mapFragment;

    // Utilities
    String TAG = "MAP";
    /**
     * Assigned in onViewCreated; the permission checks, isLocationEnable and the dial and route
     * actions all read it, so none of them can run before that.
     */
    private Context mContext;
    private TextView title;
    private Toolbar toolbar;
    /**
     * Built in onViewCreated and closed in onDestroyView. Favorite reads and writes run on the
     * main thread, which allowMainThreadQueries permits.
     */
    private AppDatabase db;

    // Location
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept in a field so the one-shot live request can unregister itself from its own callback,
     * and so onDestroyView can cancel it.
     */
    LocationCallback mCurrentLocationCallback;

    // UI
    RelativeLayout loader_screen;
    // Map Marker Details layout
    LinearLayout details_place;
    /**
     * Texts of the detail panel, filled by showPlaceDetails from cSelectedPlace.
     */
    TextView place_details_title, place_details_distance, place_details_closest;
    /**
     * Explanation screen shown before asking for permission, and the screen shown after a refusal.
     */
    LinearLayout permissions_screen, permissions_dismissed_screen;
    // Permissions UI: Alloweing "Localisation" to the app (explanation layout)
    Button button_permissions_accept, button_open_setings;
    TextView topbar_title;
    /**
     * Both buttons act on whatever cSelectedPlace holds when they are tapped.
     */
    RelativeLayout button_call_PhoneNumber, button_show_route;
    // Internet connection
    LinearLayout error_connectivity;
    // Alert layout: when search return no results
    LinearLayout no_results_screen;
    /**
     * Its selected state, not its checked state, tells the click handler whether to remove or add
     * the favorite.
     */
    RadioButton favorite_button;

    // UI Manager
    int mCurrentStateUI;
    /**
     * Last value passed to setStateUI; the constants below are final ints so they can serve as its
     * switch labels.
     */
    final int UI_STATE_MAIN_SCREEN = 1;
    final int UI_STATE_LOADING = 2;
    /**
     * Shares the connectivity error panel with UI_STATE_SOMETHING_WRONG, so the user sees the same
     * screen for both.
     */
    final int UI_STATE_NETWORW_ERROR = 3;
    final int UI_STATE_SOMETHING_WRONG = 4;
    final int UI_STATE_PERMISSIONS_SCREEN = 5;
    final int UI_STATE_PERMISSIONS_DIMISSED_SCREEN = 6;
    final int UI_STATE_NO_RESULTS = 7; // Search no result

    // Search this area button
    private TextView mSearchThisArea;
    /**
     * False on the first camera idle after setup and after a marker tap, which keeps the
     * search-this-area button hidden for those camera moves.
     */
    private boolean mShowSearch=false;

    // Custom marks
    final ArrayList<Marker> mMarkerArray= new ArrayList<>();

    /**
     * Inflates the layout, binds views and wires listeners; no location or network work starts
     * here. A serializable "city" argument becomes the place to select once markers are drawn, and
     * it also checks the map item in the host's bottom navigation.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared first so that a view created without an argument selects the closest place
        // rather than a previous one.
        cSelectedPlace = null;
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.getSerializable("city")!=null) {
                cSelectedPlace = (City)extras.getSerializable("city");
                // Requires the host activity to contain bottom_nav_view; without it this line
                // throws a NullPointerException.
                BottomNavigationView mBottom = getActivity().findViewById(R.id.bottom_nav_view);
                mBottom.getMenu().findItem(R.id.menu_item_map).setChecked(true);
            }
        }
        View root = inflater.inflate(R.layout.activity_map, container,false);

        /*
          LISTENERS
         */
        // *UI Manager* : Permisions to Get, Loader, Connection Error, Map
        Button map_retry = root.findViewById(R.id.retry_mapflow);
        // Retry reruns the whole flow, checking GPS and network again and fetching a new location
        // and new results.
        map_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startMapflow(); }
        });

        // *UI Manager* : Favorite place
        favorite_button = root.findViewById(R.id.favorite_button);
        // A selected button means the place is shown as a favorite, so a tap removes any stored
        // entry and resets the gray star. Otherwise the tap writes to the database and shows the
        // yellow star. Lookups and deletes pass only the official name.
        favorite_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is only attached to favorite_button, so the clicked view is always
                // that RadioButton.
                RadioButton mRadioButton = (RadioButton)v;
                if (mRadioButton.isSelected()) {
                    // Dereferences cSelectedPlace, so it relies on onMapReady or a marker tap
                    // having set a place.
                    if (isMarkerFavorite())
                        db.getFavoritePlacesDao().deletePlace(cSelectedPlace.getNameOfficial());
                    mRadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_border_gray_24dp), null, null, null);
                    mRadioButton.setText(getString(R.string.favorite_map));
                    // Checked and selected are set together because onMapReady and the marker
                    // handler set both to the same value.
                    mRadioButton.setChecked(false);
                    mRadioButton.setSelected(false);
                }
                else {
                    if (isMarkerFavorite())
                        db.getFavoritePlacesDao().deletePlace(cSelectedPlace.getNameOfficial());
                    else
                        db.getFavoritePlacesDao().insertPlace(cSelectedPlace);
                    mRadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_yellow_24dp), null, null, null);
                    mRadioButton.setText(getString(R.string.favorite_map_remove));
                    mRadioButton.setChecked(true);
                    mRadioButton.setSelected(true);
                }
            }
        });

        // *UI Manager* : Loader, Map
        loader_screen = root.findViewById(R.id.map_loader);
        // Besides the animations below, setStateUI hides this panel and shows it again for the
        // main screen state.
        details_place = root.findViewById(R.id.map_details);
        // *UI Manager* : Permission screen, permissions_dismissed_screen
        permissions_screen = root.findViewById(R.id.map_permissions);
        permissions_dismissed_screen = root.findViewById(R.id.map_dismiss_permissions);
        // *UI Manager* : Connection error screen
        error_connectivity = root.findViewById(R.id.map_error_connection);
        // *UI Manager* No results screen
        no_results_screen = root.findViewById(R.id.map_no_results);
        // *UI Manager* : Buttons and map detail pop up
        button_permissions_accept = root.findViewById(R.id.map_button_permissions_accept);
        button_open_setings = root.findViewById(R.id.map_button_open_settings);
        button_call_PhoneNumber = root.findViewById(R.id.map_button_tel);
        button_show_route = root.findViewById(R.id.map_button_nav);
        place_details_title = root.findViewById(R.id.map_details_title);
        place_details_closest = root.findViewById(R.id.map_details_closest);
        place_details_distance = root.findViewById(R.id.map_details_distance);
        // Top bar
        toolbar = (Toolbar) ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.top_bar_title);
        // The navigation icon is removed and the toolbar's own back button takes over; it calls
        // backKeyPressed.
        toolbar.setNavigationIcon(null);
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.back_button_toolbar).setOnClickListener(view -> backKeyPressed());
        title.setText(R.string.map_townHall_nearby);

        // *UI Manager* : Listeners
        button_call_PhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { DialPhoneNumber(); }
        });
        button_show_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { StartIndications(); }
        });

        // *UI Manager* : Searh this area button
        mSearchThisArea = root.findViewById(R.id.map_search_this_area);
        // Searches again around the current camera centre instead of the device position.
        mSearchThisArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchThisArea.setVisibility(View.GONE);
                setStateUI(UI_STATE_LOADING);
                // Reset data
                cPlaceList.clear();
                cPlaceClosestID=null;
                cSelectedPlace = null;

                // Clean markers
                for (Marker marker : mMarkerArray) {
                    marker.remove();
                }
                mMarkerArray.clear();

                // Start get data
                myPosition = mGoogleMap.getCameraPosition().target;
                // When the reply arrives, callMap runs getMapAsync again, so onMapReady redraws
                // the markers and replaces the map listeners.
                callSearchPlaces();
            }
        });

        return root ;
    }

    /**
     * Chooses between the permission path and an immediate start, builds the database, hides the
     * keyboard and takes over the back button.
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Request permission to Geolocation
        mContext = getContext();
        // Without permission the explanation screen is shown, and the map flow only starts later
        // from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            setStateUI(UI_STATE_PERMISSIONS_SCREEN);
            // The fragment's own requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult.
            button_permissions_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION } , REQUEST_CODE_ASK_PERMISSIONS); }
            });
            button_open_setings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once the permission is refused for good, asking again is refused at once,
                    // so the app's settings open instead. Back from there with it granted, this
                    // button asks again and the map starts.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION } , REQUEST_CODE_ASK_PERMISSIONS);
                    else
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null)));
                }
            });
        } else {
            // Permission is already held, so location and search begin at once.
            startMapflow();
        }

        // fallbackToDestructiveMigration lets Room drop the stored favorites when the schema
        // version changes and no migration exists.
        db = Room.databaseBuilder(mContext, AppDatabase.class, "populus-database")
                .allowMainThreadQueries().fallbackToDestructiveMigration().build();


        // Hides any soft keyboard still open on this window when the map appears.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Enabled from the start, so back presses go to backKeyPressed rather than the default
        // handling.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("", "");
                backKeyPressed();
            }
        };
        // Tied to the view lifecycle owner, so the callback is removed when this view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A live location request still waiting for its first fix stops with the screen; the next
        // view starts the map flow again.
        if (mCurrentLocationCallback != null)
            mFusedLocationClient.removeLocationUpdates(mCurrentLocationCallback);
        // The next onViewCreated builds a new instance, so nothing may use db after the view is
        // gone.
        db.close();
    }

    /**
     * Restores the host toolbar's title, navigation icon and hidden back button, then pops the
     * whole back stack. A null name with POP_BACK_STACK_INCLUSIVE pops every entry. It does
     * nothing while getFragmentManager returns null.
     */
    private void backKeyPressed() {
        if (getFragmentManager() != null) {
            title.setText(R.string.simulateurs_title);
            toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
            toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * True when the DAO finds a stored entry under the selected place's official name; needs
     * cSelectedPlace set and db open.
     */
    private boolean isMarkerFavorite() {
        return db.getFavoritePlacesDao().getPlaceName(cSelectedPlace.getNameOfficial()) != null;
    }

    /**
     * Runs when no last known location exists. It asks for high-accuracy updates every 3000 ms,
     * keeps only the first result and then starts the search. An exception during setup shows the
     * error screen.
     */
    public void callCurrentLocation() {
        try {
            LocationRequest currentLocationRequest = LocationRequest.create();
            currentLocationRequest.setInterval(3000);
            currentLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mCurrentLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult( LocationResult aLocationResult) {
                    // A null result is ignored and the updates keep coming.
                    if (aLocationResult == null)
                        return;

                    // Unregistered before searching, so a single location result leads to exactly
                    // one search.
                    mFusedLocationClient.removeLocationUpdates(mCurrentLocationCallback);
                    Location aCurrentLocation = aLocationResult.getLastLocation();
                    myPosition = new LatLng(aCurrentLocation.getLatitude(), aCurrentLocation.getLongitude());

                    callSearchPlaces();
                }
            };
            // A null looper makes the updates arrive on the calling thread's looper, which here is
            // the main thread.
            mFusedLocationClient.requestLocationUpdates(currentLocationRequest, mCurrentLocationCallback, null);
        } catch (Exception exc)
        {
            exc.printStackTrace();
            setStateUI(UI_STATE_SOMETHING_WRONG);
        }
    }

    /**
     * Loads the map only when a position exists and at least one place was parsed; otherwise it
     * returns and leaves the UI as it is.
     */
    void callMap(){
        if ( (myPosition!=null) && (cPlaceList.size()!=0) ) {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            // onMapReady is the continuation; each later search delivers the map to it again.
            mapFragment.getMapAsync(this);
        }
    }

    /*
      Called when the map is ready: adds the place markers and shows the selected or closest place.
     */
    @Override
    public void onMapReady(GoogleMap aGoogleMap) {

        // Setup google maps
        mGoogleMap = aGoogleMap;
        // Shows the device's own location dot; this code is only reached after location permission
        // has been granted.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // Prepare place markers
        Marker tmpMarker;
        // One blue marker per place, each tagged with its City so that a tap can map the marker
        // back to the place.
        mMarkerArray.clear();
        for (City aPlace : cPlaceList) {
            tmpMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(aPlace.getLatLng())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            tmpMarker.setTag(aPlace);
            mMarkerArray.add(tmpMarker);
        }

        // Slides the panel down and hides it before a place is chosen, so that showPlaceDetails
        // plays its slide-up again.
        details_place.startAnimation(new TranslateAnimation(0,0, 0, details_place.getHeight()));
        details_place.setVisibility(View.GONE);

        // An explicit cSelectedPlace, from the argument or an earlier tap, wins when its ID is
        // among the markers. Otherwise the first marker whose ID equals cPlaceClosestID becomes
        // the selection and the loop stops. Example: markers A, B, C with nearest B and no
        // selection give B, which turns red and gets the camera. If no ID matches, newCoordinate
        // stays null and the camera falls back to myPosition.
        LatLng newCoordinate = null;
        for (Marker mMarker: mMarkerArray) {
            City aCurrentPlace = ( (City)mMarker.getTag() );
            if ( (cSelectedPlace!=null) && (aCurrentPlace.getId().equals(cSelectedPlace.getId()) ) ) {
                newCoordinate = mMarker.getPosition();
                showPlaceDetails(mMarkerArray, mMarker);
            } else {
                if ((cSelectedPlace == null) && (aCurrentPlace != null) && aCurrentPlace.getId().equals(cPlaceClosestID)) {
                    cSelectedPlace = (City) mMarker.getTag();
                    newCoordinate = mMarker.getPosition();
                    showPlaceDetails(mMarkerArray, mMarker);
                    break;
                }
            }
        }

        // Sets the favorite button to match the stored state of whichever place is now selected.
        if (isMarkerFavorite()) {
            favorite_button.setChecked(true);
            favorite_button.setSelected(true);
            favorite_button.setText(getString(R.string.favorite_map_remove));
            favorite_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_yellow_24dp), null, null, null);
        }
        else {
            favorite_button.setChecked(false);
            favorite_button.setSelected(false);
            favorite_button.setText(getString(R.string.favorite_map));
            favorite_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_border_gray_24dp), null, null, null);
        }

        // The tag cast throws for a marker whose tag is not a City, and the handler then returns
        // without showing details. Returning false keeps the map's default behaviour, which moves
        // the camera to the marker. Clearing mShowSearch keeps that camera move from showing the
        // search button.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker aTappedMarker) {
                try {
                    cSelectedPlace = (City) aTappedMarker.getTag();
                } catch (Exception e) {
                    // dont show details
                    return false;
                }
                mShowSearch = false;
                // Reports the tapped place's ID through Analytics.
                Analytics.trackTownHallMarkerSelected(getContext(), cSelectedPlace.getId());
                if (isMarkerFavorite()) {
                    favorite_button.setSelected(true);
                    favorite_button.setChecked(true);
                    favorite_button.setText(getString(R.string.favorite_map_remove));
                    favorite_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_yellow_24dp), null, null, null);
                }
                else {
                    favorite_button.setText(getString(R.string.favorite_map));
                    favorite_button.setSelected(false);
                    favorite_button.setChecked(false);
                    favorite_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_border_gray_24dp), null, null, null);
                }
                showPlaceDetails(mMarkerArray, aTappedMarker);
                return false; // DONT HANDLE THE MAP
            }
        });

        // Runs only while the panel is visible. It slides the panel down over 500 ms, and
        // fillAfter keeps it off-screen until onAnimationEnd sets GONE. All markers go back to
        // blue, while cSelectedPlace keeps its value.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng aTappedLatLng) {
                // Hide place details
                if (details_place.getVisibility() == View.VISIBLE) {
                    TranslateAnimation animate = new TranslateAnimation(0,0, 0, details_place.getHeight());
                    animate.setDuration(500);
                    animate.setFillAfter(true);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            details_place.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    details_place.startAnimation(animate);

                    // Deselect map markers
                    for (Marker mMarker: mMarkerArray) {
                        mMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    }
                }
            }
        });

        // Centres on the selected place or, failing that, on the search centre, at zoom level 11.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( // MOVE / ZOOM TO COORDINATE
                ( newCoordinate == null) ? myPosition : newCoordinate, zoom_map) );

        // Each idle shows the search button only if mShowSearch was already true, then sets it
        // true. The idle after setup and the idle after a marker tap therefore keep the button
        // hidden, and later pans show it.
        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // muestro el search this area
                if (mShowSearch && mSearchThisArea.getVisibility()!=View.VISIBLE)
                    mSearchThisArea.setVisibility(View.VISIBLE);

                mShowSearch = true;
            }
        });
        // The main screen state makes the detail panel visible and hides the loader.
        setStateUI(UI_STATE_MAIN_SCREEN);
    }

    /**
     * Needs both GPS and an active network, and shows the connectivity error screen when either is
     * missing. It tries the last known location first and falls back to a live request when that
     * is null.
     */
    void startMapflow() {
        if (isLocationEnable()) {
            setStateUI(UI_STATE_LOADING);
            // Created here before any use; callCurrentLocation and onDestroyView rely on this
            // instance.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                        callSearchPlaces();
                    } else {
                        callCurrentLocation();
                    }
                }
            });
        }
        else {
            setStateUI(UI_STATE_NETWORW_ERROR);
        }
    }

    /**
     * Sends the search centre, narrowed from double to float, and enqueues the call
     * asynchronously; Retrofit on Android delivers searchPlacesCallback on the main thread.
     */
    void callSearchPlaces() {
        CityRetrofitRequest request = new CityRetrofitRequest();
        CoordinateRequest coordinateRequest = new CoordinateRequest();
        coordinateRequest.setLatitude((float)myPosition.latitude);
        coordinateRequest.setLongitude((float)myPosition.longitude);
        request.setVariables(coordinateRequest);

        DataManager.getSharedInstance().getApiService().getCitiesByCoordinates(request).enqueue(searchPlacesCallback);
    }


    /**
     * Parses the reply into cPlaceList, picks the nearest place and moves on to callMap. An empty
     * array leads to the no-results screen.
     */
    final Callback<ResponseBody> searchPlacesCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // Retrofit sets errorBody for a non-2xx status, and that is treated as a network
                // error.
                if (response.errorBody()!=null) {
                    setStateUI(UI_STATE_NETWORW_ERROR); return;
                }
                // The reply must be a JSON object holding data.citySearchByCoordinates as an
                // array.
                String data = Objects.requireNonNull(response.body()).string();
                JSONObject obj = new JSONObject(data);
                JSONArray raw_locations = obj.getJSONObject("data").getJSONArray("citySearchByCoordinates");

                if (raw_locations.length()>0) {
                    // Starts at 0, so the i == 0 test is what makes the first place the initial
                    // nearest.
                    Double distance = 0.0;

                    cPlaceList.clear();
                    for (int i = 0; i < raw_locations.length(); i++) {
                        City aTown = new City();
                        // Every key is read with getString, so a missing key throws a
                        // JSONException and leads to the error screen, while a JSON null becomes
                        // the text "null".
                        aTown.setId(raw_locations.getJSONObject(i).getString("id"));
                        aTown.setNameOfficial(raw_locations.getJSONObject(i).getString("nameOfficial"));
                        aTown.setLatitude(raw_locations.getJSONObject(i).getString("latitude"));
                        aTown.setLongitude(raw_locations.getJSONObject(i).getString("longitude"));
                        aTown.setAddress(raw_locations.getJSONObject(i).getString("address"));
                        aTown.setZipcode(raw_locations.getJSONObject(i).getString("zipcode"));
                        aTown.setPhoneCode(raw_locations.getJSONObject(i).getString("phoneCode"));
                        aTown.setPhoneNumber(raw_locations.getJSONObject(i).getString("phoneNumber"));
                        aTown.setMail(raw_locations.getJSONObject(i).getString("mail"));

                        // Example: rounded distances 2.35, 1.10 and 3.00 km make the second place
                        // the nearest, so cPlaceClosestID takes its ID.
                        Double cPlaceDistance = CalculationByDistance(myPosition, aTown.getLatLng());

                        // The first place is the closest until a nearer one comes. Because the
                        // comparison is strict, on equal rounded distances the earlier place in
                        // the response stays the closest.
                        if ((cPlaceDistance < distance) || (i == 0)) {
                            cPlaceClosestID = aTown.getId();
                            distance = cPlaceDistance;
                        }
                        cPlaceList.add(aTown);
                    }
                    // Reached only with at least one place, so callMap's size check always passes
                    // on this path.
                    callMap();
                }
                else {
                    Log.e(TAG, "Place not found");
                    // An empty array is not an error; it shows the no-results screen.
                    setStateUI(UI_STATE_NO_RESULTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parsing or JSON failure, including a null body, shows the connectivity error
                // panel.
                setStateUI(UI_STATE_SOMETHING_WRONG);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e(TAG, "onConnectionFailed Callback places");
            // Transport failures such as no connection or a timeout show the same panel as an
            // error status.
            setStateUI(UI_STATE_NETWORW_ERROR);
        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed aActivity");
        // A Google API connection failure shows the connectivity error screen too.
        setStateUI(UI_STATE_NETWORW_ERROR);
    }

    /*
      Utilities
     */
    // True only when GPS is enabled and a network connection is available
    boolean isLocationEnable() {
        // Example: GPS on with no active network returns false, and the user sees the connectivity
        // error screen.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // An exception from the provider check counts as GPS being off.
        if(lm!=null)
            try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}
            catch(Exception ex){}
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if ( cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // An active network that is still connecting already counts as available.
        network_enabled = (activeNetwork!=null) && activeNetwork.isConnectedOrConnecting();

        return gps_enabled && network_enabled;
    }

    /**
     * Hides all six panels, then shows the one for the state. An unknown value leaves all of them
     * hidden. The map view itself is never toggled here.
     */
    public void setStateUI(int state) {
        mCurrentStateUI = state;

        loader_screen.setVisibility(View.GONE);
        permissions_screen.setVisibility(View.GONE);
        permissions_dismissed_screen.setVisibility(View.GONE);
        error_connectivity.setVisibility(View.GONE);
        no_results_screen.setVisibility(View.GONE);
        // The detail panel is hidden in every state except the main screen.
        details_place.setVisibility(View.GONE);

        switch (mCurrentStateUI) {

            case UI_STATE_LOADING:
                loader_screen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_MAIN_SCREEN:
                details_place.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_PERMISSIONS_SCREEN:
                permissions_screen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_PERMISSIONS_DIMISSED_SCREEN:
                permissions_dismissed_screen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_NO_RESULTS:
                no_results_screen.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_NETWORW_ERROR:
                error_connectivity.setVisibility(View.VISIBLE);
                break;

            case UI_STATE_SOMETHING_WRONG:
                error_connectivity.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The loop runs from the last permission to the first; a single denial shows the dismissed
     * screen and stops. Example: [GRANTED] starts the map flow, while [DENIED] shows the dismissed
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // HANDLE ONLY ONE REQUEST THE REQUEST supplied by Activity
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Any denied permission shows the dismissed screen. When the arrays are empty, as with
            // an interrupted request, the screen stays as it is and the map flow does not start.
            for ( int i = permissions.length-1; i >= 0; i-- )  // For each permision
                // if user enable the permission, start Map flow, else (revoke) show dismissed permissions screen
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    setStateUI(UI_STATE_PERMISSIONS_DIMISSED_SCREEN);
                    return;
                }
            if (grantResults.length > 0)
                startMapflow();
        }
    }

    /**
     * Reports the call, then opens the dialer for the selected place. ACTION_DIAL only fills in
     * the number and places no call.
     */
    void DialPhoneNumber() {
        Analytics.trackTownHallPhoneCall(mContext, cSelectedPlace.getId());
        String sPhoneCode = cSelectedPlace.getPhoneCode();
        String sPhoneNumber = cSelectedPlace.getPhoneNumber();
        // A JSON null arrives as the text "null", so that text means the place has no number.
        if (!sPhoneNumber.equals("null")) {
            // Example: phoneCode "+12" and phoneNumber "3456" give tel:+123456.
            if (!sPhoneCode.equals("null"))
                sPhoneNumber = sPhoneCode + sPhoneNumber;
            Intent mIntent = new Intent(Intent.ACTION_DIAL);
            mIntent.setData(Uri.parse("tel:" + sPhoneNumber.trim()));
            startActivity(mIntent);
        }
        else
        {
            // Without a number, only a toast is shown.
            Toast.makeText(mContext, getResources().getString(R.string.map_no_phone), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens a geo: URI built from the selected place's coordinates with ACTION_VIEW, which any
     * installed map app can handle. startActivity throws ActivityNotFoundException when no app
     * handles it.
     */
    void StartIndications() {
        Analytics.trackTownHallNavigate(mContext, cSelectedPlace.getId());
        String coordinate = cSelectedPlace.getLatLng().latitude+","+cSelectedPlace.getLatLng().longitude;
        Uri gmmIntentUri = Uri.parse("geo:"+coordinate);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    /**
     * Reads the text from cSelectedPlace, not from the marker's tag, so callers must set
     * cSelectedPlace first. It colours only the given marker red and slides the panel up when it
     * is hidden.
     */
    void showPlaceDetails(ArrayList<Marker> markerList, Marker aTappedMarker){ // mMarker[tapped or closest place]
        Double cDistance = CalculationByDistance(myPosition,cSelectedPlace.getLatLng());

        // Double.toString drops trailing zeros, so a distance of 1.50 km shows as 1.5 followed by
        // the unit string.
        place_details_distance.setText(String.format("%s%s", cDistance, getResources().getString(R.string.map_distance_unity)));

        place_details_title.setText(String.format(getResources().getString(R.string.map_hall_of), cSelectedPlace.getNameOfficial()));

        // The closest label appears only when the selected place is the nearest one from the
        // latest search.
        if ( cSelectedPlace.getId().equals(cPlaceClosestID) ) {
            place_details_closest.setVisibility(View.VISIBLE);
        } else {
            place_details_closest.setVisibility(View.GONE);
        }

        // Everything goes blue first, so at most one marker is red at a time.
        for (Marker mMarker: markerList) //  marcadores actuales deseleccionados
            mMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        aTappedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)); //marcador tocado unicamente en rojo

        // The slide-up plays only when the panel is hidden, so tapping from one marker to another
        // just updates the texts.
        if (details_place.getVisibility()!=View.VISIBLE){
            details_place.setVisibility(View.VISIBLE);
            TranslateAnimation animate = new TranslateAnimation(0,0, details_place.getHeight(),0);
            animate.setDuration(500);
            animate.setFillAfter(true);
            details_place.startAnimation(animate);
        }
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6371, rounded to two
     * decimals. Example: one degree of latitude at the same longitude gives dLat = 0.017453 and c
     * = 0.017453, so 6371 × 0.017453 ≈ 111.1949, which becomes 111.19.
     */
    public double CalculationByDistance(LatLng StartP, LatLng EndP) {
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        int Radius = 6371;// radius of Earth in KM.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;

        // Round to two decimals
        DecimalFormat newFormat = new DecimalFormat("####0.00");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // A locale whose decimal separator is a comma would make parseDouble fail, so the
        // separator is forced to a point.
        otherSymbols.setDecimalSeparator('.');
        newFormat.setDecimalFormatSymbols(otherSymbols);
        double cPlaceDistance = Double.parseDouble(newFormat.format(valueResult));
        return cPlaceDistance;
    }
}
