/*
 * Tracks upload progress per request and mirrors it into a system notification and local
 * broadcasts. A request groups operation IDs via addRequestOperation, each operation reports a
 * fraction through updateOperationProgress, and updateNotificationForRequest sums those fractions
 * into a percentage shown in an ongoing notification. Only requests marked with
 * startDisplayRequest get progress notifications. finalizeNotificationForRequest replaces the same
 * notification, found by a non-negative ID derived from the request string, with a dismissible one
 * and broadcasts UPLOAD_PROGRESS_END. Notification work is routed onto the main thread, and
 * sharedInstance gives one process-wide holder of these maps.
 */
package com.sybevex.android.extra;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sybevex.android.MainActivity;
import com.sybevex.android.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ProgressManager {
    public static final String TAG = "PROGRESS";

    private HashMap<String, Set<String>> requestOperations = new HashMap<>(); // request:operations
    /**
     * Keyed by operation ID alone, so an ID added to two requests contributes its progress to
     * both.
     */
    private HashMap<String,Double> operationProgresses = new HashMap<>();
    private Set<String> displayedRequests = new HashSet<>();

    public static ProgressManager sharedInstance = new ProgressManager();


    /**
     * Progress is read as a fraction of one, since the update step scales each operation by 100;
     * this only stores it, so call updateNotificationForRequest afterwards to refresh the display.
     */
    public void updateOperationProgress(String operationID, double progress){
        operationProgresses.put(operationID, progress);
    }

    public void startDisplayRequest (String requestID) {
        displayedRequests.add(requestID);
    }

    public void endDisplayRequest(String requestID){
        displayedRequests.remove(requestID);
    }

    /**
     * Creates the request's set on first use; adding the same operation twice keeps one entry.
     */
    public void addRequestOperation(String request, String operation){
        Set<String> operations = requestOperations.get(request);
        if (operations == null){
            operations = new HashSet<>();
        }
        operations.add(operation);
        requestOperations.put(request, operations);
    }

    /**
     * Keeps an empty set stored when the last operation goes, creating one for an unknown request,
     * so a later update shows 0 percent instead of skipping the notification.
     */
    public void  removeRequestOperation(String request, String operation) {
        Set<String> operations = requestOperations.get(request);
        if (operations == null) {
            operations = new HashSet<>();
        }
        operations.remove(operation);
        requestOperations.put(request, operations);
    }
    /**
     * Reuses the request's notification ID so the progress notification is replaced rather than
     * joined by a second one.
     */
    private void finalizeNotificationForRequestAction(Context context, String request, String text, boolean success) {
        int requestID = getRequestId(request);

        Intent intent = new Intent(context, MainActivity.class);
        // This extra carries the numeric ID, while the broadcast below carries the original
        // request string.
        intent.putExtra("request", requestID);

        // Using the request ID as the PendingIntent code keeps intents of different requests
        // apart; FLAG_UPDATE_CURRENT refreshes the extras for the same request.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        mBuilder.setContentTitle(text);
        mBuilder.setLargeIcon(getLargeBitmap(context));
        if (success) {
            mBuilder.setSmallIcon(R.drawable.ic_cloud_done_white_24dp);

        } else {
            mBuilder.setSmallIcon(R.drawable.ic_clear_white_24dp);
        }
        mBuilder.setOngoing(false);
        // A zero max with zero progress removes the progress bar from the finished notification.
        mBuilder.setProgress(0, 0, false);
        mBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(requestID, mBuilder.build());

        Notify.notify(context, Notify.UPLOAD_PROGRESS_END,
                KeyValue.create("text", text),
                KeyValue.create("request", request)
                );
    }
    private Bitmap icon;
    /**
     * Decodes and scales the large icon once to the platform's large-icon size, then returns the
     * cached bitmap on later calls.
     */
    private Bitmap getLargeBitmap(Context context){
        if (icon != null) return icon;
        icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_push_icon_large);
        Resources res = context.getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        // The first assignment holds the unscaled decode; this replaces it with the scaled copy
        // that gets cached.
        icon = Bitmap.createScaledBitmap(icon, width, height, false);
        return icon;
    }
    private void updateNotificationForRequestAction(Context context, String request){
        Integer requestID = getRequestId(request);
        Set<String> operations = requestOperations.get(request);

        // Requests not marked for display, or with no operation set, produce neither a
        // notification nor a broadcast.
        if (!displayedRequests.contains(request)) return;
        if (operations == null) return;

        double totalProgress = 0;
        for (String operationID: operations ) {
            Double progress = operationProgresses.get(operationID);
            // Operations with no reported progress count as zero.
            if (progress != null) {
                totalProgress += progress;
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Example: two operations at 0.5 and 1.0 give totalProgress 1.5, max 200, progress 150 and
        // percent 75; an empty set gives 0/0, which the int cast turns into 0.
        int max = 100*operations.size();
        int progress = (int) (totalProgress*100);
        int percent = (int) (((double) progress / max) * 100);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Uploading post");
        String text = percent + "%";
        Log.d(TAG, "updateNotificationForRequestAction: " + text);

        mBuilder.setContentText(text);
        mBuilder.setLargeIcon(getLargeBitmap(context));
        mBuilder.setSmallIcon(R.drawable.ic_cloud_upload_white_24dp);
        mBuilder.setOngoing(true);
        // The bar uses the scaled max and progress, which give the same ratio as the percent text.
        mBuilder.setProgress(max,progress, false);
        mBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(requestID, mBuilder.build());
        Notify.notify(context, Notify.UPLOAD_PROGRESS_UPDATE,
                KeyValue.create("text", text),
                KeyValue.create("progress", percent),
                KeyValue.create("request", request)
                );
    }

    /**
     * Maps a request string to a non-negative int used as both notification ID and PendingIntent
     * code; equal strings always share an ID. Example: a hash of -42 becomes 42.
     */
    private int getRequestId(String request) {
        int requestID = request.hashCode();
        if (requestID < 0) {
            requestID = requestID/-1;
        }
        return requestID;
    }

    public void finalizeNotificationForRequest(final Context context,
                                               final String request,
                                               final String text,
                                               final boolean success){
        // Runs directly on the main thread; otherwise posts itself to the main looper, where the
        // repeated call takes this direct branch.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            finalizeNotificationForRequestAction(context, request, text, success);
        } else {
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ProgressManager.this.finalizeNotificationForRequest(context, request, text, success);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public void updateNotificationForRequest(final Context context, final String request){
        // Same main-thread routing as finalizeNotificationForRequest, but the posted runnable
        // calls the action method directly.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            updateNotificationForRequestAction(context, request);
        } else {
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ProgressManager.this.updateNotificationForRequestAction(context, request);
                }
            };
            mainHandler.post(myRunnable);
        }
    }


}
