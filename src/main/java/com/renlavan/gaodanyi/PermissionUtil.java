/*
 * Checks runtime permissions and asks the user only for those still missing. Every path goes
 * through deniedOf. requestPermissions calls onGranted at once when nothing is missing. Otherwise
 * it hands the listener to a PermissionFragment, and that fragment later sorts the system's answer
 * into one listener call. The static check methods give quick yes/no answers built on the same
 * helper.
 */
package com.renlavan.gaodanyi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请: 全部已授权时直接回调 onGranted, 否则向用户申请, 结果经无界面的 Fragment 回到监听者.
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    private static final int REQUEST_CODE = 0x51;

    private FragmentActivity mActivity;

    public PermissionUtil(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Only the permissions still denied are requested. For example, with CAMERA already granted
     * and storage not, the dialog asks for storage alone.
     */
    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> denied = deniedOf(mActivity, permissions);
        if (denied.isEmpty()) {
            listener.onGranted();
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        // commitNow attaches the fragment before the next line runs. Fragment.requestPermissions
        // needs an attached fragment to reach its host activity.
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
    }

    public static boolean checkCameraPermission(Context context) {
        return deniedOf(context, new String[]{Manifest.permission.CAMERA}).isEmpty();
    }

    public static boolean checkLocationStorePermission(Context context) {
        return deniedOf(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}).isEmpty();
    }

    /**
     * Returns true when either location permission is granted. For example, coarse granted and
     * fine denied still gives true.
     */
    public static boolean checkLocationPermission(Context context) {
        return deniedOf(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}).isEmpty()
                || deniedOf(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}).isEmpty();
    }

    /**
     * Returns the permissions that are not granted, in input order and without duplicates. An
     * empty input gives an empty list, which callers read as all granted.
     */
    private static List<String> deniedOf(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                    && !denied.contains(permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 接收 onRequestPermissionsResult 的无界面 Fragment.
     */
    public static class PermissionFragment extends Fragment {
        PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // The fragment removes itself before anything else, so it is gone even when no
            // listener was set. commitAllowingStateLoss lets the removal go through after the
            // activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener == null) {
                return;
            }
            List<String> denied = new ArrayList<String>();
            boolean rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    // If any denied permission wants a rationale, the whole result goes to
                    // onShouldShowRationale. For example, CAMERA denied with rationale plus
                    // storage denied without gives onShouldShowRationale with both.
                    rationale |= ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                listener.onGranted();
            } else if (rationale) {
                listener.onShouldShowRationale(denied);
            } else {
                listener.onDenied(denied);
            }
        }
    }
}
