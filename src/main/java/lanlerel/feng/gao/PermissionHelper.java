/*
 * Static pass-throughs from MainActivity to the platform's runtime permission check and request
 * calls.
 */
package lanlerel.feng.gao;

public final class PermissionHelper {

    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
