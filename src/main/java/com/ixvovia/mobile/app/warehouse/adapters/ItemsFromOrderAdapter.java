/*
 * Shows order items in a RecyclerView, each with its code, a marker when received, optional zone
 * and vehicle details, and a tap callback that reports the item and its row. Two references are
 * kept: originalData is the full set that filtering always searches, and list is what is currently
 * displayed. Filtering by code runs through Android's Filter, which calls performFiltering on a
 * worker thread and publishResults on the UI thread, where list is replaced and the view
 * refreshed; setlist resets both references and so drops any active filter.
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
import com.ixvovia.mobile.app.warehouse.model.IxvoviaItem;
import com.ixvovia.mobile.app.warehouse.model.Order;

import java.util.ArrayList;
import java.util.List;

public class ItemsFromOrderAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    public interface OnItemListener{
        void onClickItem(IxvoviaItem ixvoviaItem, int position);
    }

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<IxvoviaItem> list = null;
    private ArrayList<IxvoviaItem> originalData = null;
    private OnItemListener listener;

    /**
     * Points both the displayed and full lists at the same new list, discarding any earlier filter
     * result.
     */
    public void setlist(ArrayList<IxvoviaItem> list){
        this.list = list;
        originalData = list;
        notifyDataSetChanged();
    }

    public ItemsFromOrderAdapter( Context context , ArrayList<IxvoviaItem> list, OnItemListener listener ){
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        originalData = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_item, parent,false);
        return new OtViewHolder(view);
    }

    /**
     * position indexes the displayed list, which may be a filtered subset of originalData.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        OtViewHolder otViewHolder = (OtViewHolder) holder;
        otViewHolder.bind(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once per inflated row so rebinding a recycled holder only sets
     * values.
     */
    public class OtViewHolder extends RecyclerView.ViewHolder{
        TextView textViewCode, textViewDetail;
        ImageView imageView;
        View view;

        public OtViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            imageView = itemView.findViewById(R.id.imageView);
            textViewDetail = itemView.findViewById(R.id.textViewDetail);
            view = itemView.findViewById(R.id.view);
        }

        /**
         * Runs on every rebind of a recycled holder, so every view it touches is set in both
         * branches and the click listener is replaced, never added.
         */
        public void bind( final int position, final IxvoviaItem ixvoviaItem){
            textViewCode.setText(ixvoviaItem.getCode());
            if (ixvoviaItem.getLoad_status_id() == Order.STATUS_RECEIVED){
                imageView.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE rather than GONE keeps the marker's space, so the layout does not
                // shift between received and other items.
                imageView.setVisibility(View.INVISIBLE);
            }
            setDetailsView(ixvoviaItem, textViewDetail);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index in the displayed list at bind time, not in
                    // originalData.
                    listener.onClickItem(ixvoviaItem , position);
                }
            });
        }
    }

    /**
     * Builds up to two lines, with a newline only between them: zone "A3" and vehicle "V1" give
     * "Zona: A3\nVehículo: V1", while a vehicle alone gives a single line.
     */
    private void setDetailsView (IxvoviaItem ixvoviaItem, TextView textViewDetail) {
        String text = "";
        if (ixvoviaItem.getZone() != null) {
            text = "Zona: " + ixvoviaItem.getZone();
        }

        if (ixvoviaItem.getVehicle_code() != null ) {
            if (text.isEmpty()) text = "Vehículo: " + ixvoviaItem.getVehicle_code();
            else text += "\nVehículo: " + ixvoviaItem.getVehicle_code();
        }
        if (!text.isEmpty()) {
            textViewDetail.setVisibility(View.VISIBLE);
            textViewDetail.setText(text);
        } else {
            // Clearing the text as well as hiding it keeps a recycled holder from carrying another
            // item's details.
            textViewDetail.setVisibility(View.GONE);
            textViewDetail.setText("");
        }
    }

    /**
     * One filter instance serves every call to getFilter.
     */
    private Filter mFilter = new OtFilter();

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtFilter extends Filter {

        /**
         * Matching is a case-insensitive substring test on the code using the default locale; an
         * empty pattern matches every item, and items with a null code are always left out.
         */
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            Log.i("TAG", "performFiltering: "+filterString);
            String filterPattern = filterString.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // Reads originalData rather than list so that widening a query after narrowing it can
            // bring back items an earlier filter dropped.
            List<IxvoviaItem> items = originalData;
            int count = items.size();
            ArrayList<IxvoviaItem> filteredItemsList = new ArrayList<>();
            // Keep the items whose code contains the filter pattern
            for (int i = 0; i < count; i++) {
                IxvoviaItem item = items.get(i);
                if( item.getCode()!=null && item.getCode().toLowerCase().contains(filterPattern)){
                    filteredItemsList.add(item);
                }
            }
            results.values = filteredItemsList;
            results.count = filteredItemsList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence filterCharSequence, FilterResults filterResults) {
            // Replaces only the displayed list with the new filtered copy; originalData is left
            // untouched for the next query.
            list = (ArrayList<IxvoviaItem>)filterResults.values;
            ItemsFromOrderAdapter.this.notifyDataSetChanged();
        }
    }
}
