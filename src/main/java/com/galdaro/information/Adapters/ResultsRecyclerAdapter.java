/*
 * Lists fact sheet search results as titled rows in a RecyclerView and passes a tapped result's id
 * and title to the listener. The data list is shared with the caller and can be emptied through
 * clear().
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Models.FactSheetResult;
import com.galdaro.information.R;

import java.util.List;

public class ResultsRecyclerAdapter extends RecyclerView.Adapter<ResultsRecyclerAdapter.ViewHolder> {

    private List<FactSheetResult> mDataSet;
    private Context mContext;
    private OnQueryResultItemClickListener listener;

    // Callback to get the selected result in the parent click listener
    public interface OnQueryResultItemClickListener { void onItemClick(String id, String title); }

    public ResultsRecyclerAdapter(Context context,
                                  List<FactSheetResult> dataSet,
                                  OnQueryResultItemClickListener listener) {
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

        final FactSheetResult result = mDataSet.get(position);
        holder.mItemTitleTextView.setText(result.getTitle());
        // The last row hides its divider, and both branches set visibility, so a recycled holder
        // takes the state of its new position.
        if (position == mDataSet.size() - 1) {
            holder.mBottomDividerView.setVisibility(View.GONE);
        } else {
            holder.mBottomDividerView.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called with no null check and receives the id and title of the
                // result captured at bind time.
                listener.onItemClick(result.getId(), result.getTitle());
            }
        });
    }

    @Override
    public int getItemCount() { return mDataSet.size(); }

    /**
     * Empties the shared list in place, so the caller's list is cleared too. The size is read
     * before clearing, because it is 0 afterwards. Ten results, for example, give
     * notifyItemRangeRemoved(0, 10), which removes every row shown.
     */
    public void clear() {
        int size = mDataSet.size();
        mDataSet.clear();
        notifyItemRangeRemoved(0, size);
    }
}
