/*
 * Lets the signed-in user draw a signature, shows the one already stored for the organization, and
 * registers a new one. On accept, the drawing is written as a JPEG into a local folder keyed by
 * user and date, uploaded to an S3 bucket through TransferUtility, and, once upload progress
 * reaches 100 percent, a PUT call tells the API the signature is registered. The hasSignature flag
 * is set by the drawing view's start callback and cleared by the erase control, and it decides
 * whether accept uploads or simply closes. The progress dialog is shown when the upload starts and
 * dismissed by whichever upload or API callback ends the flow.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.DrawingView;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements DrawingOperations so the drawing view, given this activity through setListener, can
 * report when a stroke begins.
 */
public class RegisterSignatureActivity extends AppCompatActivity implements DrawingView.DrawingOperations {
    private DrawingView dv;
    private CustomProgressDialog customProgressDialog;
    private TransferUtility transferUtility;
    private TransferObserver observer;
    /**
     * Guards the PUT call so it is made at most once per upload even if progress reports 100
     * percent repeatedly; saveImageToAws resets it before each upload.
     */
    private boolean is_uploaded = false;
    private View layoutCurrentSignature;
    private ImageView imageViewSignature;
    private Button buttonAccept;
    private Toolbar mToolbar;
    private TextView mTextViewName;
    /**
     * False by default and after erasing, so pressing accept without drawing just finishes, with
     * no upload and no RESULT_OK.
     */
    private boolean hasSignature;
    private View viewErase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_signature);
        // A VmPolicy built with no detections replaces the process-wide VM policy, so no VM policy
        // checks are active afterwards.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        bindViews();

        // String.format renders a null full name as the text "null".
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));

        viewErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.clean();
                hasSignature = false;
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSignature) {
                    sendSignatureToS3();
                } else {
                    finish();
                }
            }
        });

        // The request is asynchronous and its answer is not awaited, so the screen keeps loading;
        // createTemporaryFile checks the permission again when the file is actually written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
        }

        // Runs whether or not storage permission is granted, since it only reads over the network.
        getSignature();

        setIxvoviaActionBar();
    }

    private void getSignature() {
        // On a successful response with a body, the current-signature layout is revealed and the
        // bytes are decoded into the image view; a failure or an empty body leaves the layout as
        // the XML sets it.
        Call<ResponseBody> call = ApiUtils.obtenerCliente(this, true).getSignature(PreferenceUtils.getOrganizationId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    layoutCurrentSignature.setVisibility(View.VISIBLE);
                    Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                    imageViewSignature.setImageBitmap(bmp);
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume because TransferUtility runs its uploads through this service.
        this.startService(new Intent(this, TransferService.class));
    }

    private void bindViews() {
        customProgressDialog = new CustomProgressDialog();
        dv = findViewById(R.id.drawing);
        layoutCurrentSignature = findViewById(R.id.layoutCurrentSignature);
        viewErase = findViewById(R.id.viewErase);
        buttonAccept = findViewById(R.id.buttonAccept);
        mTextViewName = findViewById(R.id.mTextViewName);
        // Created here, before any upload, because saveImageToAws uses this instance without
        // checking it.
        this.transferUtility = new UtilS3(this).getTransferUtility();
        dv.setListener(this);
        mToolbar = findViewById(R.id.toolbar);
        imageViewSignature = findViewById(R.id.imageViewSignature);
    }

    private void setIxvoviaActionBar() {
        //Seteamos la toolbar que creamos al Action Bar
        setSupportActionBar(mToolbar);
        //Habilitamos el back en el toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void drawingStart() {
        hasSignature = true;
    }

    public void sendSignatureToS3() {
        // Bitmap to local file to upload; a null file means the write failed, and no upload
        // starts.
        File imagePath = saveSignature(dv.getBitmapFromDrawer());
        if (imagePath != null) {
            saveImageToAws(imagePath);
        } else {
            Toast.makeText(this, "Error al guardar la imagen en su dispositivo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses at JPEG quality 90. Any exception is caught and turned into null, including the
     * NullPointerException that FileOutputStream throws when createTemporaryFile returned null for
     * missing permission.
     */
    public File saveSignature(Bitmap bmp) {
        try {
            String fileName = "signature";
            String fileExtension = ".jpg";
            File imagePath = createTemporaryFile(fileName, fileExtension);
            FileOutputStream fOut = new FileOutputStream(imagePath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the path as the signature directory for the stored user id and today's date, plus the
     * part, a formatted date stamp and the extension. A non-numeric stored user id makes parseInt
     * throw, which saveSignature catches.
     */
    public File createTemporaryFile(String part, String ext) throws Exception {

        File localImagesDir;
        int userId;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            String dateFormated = DateUtils.formatDateddMMyyyy(date);
            userId = Integer.parseInt(PreferenceUtils.getUserId());
            localImagesDir = IxvoviaFileUtils.getLocalImagesDirSignature(userId, dateFormated);

            if (!localImagesDir.exists()) {
                // The mkdirs result is ignored; if the folder cannot be made, opening the stream
                // fails later and saveSignature returns null.
                localImagesDir.mkdirs();
            }

            String name = part;

            //AGREGAMOS LA FECHA FORMATEADA AL NOMBRE DEL ARCHIVO
            name = name + DateUtils.getFormatedDateForImages(this);

            return new File(localImagesDir, name + ext);
        } else {
            // Without the permission the user is asked again and null is returned, so this accept
            // attempt ends with the local-save error toast.
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
        }
        return null;
    }

    public void saveImageToAws(File imagePath) {
        is_uploaded = false;

        String nombre_foto = "signature";
        // The object name is rebuilt from a fresh call to getFormatedDateForImages rather than
        // taken from the local file's name.
        nombre_foto = nombre_foto + DateUtils.getFormatedDateForImages(this) + ".jpg";

        File file;

        final String baseUrlAwsImgPath = IxvoviaFileUtils.getImagesPathSignature(Integer.parseInt(PreferenceUtils.getUserId()));

        // Object key is the user's signature prefix followed by the name, and it goes into the
        // same bucket named by the s3_bucket string resource.
        String fullImageUrl = baseUrlAwsImgPath + nombre_foto;
        file = new File(Uri.fromFile(imagePath).getPath());
        Log.i("TAG", "saveImageToAws: " + fullImageUrl);

        // The upload starts at once; the observer is kept in a field while the listener is
        // attached.
        observer = transferUtility.upload(getString(R.string.s3_bucket), fullImageUrl, file);

        customProgressDialog.show(getSupportFragmentManager(), "progress");

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                // The float cast avoids integer division: 512 of 2048 bytes gives 0.25 times 100,
                // so 25, whereas long division would give 0 until the end.
                int percentDone = (int) ((bytesCurrent / (float) bytesTotal) * 100);
                String text = "ID: " + id +
                    " bytesCurrent: " + bytesCurrent +
                    " bytesTotal: " + bytesTotal +
                    " percentDone: %" + percentDone;

                Log.i("TAG", text);

                // Completion is detected from progress alone; onStateChanged is left empty, so a
                // COMPLETED state by itself triggers nothing.
                if (percentDone == 100 && !is_uploaded) {
                    // Registrar finalización de Upload
                    callApiPutSignature();
                    is_uploaded = true;
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // The dialog is closed and is_uploaded stays false, so a later accept can retry
                // the whole flow.
                Log.i("TAG", "onError: " + ex.getLocalizedMessage());
                dismissCustomDialog();
                Toast.makeText(RegisterSignatureActivity.this, "Error al enviar la información a nuestros servidores", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void callApiPutSignature() {
        // Sends only the organization id; the image itself already went to S3.
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).putSignature(PreferenceUtils.getOrganizationId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed first so the dialog closes on both success and error responses.
                dismissCustomDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(RegisterSignatureActivity.this, "Firma registrada con exito", Toast.LENGTH_SHORT).show();
                    exitActivity();
                } else {
                    // Falls back to text such as "Error 500", replaced by the JSON body's
                    // "message" field when that parses.
                    String message = "Error " + response.code();
                    try {
                        message = new JSONObject(response.errorBody().string()).getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(RegisterSignatureActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissCustomDialog();
                Toast.makeText(RegisterSignatureActivity.this, "Error al enviar la información a nuestros servidores", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void exitActivity() {
        // RESULT_OK is set only after the API confirms the registration.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void dismissCustomDialog() {
        // Checks isAdded before dismissing, so a callback that arrives when the dialog is not
        // attached does nothing.
        if (customProgressDialog.isAdded()) {
            customProgressDialog.dismissDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back; super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
