/*
 * Runs one HTTP request per call on a newly started thread and streams the result back to native
 * code through three callbacks keyed by the caller's request handle. issueRequest builds the URL
 * from host and path, applies the caller's headers, and writes the body raw for PUT or POST, or as
 * multipart/form-data when a POST has file offsets. A GET that answers 301 or 302 is retried once
 * at the Location target. Response headers go to onHeader one line at a time, and the body goes to
 * onData in chunks until it ends or onData returns false. Unless onData stopped the transfer,
 * onComplete reports the outcome and status code last.
 */
package com.android.hotheadgames.ballisticsdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HTTPNative {

    /**
     * Receives one response header as the bytes of "Key: v1, v2"; for a given request, every
     * header arrives before any body chunk.
     */
    public static native void onHeader(long request, byte[] header, int sz);
    /**
     * Only the first sz bytes are valid, and the same buffer is refilled for the next chunk, so
     * the receiver must copy what it keeps.
     */
    public static native boolean onData(long request, byte[] data, int sz);
    /**
     * Called at most once, on the worker thread, also after the failures caught below, with the
     * last status read or 0 if none was read.
     */
    public static native void  onComplete(long request, boolean success, int response );

    /**
     * Returns at once; all network work and every callback happen on the new thread. fileOffsets
     * holds the start of each part inside data and pairs by index with filePaths, so filePaths
     * needs at least as many entries.
     */
    public static void issueRequest(final long request, final String host, final String localurl, final String method, final byte[] data, final Integer[] fileOffsets, final String[] filePaths, final String[] headers)
    {
        Runnable r = new Runnable() {
            public void run() {
                boolean error = true;
                int response = 0;
                HttpURLConnection conn = null;
                OutputStream os = null;
                InputStream is = null;
                try {
                    Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO ["+host+"] ["+localurl+"]");

                    URL url = new URL(host+"/"+localurl);
                    conn = (HttpURLConnection)url.openConnection();

                    // Hook up headers
                    conn.setDoInput(true);
                    // 300000 ms is five minutes, applied both to connecting and to each wait for
                    // data.
                    conn.setReadTimeout(300000 /* milliseconds */);
                    conn.setConnectTimeout(300000 /* milliseconds */);
                    conn.setUseCaches(false);
                    for(String header : headers) {
                        // Each entry must look like "Key: value"; the value starts two characters
                        // after the colon, so "Accept: text/html" gives key "Accept" and value
                        // "text/html". Entries with no colon, or with a colon first, are skipped.
                        int pos = header.indexOf(":");
                        if( pos > 0 ) {
                            String key = header.substring(0, pos);
                            String val = header.substring(pos+2);
                            conn.setRequestProperty(key, val);
                        }
                    }

                    // Pack post data.
                    if (method.equals("POST")) {
                        conn.setDoOutput(true);
                        // An empty offsets array sends data as one raw body instead of multipart.
                        if( fileOffsets.length > 0 ) {
                            String lineEnd = "\r\n";
                            String twoHyphens = "--";
                            String boundary = "*H*O*T*H*E*A*D*";

                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Connection", "Keep-Alive");
                            conn.setRequestProperty("Cache-Control", "no-cache");
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                            os = conn.getOutputStream();
                            DataOutputStream dos = new DataOutputStream(os);

                            int i = 0;
                            int ofs = 0;
                            // Example: offsets {0, 100} with 250 data bytes write parts of 100 and
                            // 150 bytes. The first part always starts at byte 0 whatever
                            // fileOffsets[0] holds, and the offsets must ascend.
                            while(i < fileOffsets.length) {
                                String relPath = filePaths[i];

                                String contentType = URLConnection.guessContentTypeFromName( relPath );
                                // Each part ends where the next offset starts, the last one at the end of data
                                int relOffset = 0;
                                if(i + 1 < fileOffsets.length) {
                                    relOffset = fileOffsets[i + 1];
                                } else {
                                    relOffset = data.length;
                                }

                                relOffset = relOffset - ofs;

                                dos.writeBytes(twoHyphens + boundary + lineEnd);

                                dos.writeBytes("Content-Disposition: form-data;");
                                dos.writeBytes("name=\"file\";");
                                dos.writeBytes("filename=\""+ relPath +"\"" + lineEnd);
                                dos.writeBytes("Content-Type: " + contentType + lineEnd);
                                dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                                dos.writeBytes(lineEnd);
                                dos.write(data, ofs, relOffset);
                                dos.writeBytes(lineEnd);

                                ofs = ofs + relOffset;
                                i = i + 1;
                            }

                            // The closing boundary carries two trailing hyphens to mark the end of
                            // the multipart body.
                            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                            dos.flush();
                            dos.close();
                        } else {
                            os = conn.getOutputStream();
                            // setRequestMethod is not called on this path; HttpURLConnection sends
                            // a POST once output is enabled and written.
                            os.write(data);
                        }
                    } else if (method.equals("PUT")) {
                        conn.setRequestMethod("PUT");
                        conn.setDoOutput(true);
                        os = conn.getOutputStream();
                        os.write(data);
                    }

                    // open
                    conn.connect();

                    // Response Code
                    response = conn.getResponseCode();

                    // Read Data
                    if (method.equals("GET") && (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        // Only one hop is followed, and only for GET; other methods pass the 3xx
                        // response through unchanged.
                        String newUrl = conn.getHeaderField("Location");
                        url = new URL(newUrl);
                        conn.disconnect();
                        conn = (HttpURLConnection)url.openConnection();
                        // The new connection gets the first one's settings and headers, and its own status.
                        conn.setReadTimeout(300000 /* milliseconds */);
                        conn.setConnectTimeout(300000 /* milliseconds */);
                        conn.setUseCaches(false);
                        for(String header : headers) {
                            int pos = header.indexOf(":");
                            if( pos > 0 ) {
                                conn.setRequestProperty(header.substring(0, pos), header.substring(pos+2));
                            }
                        }
                        response = conn.getResponseCode();
                    }

                    // Statuses of 400 and up read the error body, so error pages still reach
                    // onData.
                    if( response >= HttpURLConnection.HTTP_BAD_REQUEST ) {
                        is = conn.getErrorStream();
                    } else {
                        is = conn.getInputStream();
                    }

                    // opportunistic decompression
                    String encoding = conn.getContentEncoding();
                    // Only an exact "gzip" encoding is unpacked; any other encoding is passed on
                    // as sent.
                    if( encoding != null && encoding.equals("gzip") ) {
                        is = new GZIPInputStream(new BufferedInputStream(is));
                    }

                    // Hook headers
                    Map< String, List< String >> responseHeaders = conn.getHeaderFields();
                    for( Map.Entry<String, List<String>> entry : responseHeaders.entrySet() ) {
                        String key = entry.getKey();
                        // HttpURLConnection files the status line under a null key, and this check
                        // keeps it out of onHeader.
                        if( key != null && key.length() != 0 ) {
                            List< String > vals = entry.getValue();
                            String join = TextUtils.join(", ", vals);
                            String full = String.format("%s: %s", key, join);
                            System.out.println(full);
                            // Bytes use the platform default charset, which is UTF-8 on Android.
                            byte[] utf8 = full.getBytes();
                            onHeader(request, utf8, utf8.length);
                        }
                    }

                    // Stream the body to the native side
                    byte[] buf = new byte[8192];
                    int cnt = 0;
                    // The loop ends when read returns -1 at the end of the stream.
                    while( (cnt = is.read(buf)) > 0 )
                    {
                        // Receiver declined further data: clean up without reporting completion
                        if( !onData(request, buf, cnt) )
                            return;
                    }

                    // Reached only when the whole body was read and every chunk was accepted.
                    error = false;

                } catch (MalformedURLException e) {
                    Log.e("NativeHTTP", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  "+host+"\n" + (e.getMessage()!=null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = false;
                } catch (SocketTimeoutException e) {
                    Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (e.getMessage()!=null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                    // Timeouts report 703 instead of an HTTP status, so the native side can tell
                    // them apart from other failures, which keep the last status read or 0.
                    response = 703;
                } catch (Exception e) {
                    Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                } finally {
                    // Cleanup runs on every path, including the early return after onData; a
                    // failure while closing marks the result as an error.
                    try {
                        if( conn != null ) conn.disconnect();
                        if( is != null ) is.close();
                        if( os != null ) os.close();
                    } catch(Exception e) {
                        Log.e("NativeHTTP", "Connection Close ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                        e.printStackTrace();
                        error = true;
                    }
                }

                Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + error + ", " + response);
                // Passes the error flag and the last status, e.g. false and 200 after a full
                // successful read.
                onComplete(request, error, response);
            }
        };

        // Each request gets its own unpooled thread, so concurrent requests run in parallel.
        Thread t = new Thread(r);
        t.start();
    }
}
