package com.amazonaws.mobile.config;

/** Stand-in for the AWS Mobile SDK configuration (awsconfiguration.json); the local S3 stand-in needs none. */
public class AWSConfiguration {
}
