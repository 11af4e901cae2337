package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;

/** Stand-in for the AWS S3 client: only handed to TransferUtility, which stores uploads in a local folder. */
public class AmazonS3Client {
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this(credentialsProvider, new ClientConfiguration());
    }

    /**
     * The credentials and configuration are ignored, and this client never makes a request.
     */
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
    }
}
