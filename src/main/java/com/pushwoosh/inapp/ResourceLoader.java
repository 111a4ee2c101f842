/*
 * load walks the list and unpacks each resource in turn; a failure of one is logged and the rest
 * still load. unpack fetches the URL with HttpURLConnection and streams the body through a
 * ZipInputStream into files under the resource's directory, filling each file with copy.
 */
package com.pushwoosh.inapp;

import android.content.Context;

import com.pushwoosh.internal.utils.PWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads each resource's zip and unpacks it into the resource's directory: index.html and an
 * optional pushwoosh.json.
 */
class ResourceLoader {
    private static final String TAG = "ResourceLoader";

    /**
     * @return whether every resource was loaded
     */
    static boolean load(Context context, List<RichMediaResource> resources) {
        boolean ok = true;
        for (RichMediaResource resource : resources) {
            try {
                // MalformedURLException is an IOException, so a bad URL counts as one failed
                // resource.
                unpack(new URL(resource.getUrl()), resource.getDirectory(context));
            } catch (IOException e) {
                PWLog.warn(TAG, "Failed to load " + resource.getUrl(), e);
                ok = false;
            }
        }
        return ok;
    }

    private static void unpack(URL url, File directory) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // An existing directory is reused, so entries overwrite files of the same name there
            // while other files already in it stay.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Can't create " + directory);
            }
            // The trailing separator makes the prefix test exact: with root /data/rm/a/, an entry
            // that resolves to /data/rm/ab/x is refused, and so is ../x, which resolves to
            // /data/rm/x.
            String root = directory.getCanonicalPath() + File.separator;
            try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File file = new File(directory, entry.getName());
                    // Canonical paths resolve .. and symbolic links before the comparison; one
                    // refused entry ends the whole resource, and files already written stay.
                    if (!file.getCanonicalPath().startsWith(root)) {
                        throw new IOException("Entry outside its directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent directories are made because a zip may list a file before its
                    // directory entry, or without one.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // copy reads the zip stream only up to the end of the current entry.
                        copy(zip, out);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
