/*
 * Holds one upload's state in memory, which only updateState, updateProgress and fail change, each
 * calling any set listener at once; the SDK class instead reloads its state from a transfer
 * database.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the AWS Mobile SDK transfer record: one upload made by the local TransferUtility stand-in. */
public class TransferObserver {
    private final int id;
    private final String bucket;
    private final String key;
    private final String absoluteFilePath;
    private long bytesTotal;
    private long bytesTransferred;
    private TransferState state = TransferState.WAITING;
    private TransferListener listener;

    TransferObserver(int id, String bucket, String key, String absoluteFilePath, long bytesTotal) {
        this.id = id;
        this.bucket = bucket;
        this.key = key;
        this.absoluteFilePath = absoluteFilePath;
        this.bytesTotal = bytesTotal;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public void cleanTransferListener() {
        listener = null;
    }

    public int getId() { return id; }

    public String getBucket() { return bucket; }

    public String getKey() { return key; }

    public String getAbsoluteFilePath() { return absoluteFilePath; }

    public long getBytesTotal() { return bytesTotal; }

    public long getBytesTransferred() { return bytesTransferred; }

    public TransferState getState() { return state; }

    void updateState(TransferState newState) {
        state = newState;
        if (listener != null) listener.onStateChanged(id, newState);
    }

    void updateProgress(long transferred, long total) {
        bytesTransferred = transferred;
        bytesTotal = total;
        if (listener != null) listener.onProgressChanged(id, transferred, total);
    }

    void fail(Exception ex) {
        if (listener != null) listener.onError(id, ex);
        updateState(TransferState.FAILED);
    }
}
