package com.amazonaws.auth;

/** Stand-in for the AWS SDK's credentials provider type; the local S3 stand-in needs no credentials. */
public interface AWSCredentialsProvider {
}
