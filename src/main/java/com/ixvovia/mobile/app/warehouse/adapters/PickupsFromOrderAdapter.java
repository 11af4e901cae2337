/*
 * Lists pickups with their code, a received marker and an optional zone and vehicle detail, and
 * filters them by code. The constructor and setlist point both list and originalData at the same
 * list. The filter builds a new list from originalData and publishes it into list, which drives
 * the item count and binding. A tap sends the listener the pickup and its position in the list
 * currently shown.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.IxvoviaPickup;
import com.ixvovia.mobile.app.warehouse.model.Order;

import java.util.ArrayList;
import java.util.List;

public class PickupsFromOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<IxvoviaPickup> list;
    private Filter mFilter = new OtFilter();
    private ArrayList<IxvoviaPickup> originalData;
    private OnPickupListener listener;

    public interface OnPickupListener{
        void onClickPickup(IxvoviaPickup pickup, int position);
    }

    /**
     * Resetting both fields to the new list drops any active filter result before the full
     * refresh.
     */
    public void setlist(ArrayList<IxvoviaPickup> list) {
        this.list = list;
        this.originalData = list;
        notifyDataSetChanged();

    }

    public PickupsFromOrderAdapter(Context mContext, ArrayList<IxvoviaPickup> list, OnPickupListener listener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.originalData = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_pickup_item, parent, false);
        return new OtViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Builds the detail text from whichever of zone and vehicle code are non-null, one per line.
     * With zone A and vehicle V12 the text is "Zona: A", a newline, then "Vehículo: V12". With
     * only the vehicle, the text is just "Vehículo: V12". With neither, the view is set to GONE
     * and its text cleared, so a recycled row shows no leftover detail.
     */
    private void setDetailsView(IxvoviaPickup pickup, TextView textView){
        String detailString = "";
        if(pickup.getZone() != null){
            detailString = "Zona: " + pickup.getZone();
        }
        if(pickup.getVehicle_code() != null){
            if(detailString.isEmpty()){
                detailString = "Vehículo: " + pickup.getVehicle_code();
            }else{
                detailString = detailString + "\nVehículo: " + pickup.getVehicle_code();
            }
        }
        if(!detailString.isEmpty()){
            textView.setVisibility(View.VISIBLE);
            textView.setText(detailString);
        }else{
            textView.setVisibility(View.GONE);
            textView.setText("");
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Matching ignores case and looks for a substring of the pickup code only. An empty
            // constraint keeps every pickup whose code is non-null. The constraint itself must not
            // be null because of toString.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            List<IxvoviaPickup> list = originalData;
            int count = list.size();

            ArrayList<IxvoviaPickup> filteredList = new ArrayList<>();
            IxvoviaPickup pickup;

            for (int i = 0; i < count; i++) {
                pickup = list.get(i);
                // A pickup with a null code never appears in a filtered result.
                if (pickup.getCode() != null) {
                    if (pickup.getCode().toLowerCase().contains(filterString)) {
                        filteredList.add(pickup);
                    }
                }
            }

            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread. list now holds the filtered copy, while originalData
            // keeps the full set for the next search.
            list = (ArrayList<IxvoviaPickup>) results.values;
            notifyDataSetChanged();
        }
    }


    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode;
        ImageView imageView;
        TextView textViewDetail;
        View view;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            imageView = itemView.findViewById(R.id.imageView);
            textViewDetail = itemView.findViewById(R.id.textViewDetail);
            view = itemView.findViewById(R.id.view);
        }

        public void bind(int position, IxvoviaPickup ixvoviaPickup){
            textViewCode.setText(ixvoviaPickup.getCode());
            // The icon shows only when the load status id equals Order.STATUS_RECEIVED. The else
            // branch is needed because holders are recycled. INVISIBLE keeps the icon's space in
            // the row, whereas GONE would not.
            if(ixvoviaPickup.getLoad_status_id() == Order.STATUS_RECEIVED){
                imageView.setVisibility(View.VISIBLE);
            }else{
                imageView.setVisibility(View.INVISIBLE);
            }
            setDetailsView(ixvoviaPickup, textViewDetail);
            // Each bind replaces the click listener on this view, so a recycled row reports its
            // new pickup.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position and ixvoviaPickup are the ones captured at bind time.
                    listener.onClickPickup(ixvoviaPickup, position);
                }
            });
        }
    }
}
