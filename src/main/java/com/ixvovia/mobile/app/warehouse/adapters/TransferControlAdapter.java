/*
 * Lists master guides for transfer control with a 1-based row number, the guide code and the
 * quantity. setlist swaps the backing list and redraws all rows. bind sets text only and wires no
 * clicks.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.MasterGuide;

import java.util.ArrayList;

public class TransferControlAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<MasterGuide> masterGuides;
    /**
     * This field is typed as ReceptionsMasterAdapter's listener interface, not the same-named
     * interface nested in this class. The two are separate types, so the constructor needs an
     * implementation of the former.
     */
    private ReceptionsMasterAdapter.OnReceptionsMasterClickListener mListener;

    public interface OnReceptionsMasterClickListener{
        void onLongClick(int position);
        void onClick(int position, MasterGuide masterGuide);
    }


    public TransferControlAdapter(Context mContext, ArrayList<MasterGuide> masterGuides, ReceptionsMasterAdapter.OnReceptionsMasterClickListener mListener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.masterGuides = masterGuides;
        this.mListener = mListener;
    }

    public void setlist(ArrayList<MasterGuide> list) {
        this.masterGuides = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_transfercontrol_master_guide_item, parent, false);
        return new OtViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, masterGuides.get(position));
    }

    @Override
    public int getItemCount() {
        return masterGuides.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewId;
        TextView textViewMasterGuide;
        TextView textViewQuantity;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewId = itemView.findViewById(R.id.textViewId);
            textViewMasterGuide = itemView.findViewById(R.id.textViewMasterGuide);
            textViewQuantity = itemView.findViewById(R.id.textViewQuantity);
        }

        public void bind(int position, MasterGuide masterGuide){
            // position + 1 gives a number starting at 1; for example, position 2 shows 3.
            textViewId.setText(String.valueOf(position + 1));
            textViewMasterGuide.setText(masterGuide.getCode());
            textViewQuantity.setText(String.valueOf(masterGuide.getQuantity()));
        }
    }

    public interface OnCheckListener{
        void onCheckClick(int position);
    }
}
