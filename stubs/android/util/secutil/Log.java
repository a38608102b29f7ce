// Stand-in for the device vendor's secure log, which no registry serves: it hands each line on to
// android.util.Log.
package android.util.secutil;

public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
