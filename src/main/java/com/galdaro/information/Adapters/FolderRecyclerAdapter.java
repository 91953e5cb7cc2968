/*
 * Lists categories as titled rows in a RecyclerView and reports a tapped row's Category to the
 * listener given at construction. The adapter keeps the caller's list by reference rather than
 * copying it.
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

public class FolderRecyclerAdapter extends RecyclerView.Adapter<FolderRecyclerAdapter.ViewHolder> {

    private List<Category> mDataSet;
    private Context mContext;
    private OnSubFolderItemClickListener listener;

    // Callback to get the selected folder in the parent click listener
    public interface OnSubFolderItemClickListener { void onItemClick(Category item); }

    public FolderRecyclerAdapter(Context context,
                                 OnSubFolderItemClickListener listener,
                                 List<Category> dataSet) {
        mContext = context;
        mDataSet = dataSet;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mItemTitleTextView;
        View mBottomDividerView;

        ViewHolder(View v) {
            super(v);
            mItemTitleTextView = v.findViewById(R.id.item_title_textview_item_list_view);
            mBottomDividerView = v.findViewById(R.id.bottom_divider_view_item_list_view);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View folderView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_list_view, parent, false);
        return new ViewHolder(folderView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Marked final so the click listener below captures the category bound at this position.
        final Category category = mDataSet.get(position);
        holder.mItemTitleTextView.setText(category.title);
        // Only the last row hides its divider. Visibility is set in both branches because a
        // recycled holder may come from a different position, so the last row of five (position 4)
        // hides it while positions 0 to 3 show it.
        if (position == mDataSet.size() - 1) {
            holder.mBottomDividerView.setVisibility(View.GONE);
        } else {
            holder.mBottomDividerView.setVisibility(View.VISIBLE);
        }
        // A new listener replaces the one left on a recycled itemView, so a tap reports the
        // current category.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(category);
            }
        });
    }

    @Override
    public int getItemCount() { return mDataSet.size(); }
}
