/*
 * Shows OT pickings for shipping. Each row shows the code and units, plus the address code,
 * address and schema code when present, and a button to register a phone image while the picking
 * has none. The list can be filtered by address code. originalData keeps the full list, while
 * otList holds what is drawn, either that full list or the last filter result. setList points both
 * at the new list, which drops any active filter. Positions sent to the listener index otList, so
 * after filtering they refer to the filtered list.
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

import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;

import java.util.ArrayList;
import java.util.List;

public class OtEmbarque2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Rows currently drawn, holding either the full list or the latest filter result.
     */
    private ArrayList<OtPicking> otList;
    /**
     * Full list that every query searches, so widening a query after narrowing it brings items
     * back.
     */
    private ArrayList<OtPicking> originalData;
    private OtEmbarque2Listener listener;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Resetting originalData along with otList means the next query searches the new data.
     */
    public void setList(ArrayList<OtPicking> list){
        this.otList = list;
        originalData = list;
        this.notifyDataSetChanged();
    }
    public OtEmbarque2Adapter(Context context, ArrayList<OtPicking> otList, OtEmbarque2Listener listener) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        originalData = otList;
        this.listener = listener;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_embarque2, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((OtViewHolder)holder).bind(position, otList.get(position));

    }

    @Override
    public int getItemCount() {
        return otList.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {

        TextView textViewCode, textViewSchema, textViewItem, textViewAddressCode, textViewAddress;
        ImageButton buttonRegisterPhone;
        View view;

        public OtViewHolder(View view) {
            super(view);
            textViewCode = view.findViewById(R.id.textViewCode);
            textViewSchema = view.findViewById(R.id.textViewSchema);
            textViewItem = view.findViewById(R.id.textViewItem);
            textViewAddressCode = view.findViewById(R.id.textViewAddressCode);
            textViewAddress = view.findViewById(R.id.textViewAddress);
            buttonRegisterPhone = view.findViewById(R.id.buttonRegisterPhone);
            this.view = view.findViewById(R.id.view);

        }

        public void bind(final int position, final OtPicking otPicking) {
            textViewItem.setText(otPicking.getUnits());

            // Each optional field is hidden with GONE when null, so the row collapses. It is made
            // visible again when the value is present, because a recycled holder may carry the
            // previous row's visibility.
            if(otPicking.getAddress_code() != null){
                textViewAddressCode.setVisibility(View.VISIBLE);
                textViewAddressCode.setText(otPicking.getAddress_code());
            }else{
                textViewAddressCode.setVisibility(View.GONE);
            }

            if(otPicking.getAddress() != null){
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(otPicking.getAddress());
            }else{
                textViewAddress.setVisibility(View.GONE);
            }

            if(otPicking.getSchema_code() != null){
                textViewSchema.setVisibility(View.VISIBLE);
                textViewSchema.setText(otPicking.getSchema_code());
            }else{
                textViewSchema.setVisibility(View.GONE);
            }

            textViewCode.setText(otPicking.getCode());

            // Only the position is reported, so the host must read the picking from the list this
            // adapter is currently showing.
            buttonRegisterPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickRegisterPhone(position);
                }
            });

            // Shown only while the picking has no phone image, hidden again on a reused holder.
            if(!otPicking.getHas_phone_image()){
                buttonRegisterPhone.setVisibility(View.VISIBLE);
            }else{
                buttonRegisterPhone.setVisibility(View.GONE);
            }

        }
    }

    public interface OtEmbarque2Listener {
        void onClickRegisterPhone(int position);
    }

    /**
     * One filter instance is created with the adapter and reused for every query.
     */
    private Filter mFilter = new OtFilter();

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Lower-casing the query and each address code makes the match case-insensitive, and
            // contains accepts any substring. For example, "A1" becomes "a1", which is found in
            // "sector-a12". An empty query matches every picking that has an address code.
            // Pickings with a null address code never match.
            constraint = constraint.toString().toLowerCase();
            FilterResults oReturn = new FilterResults();
            // Filter runs performFiltering on a worker thread. The matches go into a fresh list,
            // so otList stays untouched until publishResults.
            final List<OtPicking> list = originalData;
            int count = list.size();
            final ArrayList<OtPicking> nlist = new ArrayList<OtPicking>();
            OtPicking otPicking;
            for (int i = 0; i < count; i++) {
                otPicking = list.get(i);
                if (otPicking.getAddress_code() != null && otPicking.getAddress_code().toLowerCase().contains(constraint)) {
                    nlist.add(otPicking);
                }
            }
            oReturn.values = nlist;
            oReturn.count = nlist.size();
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread and swaps otList for the matches before
            // redrawing. originalData is unchanged, so the next query again starts from the full
            // list.
            otList = (ArrayList<OtPicking>) results.values;
            notifyDataSetChanged();
        }

    }
}
