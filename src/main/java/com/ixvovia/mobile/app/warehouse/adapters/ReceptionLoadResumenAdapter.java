/*
 * Shows a read-only summary row per master guide: the code, the transferred amount, the amount
 * counted as received, and the gap between them. setlist swaps the backing list and redraws every
 * row. bind only sets text.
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

public class ReceptionLoadResumenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<MasterGuide> masterGuides;
    private OnReceptionLoadResumenListener mListener;

    public interface OnReceptionLoadResumenListener{
        void onClick(int position, MasterGuide masterGuide);
    }


    public ReceptionLoadResumenAdapter(Context mContext, ArrayList<MasterGuide> masterGuides, OnReceptionLoadResumenListener mListener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.masterGuides = masterGuides;
        this.mListener = mListener;
    }

    /**
     * Takes the given list by reference and redraws all rows, since no per-item change is tracked.
     */
    public void setlist(ArrayList<MasterGuide> list) {
        this.masterGuides = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_resumen_master_guide_item, parent, false);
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
        TextView textViewTransferred;
        TextView textViewReceptioned;
        TextView textViewDiff;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewTransferred = itemView.findViewById(R.id.textViewTransferred);
            textViewReceptioned = itemView.findViewById(R.id.textViewReceptioned);
            textViewDiff = itemView.findViewById(R.id.textViewDiff);
        }

        public void bind(int position, MasterGuide masterGuide){
            textViewCode.setText(masterGuide.getCode());
            // The received count adds the enea received amount and the containers to transfer. For
            // example, transferred 10, enea received 6 and to transfer 3 give a received count of
            // 9 and a difference of 1. The difference goes negative when more is counted as
            // received than was transferred.
            int transferred_amount = masterGuide.getTransferred_amount();
            int received = masterGuide.getEnea_received_amount() + masterGuide.getContainer_to_transfer();
            textViewReceptioned.setText(String.valueOf(received));
            textViewDiff.setText(String.valueOf(transferred_amount - received));
            textViewTransferred.setText(String.valueOf(transferred_amount));
        }
    }
}
