/*
 * Stand-in for the downloader library, which no registry serves: fetches a URL over HTTP on a
 * background thread into a file and reports to a DownloadListenerAdapter.
 */
package com.download.library;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Downloader {
    public static final int STATUS_ERROR = 1007;

    private static final Downloader INSTANCE = new Downloader();

    private final Set<Thread> running = ConcurrentHashMap.newKeySet();

    public static Downloader getInstance() {
        return INSTANCE;
    }

    public void download(String url, File file, DownloadListenerAdapter listener) {
        Thread thread = new Thread(() -> {
            try {
                fetch(url, file, listener);
            } finally {
                running.remove(Thread.currentThread());
            }
        }, "download " + url);
        running.add(thread);
        thread.start();
    }

    /**
     * Stops every running download; a paused download reports nothing more.
     */
    public void pauseAll() {
        for (Thread thread : running) {
            thread.interrupt();
        }
        running.clear();
    }

    private void fetch(String url, File file, DownloadListenerAdapter listener) {
        Extra extra = new Extra(url, file);
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLengthLong();
            listener.onStart(url, null,
                    connection.getHeaderField("Content-Disposition"), connection.getContentType(), length, extra);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;
                    listener.onProgress(url, downloaded, length, System.currentTimeMillis() - start);
                }
            }
            if (!Thread.currentThread().isInterrupted()) {
                listener.onResult(null, Uri.fromFile(file), url, extra);
            }
        } catch (IOException e) {
            if (!Thread.currentThread().isInterrupted()) {
                listener.onResult(e, null, url, extra);
                listener.onDownloadStatusChanged(extra, STATUS_ERROR);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
