/*
 * Menu screen with two entries, a town-hall map and a simulator list. It sets the toolbar title
 * and navigation icon and hides the toolbar's back button. Each tap logs an analytics event, pops
 * the entire back stack, then opens its target with a new back stack entry. The map is added over
 * the container's contents, while the simulator list replaces them.
 */
package com.galdaro.information.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;

public class SimulatorActivity extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View mLayout = inflater.inflate(R.layout.simulator_layout, container, false);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        Toolbar mToolbar = ((MainActivity)getActivity()).findViewById(R.id.toolbar);
        TextView topbarTitle = mToolbar.findViewById(R.id.top_bar_title);
        mToolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
        mToolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE);
        topbarTitle.setText(R.string.simulateurs_title);
        mLayout.findViewById(R.id.map_layout).setOnClickListener(v -> {
            Analytics.trackSimulatorTownHallsClicked(requireContext());
            MapActivity mapFragment = new MapActivity();
            // Popping every entry first means the new transaction is the only one on the back
            // stack, so back from the target undoes just this step.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, mapFragment).addToBackStack("");
            fragmentTransaction.commit();
        });

        mLayout.findViewById(R.id.simulation_layout).setOnClickListener(v -> {
            Analytics.trackSimulatorClickedOnSimulatorScreen(requireContext());
            SimulatorListFragment simulatorListFragment = new SimulatorListFragment();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, simulatorListFragment).addToBackStack("");
            fragmentTransaction.commit();
        });

        return mLayout;
    }
}
