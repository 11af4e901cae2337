package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AWS Mobile SDK TransferUtility. S3 can't be reached here, so an upload copies the
 * file's bytes to localBucketDir(bucket)/key (the backend stand-in reads the same folder) and reports
 * progress and the final state to the observer's listener on the main thread. Transfers are kept in
 * memory for the whole process.
 */
public class TransferUtility {
    private static final List<TransferObserver> TRANSFERS = new ArrayList<>();

    /**
     * Both arguments are ignored, since nothing is sent to S3.
     */
    public TransferUtility(AmazonS3Client s3, Context context) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The local bucket folder: system property "s3.stub.dir" (default java.io.tmpdir/s3-stub) plus the bucket. */
    public static File localBucketDir(String bucket) {
        String dir = System.getProperty("s3.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "s3-stub").getPath());
        return new File(dir, bucket);
    }

    public TransferObserver upload(String bucket, String key, File file) {
        final TransferObserver observer;
        synchronized (TRANSFERS) {
            observer = new TransferObserver(TRANSFERS.size() + 1, bucket, key, file.getAbsolutePath(), file.length());
            TRANSFERS.add(observer);
        }
        // Posted, so that the caller attaches its listener before any event is delivered.
        new Handler(Looper.getMainLooper()).post(() -> copy(observer, file, new File(localBucketDir(bucket), key)));
        return observer;
    }

    /**
     * The type is ignored and every upload is returned, unlike the SDK, which filters by type.
     */
    public List<TransferObserver> getTransfersWithType(TransferType type) {
        synchronized (TRANSFERS) {
            return new ArrayList<>(TRANSFERS);
        }
    }

    private static void copy(TransferObserver observer, File source, File target) {
        try (InputStream in = new FileInputStream(source)) {
            long total = source.length();
            observer.updateState(TransferState.IN_PROGRESS);
            target.getParentFile().mkdirs();
            long done = 0;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    observer.updateProgress(done, total);
                }
            }
            if (done == 0) observer.updateProgress(0, 0);
            observer.updateState(TransferState.COMPLETED);
        } catch (IOException e) {
            observer.fail(e);
        }
    }

    public static class Builder {
        private Context context;
        private AmazonS3Client s3Client;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The configuration is ignored here, unlike the SDK builder, which reads settings from it.
         */
        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(s3Client, context);
        }
    }
}
