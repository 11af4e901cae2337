/*
 * Starting this stub does nothing, unlike the SDK's transfer service.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for the AWS Mobile SDK transfer service: screens start it, but the local uploads don't need it. */
public class TransferService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
