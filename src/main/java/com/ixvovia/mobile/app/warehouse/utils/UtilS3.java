/*
 * Wraps the AWS mobile client to hand out one S3 client and one TransferUtility per instance, and
 * turns a transfer's state into display values. The constructor initializes the shared
 * AWSMobileClient, whose credentials provider and configuration the builders use. The three
 * TransferUtility getters share one cached field, so whichever runs first fixes the S3 client
 * behind it, and later calls to any of them return that same object.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.Map;

public class UtilS3 {

    private Context mContext;
    private AmazonS3Client amazonS3Client;
    private TransferUtility transferUtility;
    private final AWSMobileClient awsMobileClient;

    public UtilS3(Context mContext){
        this.mContext = mContext;
        this.awsMobileClient = AWSMobileClient.getInstance();

        awsMobileClient.initialize(mContext).execute();
    }

    public TransferUtility getTransferUtility(){
        if(transferUtility == null){
            transferUtility = TransferUtility.builder()
                    .context(mContext)
                    .awsConfiguration(awsMobileClient.getConfiguration())
                    .s3Client(getS3Client())
                    .build();
        }
        return transferUtility;
    }

    public TransferUtility getDefaultTransferUtility() {
        if(transferUtility == null){
            // If this runs before getS3Client, it stores a client with default settings, and
            // getS3Client then returns that client without the longer timeouts and extra retries.
            amazonS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider());
            transferUtility = TransferUtility.builder()
                    .context(mContext)
                    .awsConfiguration(awsMobileClient.getConfiguration())
                    .s3Client(amazonS3Client)
                    .build();
        }
        return transferUtility;
    }

    public AmazonS3Client getS3Client(){
        if(amazonS3Client == null){
            // Socket and connection timeouts are 40000 ms each, with up to 6 retries per failed
            // request.
            ClientConfiguration config = new ClientConfiguration();
            config.setSocketTimeout(40000);
            config.setConnectionTimeout(40000);
            config.setMaxErrorRetry(6);
            amazonS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider(), config);
        }
        return amazonS3Client;
    }

    @Deprecated
    public TransferUtility getTransferUtilityDeprecated() {
        if(transferUtility == null){
            transferUtility =  new TransferUtility(getS3Client(), mContext.getApplicationContext());
        }

        return transferUtility;
    }

    public void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked, String fileName) {
        int progress;
        if (TransferState.WAITING.equals(observer.getState())
                || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
                || TransferState.IN_PROGRESS.equals(observer.getState())
                || TransferState.FAILED.equals(observer.getState())
                || TransferState.COMPLETED.equals(observer.getState())) {
            // Only these states get a real percentage, e.g. 512000 of 1024000 bytes gives 50; any
            // other state shows 0. With a zero total the division gives NaN, cast to 0, when
            // nothing was sent, and Integer.MAX_VALUE otherwise.
            progress = (int) (observer.getBytesTransferred() * 100.0 / observer.getBytesTotal());
        } else {
            progress = 0;
        }

        String bytesTransferred = getBytesString(observer.getBytesTransferred());
        // A transfer at 100% that has not reached COMPLETED, such as a failed one whose bytes all
        // counted, is shown as 0% with "0.00 KB" sent.
        if (!observer.getState().equals(TransferState.COMPLETED) && progress == 100) {
            bytesTransferred = "0.00 KB";
            progress = 0;
        }

        // The circleProgress value is true only while the transfer waits or runs, not once it has
        // failed or completed.
        boolean enableShowProgress = TransferState.WAITING.equals(observer.getState())
                || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
                || TransferState.IN_PROGRESS.equals(observer.getState());

        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", fileName);
        map.put("progress", progress);
        map.put("bytes", bytesTransferred + "/" + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
        map.put("circleProgress", enableShowProgress);
        map.put("filePath", observer.getAbsoluteFilePath());
    }

    /**
     * Divides by 1024 before the first check, so the smallest unit is KB, and stops at the first
     * unit where the value is under 512. For example, 300 bytes gives 0.29 KB and 1048576 bytes
     * gives 1.00 MB, while 512 TB or more gives an empty string. String.format uses the default
     * locale, so the decimal mark may be a comma.
     */
    public String getBytesString(long bytes) {
        String[] quantifiers = new String[]{
                "KB", "MB", "GB", "TB"
        };
        double speedNum = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
                return String.format("%.2f", speedNum) + " " + quantifiers[i];
            }
        }
        return "";
    }



}
