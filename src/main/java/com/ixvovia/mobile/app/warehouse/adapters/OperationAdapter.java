/*
 * Lists warehouse operations, one row per operation. Each row shows the deposit address and name,
 * the type and vehicle code, a formatted start time and an action button styled by status. Rows
 * are drawn from list. The constructor and setlist point both list and originalData at the same
 * list reference. The action button hands the bound operation and its position to
 * OnPickupListener, which decides what to do based on the operation's current status.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Operation;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class OperationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Operation> list;
    private ArrayList<Operation> originalData;
    private OnPickupListener listener;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Both fields receive the same reference, not a copy, and then every row is redrawn.
     */
    public void setlist(ArrayList<Operation> operations){
        this.list = operations;
        originalData = operations;
        this.notifyDataSetChanged();
    }
    public OperationAdapter(Context context, ArrayList<Operation> operations, OnPickupListener listener) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = operations;
        originalData = operations;
        this.listener = listener;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from list_operation_item without attaching it, because RecyclerView
        // adds the row to the parent itself.
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_operation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((OtViewHolder)holder).bind(position, list.get(position));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName, textViewDetail, textViewDetail2, textViewDetail3;
        Button buttonAction;
        View view;

        public OtViewHolder(View view) {
            super(view);
            textViewName = view.findViewById(R.id.textViewName);
            buttonAction = view.findViewById(R.id.buttonAction);
            textViewDetail = view.findViewById(R.id.textViewDetail);
            textViewDetail2 = view.findViewById(R.id.textViewDetail2);
            textViewDetail3 = view.findViewById(R.id.textViewDetail3);
            this.view = view.findViewById(R.id.view);

        }

        public void bind(final int position, final Operation operation) {
            // The deposit, operation type and vehicle result are read through chained getters, so
            // each of them must be non-null for the bind to finish.
            textViewName.setText(operation.getDeposit().getAddress_1());
            textViewDetail.setText(operation.getDeposit().getAddress_name());
            // The second detail line reads "Tipo: <type name> | Vehículo: <vehicle code>".
            textViewDetail2.setText("Tipo: " + operation.getOperation_type().getName() + " | Vehículo: " + operation.getVehicle_result().getVehicle_code());

            // If the start time fails to parse, the text is cleared so a recycled row does not keep
            // another operation's time.
            try {
                textViewDetail3.setText(DateUtils.formatETATimeUTC(operation.getStart_time_utc()));

            } catch (ParseException e) {
                e.printStackTrace();
                textViewDetail3.setText("");
            }

            // Button text and background follow the status: not started shows "Iniciar" on green,
            // started shows "Finalizar" on red, and finished shows "Finalizado" on grey. Only
            // these three status constants change the button.
            switch (operation.getOperation_status_id()){
                case Operation.OPERATION_STATUS_NOT_STARTED:
                    buttonAction.setText("Iniciar");
                    buttonAction.setBackgroundResource(R.drawable.roundcorner_green);
                    break;

                case Operation.OPERATION_STATUS_STARTED:
                    buttonAction.setText("Finalizar");
                    buttonAction.setBackgroundResource(R.drawable.roundcorner_red);
                    break;

                case Operation.OPERATION_STATUS_FINISHED:
                    buttonAction.setText("Finalizado");
                    buttonAction.setBackgroundResource(R.drawable.roundcorner_grey);
                    break;
            }

            // The click passes the operation object together with its position, so the listener
            // can act on the operation without looking it up again. The listener is attached in
            // every status, including finished.
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickOperation(operation, position);
                }
            });

        }
    }

    /**
     * Callback for the row's action button. It receives the operation bound to the row and the
     * position it had at bind time.
     */
    public interface OnPickupListener {
        void onClickOperation(Operation operation, int position);
    }

}
