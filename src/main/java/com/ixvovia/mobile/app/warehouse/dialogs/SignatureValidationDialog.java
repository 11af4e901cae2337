/*
 * Shows a message and an optional subtitle with a scan button and a cancel button. Scan starts the
 * camera reader at once when the camera permission is held. Otherwise it asks for the permission
 * under request code 200, and onRequestPermissionsResult starts the reader once it is granted. The
 * reader's result comes back through onActivityResult, and its text goes to validateQRsignature,
 * which reports a good QR to the listener and closes the dialog. Cancel closes without any
 * listener call, and a declined permission or an aborted scan leaves the dialog open.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.RegisterDataManifestActivity;
import com.ixvovia.mobile.app.warehouse.model.QRObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Asks for a supervisor's signature QR (shown by another user's QRSignatureDialog), read by camera
 * only; the host screen keeps its own hardware scanner receiver. A QR that passes the same checks
 * as RegisterDataManifestActivity's is reported with its user id and the scanned text as read, and
 * the dialog closes.
 */
public class SignatureValidationDialog extends DialogFragment {

    /**
     * Set only by newInstance. Retaining the instance keeps them and the listener across
     * configuration changes, so they are still set when the scan result returns.
     */
    private String mMessage, mSubtitle;
    private SignatureDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static SignatureValidationDialog newInstance(String message, String subtitle, SignatureDialogListener listener) {
        SignatureValidationDialog frag = new SignatureValidationDialog();
        frag.mMessage = message;
        frag.mSubtitle = subtitle;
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
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signature_validation, container, false);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        TextView textViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        Button buttonScan = view.findViewById(R.id.buttonScan);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);

        textViewMessage.setText(mMessage == null ? "" : mMessage);
        // A null or empty subtitle hides its view with GONE rather than showing empty text, so it
        // takes no space in the layout.
        if (mSubtitle == null || mSubtitle.isEmpty()) {
            textViewSubtitle.setVisibility(View.GONE);
        } else {
            textViewSubtitle.setText(mSubtitle);
        }

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getActivity() for the check, which holds while the fragment is attached, as
                // it is while its buttons are on screen.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCameraScan();
                } else {
                    // Uses the fragment's own requestPermissions, not the activity's, so the
                    // answer comes back to onRequestPermissionsResult below.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 200);
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private void startCameraScan() {
        // Started from this fragment, so the result comes back here and not to the host screen's
        // own scan handling.
        IntentIntegrator.forSupportFragment(this).setPrompt("Escanee el QR del supervisor").initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 200 belongs to this dialog. An empty grantResults means the request was
        // interrupted. A denial does nothing, so the user can tap Scan again.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the request code is not the reader's, so the call is passed on to
        // super for other results.
        if (result != null) {
            // Contents are null when the scan was backed out of; nothing happens and the dialog
            // stays open.
            if (result.getContents() != null) {
                validateQRsignature(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Same checks and messages as RegisterDataManifestActivity.validateQRsignature.
     */
    private void validateQRsignature(String qrText) {
        // Without a listener there is nobody to report to, and when the fragment is detached
        // getActivity() would be null for checkSignatureQR.
        if (mListener == null || !isAdded()) {
            return;
        }
        QRObject qrObject = RegisterDataManifestActivity.checkSignatureQR(getActivity(), qrText, getFragmentManager());
        // A null result means the QR was rejected, and the dialog stays open for another scan. On
        // success the raw scanned text is passed on together with the user id read from it.
        if (qrObject != null) {
            mListener.onScanData(qrObject.getUser_id(), qrText);
            dismissAllowingStateLoss();
        }
    }

    public interface SignatureDialogListener {
        void onScanData(int userId, String qrData);
    }
}
