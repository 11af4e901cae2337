/*
 * Shows OtPickingGroup rows, each a group of picking boxes, with a box count, address, schema,
 * code and an optional vehicle line, and filters them by address code. The adapter holds the full
 * list in originalData and the displayed one in otList. The constructor and setlist point both at
 * the caller's list, and OtFilter publishes a new filtered list into otList only. Row taps open a
 * group and the delete button removes one; both are reported through OtPickingListener with the
 * group and its bind-time position. should_delete decides whether the delete button is shown.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import java.util.ArrayList;
import java.util.List;

public class OtPickingGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Displayed groups; replaced by each published filter result.
     */
    private ArrayList<OtPickingGroup> otList;

    /**
     * Full list that every filter pass reads, so clearing or widening the query restores groups.
     */
    private ArrayList<OtPickingGroup> originalData;
    private OtPickingListener listener;
    /**
     * Fixed at construction; false hides the delete button on every row.
     */
    private final boolean should_delete;
    private Filter mFilter = new OtFilter();


    public void setlist(ArrayList<OtPickingGroup> otList) {
        // Replaces both the shown list and the source list, which drops any filter result in
        // effect.
        this.otList = otList;
        originalData = otList;
        this.notifyDataSetChanged();
    }

    public OtPickingGroupAdapter(Context context, ArrayList<OtPickingGroup> otList, OtPickingListener listener, boolean should_delete) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.originalData = otList;
        this.listener = listener;
        this.should_delete = should_delete;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_picking_grouped,
                parent, false);
        return new OtViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder) holder).bind(position, otList.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts only the displayed groups.
        return otList.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode, textViewSchema,
                textViewItem, textViewAddressCode, textViewAddress, textViewVehicleCode;
        View view;
        ImageButton buttonDelete;

        public OtViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewSchema = itemView.findViewById(R.id.textViewSchema);
            textViewItem = itemView.findViewById(R.id.textViewItem);
            textViewAddressCode = itemView.findViewById(R.id.textViewAddressCode);
            textViewAddress = itemView.findViewById(R.id.textViewAddress);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
            textViewVehicleCode = itemView.findViewById(R.id.textViewVehicleCode);

            view = itemView.findViewById(R.id.view);
        }

        /**
         * Each optional text is set VISIBLE or GONE on every bind because holders are reused
         * across groups.
         */
        public void bind(final int position, final OtPickingGroup otPickingGroup) {
            // The box count is the size of the group's list, e.g. a group of 3 shows "Cajas" above
            // "3".
            textViewItem.setText("Cajas\n" + otPickingGroup.getOtPickingArrayList().size());

            if (otPickingGroup.getAddress_code() != null) {
                textViewAddressCode.setVisibility(View.VISIBLE);
                textViewAddressCode.setText(otPickingGroup.getAddress_code());
            } else {
                textViewAddressCode.setVisibility(View.GONE);
            }

            if (otPickingGroup.getAddress() != null) {
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(otPickingGroup.getAddress());
            } else {
                textViewAddress.setVisibility(View.GONE);
            }
            if (otPickingGroup.getSchema_code() != null) {
                textViewSchema.setVisibility(View.VISIBLE);
                textViewSchema.setText(otPickingGroup.getSchema_code());
            } else {
                textViewSchema.setVisibility(View.GONE);
            }
            textViewCode.setText(otPickingGroup.getCode());
            // The sequence and zone are appended only inside this branch, so they never show
            // without a vehicle code. For example, vehicle "V1", position 4 and zone "Z2" give "V1
            // (Secuencia: 4)" with "Zona: Z2" on the next line.
            if (otPickingGroup.getVehicle_code() != null) {
                textViewVehicleCode.setVisibility(View.VISIBLE);
                String vehicleCode = otPickingGroup.getVehicle_code();

                //Agrega la secuencia junto al código del vehículo, si es que la tiene
                if (otPickingGroup.getPosition() != null) {
                    vehicleCode += " (Secuencia: " + otPickingGroup.getPosition() + ")";
                }
                //Muestra el código de la zona asociada al vehículo, si es que lo tiene
                if (otPickingGroup.getPostal_code_zone() != null) {
                    vehicleCode += "\nZona: " + otPickingGroup.getPostal_code_zone();
                }
                textViewVehicleCode.setText(vehicleCode);
            } else {
                textViewVehicleCode.setVisibility(View.GONE);
            }


            // Tapping the row passes the group object along with its position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenGroup(otPickingGroup, position);
                }
            });

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(otPickingGroup, position);
                }
            });
            // This only hides the button; because should_delete is final, no row needs the button
            // restored.
            if (!should_delete) {
                buttonDelete.setVisibility(View.GONE);
            }

        }
    }


    public interface OtPickingListener {
        void onDelete(OtPickingGroup otPickingGroup, int position);

        void onOpenGroup(OtPickingGroup otPickingGroup, int position);

    }

    /**
     * performFiltering runs off the main thread; publishResults runs on the main thread.
     */
    public class OtFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            FilterResults results = new FilterResults();

            // Codes are lower-cased before they are compared too, so the match ignores case.
            constraint = constraint.toString().toLowerCase();

            // Always the full list, never the current result.
            final List<OtPickingGroup> list = originalData;

            int count = list.size();
            final ArrayList<OtPickingGroup> nlist = new ArrayList<OtPickingGroup>(count);

            String filterableString;
            OtPickingGroup otPickingGroup = null;

            for (int i = 0; i < count; i++) {
                otPickingGroup = list.get(i);
                // An empty constraint keeps every group; a group without an address code matches
                // only that one.
                if (constraint.length() == 0) {
                    nlist.add(otPickingGroup);
                } else if (otPickingGroup.getAddress_code() != null) {
                    filterableString = otPickingGroup.getAddress_code();
                    // Substring match: "b1" matches "AB12" but not "B-1".
                    if (filterableString.toLowerCase().contains(constraint)) {
                        nlist.add(otPickingGroup);
                    }
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list changes; originalData keeps every group.
            otList = (ArrayList<OtPickingGroup>) results.values;
            notifyDataSetChanged();
        }
    }
}
