/*
 * Collects a hand-drawn signature on a DrawingView and returns it as a Bitmap. The dialog
 * registers itself as the view's DrawingOperations listener, so drawingStart sets the hasSignature
 * flag. The erase button clears both the flag and the drawing. Accept hands the bitmap to the
 * listener only when the flag is set.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.utils.DrawingView;

public class RegisterSignatureDialog extends DialogFragment implements DrawingView.DrawingOperations {
    private DrawingView dv;
    private OnRegisterSignatureListener listener;
    /**
     * Becomes true in drawingStart and false on erase; it gates the accept button.
     */
    private boolean hasSignature;

    public static RegisterSignatureDialog newInstance(OnRegisterSignatureListener listener) {
        RegisterSignatureDialog frag = new RegisterSignatureDialog();
        frag.listener = listener;
        return frag;
    }

    public interface OnRegisterSignatureListener {
        void onSignatureFinished(Bitmap bitmap);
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
    public void drawingStart() {
        // Called by the DrawingView, because onCreateView registers this dialog as its listener.
        hasSignature = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_register_signature, container, false);

        View drawingLayout = view.findViewById(R.id.linearLayoutDrawing);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Screen metrics are read so that the drawing area can be sized relative to the display.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // Copies the existing layout params, then sets the height to half the screen, for example
        // 960 px on a 1920 px display. The margins are 20 raw pixels, not dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(drawingLayout.getLayoutParams());
        layoutParams.height = (int) (height * 0.5f);
        layoutParams.setMargins(20, 20, 20, 20);
        drawingLayout.setLayoutParams(layoutParams);


        dv = view.findViewById(R.id.dv);
        dv.setListener(this);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);
        View eraseButton = view.findViewById(R.id.eraseButton);

        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reset along with the canvas, so accept stays blocked until a new
                // stroke starts.
                hasSignature = false;
                dv.clean();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stroke drawn, accept does nothing and the dialog stays open.
                if (hasSignature) {
                    Bitmap bitmapDrawed = dv.getBitmapFromDrawer();
                    listener.onSignatureFinished(bitmapDrawed);
                    dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }
}
