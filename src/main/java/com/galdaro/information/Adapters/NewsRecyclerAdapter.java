/*
 * Shows news entries in a RecyclerView; the holder's bind renders each entry's title and summary
 * as HTML and formats its updated timestamp. A tap opens NewsWebViewActivity with the entry's link
 * under the "url" extra.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.NewsWebViewActivity;
import com.galdaro.information.Models.Entries;
import com.galdaro.information.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Recycler view adapter for the list of news articles.
 */
public class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.ViewHolder> {

    private List<Entries> mNewsList;
    private Context mContext;

    public NewsRecyclerAdapter(Context mContext, List<Entries> mNewsList) {
        this.mContext = mContext;
        this.mNewsList = mNewsList;
    }

    @NonNull
    @Override
    public NewsRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View newsView = LayoutInflater.from(mContext)
                .inflate(R.layout.news_recyclerview_item, parent, false);
        return new NewsRecyclerAdapter.ViewHolder(newsView);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsRecyclerAdapter.ViewHolder holder, int position) {
        Entries article = mNewsList.get(position);
        holder.bind(article);
    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        TextView mSummary;
        TextView mDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.article_title);
            mSummary = itemView.findViewById(R.id.summary);
            mDate = itemView.findViewById(R.id.updated);
        }

        public void bind(final Entries article) {
            // Android 7.0 (N) and later take an explicit mode flag for Html.fromHtml, while older
            // versions only have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mTitle.setText(Html.fromHtml(article.getTitle(), Html.FROM_HTML_MODE_LEGACY));
                mSummary.setText(Html.fromHtml(article.getSummary(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                mTitle.setText(Html.fromHtml(article.getTitle()));
                mSummary.setText(Html.fromHtml(article.getSummary()));
            }
            mDate.setText(getDate(article.getUpdated()));
            // The entry is final so the listener opens the link of the article bound here, and
            // each bind replaces the listener of a recycled row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), NewsWebViewActivity.class);
                    intent.putExtra("url", article.getLink());
                    itemView.getContext().startActivity(intent);
                }
            });
        }

        /**
         * Expects a 'T' between date and time with at least five characters after it. The hour
         * part is those five characters, and the date part has its dashes turned to slashes and is
         * re-formatted day first. For example, "2020-03-15T14:30:00" gives hour "14:30" and date
         * "15/03/2020", so the result is "15/03/2020 à 14:30".
         */
        private String getDate(String updated){
            int timeIndex = updated.indexOf("T");
            String hour = updated.substring(timeIndex + 1, timeIndex + 6);
            updated = updated.substring(0, updated.indexOf("T")).replace("-", "/");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/mm/dd");
            SimpleDateFormat output = new SimpleDateFormat("dd/mm/yyyy");
            Date d = null;
            // On a parse failure the stack trace is printed and the slash-separated date, such as
            // "2020/03/15", is returned unchanged before the hour.
            try {
                d = sdf.parse(updated);
                updated = output.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return updated + " à " + hour;
        }
    }
}
