/*
 * Shows one vehicle's reception results in two tabs, one fragment for accepted orders and one for
 * rejected orders. Both fragments receive the activity's full intent extras as their arguments.
 * While the activity is resumed, a `DataEditing` broadcast receiver delivers hardware scans to
 * `finishScanner`. `finishScanner` sends each code to the `validateCode` of whichever tab is
 * showing.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.Fragments.ReceptionItemApprovedFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.ReceptionItemRejectedFragment;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.adapters.ViewPagerAdapter;
import com.ixvovia.mobile.app.warehouse.model.IxvoviaPickup;
import com.ixvovia.mobile.app.warehouse.model.Order;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Requires the "name" and "vehicle_code" extras for the header. It also reads "vehicle_id" and the
 * "orders" parcelable list.
 */
public class ReceptionItemsActivity extends AppCompatActivity implements
        DataEditing.OnfinishScannerListener{


    private ArrayList<IxvoviaPickup> pickupsList = new ArrayList<>();
    private ArrayList<Order> orderList;

    private String name;
    private int vehicle_id;
    private String vehicle_code;


    private Toolbar mToolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TextView textViewDetails;
    private TextView textViewTitle;

    private ReceptionItemApprovedFragment itemApprovedFragment;
    private ReceptionItemRejectedFragment itemRejectedFragment;


    private DataEditing dataEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_items);

        // `getExtras()` is read directly, so a launching intent without extras fails here.
        name = getIntent().getExtras().getString("name");
        vehicle_id =  getIntent().getExtras().getInt("vehicle_id");
        vehicle_code = getIntent().getExtras().getString("vehicle_code");
        orderList = getIntent().getParcelableArrayListExtra("orders");


        bindViews();
        setUpViewPager();
        setIxvoviaActionBar();
    }

    private void bindViews(){

        mToolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        textViewDetails = findViewById(R.id.textViewDetails);

        textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(name);

        // The vehicle code appears on a line below its label in the details header.
        String details = "Vehículo: " + "\n" + vehicle_code;

        textViewDetails.setText(details);
    }

    private void setIxvoviaActionBar(){

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    private void setUpViewPager(){

        // Each fragment gets the same `Bundle` object, so both read the same vehicle and order
        // extras.
        Bundle bundle = getIntent().getExtras();

        itemApprovedFragment = new ReceptionItemApprovedFragment();
        itemRejectedFragment = new ReceptionItemRejectedFragment();

        itemApprovedFragment.setArguments(bundle);
        itemRejectedFragment.setArguments(bundle);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The order of `AddFragment` calls fixes tab index 0 as accepted and index 1 as rejected,
        // which `finishScanner` relies on.
        viewPagerAdapter.AddFragment(itemApprovedFragment, "Ordenes Aceptadas");
        viewPagerAdapter.AddFragment(itemRejectedFragment, "Ordenes Rechazadas");

        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:

                onBackPressed();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered on resume and unregistered on pause, so scans arrive only
        // while this screen is in the foreground.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterScanner();
    }

    private void registerScanner(){

        if(dataEditing == null) {

            dataEditing = new DataEditing(this, false);
        }
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner(){

        if(dataEditing != null)

            unregisterReceiver(dataEditing);
    }


    @Override
    public void finishScanner(String code) {

        // Scanned codes go to the fragment of the currently visible tab
        if(viewPager != null){

            // Index 0 is the accepted tab; any other index goes to the rejected fragment.
            if(viewPager.getCurrentItem() == 0){

                itemApprovedFragment.validateCode(code);

            } else {

                itemRejectedFragment.validateCode(code);
            }

        }

    }
}
