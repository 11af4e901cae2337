/*
 * Receives barcode broadcasts, optionally normalizes the scanned text, and hands the result to a
 * listener. onReceive reads the "data" extra from the intent. When the receiver was built with
 * shouldResize, it first cuts the code to a window chosen by its length with resizeCode, then
 * strips leading zeros with trimLeadingZeros. The result, which may be empty, goes to
 * finishScanner. The listener and the flag are fixed at construction.
 */
package com.ixvovia.mobile.app.warehouse.CxpBarCode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataEditing extends BroadcastReceiver
{
    private static final String TAG = "DataEditing";
    public static final String ACTION_BARCODE_DATA = "action.ixvovia.BARCODE_DATA";
    private OnfinishScannerListener onfinishScannerListener;
    private boolean shouldResize;

    public DataEditing(OnfinishScannerListener onfinishScannerListener, boolean shouldResize) {
        this.onfinishScannerListener = onfinishScannerListener;
        this.shouldResize = shouldResize;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra("data");

        // Trimming runs after resizing, so only zeros at the front of the kept window are removed.
        if (shouldResize) {
            data = resizeCode(data);
            data = trimLeadingZeros(data);
        }

        onfinishScannerListener.finishScanner(data);
    }

    public interface OnfinishScannerListener
    {
        void finishScanner(String data);
    }

    /**
     * Integer.parseInt decides the answer, so values with non-digit characters, or values outside
     * the int range, are reported as not numbers.
     */
    public boolean isNumber(String val) {

        try {
            int intData = Integer.parseInt(val);
            Log.i(TAG, intData + " is a number");
            return true;
        } catch (NumberFormatException nfe) {
            Log.i(TAG, val + " is not a number");
            return false;
        }
    }

    /**
     * Lengths 20 to 23 drop a leading prefix and the last character, always keeping 12 characters;
     * a 23-character code keeps indices 10 to 21. Codes of 10 or 12 characters pass unchanged, and
     * any other length yields an empty string.
     */
    public static String resizeCode(String code) {
//        {length->23, 10-22}
//        {length->22, 9-21}
//        {length->21, 8-20}
//        {length->20, 7-19}
        String newCode = "";
        if (code.length() == 23) {
            newCode = code.substring(10, 22);
        }
        if (code.length() == 22) {
            newCode = code.substring(9, 21);
        }
        if (code.length() == 21) {
            newCode = code.substring(8, 20);
        }
        if (code.length() == 20) {
            newCode = code.substring(7, 19);
        }
        if (code.length() == 10) {
            newCode = code;
        }
        if (code.length() == 12) {
            newCode = code;
        }
        Log.i("TAG", "resizeCode: " + newCode);
        return newCode;
    }


    /**
     * Returns the input from its first non-zero character, so "000123" becomes "123"; an all-zero
     * or empty input gives an empty string.
     */
    public static String trimLeadingZeros(String input) {
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) != '0') {
                return input.substring(i);
            }
        }
        return "";
    }

}
