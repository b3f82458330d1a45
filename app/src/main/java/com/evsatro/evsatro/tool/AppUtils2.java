/*
 * Static helpers used across the app: input validation, query building, relative-time and
 * byte-size formatting, locale forcing, and wrappers for network, clipboard, notification and
 * keyboard services. It also holds a one-shot battery monitor and main-thread dispatch. Helpers
 * that take no context get one from ConnectionManager.getContext() or App.getInstance(). Shared
 * static state is limited to the main-thread Handler and the single BatteryReceiver, which
 * startBatteryMonitor creates at most once per process. getRelativeTime calls ensureLocale first,
 * so the text DateUtils returns follows the app's preferred-language resource.
 */
package com.evsatro.evsatro.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.ui.view.CustomTypefaceSpan;
import com.evsatro.evsatro.work.ConnectionManager;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils2 {
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, so the
     * class must be loaded on the main thread for runOnMainThread posts to land there.
     */
    private static final Handler mainHandler = new Handler();
    private static BatteryReceiver batteryReceiver = null;

    public static boolean isValidEmail(String email) {
        if (email == null || email.isEmpty()) return false;
        final Pattern EMAIL_PATTERN =  Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        final Matcher EMAIL_MATCHER = EMAIL_PATTERN.matcher(email);
        return EMAIL_MATCHER.matches();
    }

    public static String toQueryString(Map<String, ? extends Object> map) {
        // Values are appended through toString with no encoding; {"a":[1,2],"b":"x"} gives
        // "a=1&a=2&b=x", in the map's key iteration order.
        if (map == null || map.size() == 0) return "";
        try {
            StringBuilder buf = new StringBuilder();
            for (final String key : map.keySet()) {
                // Null or empty keys are dropped along with their values.
                if (key == null || key.length() == 0) continue;
                Object value = map.get(key);
                if (value instanceof Collection<?>) {
                    Iterator<?> iter = ((Collection<?>)value).iterator();
                    while (iter.hasNext()) {
                        String val = iter.next().toString();
                        if (val == null) val = "";
                        buf.append(key).append("=").append(val).append("&");
                    }
                } else {
                    // A null value here, or a null element in a collection above, throws
                    // NullPointerException, and the catch then returns null rather than a partial
                    // string.
                    String val = value.toString();
                    if (val == null) val = "";
                    buf.append(key).append("=").append(val).append("&");
                }
            }
            // Removes the trailing "&" left by the last pair.
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
            return buf.toString();
        } catch (Exception ex) {
            LogUtils.logDisabled("UTILS", "ENCODE TO UTF8: " + map.toString());
            return null;
        }
    }

    public static String getRelativeTime(Context context, long millisTime) {
        ensureLocale();

        long millisNow = System.currentTimeMillis();
        long millisDiff = Math.abs(millisNow - millisTime);
        Resources res  = context.getResources();

        // Future timestamps always yield the "now" string rather than "in ..." wording.
        if (millisTime > millisNow) return res.getString(R.string.files__relativeTime__now);

        CharSequence relativeTimeString;
        // The minimum resolution grows with the gap: seconds under a minute, minutes under an
        // hour, hours under a day, days under a week, otherwise the largest unit; 90 minutes ago
        // is a diff of 5,400,000 ms, so it is reported in hours.
        if (millisDiff < 60000L)
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 1000L, 0);
        else if (millisDiff < 3600000L)
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 60000L, 0);
        else if (millisDiff < 86400000L)
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 3600000L, 0);
        else if (millisDiff < 604800000L)
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 86400000L, 0);
        else if (millisDiff > 31449600000L)
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 31449600000L, 0);
        else
            relativeTimeString = DateUtils.getRelativeTimeSpanString(millisTime, millisNow, 31449600000L, 0);

        String relativeTime = relativeTimeString.toString();
        return relativeTime;
    }

    public static void ensureLocale() {
        Locale defaultLocale = Locale.getDefault();
        // With no current activity, getString2 reads the resource from the App instance.
        String defaultLang  = UiUtils.getString2(App.getInstance().getCurrentActivity(), R.string.preferredLanguage);
        // Only the language is compared, so a different country alone triggers no change.
        if (!defaultLocale.getLanguage().equalsIgnoreCase(defaultLang)) {
            LogUtils.logWarning("Utils", "Required force change locale: " + defaultLocale + "->" + defaultLang);
            Locale locale = new Locale(defaultLang);
            applyLocale(locale);
        }
    }

    private static void applyLocale(Locale locale) {
        Configuration conf = null;
        // The app resources, the system resources and the JVM default are all updated, so resource
        // lookups, framework formatting and the next ensureLocale comparison agree and the switch
        // is not repeated.
        conf = ConnectionManager.getContext().getResources().getConfiguration();
        conf.locale = locale;
        ConnectionManager.getContext().getResources().updateConfiguration(conf, ConnectionManager.getContext().getResources().getDisplayMetrics());
        conf = Resources.getSystem().getConfiguration();
        conf.locale = locale;
        Resources.getSystem().updateConfiguration(conf, Resources.getSystem().getDisplayMetrics());
        Locale.setDefault(locale);
    }

    public static class BatteryStatus {}

    public interface StatusCallback {
        void onBatteryStatus(boolean isCharging, BatteryStatus batteryStatus);
    }

    public static String formatByteCount(long bytes, boolean si) {
        return formatByteCount(bytes, si, null);
    }

    public static String formatByteCount(long bytes, boolean si, String formatString) {
        return formatByteCount(bytes, si, formatString, null);
    }

    public static String formatByteCount(long bytes, boolean si, String formatString, String commonUnitSuffix) {
        Context context = App.getInstance().getApplicationContext();
        if (formatString == null || formatString.length() == 0)
            formatString = context.getString(R.string.byteCountFormatter__format__float);
        int unit = si ? 1000 : 1024;
        // Below one unit nothing is divided: 999 bytes with si prints 999 with an empty suffix.
        if (bytes < unit) return String.format(formatString, (float)bytes, "");
        if (commonUnitSuffix == null || commonUnitSuffix.length() == 0)
            commonUnitSuffix = context.getString(R.string.byteCountFormatter__units); //  if commonUnitSuffix is empty or null - current locale units suffix used
        // exp counts whole unit steps: 1536 bytes with si false gives log(1536)/log(1024) ≈ 1.06,
        // so exp is 1, the first suffix character is used and the value is 1.5.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String unitSuffix = null;
        if (commonUnitSuffix.length() > 0) {
            // When exp exceeds the suffix characters available, it is clamped to the last one, so
            // very large counts print a bigger number with the largest suffix.
            if (commonUnitSuffix.length() < exp) {
                unitSuffix = "" + commonUnitSuffix.charAt(commonUnitSuffix.length() - 1);
                exp = commonUnitSuffix.length();
            } else {
                unitSuffix = "" + commonUnitSuffix.charAt(exp - 1);
            }
        }

        double value = bytes / Math.pow(unit, exp);

        return String.format(formatString, value, unitSuffix);
    }

    public static String readStream(InputStream inputStream) {
        try {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole stream; an empty stream throws NoSuchElementException and yields "".
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            return scanner.next();
        } catch (NoSuchElementException nsee) {
            return "";
        }
    }

    public static void cancelUpdateNotification(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only a notification that was posted under this same id.
        manager.cancel(101);
    }

    // ==============  Network  ===============
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        // Returns false when the connectivity service or Wi-Fi network info is unavailable, as the
        // mobile check below does too.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) return false;
        return networkInfo.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo == null) return false;
        return networkInfo.isConnected();
    }

    // ==========  Hashing  ==============
    public static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it.
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer MD5Hash = new StringBuffer();
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 32
            // characters for the 16-byte digest.
            for (int i = 0; i < messageDigest.length; i++) MD5Hash.append(String.format("%02x", 0xFF & messageDigest[i]));
            return MD5Hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable on the device.
        return "";
    }

    // ====================  Tasks  ======================

    public static void executeAsyncTask(AsyncTask<Void, Void, Void> asyncTask) {
        try {
            // The thread-pool executor lets tasks run in parallel instead of on AsyncTask's serial
            // default; rejection or any other failure is only logged, so the task may never run.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException rej) {
            LogUtils.logWarning("Utils", "RejectedExecutionException: " + rej.getMessage());
        } catch (Throwable t) {
            LogUtils.logWarning("Utils", "startAsyncTask failed: " + t.getMessage());
        }
    }

    // ================  Clipboard  ===================
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    // ===========  Battery  ===================
    public static void startBatteryMonitor(Context context) {
        // The static receiver field doubles as the started flag, so later calls do nothing, even
        // with a different context.
        if (batteryReceiver != null) return;
        batteryReceiver = new BatteryReceiver();
        // The wait blocks until the first battery broadcast, so it runs on its own
        // minimum-priority thread.
        BatteryWaitThread thread = new BatteryWaitThread(context);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static class BatteryWaitThread extends Thread {

        private Context context = null;

        public BatteryWaitThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (batteryReceiver != null) {
                batteryReceiver.awaitBatteryStatus(context);
                interrupt();
            }
        }
    }

    private static class BatteryReceiver extends BroadcastReceiver {

        /**
         * Charge as a fraction of the scale: level 45 with scale 100 gives 0.45; if both extras
         * are absent, -1/-1 gives 1.0.
         */
        private float batteryLevel = 1f;
        private boolean charging = false;

        CountDownLatch latch = null;

        // Registers for battery updates and blocks until the first one arrives
        public void awaitBatteryStatus(Context context) {
            // The latch must exist before registering, because the sticky ACTION_BATTERY_CHANGED
            // broadcast can reach onReceive at once, and onReceive counts the latch down.
            latch = new CountDownLatch(1);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // The receiver stays registered after the wait ends, so later broadcasts keep updating
            // the fields.
            context.registerReceiver(this, filter);
            try {
                latch.await();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            latch.countDown();
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging.
            charging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryLevel = level / (float)scale;
        }
    }

    // ====================================================

    public static String getAndroidId() {
        return android.provider.Settings.Secure
                .getString(ConnectionManager.getContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(boolean tryDeviceId) {
        // The argument is ignored; the result is always the ANDROID_ID setting.
        return getAndroidId();
    }

    public static void logActivityStack(Activity activity) {
        if (activity == null) return;

        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;

        // Only the topmost task is inspected.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks == null || runningTasks.size() <= 0) return;

        ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
        if (taskInfo == null) return;
        LogUtils.logDebug("AppLifeCycle", "ActivityStack> " +
            "base: " + taskInfo.baseActivity + "\n" +
            "top: " + taskInfo.topActivity + "\n" +
            "runned: " + taskInfo.numRunning + "/" + taskInfo.numActivities );
    }

    public static CharSequence styleWithFont(Context context, CharSequence text, String fontUri) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // A null context or an empty fontUri returns the text unstyled; a typeface error is logged
        // and also leaves it unstyled.
        if (fontUri != null && fontUri.length() > 0) {
            try {
                if (context != null)
                    builder.setSpan(new CustomTypefaceSpan(context, fontUri), 0, text.length(), 0);
            } catch (Exception ex) {
                LogUtils.logWarning("Utils", "styledFontSpan> Error create typeface: " + ex.getLocalizedMessage());
            }
        }
        return builder;
    }

    public static byte[] readFileBytes(File file) {

        // The buffer is sized from file.length() before opening; a missing file or a read error
        // returns null.
        byte[] data = new byte[(int) file.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                // Closing in finally releases the stream on every path, including the early null
                // returns.
                if(fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static void hideSoftInput(EditText ... editTexts) {


        // Uses the application context's input method service for every given field's window.
        InputMethodManager imm = (InputMethodManager) ConnectionManager.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        for(EditText editText: editTexts){
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    public static boolean isBlank(String str) {
        if (str == null) return true;
        return str.trim().length() == 0;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnMainThread(Runnable r) {
        // Runs synchronously when already on the main thread; otherwise queues r on mainHandler.
        if (isOnMainThread()) r.run();
        else getMainHandler().post(r);
    }

    public static boolean hasTelephony() {
        PackageManager pm = ConnectionManager.getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static String boolToString(boolean val) {
        // Encodes flags as "1" or "0".
        return val ? "1" : "0";
    }
}
