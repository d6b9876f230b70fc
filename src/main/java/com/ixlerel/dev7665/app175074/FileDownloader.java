/*
 * Runs queued download requests on the IntentService worker thread and reports each one through
 * app-local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the
 * request's extras plus the source URI. onHandleIntent reads the request's extras, downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * DownloadListener that broadcasts progress. Cancel requests are acted on in onStartCommand, which
 * runs on the main thread, so the volatile fields cancelled, fromUri, timestamp and
 * progressListener are shared between that thread and the worker. onCreate must set
 * broadcastManager before any request is handled.
 */
package com.ixlerel.dev7665.app175074;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, and every broadcast in this class goes through it, so the broadcasts
     * reach only receivers inside this app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the request now being handled; onStartCommand compares them
     * with a cancel intent's extras.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * The current download's listener. Setting its stopped flag ends progress broadcasts and makes
     * onProgress return true to HttpDownloader.
     */
    volatile DownloadListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns null for a null URI or path, or after an IOException once ERROR is broadcast. It
     * returns an existing file untouched when overwrite is false, and otherwise the written file.
     * Other exceptions, such as the IllegalArgumentException below, propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // When toPath is an existing directory, the file name comes from the URI, e.g. a URI
        // ending in /a.pdf gives a.pdf inside that directory.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }

        // No DOWNLOADING broadcast is sent here, yet onHandleIntent still broadcasts DOWNLOADED
        // for this existing file unless cancelled.
        if (!overwrite && file.exists()) {
            return file;
        }

        //
        // grab a Wifi-Lock
        // - hold a Wifi-Lock to prevent the Wifi radio from being turned off
        //
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        File dest = null;
        try {
            if (wifiLock != null) {
                // A non-reference-counted lock is freed by the single release in the finally
                // block. A failed acquire is only logged, and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            String toPathStr = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                Bundle extras = requestIntent.getExtras();
                broadcastIntent.putExtras(extras);
            }
            // FROM_URI and TO_PATH are put after the copied request extras, so they replace any
            // request values. TO_PATH becomes the resolved absolute path, which includes the
            // guessed file name.
            broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toPathStr);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener gets its own copy of the request intent. It is stored in the field so a
            // cancel can reach it while HttpDownloader runs.
            progressListener = new DownloadListener(fromUri, new Intent(requestIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            // Reached only when download returns normally; if it throws IOException, dest stays
            // null.
            dest = file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Releases the lock on success and on failure alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return dest;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this one also checks that the request has extras before
        // copying them.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            Bundle extras = requestIntent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and has nothing to download. Each
        // download starts uncancelled.
        if ("com.ixlerel.dev7665.app175074.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;

        //
        // get passed in parameters
        //
        fromUri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
        // A missing timestamp reads as 0, which the cancel check in onStartCommand treats as no
        // timestamp.
        timestamp = intent.getLongExtra("com.ixlerel.dev7665.app175074.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev7665.app175074.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the request does not set it.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev7665.app175074.extra.OVERWRITE", true);

        // Missing required extras are reported as ERROR without calling downloadFile.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancelled check comes before the dest check, so a download cancelled mid-way reports
        // CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null dest means ERROR was already broadcast in downloadFile, so nothing more is sent.
        if (dest != null) {
            String toPathStr = dest.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                broadcastIntent.putExtras(extras);
            }
            broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.TO_PATH", toPathStr);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        // if we receive an action to cancel, stop the download
        //
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev7665.app175074.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ixlerel.dev7665.app175074.extra.TIMESTAMP", 0L);
                    boolean timestampValid;
                    // A cancel is rejected only when both timestamps are nonzero and the cancel is
                    // older. Example: current 2000 and cancel 1500 is rejected, while a cancel of
                    // 0 or 2500 passes.
                    if (timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp) {
                        timestampValid = false;
                    } else {
                        timestampValid = true;
                    }
                    // A cancel without FROM_URI stops whatever is running. An empty URI never
                    // matches, and any other URI must equal the current request's URI and pass the
                    // timestamp check.
                    if (fromUri == null
                            || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.stopped = true;
                        }
                        // The broadcast names the current request's URI, not the URI from the
                        // cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents still go through the normal queue and reach onHandleIntent after this,
        // which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadListener implements HttpDownloader.ProgressCallback {

        volatile boolean stopped;
        private long totalBytes;
        private Intent requestIntent;
        private String fromUri;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but never under 2 MiB. Example: 100,000,000 bytes
            // gives 5,000,000, and 10,000,000 bytes gives 500,000, which is raised to 2,097,152.
            // Before setTotalBytes the total is 0, so the buffer is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once stopped, no further progress is broadcast and every call returns true.
            if (!stopped) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev7665.app175074.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    Bundle extras = requestIntent.getExtras();
                    broadcastIntent.putExtras(extras);
                }
                broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.PROGRESS_BYTES", progress);
                // TOTAL_BYTES is the last value given to setTotalBytes, or 0 if it was never
                // called.
                broadcastIntent.putExtra("com.ixlerel.dev7665.app175074.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
