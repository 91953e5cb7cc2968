/*
 * Shows a scrolling list of news entries fetched from a remote API and parsed with Gson. When the
 * view is created, a static entry list is bound to a new recycler adapter. A request is queued
 * only when the device reports a connection and that list is empty, so a reopened screen reuses
 * entries already loaded. A single callback either fills the shared list in place and refreshes
 * the adapter, or shows a dialog and an error view whose retry button queues the same request
 * again. The loading indicator is shown on first creation and on retry, and the callback hides it.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.galdaro.information.Adapters.NewsRecyclerAdapter;
import com.galdaro.information.Models.Entries;
import com.galdaro.information.Models.NewsModel;
import com.galdaro.information.Network.DataManager;
import com.galdaro.information.R;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsActivity extends ParserActivity {

    private NewsModel mNews;
    /**
     * Static, so it outlives every view and instance of this screen. It is created once, and that
     * same list object is handed to each new adapter, so the callback's in-place clear and refill
     * is exactly what the adapter displays.
     */
    public static ArrayList<Entries> mEntries;
    private Context mContext;
    private View mInternetError;
    private View mLoadingIndicator;
    private View mTryAgainButton;
    private NewsRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View mLayout = inflater.inflate(R.layout.activity_news, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mContext = getContext();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
        TextView topBarTitle = mToolbar.findViewById(R.id.top_bar_title);
        topBarTitle.setText(R.string.Actus);
        mInternetError = view.findViewById(R.id.news_activity_error_connection);
        mTryAgainButton = view.findViewById(R.id.news_button_trigger_again);
        mLoadingIndicator = view.findViewById(R.id.loading_indicator);
        mRecyclerView = view.findViewById(R.id.news_recyclerview);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is null only on the first creation in the process, and only then does the
        // spinner show. On later creations the existing list is reused, possibly already filled.
        if(mEntries==null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
            mEntries=new ArrayList<>();

        }
        mAdapter = new NewsRecyclerAdapter(getContext(),mEntries);
        mRecyclerView.setAdapter(mAdapter);
        super.onViewCreated(view, savedInstanceState);
        if (isInternetEnabled()) {
            // Nothing is fetched when the list already holds entries from an earlier visit, so
            // those entries are shown as they are, with no refresh.
            if (mEntries.size() == 0) {
                Call<ResponseBody> newsCall = DataManager.getSharedInstance().getApiService().getNews("YOUR_NEWS_API_KEY");
                newsCall.enqueue(getNewsCallback);
            }

        } else {
            // When offline at creation, no request is made and the error view with its retry
            // button replaces the spinner.
            mLoadingIndicator.setVisibility(View.GONE);
            mInternetError.setVisibility(View.VISIBLE);
        }

        // Retry checks connectivity again. When online it swaps the error view for the spinner and
        // queues the same request with the same callback. When still offline the error view simply
        // stays, with no dialog.
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInternetEnabled()) {
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                    mInternetError.setVisibility(View.GONE);
                    Call<ResponseBody> newsCall = DataManager.getSharedInstance().getApiService().getNews("YOUR_NEWS_API_KEY");
                    newsCall.enqueue(getNewsCallback);

                } else {
                    mInternetError.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Returns true only when a connectivity service exists and its active network is connected or
     * connecting. It reads mContext, which is set at the start of onViewCreated, so it must not
     * run before that.
     */
    private boolean isInternetEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager!=null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    /**
     * One callback instance serves the first fetch and every retry. It writes into the static list
     * and into this instance's adapter and views.
     */
    private Callback<ResponseBody> getNewsCallback =new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // An error body means a non-success status. The dialog and error view appear only when
            // offline and this screen is still shown. Otherwise just the spinner is hidden and the
            // list is kept.
            if(response.errorBody()!=null) {
                if (!isInternetEnabled() && isAdded()) {
                    showAlertDialog(getString(R.string.network_error_type2), getString(R.string.ops_title));
                    mInternetError.setVisibility(View.VISIBLE);
                }
            }
            else {
                try {
                    // If the body or its entries are null, the resulting NullPointerException
                    // falls into the RuntimeException branch below, as does any Gson parse
                    // failure.
                    String json = response.body().string();
                    Gson gson =new Gson();
                    mNews = gson.fromJson(json,NewsModel.class);
                    // Clearing and refilling keeps the list reference the adapter already holds.
                    // Assigning a new list here would leave the adapter showing the old one.
                    mEntries.clear();
                    mEntries.addAll(mNews.getEntries());
                    mAdapter.notifyDataSetChanged();
                    response.body().close();
                    Log.d("","");

                } catch (IOException | RuntimeException e) {
                    // An unreadable or unexpected body shows the error view with its retry button.
                    // The list may already be cleared, so the adapter is told.
                    e.printStackTrace();
                    mAdapter.notifyDataSetChanged();
                    mInternetError.setVisibility(View.VISIBLE);
                }
            }
            // Runs on every response path, including an error body or an unreadable body, so the
            // spinner never stays up.
            mLoadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // A screen already left has no context for the dialog.
            if (!isAdded())
                return;
            // The dialog text depends on connectivity at failure time. Offline gives the network
            // message with an empty title; otherwise the generic error message is shown with a
            // title. In both cases the error view appears and the spinner is hidden.
            if (!isInternetEnabled()) {
                showAlertDialog(getString(R.string.network_error_type2), "");
            } else {
                showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
            }
            mInternetError.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);

        }
    };






/**
 * Builds a dialog from getContext() with one Ok button that only dismisses it. Callers in the
 * network callback check isAdded first, so a context exists.
 */
public void showAlertDialog(String msn, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msn)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();


                    }
                });
        builder.create()
                .show();
    }

    /**
     * Overrides the parent's hook with no action.
     */
    @Override
    public void onFailedDownload() {

    }
}
