package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * Stand-in for the AWS Mobile SDK's AWSMobileClient, as UtilS3 calls it. The cloud identity service
 * can't be reached here, so initialising does nothing and the configuration and credentials are empty.
 */
public class AWSMobileClient implements AWSCredentialsProvider {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();
    private final AWSConfiguration configuration = new AWSConfiguration();

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public InitializeBuilder initialize(Context context) {
        return new InitializeBuilder();
    }

    public AWSConfiguration getConfiguration() {
        return configuration;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return this;
    }

    public static class InitializeBuilder {
        /**
         * execute() does nothing here, whereas the SDK's builder loads awsconfiguration.json and
         * sets up the client's credentials.
         */
        public void execute() {
        }
    }
}
