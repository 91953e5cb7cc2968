/*
 * Shows simulators in a RecyclerView as a mix of category headers and clickable rows. Both layouts
 * are in the same item view and the holder's bind toggles between them. A tap on a row records the
 * opening through Analytics, then opens SimulatorWebViewActivity with the simulator's link under
 * the "url" extra.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.SimulatorWebViewActivity;
import com.galdaro.information.Models.Simulator;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;

import java.util.List;

public class SimulatorRecyclerAdapter extends RecyclerView.Adapter<SimulatorRecyclerAdapter.ViewHolder> {

  private List<Simulator> mSimList;
  private Context mContext;

  public SimulatorRecyclerAdapter(Context mContext, List<Simulator> mSimList) {
    this.mContext = mContext;
    this.mSimList = mSimList;
  }

  @NonNull
  @Override
  public SimulatorRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View simView = LayoutInflater.from(mContext)
            .inflate(R.layout.simulator_recycler_item_layout, parent, false);
    return new SimulatorRecyclerAdapter.ViewHolder(simView);
  }

  @Override
  public void onBindViewHolder(@NonNull SimulatorRecyclerAdapter.ViewHolder holder, int position) {
    Simulator sim = mSimList.get (position);
    holder.bind(sim);
  }

  @Override
  public int getItemCount() {
    return mSimList.size ();
  }

  /**
   * One holder type serves both kinds of item: mHeader with mTextHeader for categories, mRow with
   * mAnchor for simulators.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {
    TextView mAnchor;
    View mHeader, mRow;
    TextView mTextHeader;

    public ViewHolder(@NonNull View itemView) {
      super (itemView);
      mAnchor = itemView.findViewById (R.id.anchor);
      mHeader = itemView.findViewById (R.id.sim_header);
      mRow = itemView.findViewById (R.id.sim_row);
      mTextHeader = itemView.findViewById (R.id.text_header);
    }

    public void bind(final Simulator simulator){
      // A simulator without an anchor is a header row. Only its category name is shown, and a
      // recycled row's listener is removed.
      if (simulator.getAnchor () == null) {
        mHeader.setVisibility (View.VISIBLE);
        mRow.setVisibility (View.GONE);
        mTextHeader.setText (simulator.getCategory ().getName ());
        itemView.setOnClickListener (null);
      } else {
        // Both visibilities are set in each branch because a recycled holder may last have shown
        // the other kind of item.
        mHeader.setVisibility (View.GONE);
        mRow.setVisibility (View.VISIBLE);
        mAnchor.setText (simulator.getAnchor ());
        itemView.setOnClickListener (v -> {
          // The opening is recorded with the simulator's id before the activity starts.
          Analytics.trackSimulatorOpened (itemView.getContext (), simulator.getId ());
          Intent intent = new Intent(itemView.getContext(), SimulatorWebViewActivity.class);
          intent.putExtra ("url", simulator.getLink ());
          itemView.getContext ().startActivity (intent);
        });
      }
    }
  }
}
