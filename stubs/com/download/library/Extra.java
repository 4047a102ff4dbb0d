/*
 * Stand-in for the downloader library, which no registry serves: what one download is about,
 * handed back with each report.
 */
package com.download.library;

import java.io.File;

public class Extra {
    final String url;
    final File file;

    Extra(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
