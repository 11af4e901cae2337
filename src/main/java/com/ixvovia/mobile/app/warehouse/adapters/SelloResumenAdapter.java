/*
 * Shows a summary row per master guide that compares containers to transfer with the received
 * count, along with their difference. setlist swaps the list and redraws all rows, and bind only
 * sets text.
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

public class SelloResumenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<MasterGuide> masterGuides;
    private OnReceptionsMasterClickListener mListener;

    public interface OnReceptionsMasterClickListener{
        void onLongClick(int position);
        void onClick(int position, MasterGuide masterGuide);
    }


    public SelloResumenAdapter(Context mContext, ArrayList<MasterGuide> masterGuides, OnReceptionsMasterClickListener mListener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.masterGuides = masterGuides;
        this.mListener = mListener;
    }

    /**
     * Replaces the list by reference and refreshes every row with notifyDataSetChanged.
     */
    public void setlist(ArrayList<MasterGuide> list) {
        this.masterGuides = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_selloresumen_master_guide_item, parent, false);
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
        TextView textViewCode;
        TextView textViewQuantityGenerated;
        TextView textViewQuantityTransfer;
        TextView textViewDiff;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewQuantityGenerated = itemView.findViewById(R.id.textViewQuantityGenerated);
            textViewQuantityTransfer = itemView.findViewById(R.id.textViewQuantityTransfer);
            textViewDiff = itemView.findViewById(R.id.textViewDiff);
        }

        public void bind(int position, MasterGuide masterGuide){
            textViewCode.setText(masterGuide.getCode());

            // container_to_transfer fills the transfer column, while getReceived fills the
            // generated column.
            int quantity = masterGuide.getContainer_to_transfer();
            int received = masterGuide.getReceived();

            textViewQuantityTransfer.setText(String.valueOf(quantity));
            textViewQuantityGenerated.setText(String.valueOf(received));
            // The difference is to-transfer minus received. For example, 8 to transfer and 5
            // received show 3, and the result goes negative when received exceeds the transfer
            // count.
            int diff = quantity - received;
            textViewDiff.setText(String.valueOf(diff));

        }
    }

    public interface OnCheckListener{
        void onCheckClick(int position);
    }
}
