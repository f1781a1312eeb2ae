/*
 * Looks for signs of ad blocking on the device in three ways: installed packages from a fixed
 * list, ad hosts that DNS-resolve to local addresses (only when checkHostResolution is set), and
 * ad keywords in the first readable hosts file. detectAsync runs the checks on an AsyncTask
 * background thread and hands the outcome to the callback on the main thread. detect resets one
 * DetectionResult and runs the checks in order, stopping at the first hit, so the result describes
 * just that hit. The Context and the callback are both held weakly, so a collected context makes
 * the package check report false and a collected callback gets nothing.
 */
package ua.in.citybus.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

/**
 * An instance keeps no detection outcome of its own; each detectAsync call builds a fresh task and
 * a fresh result.
 */
public class AdBlockDetector {

    /********* const *********/
    // Ad block packages and apps
    private static final String[] adBlockerPackages = {
        "com.adguard.android",
        "org.adblockplus.android",
        "de.ub0r.android.adBlock",
        "com.bigtincan.android.adfree",
        "eu.faircode.netguard",

        "org.adaway",
        "org.czzsunset.adblock",
        "com.pasvante.adblocker",

        "com.perlapps.MyInternetSecurity",
        "net.xdevelop.adblocker_t",
        "net.xdevelop.adblocker",
        "com.jrummy.apps.ad.blocker",
        "com.atejapps.advanishlite",
        "com.atejapps.advanish",
        "pl.adblocker.free",
        "de.resolution.blockit",
        "org.jak_linux.dns66",
    };
    // Ad hosts
    private static final String[] adServerHosts = {
        "a.admob.com",
        "mm.admob.com",
        "p.admob.com",
        "r.admob.com",
        "mmv.admob.com",
    };
    // hosts file
    private static final String[] hostsFilePaths = {
        "/etc/hosts",
        "/system/etc/hosts",
        "/data/data/hosts",
    };
    /**
     * Matched as plain substrings anywhere in a trimmed, non-comment hosts line, so "admob" also
     * matches any longer host name that contains it.
     */
    private static final String[] hostsKeywords = {
        "admob",
        "amazon-adsystem",
    };
    /********* members *********/
    // Android context is needed for looking up package info.
    private WeakReference<Context> contextRef;
    // Whether to use host resolution to check for ad blocking.
    private boolean checkHostResolution = false;
    /********* public classes *********/
    public static class DetectionResult {

        /**
         * The check that produced the hit, or NONE when no check matched.
         */
        public DetectionMethod method;
        /**
         * Package name, host name or absolute hosts-file path, depending on method; empty when
         * nothing was found.
         */
        public String evidence;
        /**
         * Resolved local address for a host hit or the matching trimmed line for a hosts-file hit;
         * stays empty for a package hit.
         */
        public String detail;
    }

    /********* public interfaces *********/

    public interface DetectionCallback {

        /**
         * Called on the main thread with the result object filled during detection, which holds
         * NONE and empty strings when nothing was found.
         */
        void onDetectionResult(boolean detected, DetectionResult result);
    }

    /********* inner classes *********/
    private enum DetectionMethod {

        NONE,
        BY_HOSTS_FILE,
        BY_APP_NAME,
        BY_HOST_RESOLUTION
    }

        /********* public *********/
    public AdBlockDetector(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /********* private *********/
    private boolean isPackageInstalled(String packageName) {
        try {
            Context context = contextRef.get();
            // Any exception, including the one the package manager throws for a package that is
            // not installed, is caught below and reported as false.
            return (context != null) && (context.getPackageManager().getPackageInfo(packageName, 1) != null);
        }
        catch (Exception unused) {
            return false;
        }
    }

    /**
     * A null result is allowed: each check skips its writes then and only the boolean is reported.
     */
    private boolean detect(DetectionResult result) {
        if (result != null) {
            result.method   = DetectionMethod.NONE;
            result.evidence = "";
            result.detail   = "";
        }

        // The || chain short-circuits, so the first check that succeeds is the only one that
        // writes to result; with org.adaway installed and an admob line in /etc/hosts, the result
        // reports BY_APP_NAME with evidence org.adaway.
        return (checkAdBlockApps(result)
            || (checkHostResolution && checkAdHosts(result))
            || checkHostsFile(result));
    }

    private String resolveHost(String hostName) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            if (inetAddress != null &&
                (
                    inetAddress.isAnyLocalAddress() ||
                        inetAddress.isLinkLocalAddress() ||
                        inetAddress.isLoopbackAddress())) {
                return inetAddress.getHostAddress();
            }
            else {
                return null;
            }
        }
        catch (Exception unused) {
            return null;
        }
    }

    // Check presence of Ad block packages and apps
    private boolean checkAdBlockApps(DetectionResult result) {
        if (contextRef != null) {
            // check any of these app is installed.
            for (String pkgName : adBlockerPackages) {
                // Stops at the first installed package in list order, so evidence names the
                // earliest listed one even when several are installed.
                if (isPackageInstalled(pkgName)) {
                    if (result != null) {
                        result.method = DetectionMethod.BY_APP_NAME;
                        result.evidence = pkgName;
                    }
                    return true;
                }
            }
        }
        return false;
    }

        // Check whether ad hosts resolve to local addresses
    private boolean checkAdHosts(DetectionResult result) {
        // perform DNS resolution for each host
        for (String hostName : adServerHosts) {
            // The first host that resolves locally wins; its name becomes the evidence and the
            // local address the detail.
            String hostAddr = resolveHost(hostName);
            if (hostAddr != null) {
                // host resolved
                if (result != null) {
                    result.method = DetectionMethod.BY_HOST_RESOLUTION;
                    result.evidence = hostName;
                    result.detail = hostAddr;
                }
                return true;
            }
        }
        return false;
    }

    // Check hosts file
    private boolean checkHostsFile(DetectionResult result) {
        File hostsFile = null;
        BufferedReader hostsReader = null;

        // find a hosts file path
        for (String path : hostsFilePaths) {
            // Takes the first readable path in list order; when none is readable hostsFile ends up
            // null and the method returns false without reading anything.
            hostsFile = new File(path);
            if (hostsFile.canRead()) {
                break;
            }
            hostsFile = null;
        }

        // check whether it contains unwanted entries or not
        if ((hostsFile != null) && hostsFile.canRead()) {
            try {
                hostsReader = new BufferedReader(new FileReader(hostsFile));
                for (String line; (line = hostsReader.readLine()) != null; ) {
                    // Leading whitespace is removed before the '#' test, so indented comment lines
                    // are skipped as well.
                    line = line.trim();
                    // skip empty or comment lines
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        // check whether the line contains any of unwanted keywords
                        for (String element : hostsKeywords) {
                            if (line.contains(element)) {
                                if (result != null) {
                                    result.method = DetectionMethod.BY_HOSTS_FILE;
                                    result.evidence = hostsFile.getAbsolutePath();
                                    result.detail = line;
                                }
                                // Returning from inside the try still runs the finally block, so
                                // the reader is closed on a hit too.
                                return true;
                            }
                        }
                    }
                }
            }
            catch (Exception unused1) {
                // An error while opening or reading the file counts as no detection.
                return false;
            }
            finally {
                if (hostsReader != null) {
                    try {
                        hostsReader.close();
                    }
                    catch (IOException unused2) {
                        // A failure to close is ignored; the outcome already decided stands.
                        hostsReader = null;
                    }
                }
            }
        }
        return false;
    }

    public void detectAsync(DetectionCallback callback) {
        // AsyncTask.execute has to be called from the main thread; each call starts an independent
        // detection.
        new DetectTask(callback).execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class DetectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created in doInBackground and read in onPostExecute; AsyncTask orders the two, so the
         * callback sees the filled object.
         */
        private DetectionResult result;
        private WeakReference<DetectionCallback> callbackRef;

    /********* AsyncTask *********/
        DetectTask(DetectionCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                result = new DetectionResult();
                return detect(result);
            }
            catch (Throwable unused) {
                // Any Throwable is reported as not detected, and result may then hold whatever a
                // check had written before it failed.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean detected) {
            DetectionCallback callback = callbackRef.get();
            // doInBackground always returns a non-null value, so the null check only guards the
            // unboxing; a callback collected while the task ran is skipped.
            if ((callback != null) && (detected != null))
                callback.onDetectionResult(detected, result);
        }
    }

}
