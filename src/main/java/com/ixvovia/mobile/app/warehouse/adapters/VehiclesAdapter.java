/*
 * Shows vehicle codes in a RecyclerView, reports a tapped vehicle to an OnVehicleListener, and
 * narrows the shown rows to codes that contain a search text, ignoring case. The adapter keeps two
 * list references: originalData stays on the list given to the constructor, while
 * vehicleObjectArrayList starts as that same list and is replaced by each filter result, so
 * counting and binding follow the latest filter. Filter runs performFiltering off the main thread
 * and publishResults on it, and publishResults swaps the shown list and redraws.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.VehicleObject;

import java.util.ArrayList;
import java.util.List;

public class VehiclesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private Context mContext;
    private LayoutInflater mInflater;
    private OnVehicleListener listener;

    /**
     * originalData is the caller's list itself, not a copy, so vehicles the caller adds to it
     * later are searched too; vehicleObjectArrayList is the list currently shown.
     */
    private  ArrayList<VehicleObject> vehicleObjectArrayList, originalData;
    /**
     * A single filter per adapter, handed out by getFilter, so repeated filter calls go through
     * the same instance.
     */
    private Filter mFilter = new VehicleFilter();

    public VehiclesAdapter(Context mContext,  ArrayList<VehicleObject> vehicleObjectArrayList, OnVehicleListener listener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.vehicleObjectArrayList = vehicleObjectArrayList;
        this.originalData = vehicleObjectArrayList;
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_vehicle_item, parent, false);
        return new VehicleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VehicleViewHolder viewHolder = (VehicleViewHolder) holder;
        // The cast holds because onCreateViewHolder only creates VehicleViewHolder rows; position
        // indexes the shown list, which may be a filter result.
        viewHolder.bind(position, vehicleObjectArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return vehicleObjectArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode;
        View view;

        public VehicleViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewCode = itemView.findViewById(R.id.textViewCode);
            view = itemView.findViewById(R.id.view);
        }

        public void bind(int position, VehicleObject vehicleObject) {
            textViewCode.setText(vehicleObject.getCode());
            // The listener goes on the child with id view, not the whole row, and is reset on
            // every bind so a recycled row reports the vehicle it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelected(vehicleObject);
                }
            });
        }
    }

    public class VehicleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Lowercasing both the query and each code makes the match ignore case: query "Ab"
            // becomes "ab", which code "XAB1" matches as "xab1". An empty query matches every
            // vehicle that has a code.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // always filter against the full, unfiltered list
            final List<VehicleObject> list = originalData;

            int count = list.size();
            // The full list size is an upper bound on the matches, so the result never needs to
            // grow.
            final ArrayList<VehicleObject> nlist = new ArrayList<VehicleObject>(count);

            VehicleObject vehicle;
            for (int i = 0; i < count; i++) {
                vehicle = list.get(i);
                // A vehicle with a null code is left out of every result, even for an empty query.
                if (vehicle.getCode()!= null) {
                    if (vehicle.getCode().toLowerCase().contains(constraint)) {
                        nlist.add(vehicle);
                    }
                }
            }

            result.values = nlist;
            result.count = nlist.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced; originalData is untouched, so the next query
            // searches all vehicles again.
            vehicleObjectArrayList = (ArrayList<VehicleObject>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Implemented by the owner of the list to receive the vehicle whose row was tapped.
     */
    public interface OnVehicleListener {
        void onSelected(VehicleObject vehicle);
    }
}
