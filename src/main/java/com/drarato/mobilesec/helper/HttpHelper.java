/*
 * Static helpers that fetch a URL with a plain GET, either as text lines or as raw bytes, and
 * report failures only by printing the stack trace.
 */
package com.drarato.mobilesec.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpHelper {

    /**
     * Returns the body split into lines without their terminators; on any exception it returns the
     * lines read so far, possibly an empty list, never null.
     */
    public static List<String> doGet(String requestURL) {
        List<String> response = new ArrayList<String>();
        try {
            URL url = new URL(requestURL);
            URLConnection conn = url.openConnection();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            while (true) {
                String line = rd.readLine();
                if (line == null) break;
                response.add(line);
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the whole body as a byte array, or null if opening or reading fails.
     */
    public static byte[] doGetBinary(String requestURL) {
        byte[] ret = null;
        try {
            URL url = new URL(requestURL);
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream infile = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read until the end of the stream, whatever length the server announced
            while ((n = infile.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            infile.close();
            // An empty body gives a zero-length array, not null.
            ret = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }
}
