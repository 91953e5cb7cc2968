/*
 * Binds a list of Category objects to main_menu_item_view rows: each row gets the category title
 * and up to three sub-category titles, with the unused slots hidden. A click does not carry the
 * Category; it sends the row's current adapter position to the listener, which maps it back into
 * its own copy of the list. The adapter keeps the caller's list by reference, so rows change only
 * after the owner notifies the adapter of edits to that list.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Models.Category;
import com.galdaro.information.R;

import java.util.List;

/**
 * Lists the themes, each with the titles of up to three of its sub-categories. A tap passes the
 * row's position to the listener.
 */
public class MainMenuRecyclerAdapter extends RecyclerView.Adapter<MainMenuRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference and never copied; getItemCount and onBindViewHolder read it live.
     */
    private List<Category> mDataSet;
    private Context mContext;
    private OnCategoryItemClickListener listener;

    // Callback to get the selected theme in the parent click listener
    public interface OnCategoryItemClickListener { void onCategoryClick(int position); }

    public MainMenuRecyclerAdapter(Context context,
                                   OnCategoryItemClickListener listener,
                                   List<Category> dataSet) {
        mContext = context;
        mDataSet = dataSet;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTextView;
        /**
         * Three fixed slots in the order of the three layout ids, so a row never shows more than
         * three sub-category titles.
         */
        TextView[] mSubTitleTextViews;

        ViewHolder(View v) {
            super(v);
            mTitleTextView = v.findViewById(R.id.theme_title_textview_main_menu_item);
            mSubTitleTextViews = new TextView[] {
                    v.findViewById(R.id.sub_title_1_textview_main_menu_item),
                    v.findViewById(R.id.sub_title_2_textview_main_menu_item),
                    v.findViewById(R.id.sub_title_3_textview_main_menu_item)
            };
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View themeView = LayoutInflater.from(mContext)
                .inflate(R.layout.main_menu_item_view, parent, false);
        return new ViewHolder(themeView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        Category category = mDataSet.get(position);
        holder.mTitleTextView.setText(category.title);
        // Rows without a given sub-category hide that line.
        for (int i = 0; i < holder.mSubTitleTextViews.length; i++) {
            // Example: a category with five sub-categories fills slots 0 to 2 and drops the last
            // two; one with a single sub-category fills slot 0 and hides slots 1 and 2.
            if (i < category.subCategories.size()) {
                holder.mSubTitleTextViews[i].setText(category.subCategories.get(i).title);
                // Visibility is set again on every bind because a recycled holder may still have
                // this slot hidden from an earlier, shorter category.
                holder.mSubTitleTextViews[i].setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitleTextViews[i].setVisibility(View.GONE);
            }
        }
        // The listener is attached on every bind. The position is read at click time rather than
        // captured, so a row that moved since binding reports where it is now. During removal that
        // value can be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategoryClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() { return mDataSet.size(); }
}
