/*
 * Stand-in for the downloader library, which no registry serves: the listener that Downloader
 * reports to. Every callback does nothing unless overridden.
 */
package com.download.library;

import android.net.Uri;

public class DownloadListenerAdapter {

    public void onStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength, Extra extra) {
    }

    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    /**
     * Called when a download ends: path is the file Uri once the whole file is on disk, or null
     * with the error when it failed (then the status changes to Downloader.STATUS_ERROR).
     */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }

    public void onDownloadStatusChanged(Extra extra, int status) {
    }
}
