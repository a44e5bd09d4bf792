/*
 * Checks runtime permissions and starts the system request when any is missing, from either a
 * Fragment or an Activity. Both request methods return true only when every listed permission is
 * already granted; on false the answer arrives later through the caller's permission result
 * callback under the given request code. shouldShowRequestPermissionRationale and
 * showPermissionAlert let the caller explain a refusal with a dialog built from string resources.
 */
package com.sybevex.android.extra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class Permissions {

    public static boolean requestPermissionsFromFragment(final Fragment fragment
            , final String permissions[]
            , final int requestCode
            , int infoTitleResource
            , int infoResource) {


        // An empty permissions array counts as fully granted, so this returns true without asking.
        if (Permissions.needsPermissionApproved(fragment.getContext(), permissions)) {
            // Uses the fragment's own request so the result callback reaches this fragment rather
            // than only its activity.
            fragment.requestPermissions(permissions, requestCode);
            return false;
        }
        else{
            return true;
        }

    }

    public static boolean requestPermissions(final Activity activity, final String permissions[]
            , final int requestCode
            , int infoTitleResource
            , int infoResource){


        if (Permissions.needsPermissionApproved(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        }
        else{
            return true;
        }
    }

    public static void showPermissionAlert(final Activity activity
            , final String permissions[]
            , final int requestCode
            , final int infoTitleResource
            , final int infoResource){

        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(activity);
        permissionAlert.setTitle(infoTitleResource);
        permissionAlert.setMessage(infoResource);
        permissionAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 makes OK also act like the back button on the activity; any other
                // code just closes the dialog.
                if (requestCode == 1) {
                    activity.onBackPressed();
                }
            }
        });
        permissionAlert.setIcon(android.R.drawable.ic_dialog_alert);
        permissionAlert.show();
    }

    /**
     * Returns true as soon as any one permission should get a rationale; an empty array gives
     * false.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity
            , final String permissions[]){

        boolean noAllAreShowRationale = true;

        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                noAllAreShowRationale = false;
                break;
            }
        }

        return !noAllAreShowRationale;
    }

    /**
     * Stops at the first permission not granted and returns true; false means all were granted.
     */
    private static boolean needsPermissionApproved(Context context, String permission[]) {
        for (String onePermission : permission) {
            int permissionCheck = ContextCompat.checkSelfPermission(
                    context, onePermission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }



}
