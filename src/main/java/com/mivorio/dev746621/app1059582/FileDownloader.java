/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the caller's extras. onHandleIntent reads the request
 * extras, and downloadFile resolves the destination, holds a wifi lock and lets HttpTransfer fetch
 * the body. The result becomes a DOWNLOADED, ERROR or CANCELLED broadcast. Cancel requests are
 * handled in onStartCommand on the main thread, which sets the volatile flags read by the worker
 * and by ProgressListener, whose onProgress passes its flag back to the transfer.
 */
package com.mivorio.dev746621.app1059582;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by onStartCommand or onDestroy on the main thread and read by the worker after
     * downloadFile returns, which is why it is volatile.
     */
    private volatile boolean cancelled;
    private volatile String downloadUri;
    /**
     * Replaced for each download, so onStartCommand and onDestroy reach the listener of the
     * transfer currently running.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * TIMESTAMP extra of the current request, 0 when absent, used to ignore cancels older than
     * this download.
     */
    private volatile long timestamp;

    /**
     * Gives HttpTransfer its chunk size and broadcasts progress; its cancelled flag is separate
     * from the service's own.
     */
    private final class ProgressListener implements HttpTransfer.TransferListener {
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;
        private String fromUri;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        /**
         * Until setTotalBytes is called totalBytes is 0, giving 2 MB; for 100 MB, 5% is 5 MB and
         * wins, and any total under 40 MB gets the 2 MB floor.
         */
        @Override
        public final int getChunkSize() {
            // The larger of 2MB and 5% of the total size.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * The cancel flag is the return value, so true is what reports the cancel to the transfer;
         * after a cancel no more progress broadcasts go out.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Caller extras are copied first so the fixed extras put below replace any
                // same-named ones.
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev746621.app1059582.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.mivorio.dev746621.app1059582.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(i);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the destination on success, or when an existing file is kept, and null on null
     * arguments or an IOException, which is first broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        // A directory target gets a name guessed from the URL, so a URL ending in /report.pdf is
        // saved as report.pdf inside it.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }

            destFile = new File(destFile, filename);
        }

        // Keeping an existing file counts as success with no network access and no DOWNLOADING
        // broadcast.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        boolean succeeded = true;
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // If the wifi lock can't be acquired, try the download anyway.
                    e.printStackTrace();
                }
            }

            // Sent before connecting, with the resolved absolute path rather than the requested
            // one.
            Intent i = new Intent();
            i.setAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                i.putExtras(originalIntent.getExtras());
            }
            i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", destFile.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
            // The listener keeps a copy of the request so its progress broadcasts carry the same
            // extras.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            // Download file.
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection c = HttpTransfer.connect(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer, but succeeded stays true and destFile is still
            // returned.
            if (c != null) {
                if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableType(c, unacceptableMimeTypes)) {
                    c.disconnect();
                    // FileNotFoundException is an IOException, so the rejection is reported
                    // through the same error broadcast below.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpTransfer.download(c, destFile, progressListener);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            succeeded = false;
        }
        finally {
            // Runs on every exit from the try block, including unchecked exceptions.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return (succeeded ? destFile : null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, as every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the listener so a running transfer learns of the cancel at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is acted on in onStartCommand. It is queued only so that the service
        // stops once the queue is empty.
        if ("com.mivorio.dev746621.app1059582.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        // Kept in fields so onStartCommand, on the main thread, can compare a cancel request with
        // the running download.
        downloadUri = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev746621.app1059582.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev746621.app1059582.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.OVERWRITE", true);
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports only CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }
        // A null result without a cancel means the error was already broadcast inside
        // downloadFile.
        if (downloaded != null) {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", downloadUri);
            i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * FROM_URI and ERROR_MESSAGE are put after the caller's extras, so they take precedence.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called both from onStartCommand as soon as a cancel matches and from the worker once
     * downloadFile returns.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev746621.app1059582.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev746621.app1059582.extra.TIMESTAMP", 0);
                // A cancel or download without a timestamp always matches; otherwise a cancel
                // stamped 1000 stops a download stamped 1000 or earlier, not one stamped 1500.
                boolean matches = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel without FROM_URI stops whatever is running, while an empty URI stops
                // nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && matches)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                }
            }
        }
        // Every intent, cancels included, is still queued; onHandleIntent returns at once for a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
