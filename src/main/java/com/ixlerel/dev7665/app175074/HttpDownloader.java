/*
 * Streams an HTTP GET response into a file, checking the status and the content type before the
 * output file is opened. The caller's ProgressCallback picks the buffer size and learns the
 * declared length. After each chunk it gets the running total and may stop the copy. Both streams
 * are closed and the connection disconnected on every path. The file is deleted when the callback
 * stops the copy or an IOException occurs while copying.
 */
package com.ixlerel.dev7665.app175074;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
public final class HttpDownloader {

    public interface ProgressCallback {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A response of an unacceptable type or an HTTP error status is refused with an IOException.
     * A download that is stopped or fails leaves no file behind.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            // Client and server errors fail before the file is opened, so an existing file at that
            // path is left as it was.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // HttpURLConnection reports -1 when the server sends no length, so the callback can
            // get an unknown total.
            callback.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int count;
                // stopped is tested before each read, so once onProgress returns true nothing more
                // is read or written.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    stopped = callback.onProgress(total);
                }
            } catch (IOException e) {
                // Marking a failed copy as stopped makes the finally block delete the partial file
                // before the exception goes on.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
