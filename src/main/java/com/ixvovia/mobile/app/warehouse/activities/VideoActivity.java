/*
 * Has no layout of its own. It checks camera and storage permissions, launches the system video
 * capture app writing into a file in the vehicle's dated checklist folder, and uploads a non-empty
 * result to S3 under the checklist path. Only a COMPLETED upload returns RESULT_OK with the file
 * name. A denied permission, a missing capture app, an empty or cancelled recording, or an upload
 * error ends with RESULT_CANCELED, deleting the local file where one was made. currentVideoPath
 * links recordVideo to onActivityResult and survives recreation through the saved state.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;

import java.io.File;
import java.util.Calendar;

/**
 * Records a video with the camera app into the vehicle's checklist folder, uploads it to S3 and
 * returns its file name in the "video" extra.
 */
public class VideoActivity extends AppCompatActivity {
    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * Separates the capture result from the permission result.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1;
    private static final int REQUEST_PERMISSIONS = 2;
    private int vehicle_id;
    /**
     * Absolute path of the file the capture app writes to.
     */
    private String currentVideoPath;
    private CustomProgressDialog customProgressDialog;
    /**
     * Kept so that onDestroy can detach the transfer listener.
     */
    private TransferObserver uploadObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the launching intent to carry extras with vehicle_id.
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        customProgressDialog = new CustomProgressDialog();
        // Returning here avoids starting a second recording on recreation.
        if (savedInstanceState != null) {
            // Recreated while the camera app was open: its result is still to come.
            currentVideoPath = savedInstanceState.getString("video_path");
            return;
        }
        // Both permissions are needed, and if either is missing both are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        } else {
            recordVideo();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onActivityResult can still find the file after the activity is recreated.
        outState.putString("video_path", currentVideoPath);
    }

    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // With no app to handle video capture, the activity cancels immediately.
        if (takeVideoIntent.resolveActivity(getPackageManager()) == null) {
            cancel();
            return;
        }
        String date = DateUtils.formatDateyyyyMMdd(Calendar.getInstance().getTime());
        // The folder depends on the vehicle id and today's date and is created if it is missing.
        File dir = IxvoviaFileUtils.getLocalImagesDirForChecklists(vehicle_id, date);
        if (!dir.exists())
            dir.mkdirs();
        // The file is named video, then a timestamp, then .mp4.
        File videoFile = new File(dir, "video" + DateUtils.getFormatedDateForImages(this) + ".mp4");
        currentVideoPath = videoFile.getAbsolutePath();
        // Wraps the file in a FileProvider content URI; getUriForFile throws
        // IllegalArgumentException if no provider with this authority is configured for the path.
        Uri videoURI = FileProvider.getUriForFile(this,
                "com.ixvovia.mobile.app.warehouse_prod.provider",
                videoFile);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        // Lets the capture app write through the content URI.
        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS)
            return;
        // If any permission is denied, a notice is shown and the activity cancels.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
                cancel();
                return;
            }
        }
        // An empty result array, from an interrupted request, cancels instead of recording.
        if (grantResults.length > 0)
            recordVideo();
        else
            cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO_CAPTURE)
            return;
        File videoFile = currentVideoPath != null ? new File(currentVideoPath) : null;
        // File.length() is 0 for a missing file, so a capture that wrote nothing fails here even
        // with RESULT_OK.
        if (resultCode == RESULT_OK && videoFile != null && videoFile.length() > 0) {
            saveVideoToAws(videoFile);
        } else {
            // Removes any file left by a cancelled or empty capture.
            if (videoFile != null && videoFile.exists())
                videoFile.delete();
            cancel();
        }
    }

    private void saveVideoToAws(final File file) {
        final String fileName = file.getName();
        // The key is the vehicle's checklist prefix plus the file name, and the same name is
        // returned to the caller.
        String key = IxvoviaFileUtils.getChecklistsImagesPath(vehicle_id) + fileName;
        Log.i(TAG, "saveVideoToAws: " + key);
        // Starts the SDK's TransferService before the upload begins.
        startService(new Intent(this, TransferService.class));
        showProgressDialog();
        // The bucket name comes from resources.
        uploadObserver = new UtilS3(this).getTransferUtility().upload(getString(R.string.s3_bucket), key, file);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is handled; other states are ignored, so the progress dialog
                // stays up.
                if (state == TransferState.COMPLETED) {
                    dismissProgressDialog();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("video", fileName);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Progress is only logged.
                Log.i(TAG, "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal);
            }

            @Override
            public void onError(int id, Exception ex) {
                dismissProgressDialog();
                Toast.makeText(getApplicationContext(), getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
                // After an error the local file is removed and the caller gets no file name.
                if (file.exists())
                    file.delete();
                cancel();
            }
        });
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showProgressDialog() {
        // Showing can throw once the state is saved; the exception is logged and the upload goes
        // on without the dialog.
        try {
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {
            // Allows state loss because transfer callbacks can arrive after onSaveInstanceState.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so that transfer events after destruction no longer reach this
        // activity.
        if (uploadObserver != null)
            uploadObserver.cleanTransferListener();
        super.onDestroy();
    }
}
