/*
 * Shows a list of simulators fetched from the API, with a header row before each run of items that
 * share a category. onCreateView builds the views, takes over the host activity's toolbar, and
 * binds the adapter to simList. onViewCreated then starts the first fetch and registers a
 * back-press handler. getSimulators checks connectivity and enqueues the Retrofit call. On success
 * it parses the JSON with Gson, inserts the headers with setCategories, and refills simList in
 * place. Each failure path shows a dialog, and the loader is hidden at the end of every callback
 * path.
 */
package com.galdaro.information.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdaro.information.Adapters.SimulatorRecyclerAdapter;
import com.galdaro.information.Models.SimCategory;
import com.galdaro.information.Models.Simulator;
import com.galdaro.information.Network.DataManager;
import com.galdaro.information.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimulatorListFragment extends Fragment {

    private Toolbar toolbar;
    private TextView title;
    private SimulatorRecyclerAdapter mAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced;
     * a new list would leave the adapter showing the old rows.
     */
    private ArrayList<Simulator> simList;
    private RecyclerView simRecyclerView;
    private View loadingIndicator;

    private View mInternetError;
    private View mTryAgainButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Must be created before the adapter is built below, because the adapter keeps this
        // reference.
        simList = new ArrayList<>();

        view = inflater.inflate(R.layout.fragment_simulator_list, container, false);
        mInternetError = view.findViewById(R.id.activity_error_connection);

        mTryAgainButton = view.findViewById(R.id.button_trigger_again);
        // Retrying goes through getSimulators again, so connectivity is checked again before any
        // request.
        mTryAgainButton.setOnClickListener(v -> getSimulators());

        // The toolbar belongs to the host, which must be a MainActivity. The changes made here
        // stay after this fragment leaves, and backKeyPressed reverts them.
        toolbar = ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.top_bar_title);
        title.setText(getString(R.string.simulator_title));
        toolbar.setNavigationIcon(null);
        toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.back_button_toolbar).setOnClickListener(v -> {
            if (getFragmentManager() != null){
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
                // not just this one.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        loadingIndicator = view.findViewById(R.id.loading_indicator_simulators);
        simRecyclerView = view.findViewById(R.id.sim_recyclerview);

        simRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mAdapter = new SimulatorRecyclerAdapter(getContext(), simList);
        simRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Called here rather than in onCreateView's body so the loader and error views already
        // exist.
        getSimulators();

        OnBackPressedCallback callback = new OnBackPressedCallback(true )
        {
            @Override
            public void handleOnBackPressed()
            {
                Log.d("", "");
                backKeyPressed();
            }
        };
        // Tying the callback to the view lifecycle removes it when this view is destroyed. While
        // it is registered, it consumes every back press.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    private void getSimulators() {
        // When offline, no request is made and the inline error view is shown instead of a dialog.
        if (isInternetEnabled()){
            loadingIndicator.setVisibility(View.VISIBLE);
            mInternetError.setVisibility(View.GONE);
            Call<ResponseBody> simulatorCall = DataManager.getSharedInstance().getApiService().getSimulators();
            simulatorCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A screen already left has no context for the checks and dialogs below.
                    if (!isAdded())
                        return;
                    // Retrofit sets errorBody for non-2xx responses. Connectivity is checked again
                    // to choose between the network message and the generic one.
                    if (response.errorBody() != null){
                        if (!isInternetEnabled()){
                            showAlertDialog(getString(R.string.network_error_type2), getString(R.string.ops_title));
                        } else {
                            showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
                        }
                    } else {
                        try {
                            Type type = new TypeToken<List<Simulator>>() {}.getType();
                            // The body can be read only once. If parsing fails, the list keeps its
                            // old rows. An empty array gets past clear() and then makes
                            // setCategories throw, so the list ends up empty. Either way the
                            // error dialog shows.
                            ArrayList<Simulator> simulators = new Gson().fromJson(response.body().string(),type );
                            simList.clear();
                            ArrayList<Simulator> simsByCategories = setCategories(simulators);
                            simList.addAll(simsByCategories);

                            mAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            Log.d("", Log.getStackTraceString(e));
                            showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
                        }
                    }

                    // Reached after both the success and error branches, so the loader never stays
                    // visible after a response.
                    loadingIndicator.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (!isAdded())
                        return;
                    if (!isInternetEnabled()){
                        // This offline dialog has an empty title, unlike the other error dialogs.
                        showAlertDialog(getString(R.string.network_error_type2), "");
                    } else {
                        showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
                    }
                    loadingIndicator.setVisibility(View.GONE);
                }
            });
            } else {
            loadingIndicator.setVisibility(View.GONE);
            mInternetError.setVisibility(View.VISIBLE);
        }
    }

    // Inserts a header item before each group of simulators sharing a category.
    private ArrayList<Simulator> setCategories(ArrayList<Simulator> simulators){
        // Relies on the list being grouped by category. A category that appears in two separate
        // runs gets two headers.
        String category = simulators.get(0).getCategory().getName();

        // The header is a Simulator that carries only a SimCategory. Example: [A1, A2, B1] becomes
        // [hA, A1, A2, B1].
        simulators.add(0, new Simulator(new SimCategory(simulators.get(0).getCategory().getName())));

        for (int i = 0; i < simulators.size(); i++){
            // The header just inserted at i shares the category of the item it precedes, so the
            // next pass does not insert a second one. Continuing the example: at i=3, B1 differs,
            // so hB is inserted to give [hA, A1, A2, hB, B1], and at i=4 B1 matches B.
            if (!simulators.get(i).getCategory().getName().equals(category)){
                category = simulators.get(i).getCategory().getName();
                simulators.add(i, new Simulator(new SimCategory(simulators.get(i).getCategory().getName())));
            }
        }

        // The input list is modified in place and returned.
        return simulators;
    }

    private boolean isInternetEnabled() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        // A connection that is still being set up counts as enabled.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds a dialog whose single Ok button only dismisses it; message and title go in as given.
     */
    public void showAlertDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void backKeyPressed()
    {
        // When there is no fragment manager nothing changes, but the back press is still consumed
        // by the callback.
        if (getFragmentManager() != null) {
            // Restores the toolbar title, navigation icon and hidden back button before the whole
            // stack is popped.
            title.setText(R.string.simulateurs_title);
            toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
            toolbar.findViewById(R.id.back_button_toolbar).setVisibility(View.GONE); // GONE
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
