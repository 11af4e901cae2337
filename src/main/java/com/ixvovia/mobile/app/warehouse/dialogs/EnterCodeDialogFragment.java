/*
 * Shows a plain text-input dialog with an optional title, an optional description and a starting
 * value, and an input type chosen by a keyword. Accept hands the exact text to the listener and
 * closes. No validation or trimming is done, and only an empty field is refused. Cancel closes
 * without calling the listener, and no callback is sent on dismiss.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;

public class EnterCodeDialogFragment extends DialogFragment {

    /**
     * These are set only by newInstance; setRetainInstance keeps them across configuration changes
     * because they are not stored in the arguments.
     */
    private String mTitle, mMessage;
    private String content;
    private String inputType;

    private EnterCodeDialogListener mListener;

    private EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The listener must not be null, because the Accept handler calls it without a check.
     */
    public static EnterCodeDialogFragment newInstance(String title,
                                                      String message,
                                                      String content, String inputType,
                                                      EnterCodeDialogListener listener) {
        EnterCodeDialogFragment frag = new EnterCodeDialogFragment();
        frag.mTitle = title;
        frag.mMessage = message;
        frag.content = content;
        frag.inputType = inputType;
        frag.mListener = listener;
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Allows state loss so that a late show does not crash; if an IllegalStateException still
        // occurs, it is logged and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enter_code_fragment, container, false);
        final Button buttonCancel = view.findViewById(R.id.mButtonCancel);
        final Button buttonAccept = view.findViewById(R.id.mButtonAccept);
        final TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitle);

        if (mTitle == null) {
            textViewTitle.setText("");
        } else {
            textViewTitle.setText(mTitle);
        }

        // A null message uses GONE, so the description takes no space instead of showing as an
        // empty line.
        if (mMessage == null) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(mMessage);
        }

        editText = view.findViewById(R.id.editText);

        if (this.content != null)
            editText.setText(this.content);

        // The same case-sensitive keywords apply: "integer", "float" and "date"; anything else
        // keeps the input type from the layout.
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
                // The text is not trimmed, so a field holding only spaces passes the empty check
                // and reaches the listener as it is.
                String result = editText.getText().toString();
                if (result.isEmpty())
                    return;

                // The listener is called before dismissal, so it sees the result while the dialog
                // is still attached.
                mListener.onDialogPositiveClick(result);
                dismissAllowingStateLoss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to show, to go with the focus requested on the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public interface EnterCodeDialogListener {
        void onDialogPositiveClick(String result);
    }

}
