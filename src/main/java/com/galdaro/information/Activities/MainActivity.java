/*
 * Runs the app's main screen: a side drawer whose two entries open other activities, and a bottom
 * bar plus a floating button that swap fragments into one container. Bottom-bar and button clicks
 * assign the shared currentFragment and compare it by reference with previousFragment, so a
 * fragment is committed only when the reference differs. Before each swap the whole fragment back
 * stack is popped, and toolbar buttons belonging to other screens are hidden. onCreate must finish
 * first, because it binds the toolbar buttons that the hide methods use.
 */
package com.galdaro.information.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;
import com.galdaro.information.RateMyApp;
import com.galdaro.information.widgets.FontCache;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Number of drawer entries whose views get the custom font; also the starting capacity of
     * mMenuItems.
     */
    private static final int MENU_ITEMS = 2;

    private static final String URL = "http://old.sample-host.example/couvrefeu-covid/";

    Fragment simulatorFragment;
    /**
     * Set on each bottom-bar or button click; compared by reference with previousFragment to
     * decide whether to commit a replace.
     */
    Fragment currentFragment;
    Fragment previousFragment;
    Fragment droitFragment;
    Fragment mapFragment;
    Fragment vaultFragment;
    Fragment favoritesFragment;
    Fragment newsFragment;
    Fragment passwordFragment;

    Context mContext;
    Toolbar toolbar;
    NavigationView navigationView;
    RadioButton favorite_button;
    ImageButton share_button;
    TextView cancel_button;
    TextView edit_button;
    ImageButton back_button;

    /**
     * Filled once, during the drawer's first layout pass, with every view whose text matches a
     * drawer entry title.
     */
    private final ArrayList<View> mMenuItems = new ArrayList<View>(MENU_ITEMS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Shown first by the commit at the end of onCreate; it receives the container view it is
        // displayed in.
        droitFragment = new MainThemesActivity(findViewById(R.id.fragment_container));
        favoritesFragment = new FavoritesActivity();
        mapFragment = new MapActivity();
        simulatorFragment = new SimulatorActivity();
        vaultFragment = new VaultActivity();
        passwordFragment = new PasswordActivity();
        newsFragment = new NewsActivity();
        mContext = this;

        RateMyApp.appLaunched(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button, and syncState sets the
        // indicator to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);

        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
        final Menu navMenu = navigationView.getMenu();

        // Once laid out, collect the drawer item views and apply the custom font
        navigationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {
                // Global layout callbacks fire on every layout pass, so the listener removes
                // itself first and the font is applied only once.
                navigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                for(int i = 0; i < MENU_ITEMS; i++) {
                    // Item ids are resolved by name at run time; for example i = 0 gives
                    // "menuItem1", which maps to R.id.menuItem1 in this package.
                    String menuItemName = "menuItem" + (i+1);
                    int id = MainActivity.this.getResources().getIdentifier(menuItemName,
                            "id", MainActivity.this.getPackageName());

                    MenuItem menuItem = navMenu.findItem(id);
                    // Appends every view whose text equals the entry title, so a title shown twice
                    // adds two views to the list.
                    navigationView.findViewsWithText(mMenuItems, menuItem.getTitle(), View.FIND_VIEWS_WITH_TEXT);
                }

                for (View v : mMenuItems) {
                    // The cast relies on every text match being a TextView; the size of 18 below
                    // is read as scaled pixels.
                    TextView tv = (TextView) v;
                    tv.setTypeface(FontCache.getTypeface(mContext, "fonts/AvenirNext-DemiBold.ttf"));
                    tv.setTextSize(18);
                }
            }
        });

        final BottomNavigationView view = (BottomNavigationView) findViewById(R.id.bottom_nav_view);
        // Index 2 is the third bottom item; it is checked at startup and again on each
        // floating-button click.
        view.getMenu().getItem(2).setChecked(true);

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {

            cleanVaultOptions();

            // Primary tint marks the themes screen as active; any bottom-bar selection resets it
            // to gray.
            fab.setImageTintList(AppCompatResources.getColorStateList(this, R.color.colorPrimary));

            Analytics.trackRightsClicked(this);

            view.getMenu().getItem(2).setChecked(true);

            // A new instance is created on each click, so the reference test below always passes
            // and the container is always replaced.
            currentFragment = new MainThemesActivity(findViewById(R.id.fragment_container));

            if(currentFragment != previousFragment) {
                // Popping inclusively with a null name clears every back-stack entry before the
                // replace.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, currentFragment)
                        .commit();
                previousFragment = currentFragment;

            }
        });


        view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Resets the floating button's tint whichever item is chosen, including ids that
                // no case matches.
                fab.setImageTintList(AppCompatResources.getColorStateList(MainActivity.this, R.color.palette_gray_dark));

                switch (menuItem.getItemId()) {

                    // News reuses one stored instance, so choosing it again while it is shown
                    // skips the transaction.
                    case R.id.menu_item_actus:
                        cleanVaultOptions();
                        cleanFavoriteIcon();
                        currentFragment = newsFragment;
                        menuItem.setChecked(true);
                        break;


                    case R.id.menu_item_favorite:
                        cleanFavoriteIcon();
                        cleanVaultOptions();
                        // Favorites is recreated on each selection, so it is always replaced and
                        // rebuilt.
                        currentFragment = new FavoritesActivity();
                        menuItem.setChecked(true);
                        break;

                    case R.id.menu_item_map:
                        cleanVaultOptions();
                        Analytics.trackSimulatorClicked(MainActivity.this);
                        currentFragment = simulatorFragment;
                        menuItem.setChecked(true);
                        break;


                    // Only the favorite and share icons are cleared here, so the vault edit and
                    // cancel buttons keep their current visibility.
                    case R.id.menu_item_vault:
                        cleanFavoriteIcon();
                        currentFragment = passwordFragment;
                        menuItem.setChecked(true);
                        break;

                }

                // An id that matches no case leaves currentFragment unchanged, and nothing is
                // committed if that fragment is already shown.
                if (currentFragment != previousFragment) {

                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, currentFragment)
                            .commit();
                    previousFragment = currentFragment;
                }

                // Returning false tells the bottom bar not to select the item itself; the explicit
                // setChecked calls above do that instead.
                return false;
            }
        });

        TextView top_bar_title = (TextView)findViewById(R.id.top_bar_title);
        top_bar_title.setText(R.string.main_themes_title);

        // The first screen is committed without a back-stack entry; previousFragment is still
        // null, so the first bottom-bar or button click always replaces it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, droitFragment)
                .commit();


        // These lookups search only inside the toolbar. The hide methods dereference these fields,
        // and they run only from click handlers, after onCreate has returned.
        favorite_button = (RadioButton) toolbar.findViewById(R.id.favorite_button);
        share_button = (ImageButton) toolbar.findViewById(R.id.share_button);
        cancel_button = (TextView) toolbar.findViewById(R.id.vault_cancel);
        edit_button = (TextView) toolbar.findViewById(R.id.vault_edit);
        back_button = (ImageButton) toolbar.findViewById(R.id.back_button_toolbar);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Clears drawer highlights, for example after returning from an activity opened from the
        // drawer.
        unCheckAllMenuItems(navigationView.getMenu());
    }

    public void cleanVaultOptions(){

        // INVISIBLE keeps the buttons' space in the toolbar, unlike the back button's GONE below.
        edit_button.setVisibility(View.INVISIBLE);
        cancel_button.setVisibility(View.INVISIBLE);

    }

    public void cleanFavoriteIcon(){

        favorite_button.setVisibility(View.INVISIBLE);
        share_button.setVisibility(View.INVISIBLE);
        back_button.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only when it is closed does the default back behaviour
        // run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);
        } else {

            super.onBackPressed();

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The two drawer ids each start another activity; any other id only closes the drawer.
        switch (id) {

            case R.id.menuItem1:
                Intent intent1 = new Intent(getApplicationContext(), MentionsLegalsActivity.class);
                startActivity(intent1);
                break;

            case R.id.menuItem2:
                Intent intent2 = new Intent(getApplicationContext(), ContactActivity.class);
                startActivity(intent2);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the item as selected; onResume clears that highlight afterwards.
        return true;

    }

    private void unCheckAllMenuItems(final Menu menu) {
        int size = menu.size();
        // Only top-level items are visited; items inside submenus keep their checked state.
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setChecked(false);

        }
    }

    /**
     * Static so any caller holding a Context can show the message; the single button only
     * dismisses the dialog.
     */
    public static void showAlertDialog(Context context) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.ops_title)).setMessage(R.string.no_brower).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.show();
    }
}
