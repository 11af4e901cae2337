/*
 * Lists master guides for reception with a 1-based row number, the code, the expected quantity,
 * the received count and the difference. Initialized guides get a light gray background and a
 * disabled received field. Other guides get a white background and a tap handler on the received
 * count that passes the position and guide to the listener. setlist replaces the list and redraws
 * all rows.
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

public class ReceptionsMasterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<MasterGuide> masterGuides;
    private OnReceptionsMasterClickListener mListener;

    public interface OnReceptionsMasterClickListener{
        void onLongClick(int position);
        void onClick(int position, MasterGuide masterGuide);
    }


    public ReceptionsMasterAdapter(Context mContext, ArrayList<MasterGuide> masterGuides, OnReceptionsMasterClickListener mListener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.masterGuides = masterGuides;
        this.mListener = mListener;
    }

    /**
     * Replaces the list by reference and refreshes every row.
     */
    public void setlist(ArrayList<MasterGuide> list) {
        this.masterGuides = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_reception_master_guide_item, parent, false);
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
        TextView textViewCode;
        TextView textViewQuantity;
        TextView textViewReceived;
        TextView textViewDiff;
        View view;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewId = itemView.findViewById(R.id.textViewId);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewQuantity = itemView.findViewById(R.id.textViewQuantity);
            textViewReceived = itemView.findViewById(R.id.textViewReceived);
            textViewDiff = itemView.findViewById(R.id.textViewDiff);
            view = itemView.findViewById(R.id.view);
        }

        public void bind(int position, MasterGuide masterGuide){
            // Rows are numbered from 1, so position 0 shows 1.
            textViewId.setText(String.valueOf(position + 1));
            textViewCode.setText(masterGuide.getCode());
            textViewQuantity.setText(String.valueOf(masterGuide.getQuantity()));

            // Both branches set the background colour, so a recycled holder never keeps the colour
            // of the guide it showed before.
            if(masterGuide.getInitialized()){
                textViewReceived.setEnabled(false);
                view.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
            }else{
                // recycled holders may still be disabled from an initialized item
                textViewReceived.setEnabled(true);
                view.setBackgroundColor(mContext.getResources().getColor(R.color.white_color));
                // A new listener is set on each bind of a non-initialized guide, so the callback
                // carries this row's position and guide.
                textViewReceived.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick(position, masterGuide);
                    }
                });
            }

            int quantity = masterGuide.getQuantity();
            int received = masterGuide.getReceived();
            textViewReceived.setText(String.valueOf(received));
            // The difference here is received minus expected. For example, expected 5 and received
            // 3 show -2, and receiving more than expected shows a positive number.
            int diff = received - quantity;
            textViewDiff.setText(String.valueOf(diff));

        }
    }

    public interface OnCheckListener{
        void onCheckClick(int position);
    }
}
