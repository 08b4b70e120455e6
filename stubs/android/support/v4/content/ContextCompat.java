/*
 * Stand-in for the support library's ContextCompat: the permission check, on the framework's
 * Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
