/*
 * Reads a URL's whole response body into memory over HttpURLConnection, then offers it as UTF-8
 * text or as a decoded Bitmap. getHttpString lets I/O errors propagate to the caller, while
 * getHttpBitmap reports any failure as null. Every call blocks, so it must run off the main
 * thread.
 */
package com.elrotix.puber;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    private static byte[] getHttpBytes(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The finally block releases the connection even when reading throws. An error status
            // makes getInputStream throw an IOException before any bytes are read.
            conn.disconnect();
        }
    }

    public static String getHttpString(String url) throws IOException {
        return new String(getHttpBytes(url), "UTF-8");
    }

    public static Bitmap getHttpBitmap(String url) {
        try {
            byte[] data = getHttpBytes(url);
            // decodeByteArray returns null for bytes that are not an image, so null covers both
            // fetch and decode failures.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
