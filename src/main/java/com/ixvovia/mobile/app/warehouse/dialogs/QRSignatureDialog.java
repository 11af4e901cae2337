/*
 * Draws a QR code for a signature. The timestamp, the location's latitude and longitude, and the
 * user id are serialized to JSON with Gson, passed through EncryptAESHelper.encrypt, encoded with
 * ZXing, and painted pixel by pixel into a bitmap shown in the layout's image view. newInstance
 * sets the fields directly, and the retained instance keeps them across configuration changes.
 * show adds the dialog in a transaction committed with state loss allowed.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.QRObject;
import com.ixvovia.mobile.app.warehouse.utils.EncryptAESHelper;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRSignatureDialog extends DialogFragment {
    private static String TAG = "QRSignatureDialog";
    /**
     * The three fields below are set only by newInstance and read once, when the view is built.
     */
    private long timestamp;
    private Location location;
    private int user_id;

    public static QRSignatureDialog newInstance(Location location, long timestamp, int user_id) {
        QRSignatureDialog frag = new QRSignatureDialog();
        frag.timestamp = timestamp;
        frag.location = location;
        frag.user_id = user_id;
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The transaction is committed allowing state loss, so showing the dialog after the host
        // saved its state does not throw. Any IllegalStateException is logged, and in that case
        // the dialog is not shown.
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
        View view = inflater.inflate(R.layout.dialog_show_qr_signature, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        // location must be non-null here, because its coordinates are read directly.
        QRObject qrObject = new QRObject(this.timestamp, location.getLatitude(), location.getLongitude(), user_id);
        QRCodeWriter writer = new QRCodeWriter();
        Gson gson = new Gson();
        String qrString = gson.toJson(qrObject);
        // If encryption throws, qrString still holds the plain JSON, and that text is what gets
        // encoded.
        try {
            qrString = EncryptAESHelper.encrypt(qrString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BitMatrix bitMatrix = null;
        try {
            // 350 by 350 is the requested output size in pixels, and the bitmap below takes the
            // matrix's actual width and height.
            bitMatrix = writer.encode(qrString, BarcodeFormat.QR_CODE, 350, 350);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Each set module becomes a black pixel and each unset one a white pixel. RGB_565 has no
        // alpha channel, which is enough for two colors.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            Log.e("Print Photo error", "the file isn't exists");
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
