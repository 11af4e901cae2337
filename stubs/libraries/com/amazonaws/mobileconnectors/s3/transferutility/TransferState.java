package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the AWS Mobile SDK transfer states that the app reads. */
public enum TransferState {
    /**
     * A subset of the SDK's states.
     */
    WAITING, WAITING_FOR_NETWORK, IN_PROGRESS, COMPLETED, FAILED
}
