/*
 * Shows a dialog that collects a classification code and accepts it only when it matches an entry
 * of ItemType.list, ignoring case. The code can be typed, scanned with the camera through ZXing,
 * or received as a broadcast from a hardware scanner through DataEditing. Typed and camera results
 * only fill the field and wait for Accept, while a broadcast scan fills the field and is submitted
 * at once through finishScanner. Both routes meet in finishAction, which either hands the
 * upper-cased code to the listener and dismisses, or marks the field with an error. The broadcast
 * receiver is registered in onResume and unregistered in onPause, so it listens only while the
 * dialog is resumed.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.ItemType;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class EnterClasificationCodeDialogFragment extends DialogFragment implements DataEditing.OnfinishScannerListener {

    /**
     * Set only through newInstance and never put in the arguments bundle, so these values live in
     * this instance alone; setRetainInstance in onCreate keeps that instance across configuration
     * changes.
     */
    private String mTitle;
    private String content;
    private String inputType;

    private EnterCodeDialogListener mListener;
    private String mMessage;

    /**
     * Created lazily on the first resume and then reused, because unregisterReceiver must be given
     * the same object that was registered.
     */
    private DataEditing dataEditing;

    private EditText editText;
    private ImageButton buttonCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The listener must not be null, because finishAction and onDismiss call it without a check.
     */
    public static EnterClasificationCodeDialogFragment newInstance(String title,
                                                                   String content, String inputType,
                                                                   EnterCodeDialogListener listener) {
        EnterClasificationCodeDialogFragment frag = new EnterClasificationCodeDialogFragment();
        frag.mTitle = title;
        frag.content = content;
        frag.inputType = inputType;
        frag.mListener = listener;
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by onStart, so the full width and content height are set here
        // rather than in onCreateView.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enter_clasification_code_fragment, container, false);
        final Button buttonCancel = view.findViewById(R.id.mButtonCancel);
        final Button buttonAccept = view.findViewById(R.id.mButtonAccept);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        buttonCamera = view.findViewById(R.id.buttonCamera);


        if (mTitle == null) {
            textViewTitle.setText("");
        } else {
            textViewTitle.setText(mTitle);
        }

        editText = view.findViewById(R.id.editText);

        if (this.content != null)
            editText.setText(this.content);

        // The match is case-sensitive: "integer" gives digits, "float" gives digits with a decimal
        // point, and "date" gives a date/time keyboard. Null or any other value, such as
        // "Integer", keeps the input type from the layout.
        if (inputType != null) {
            if (inputType.equals("integer"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            else if (inputType.equals("float"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            else if (inputType.equals("date"))
                editText.setInputType(InputType.TYPE_CLASS_DATETIME);

        }


        editText.requestFocus();

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so whitespace-only input is ignored silently with no error,
                // and " abc " is checked as "abc".
                String result = editText.getText().toString().trim();
                if (result.isEmpty())
                    return;

                finishAction(result);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // forSupportFragment sends the scan result back to this fragment's onActivityResult and
        // not to the activity's.
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                // Without the permission, only the request is made, and the user must tap again to
                // scan once it is granted.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    IntentIntegrator.forSupportFragment(EnterClasificationCodeDialogFragment.this).initiateScan();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 200);
                }
            }
        });

        return view;
    }

    /**
     * The text from a broadcast scan reaches this method untrimmed, so trailing spaces from a
     * scanner make it fail the match. If the list held "abc", then typed input "Abc" passes and is
     * reported as "ABC".
     */
    private void finishAction(String result) {
        if (isValidItemType(result)) {
            mListener.onDialogPositiveClick(result.toUpperCase());
            dismissAllowingStateLoss();
        } else {
            // On a mismatch the dialog stays open and the listener is not called.
            editText.setError("Código inválido");
        }
    }

    /**
     * This is a linear scan that compares without regard to case; an empty list rejects every
     * input.
     */
    private boolean isValidItemType(String result) {

        for (String code : ItemType.list)
            if (code.equalsIgnoreCase(result))
                return true;

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes the integrator did not start, and
        // those go to super. A cancelled scan returns null contents, which leaves the field
        // unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                editText.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with unregisterScanner in onPause, so each resume registers the receiver
        // once and each pause removes it.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterScanner();
    }

    private void registerScanner() {
        if (dataEditing == null)
            dataEditing = new DataEditing(this, false);

        getActivity().registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner() {
        // The null check only covers a pause before any resume; after registerScanner has run, the
        // field is set and registered.
        if (dataEditing != null)
            getActivity().unregisterReceiver(dataEditing);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, including the one that follows a successful
        // onDialogPositiveClick, so the listener gets both calls in that order.
        mListener.onDissmissClasificationDialog();
    }

    @Override
    public void finishScanner(String text) {
        editText.setText(text);
        finishAction(text);
    }


    public interface EnterCodeDialogListener {
        void onDialogPositiveClick(String result);

        void onDissmissClasificationDialog();
    }


}
