/*
 * Shows a MessageDialogFragment with a title and message through the given FragmentManager, under
 * the fixed tag "msg".
 */
package com.ixvovia.mobile.app.warehouse.utils;

import androidx.fragment.app.FragmentManager;

import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;

public class MessageDialogHelper {

    public static void showDialog(String title, String message,FragmentManager fragmentManager) {
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(title, message, true, null);
        fragment.show(fragmentManager, "msg");
    }

}
