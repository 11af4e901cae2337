/*
 * Lets the user pick a schema from a list handed in through newInstance, shown in a spinner behind
 * a placeholder entry. Nothing is fetched: onCreateView builds the adapter straight from schemas,
 * and accept maps spinner position p to schemas index p - 1, passes that schema to the listener
 * and closes. setRetainInstance keeps schemas and the listener through configuration changes, and
 * onCreate closes a dialog that arrives without them.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Schema;

import java.util.ArrayList;

public class ChooseSchemaDialog extends DialogFragment {

    private ChangeOrganizationDialogListener mListener;
    /**
     * The caller's list is used as given; its order is the spinner order after the placeholder.
     */
    private ArrayList<Schema> schemas;
    private String mTitle, mMessage;
    private Spinner spinner;
    private Button buttonAccept;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // newInstance sets schemas before onCreate runs, so this branch is reached only by an
        // instance created without newInstance.
        if (schemas == null) {
            // Restored by the system after its process died: the schemas and the listener are gone,
            // so the dialog closes on an empty list and the user logs in again.
            schemas = new ArrayList<>();
            dismissAllowingStateLoss();
        }
    }

    public static ChooseSchemaDialog newInstance(ArrayList<Schema> schemas, ChangeOrganizationDialogListener mListener){
        ChooseSchemaDialog f = new ChooseSchemaDialog();
        f.mListener = mListener;
        f.schemas = schemas;
        return  f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_selec_schema,container,false);
        spinner = view.findViewById(R.id.spinnerSchema);
        buttonAccept = view.findViewById(R.id.buttonAccept);
        spinner.setAdapter(getAdapterForSpinner(schemas));

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position 0 is the placeholder entry
                if(spinner.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), "Debe seleccionar un deposito", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: schemas [S1, S2, S3] with position 3 selected passes schemas.get(2),
                // which is S3.
                mListener.onDialogPositiveClick(schemas.get(spinner.getSelectedItemPosition()-1));
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<Schema> schemas) {
        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.choose));
        for(int i = 0; i < schemas.size(); i++){
            // A schema with a null name is shown by its code instead.
            spinnerArray.add(schemas.get(i).getName() == null ? String.valueOf(schemas.get(i).getCode()) : schemas.get(i).getName());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.my_spinner_layout, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        return spinnerArrayAdapter;

    }

    public interface ChangeOrganizationDialogListener {
        void onDialogPositiveClick(Schema schema);
    }


}
