package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the AWS Mobile SDK transfer listener; TransferUtility calls it on the main thread. */
public interface TransferListener {
    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
