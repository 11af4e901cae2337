/*
 * The setters only store their values in this stub and nothing reads them, unlike the AWS SDK
 * class, whose settings the clients built from it use for their timeouts and retries.
 */
package com.amazonaws;

/** Stand-in for the AWS SDK's client settings: holds the values UtilS3 sets; nothing reads them offline. */
public class ClientConfiguration {
    private int socketTimeout;
    private int connectionTimeout;
    private int maxErrorRetry;

    public void setSocketTimeout(int socketTimeout) { this.socketTimeout = socketTimeout; }

    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }

    public void setMaxErrorRetry(int maxErrorRetry) { this.maxErrorRetry = maxErrorRetry; }
}
