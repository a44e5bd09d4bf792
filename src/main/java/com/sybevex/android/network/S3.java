/*
 * Uploads files to S3 as publicly readable objects and turns each upload into a Bolts Task that
 * resolves to the object key. One S3 client and one TransferUtility are built lazily in static
 * fields on first use and shared by every later upload. `upload` starts the transfer, then wires
 * its listener to two places: ProgressManager for progress and notifications, and the task
 * completion source for the outcome. It also registers the caller's cancellation token so that
 * cancelling it cancels the transfer by its id.
 */
package com.sybevex.android.network;

import android.content.Context;
import android.util.Log;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.sybevex.android.BuildConfig;
import com.sybevex.android.extra.ProgressManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class S3 {
    /**
     * Built once by getS3Client and reused for every upload; the TransferUtility below wraps this
     * same instance.
     */
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;
    private static final String TAG = "S3_UPLOAD";

    private static Map<String, Integer> transferMap = new HashMap<>();

    /**
     * On the first call this builds the client; every later call returns the cached one and
     * ignores its context. The credentials provider gets the application context rather than the
     * caller's context.
     */
    private static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            ClientConfiguration config = new ClientConfiguration();
            // Socket timeout of 1000 * 60 = 60000 milliseconds.
            config.setSocketTimeout(1000 * 60);
            config.setSignerOverride("AWSS3V4SignerType");

            CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "YOUR_COGNITO_IDENTITY_POOL_ID",
                    Regions.EU_CENTRAL_1);

            s3Client = new AmazonS3Client(provider, Region.getRegion(Regions.EU_CENTRAL_1), config);
            // When the build defines an endpoint, requests go there instead of the regional
            // default. Path-style access keeps the bucket name in the URL path rather than in the
            // host name.
            if (BuildConfig.S3_ENDPOINT != null) {
                s3Client.setEndpoint(BuildConfig.S3_ENDPOINT);
            }
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }

    private static TransferUtility getTransferUtility(Context context) {
        // Obtains the network-loss handler singleton with the given context on every call, before
        // the utility is built or returned.
        TransferNetworkLossHandler.getInstance(context);
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                    .s3Client(getS3Client(context))
                    .context(context)
                    .build();
        }
        return transferUtility;
    }

    /**
     * Returns at once. The task is settled only by the listener: the result is `name` on
     * COMPLETED, cancellation on CANCELED, and an error on FAILED or onError. Progress is reported
     * against operationId, and the notification is refreshed for requestId.
     */
    public static Task<String> upload(final Context context,
                                      final String name,
                                      File file,
                                      final String requestId,
                                      final String operationId,
                                      CancellationToken cancellationToken) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();

        TransferObserver transferObserver = getTransferUtility(context).upload(
                "sybevex-frankfurt-images",
                name,
                file,
                new ObjectMetadata(),
                CannedAccessControlList.PublicRead
        );

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "onStateChanged: for id: " + id + " state: " + state.name());
                if (state == TransferState.COMPLETED) {
                    Log.d(TAG, "upload: name: " + name);
                    // Progress is set to 1.0 before the result, so the notification shows
                    // completion even if the last progress callback reported less.
                    ProgressManager.sharedInstance.updateOperationProgress(operationId, 1.0);
                    ProgressManager.sharedInstance.updateNotificationForRequest(context, requestId);
                    taskCompletionSource.setResult(name);
                } else if (state == TransferState.CANCELED) {
                    taskCompletionSource.setCancelled();
                } else if (state == TransferState.FAILED) {
                    // trySetError leaves the task unchanged if it was already completed, for
                    // example when both FAILED and onError arrive for one transfer.
                    taskCompletionSource.trySetError(new UploadFailedException(id));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Both divisions by 100.0 cancel out, leaving the fraction done as a double: 250
                // of 1000 bytes gives 2.5 / 10.0 = 0.25.
                double progress = (bytesCurrent / 100.0) / (bytesTotal / 100.0);
                ProgressManager.sharedInstance.updateOperationProgress(operationId, progress);
                ProgressManager.sharedInstance.updateNotificationForRequest(context, requestId);
                Log.d(TAG, "onProgressChanged: For id: " + id + " " + bytesCurrent + "/" + bytesTotal + " progress: " + progress);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d(TAG, "onError: Called for id: " + id);
                taskCompletionSource.trySetError(ex);
            }
        });

        // The id is captured for the cancel callback. Cancelling the token only asks the utility
        // to cancel this transfer; the task changes state when the listener then reports it.
        final int uploadId = transferObserver.getId();
        cancellationToken.register(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: CANCELLING REQUEST: " + uploadId);
                getTransferUtility(context).cancel(uploadId);
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * Error used for a FAILED transfer; it carries that transfer's id.
     */
    private static class UploadFailedException extends Exception {
        private final int id;

        UploadFailedException(int id) {
            this.id = id;
        }
    }
}
