/*
 * Shows every upload transfer known to the S3 TransferUtility. Each onResume rebuilds transferList
 * from getTransfersWithType(UPLOAD), with UtilS3.fillMap filling one row map per transfer. The
 * SimpleAdapter binds the map keys fileName, bytes, percentage and state to the row's text views.
 * The list is a snapshot that changes only when the activity resumes.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the app's S3 upload transfers with their file, bytes, percentage and state.
 */
public class UploadActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private ListView listView;
    private UtilS3 utilS3;
    /**
     * The adapter holds this list itself, so it must be cleared and refilled in place, never
     * replaced.
     */
    private final ArrayList<Map<String, Object>> transferList = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        mToolbar = findViewById(R.id.toolbar);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        TextView mTextViewName = findViewById(R.id.mTextViewName);
        listView = findViewById(R.id.listView);
        // This view appears whenever there are no upload transfers.
        listView.setEmptyView(findViewById(R.id.textViewEmpty));
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        textViewTitle.setText("Subida de archivos");
        utilS3 = new UtilS3(this);
        // The keys in the from array map, position by position, to the view ids in the to array.
        adapter = new SimpleAdapter(this, transferList, R.layout.list_upload_item,
                new String[]{"fileName", "bytes", "percentage", "state"},
                new int[]{R.id.textViewFileName, R.id.textViewBytes, R.id.textViewPercentage, R.id.textViewState});
        listView.setAdapter(adapter);
        setIxvoviaActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes returning to the screen show current transfer states.
        loadTransfers();
    }

    private void loadTransfers() {
        // Cleared first so that resuming does not duplicate rows.
        transferList.clear();
        List<TransferObserver> observers = utilS3.getTransferUtility().getTransfersWithType(TransferType.UPLOAD);
        for (TransferObserver observer : observers) {
            Map<String, Object> map = new HashMap<>();
            String path = observer.getAbsoluteFilePath();
            // The displayed name is the last path segment, and a transfer without a path gets an
            // empty name.
            utilS3.fillMap(map, observer, false, path != null ? new File(path).getName() : "");
            transferList.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
