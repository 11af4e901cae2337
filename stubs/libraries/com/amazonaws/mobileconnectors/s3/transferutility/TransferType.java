package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the AWS Mobile SDK transfer types; only uploads are made here. */
public enum TransferType {
    /**
     * The SDK also has DOWNLOAD and ANY.
     */
    UPLOAD
}
