/*
 * Runs an Android runtime-permission check for a host screen and reports the outcome through a
 * PermissionCallback, which must be set before checkPermissions is called. checkPermissions sorts
 * each permission into three groups: granted, denied, or still to request. Denied means stored in
 * default SharedPreferences as denied with no rationale due. It then either asks the system or
 * reports at once. onRequestPermissionsResult sorts the asked permissions again. Those for which
 * the system wants a rationale get one combined alert, whose OK asks again and whose Cancel
 * reports. The rationaleShown flag allows only one such alert round per check.
 */
package com.norsafen.nettuneup.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHeadlessFragment extends Fragment {
    public static final String TAG = PermissionHeadlessFragment.class.getSimpleName();

    /**
     * Receives every outcome; it is called without a null check, so it must be set before any
     * check starts.
     */
    private PermissionCallback mPermissionCallback;

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.mPermissionCallback = permissionCallback;
    }

    /**
     * Permission-to-message map from the latest check; the result handler reads it to build the
     * rationale text.
     */
    ArrayMap<String, String> permissionRationaleMapping = null;
    String[] permissionRationale = null;
    /**
     * Request code of the latest check, used for the system request and echoed in every callback;
     * -1 until the first check.
     */
    private int mPermissionRequestCode = -1;

    /**
     * Permissions still to ask the system for; after a result it is narrowed to those needing a
     * rationale, so a repeat request asks only for them.
     */
    List<String> permissionsToCheck;
    /**
     * The denied and granted lists are handed to the callback as these same list objects.
     */
    List<String> permissionsDenied;
    List<String> permissionGranted;
    /**
     * Default preferences keyed by permission name, holding the last stored result; set in
     * onAttach, so checks must run after attach.
     */
    SharedPreferences sharedPreferences;
    /**
     * Set once a rationale alert is shown; a further refusal in the same check is then reported as
     * denied instead of alerting again.
     */
    private boolean rationaleShown=false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so the lists still exist when a pending system
        // result arrives.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    //region Check Permission Methods
    public void checkPermissions(String[] permissionsToCheck, ArrayMap<String, String> permissionRationaleMapping, int permissionRequestCode) {

        this.mPermissionRequestCode = permissionRequestCode;

        // Below API 23 permissions are granted at install, so success is reported without touching
        // the lists.
        if (!isPerssionCheckRequired()) {
            mPermissionCallback.allPermissionGranted(permissionRequestCode);
        } else {
            // Reset per check so each check may show one rationale alert of its own.
            rationaleShown=false;

            this.permissionRationaleMapping = permissionRationaleMapping;

            // Fresh lists per check, so results of an earlier check never mix into this one.
            this.permissionsToCheck = new ArrayList<>();
            this.permissionsDenied = new ArrayList<>();
            this.permissionGranted = new ArrayList<>();

            for (String permission : permissionsToCheck) {

                if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {

                    // A rationale is due, meaning the user refused before without blocking further
                    // prompts, so the permission is asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        if (!this.permissionsToCheck.contains(permission)) {
                            this.permissionsToCheck.add(permission);
                        }

                    } else if (sharedPreferences.getInt(permission, 0) == PackageManager.PERMISSION_DENIED) {

                        // No rationale is due, and an earlier result here was stored as
                        // PERMISSION_DENIED, so it is reported denied without prompting.
                        if (!this.permissionsDenied.contains(permission)) {
                            this.permissionsDenied.add(permission);
                        }
                    } else {

                        // A missing key reads as 0, which equals PERMISSION_GRANTED rather than
                        // PERMISSION_DENIED, so a never-asked permission lands here and is
                        // requested.
                        if (!this.permissionsToCheck.contains(permission)) {
                            this.permissionsToCheck.add(permission);
                        }
                    }
                } else {
                    permissionGranted.add(permission);
                }
            }

            // Anything left to ask means the report waits for onRequestPermissionsResult.
            if (this.permissionsToCheck.size() > 0) {
                requestPermission();
            } else {

                // With 2 requested and 2 already granted, allPermissionGranted fires; mixed
                // results go to permissionStatus. An empty input array fires no callback at all.
                if (permissionGranted.size() > 0 && permissionGranted.size() == permissionsToCheck.length) {
                    mPermissionCallback.allPermissionGranted(permissionRequestCode);
                } else if (permissionGranted.size() > 0 || permissionsDenied.size() > 0) {
                    mPermissionCallback.permissionStatus(permissionRequestCode, permissionGranted, permissionsDenied);
                }
            }
        }
    }


    /**
     * Pairs each permission with the rationale at the same index.
     */
    public void checkPermissions(String[] permissionsToCheck, String[] permissionRationale, int permissionRequestCode) {

        // Both arrays must be the same length so every permission gets a message; otherwise
        // IllegalArgumentException.
        if (permissionsToCheck.length != permissionRationale.length) {
            throw new IllegalArgumentException();
        }

        ArrayMap<String, String> permissionRationaleMapping = new ArrayMap<>();
        for (int count = 0; count < permissionsToCheck.length; count++) {
            // A repeated permission keeps the message of its last occurrence.
            permissionRationaleMapping.put(permissionsToCheck[count], permissionRationale[count]);
        }
        checkPermissions(permissionsToCheck, permissionRationaleMapping, permissionRequestCode);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as for an interrupted request, triggers no callback and leaves
        // the lists untouched.
        if (grantResults.length > 0) {

            // Results are looked up by name, so their order need not match permissionsToCheck.
            Map<String, Integer> permissionStatus = new HashMap<>();

            for (int i = 0; i < permissions.length; i++) {
                permissionStatus.put(permissions[i], grantResults[i]);

            }
            ArrayList<String> rationaleShownForThese = new ArrayList<>();

            for (int i = 0; i < permissionsToCheck.size(); i++) {
                if (permissionStatus.get(permissionsToCheck.get(i)) != PackageManager.PERMISSION_GRANTED) {

                    // Refused but still eligible for a rationale: kept for the combined alert.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionsToCheck.get(i))) {
                        rationaleShownForThese.add(permissionsToCheck.get(i));
                    } else {
                        Log.i("Go to settings", "and enable permissions");

                        // Refused with no rationale due, so the user blocked further prompts. It
                        // is recorded and persisted as denied so later checks skip the prompt.
                        if (!permissionsDenied.contains(permissionsToCheck.get(i))) {

                            permissionsDenied.add(permissionsToCheck.get(i));
                            storePermissionStatus(permissionsToCheck.get(i), PackageManager.PERMISSION_DENIED);
                        }

                    }
                } else {

                    if (!permissionGranted.contains(permissionsToCheck.get(i))) {
                        permissionGranted.add(permissionsToCheck.get(i));
                        // Persisting the grant lets a later check tell a revoked permission apart
                        // from one blocked as denied.
                        storePermissionStatus(permissionsToCheck.get(i), PackageManager.PERMISSION_GRANTED);


                    }

                }
            }

            if (rationaleShownForThese.size() > 0) {

                // Narrowing the list makes the alert's OK ask again only for the permissions that
                // need a rationale.
                permissionsToCheck.clear();
                permissionsToCheck.addAll(rationaleShownForThese);

                if(rationaleShown){

                    // Second refusal in this check: these join the denied list but are not
                    // persisted, so a later check will ask again.
                    permissionsDenied.addAll(rationaleShownForThese);
                    mPermissionCallback.permissionStatus(mPermissionRequestCode, permissionGranted, permissionsDenied);

                }else{
                    // Display the rationale
                    String rationale=null;
                    // Messages are joined with a blank line between them, so messages A and B give
                    // "A\n\nB".
                    for(String pString:rationaleShownForThese){
                        if(rationale==null){
                            rationale=permissionRationaleMapping.get(pString);
                        }else{
                            rationale=rationale+"\n\n"+permissionRationaleMapping.get(pString);
                        }
                    }
                    showRationaleAlert(rationale);
                }


            } else {
                // Nothing needs a rationale, so the final lists are reported now.
                mPermissionCallback.permissionStatus(mPermissionRequestCode, permissionGranted, permissionsDenied);
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next check already sees the value.
     */
    private void storePermissionStatus(String permission, int permissionStatus) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(permission, permissionStatus);
        editor.apply();
    }

    private boolean isPerssionCheckRequired() {
        // API 23 is where runtime permission prompts start.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    //endregion

    //region Alert Dialog methods
    private String generateRationaleString() {
        // One rationale message per line from the permissionRationale array.
        return TextUtils.join("\n", permissionRationale);
    }

    /**
     * Same alert as showRationaleAlert(String), with its text built from the permissionRationale
     * array.
     */
    private void showRationaleAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(generateRationaleString())
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermission();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mPermissionCallback.permissionStatus(mPermissionRequestCode, permissionGranted, permissionsDenied);
                            }
                        }
                );
        builder.show();
        rationaleShown=true;
    }


    /**
     * Cancel reports the current lists, so the permissions shown in the alert appear in neither
     * granted nor denied.
     */
    private void showRationaleAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermission();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mPermissionCallback.permissionStatus(mPermissionRequestCode, permissionGranted, permissionsDenied);
                            }
                        }
                );
        builder.show();
        // Set after show, so the next refusal of these permissions is reported instead of alerted.
        rationaleShown=true;
    }
    //endregion


    //region Request permission method
    private void requestPermission() {
        // The request goes through the host activity, so the result reaches the activity's
        // onRequestPermissionsResult. This fragment's handler runs only if the activity passes the
        // result on.
        ActivityCompat.requestPermissions(getActivity(),
                permissionsToCheck.toArray(new String[permissionsToCheck.size()]),
                mPermissionRequestCode);
    }
    //endregion


    //region Listener to send result to calling activity
    public interface PermissionCallback{
        /**
         * Fires below API 23, or when every requested permission is already held.
         */
        void allPermissionGranted(int requestCode);
        void permissionStatus(int requestCode, List<String> permissionGranted, List<String> permissionDenied);
    }
    //endregion
}
