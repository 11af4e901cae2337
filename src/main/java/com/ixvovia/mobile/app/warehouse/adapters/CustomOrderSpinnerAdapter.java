/*
 * Binds a list of Order objects to a spinner. ArrayAdapter inflates and recycles both the closed
 * view and the drop-down rows. setCode then replaces the text in text1 with the order's code,
 * since ArrayAdapter would otherwise show toString().
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Order;

import java.util.ArrayList;

/**
 * Spinner rows showing each order's code, in list order, so position i is orderList.get(i).
 */
public class CustomOrderSpinnerAdapter extends ArrayAdapter<Order> {

    public CustomOrderSpinnerAdapter(Context context, ArrayList<Order> orderList) {
        // spinner_item must contain a TextView with id android.R.id.text1, which is where
        // ArrayAdapter writes.
        super(context, R.layout.spinner_item, android.R.id.text1, orderList);
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return setCode(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return setCode(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The dropdown layout must also contain text1.
     */
    private View setCode(View view, int position) {
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getCode());
        return view;
    }
}
