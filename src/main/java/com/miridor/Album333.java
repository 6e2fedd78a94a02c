/*
 * Requests the gallery and camera runtime permissions and reads back the results. Each ensure
 * method returns true when access is already held or the API level is below 23. Otherwise it
 * starts a request and returns false, so the caller must wait for the permission result. It then
 * passes the request code and the results to grantedAlbum or grantedCamera.
 */
package com.miridor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

// Quyền thư viện/camera. Android 13+ dùng READ_MEDIA_IMAGES, cũ hơn dùng READ_EXTERNAL_STORAGE.
public final class Album333 {
    /**
     * The two codes let a single result callback tell the album request from the camera request.
     */
    public static final int REQUEST_ALBUM = 3331;
    public static final int REQUEST_CAMERA = 3332;

    private Album333() {}

    static String albumPermission() {
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE";
    }

    public static boolean ensureAlbum(Activity activity) {
        return ensure(activity, albumPermission(), REQUEST_ALBUM);
    }

    public static boolean ensureCamera(Activity activity) {
        return ensure(activity, "android.permission.CAMERA", REQUEST_CAMERA);
    }

    public static boolean grantedAlbum(int requestCode, int[] grantResults) {
        // Only the first entry is checked, because each request asks for exactly one permission;
        // an empty array, which occurs when a request is cancelled, counts as denied.
        return requestCode == REQUEST_ALBUM && grantResults != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean grantedCamera(int requestCode, int[] grantResults) {
        return requestCode == REQUEST_CAMERA && grantResults != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean ensure(Activity activity, String permission, int requestCode) {
        // Below API 23, permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23) return true;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
