/*
 * Entry point for runtime permission requests: it checks the arguments, reports success at once
 * when every permission is already held, and otherwise hands the request to PermissionsActivity,
 * which later calls the listener itself. Both methods follow this same flow. They differ only in
 * the descriptions passed on, which decide whether the activity shows an explanatory dialog after
 * a denial.
 */
package com.evsavel.mediapicker.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppPermissionHelper {
    public interface OnPermissionListener{
        void onPermissionsGranted(String[] permissions, int[] grantResults);
        void onPermissionsDenied(String[] permissions, int[] deniedResults);
    }
    public static void requestPermissions(Context context, String[] permissions, OnPermissionListener listener){
        // Bad input is only logged and the listener is never called, so the caller gets no
        // callback at all.
        if(context==null||listener==null||permissions==null||permissions.length==0){
            Log.e("requestPermissions","error ");
            return;
        }
        int[] grandResults = new int[permissions.length];
        for(int i=0;i<permissions.length;i++){
            grandResults[i]= PackageManager.PERMISSION_GRANTED;
        }
        final PermissionsChecker checker = new PermissionsChecker(context);
        if(checker.lacksPermissions(permissions)){
            // An empty description array means a denial is reported straight to the listener, with
            // no dialog.
            PermissionsActivity.startPermissionsActivity(context,listener,permissions,new String[0]);
        }else{
            listener.onPermissionsGranted(permissions,grandResults);
        }
    }

    public static void requestPermissionsWithDescriptions(Context context, String[] permissions,
                                                          String[] permissionDescriptions, OnPermissionListener listener){
        if(context==null||listener==null||permissions==null||permissions.length==0){
            Log.e("requestPermissions","error ");
            return;
        }
        int[] grandResults = new int[permissions.length];
        for(int i=0;i<permissions.length;i++){
            grandResults[i]= PackageManager.PERMISSION_GRANTED;
        }
        final PermissionsChecker checker = new PermissionsChecker(context);
        if(checker.lacksPermissions(permissions)){
            PermissionsActivity.startPermissionsActivity(context,listener,
                    permissions,permissionDescriptions);
        }else{
            listener.onPermissionsGranted(permissions,grandResults);
        }
    }


}
