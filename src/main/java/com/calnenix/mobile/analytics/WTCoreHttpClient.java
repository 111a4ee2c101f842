/*
 * Sends the SDK's HTTP requests through HttpURLConnection. get returns a Response holding the
 * status, message and body, or null if any step fails. The post variants write a byte array,
 * gzipped if asked, and turn each non-2xx status into one of two exception types. Every request
 * starts in getConnection, which applies the configured timeouts and common headers. Two instance
 * fields carry state between calls: getURLByPost stores a connect timeout and sets a flag that the
 * shared private post reads, and post and postCompressed clear that flag before they delegate.
 */
package com.calnenix.mobile.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * HttpClient used in SDK.
 */
class WTCoreHttpClient {

    /**
     * Send a HTTP GET.
     * @param url url to send HTTP GET
     * @return response, or null on error
     */
    protected Response get(URL url) {

        WTCoreLog.i("Starting GET to: " + url.toString());
        // Stays null if any step below throws, so callers must treat null as failure.
        Response response = null;
        HttpURLConnection urlConnection = null;
        InputStream stream = null;

        try {

            // getConnection already sets Accept, WT-Client-Time and User-Agent; the WT-Client-Time
            // set here replaces it with a later timestamp.
            urlConnection = getConnection(url);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("WT-Client-Time", String.valueOf(new Date().getTime()));

            // getResponseCode sends the request and blocks until the status line is read; a
            // failure here goes to the outer catch.
            int responseCode = urlConnection.getResponseCode();
            WTCoreLog.d("Response code: " + responseCode);

            String body;
            try {
                // For 4xx and 5xx statuses getInputStream throws IOException, so the body is taken
                // from the error stream instead; if that stream is null, readStream throws and get
                // returns null.
                stream = urlConnection.getInputStream();
                body = readStream(stream);
            } catch (IOException ioe) {
                stream = urlConnection.getErrorStream();
                body = readStream(stream);
            }

            response = new Response(responseCode, urlConnection.getResponseMessage(), body);

        } catch (Exception e) {
            // Every failure is only logged, and the method falls through to return null.
            WTCoreLog.e("Error getting data from " + url.toString(), e);
        } finally {
            // stream holds whichever stream was opened last, so only that one is closed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // nothing else we can do
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    // nothing else we can do
                }
            }
        }
        return response;
    }

    /**
     * Send a http post.
     *
     * @param url   url to post
     * @param data  data to post
     * @param contentType of the data to post
     * @param keepAlive true to send "Connection: Keep-Alive" in header
     * @throws WTCoreEventSendDataException
     * @throws WTCoreEventSendException
     */
    protected void post(URL url, byte[] data, String contentType, boolean keepAlive)
            throws WTCoreEventSendDataException, WTCoreEventSendException {
        // Clearing the flag keeps a timeout stored by an earlier getURLByPost from being applied
        // to this request.
        _getDataByPost = false;
        // The response body that the private post returns is discarded; success or failure is
        // reported only through exceptions.
        post(url, data, contentType, false, keepAlive);
    }

    protected void postCompressed(URL url, byte[] data, String contentType, boolean keepAlive)
            throws WTCoreEventSendDataException, WTCoreEventSendException {
        // Like post, this clears the flag that getURLByPost may have left set.
        _getDataByPost = false;
        post(url, data, contentType, true, keepAlive);
    }

    /**
     * Returns the response body for 2xx. Any other status throws: WTCoreEventSendDataException for
     * 4xx, WTCoreEventSendException otherwise.
     */
    private String post(final URL url, byte[] data, String contentType, boolean compress, boolean keepAlive)
            throws WTCoreEventSendDataException, WTCoreEventSendException {
        WTCoreLog.i("Starting POST to: " + url.toString());
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream in = null;

        // Compression runs first, so the debug hook, Content-Length and the written bytes all use
        // the gzipped payload.
        if (compress) {
            data = gzip(data);
        }

        WTDebugHook.getInstance().debugEvent(WTDebugHook.WTDebugEventType.HTTP_POST, data);

        try {
            urlConnection = getConnection(url);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            // Fixed-length streaming sends the body without buffering it, so exactly data.length
            // bytes must be written.
            urlConnection.setFixedLengthStreamingMode(data.length); // sets Content-Length header

            // Only getURLByPost sets the flag; -1 is the field's initial value and leaves the
            // connect timeout from getConnection in place.
            if(_getDataByPost && -1 != _requestTimeOut)
                urlConnection.setConnectTimeout(_requestTimeOut);

            urlConnection.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "Close");
            // The header follows the compress argument, so it always matches what gzip produced.
            urlConnection.setRequestProperty("Content-Encoding", compress ? "gzip" : "identity");
            urlConnection.setRequestProperty("Content-Type", contentType);
            urlConnection.setRequestProperty("User-Agent", WTCoreClientInfo.getUserAgent());

            urlConnection.setRequestProperty("Content-Type", contentType);
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("WT-Client-Time", String.valueOf(new Date().getTime()));

            // Opening the output stream connects and sends the headers; the response is not read
            // until the second try block.
            out = urlConnection.getOutputStream();
            out.write(data);
            out.flush();

        } catch (final NullPointerException npe) {
            WTCoreLog.e("Data not sent - " + npe.getMessage());
            throw npe;
        } catch (final Exception e) {
            WTCoreLog.e("Data not sent - " + e.getMessage());
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw new WTCoreEventSendException(e.getMessage());
        }

        try {
            // urlConnection is non-null here, because the first block throws whenever it fails to
            // get past getConnection.
            final int responseCode = urlConnection.getResponseCode();
            WTCoreLog.d("Response code: " + responseCode);

            if ((responseCode >= 200) &&
                (responseCode <= 299)) {
                // everything is fine, consume input stream:
                in = urlConnection.getInputStream();
                String responseBody = readStream(in);
                if (responseBody == null) {
                    WTCoreLog.d("Response body empty");
                } else {
                    // Long bodies are cut in the log only: an 800-character body logs its first
                    // 500 characters followed by " ...".
                    if (responseBody.length() < 500) {
                        WTCoreLog.d("Response body: " + responseBody);
                    } else {
                        WTCoreLog.d("Response body: " + responseBody.substring(0, 500) + " ...");
                    }
                }

                // The finally block still runs after this return, closing both streams and
                // disconnecting.
                return responseBody;
            } else {
                //there was an error, read error stream:
                String responseBody = "<none>";

                if (urlConnection.getErrorStream() != null) {
                    in = urlConnection.getErrorStream();
                    responseBody = readStream(in);
                }

                WTCoreLog.d("Response body: " + responseBody);

                // A 4xx status means the data was refused, so the caller drops it; any other
                // status leaves it for a later send.
                if ((responseCode >= 400) &&
                    (responseCode <= 499)) {
                    // For example, 404 throws WTCoreEventSendDataException, while 503 or a 302
                    // outside both ranges throws WTCoreEventSendException.
                    throw new WTCoreEventSendDataException("http post responseCode:" + responseCode);
                } else {
                    throw new WTCoreEventSendException("http post responseCode:" + responseCode);
                }
            }
        } catch (final WTCoreEventSendDataException sendDataEx) {
            // Caught separately so that the generic Exception handler below does not rewrap it as
            // WTCoreEventSendException.
            WTCoreLog.d("Event send data exception. Event dropped", sendDataEx);
            throw sendDataEx;
        } catch (final NullPointerException npe) {
            WTCoreLog.e("Error posting data to - " + npe.getMessage());
            // In the read phase a NullPointerException is mapped to the drop-the-data exception,
            // unlike the write phase, which rethrows it raw.
            throw new WTCoreEventSendDataException(npe.getMessage());
        } catch (final Exception e) {
            WTCoreLog.e("Error posting data to " + e.getMessage());
            // Other failures, such as an IOException from getResponseCode, become
            // WTCoreEventSendException.
            throw new WTCoreEventSendException(e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    /* Do nothing else */
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    /* Do nothing else */
                }
            }

            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    /* Do nothing else */
                }
            }
        }
    }

    /**
     * Send a http post to url and return response.
     *
     * @param url url to post
     * @param data data to post
     * @param contentType of the data to post
     * @param keepAlive true to send "Connection: Keep-Alive" in header
     * @param timeOutMilliSecond connect time out
     * @return response string
     * @throws WTCoreEventSendDataException
     * @throws WTCoreEventSendException
     */
    protected String getURLByPost(URL url, byte[] data, String contentType, boolean keepAlive, int timeOutMilliSecond)
                                                                                throws WTCoreEventSendDataException, WTCoreEventSendException {
        // The timeout stays in the field after this call; only the flag decides whether it is
        // used, and post and postCompressed clear the flag.
        _requestTimeOut = timeOutMilliSecond;
        _getDataByPost = true;
        return post(url, data, contentType, false,keepAlive);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and decodes everything as UTF-8; a 2500-byte
     * body might arrive as 1024, 1024 and 452. The caller owns the stream and closes it.
     */
    private String readStream(InputStream is) throws IOException {
        String out = "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024]; // Transfer buffer
        int totalBytesRead = 0;
        int numBytesRead = 0;
        while (numBytesRead != -1) {

            numBytesRead = is.read(data);
            if (numBytesRead == -1) {
                break;
            }

            if (numBytesRead > 0) {
                buffer.write(data, 0, numBytesRead);
            }
            totalBytesRead += numBytesRead;
            data = new byte[1024]; // fresh buffer for the next read
        }
        // When no bytes are read the result is "", not null.
        if (totalBytesRead > 0) {
            byte[] outBuf = buffer.toByteArray();
            out = new String(outBuf, "UTF-8");
        }
        buffer.flush();
        buffer.close();
        return out;
    }

    /**
     * Returns whatever bytes the gzip stream produced; an IOException is only logged, so the
     * output may be incomplete.
     */
    private byte[] gzip(byte[] uncompressed) {
        GZIPOutputStream zipped = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            zipped = new GZIPOutputStream(out);
            zipped.write(uncompressed);
        } catch (IOException e) {
            WTCoreLog.e("uncompressed", e);
        } finally {
            if (zipped != null) {
                try {
                    zipped.close();
                } catch (IOException e) {
                    WTCoreLog.e("uncompressed", e);
                }
            }
        }
        // Read only after close, because closing the gzip stream writes its trailer into out.
        return out.toByteArray();
    }

    /**
     * openConnection does not connect yet, which lets the timeouts and headers be set first; both
     * timeouts come from config settings cast to Integer.
     */
    private HttpURLConnection getConnection(URL url) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout((Integer) WTCoreConfigSetting.HTTP_CONNECT_TIMEOUT_MILLIS.getParsedValue());
        urlConnection.setReadTimeout((Integer) WTCoreConfigSetting.HTTP_READ_TIMEOUT_MILLIS.getParsedValue());
        urlConnection.setDoInput(true);
        // Turns off caching, so a stored response can never be returned in place of a real
        // request.
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setRequestProperty("WT-Client-Time", String.valueOf(System.currentTimeMillis()));
        urlConnection.setRequestProperty("User-Agent", WTCoreClientInfo.getUserAgent());
        return urlConnection;
    }

    /**
     * Immutable holder for the status code, message and body read by get.
     */
    protected static class Response {
        private int _responseCode;
        private String _message;
        private String _body;

        protected Response(int responseCode, String message, String body) {
            _responseCode = responseCode;
            _message = message;
            _body = body;
        }

        protected int getResponseCode() {
            return _responseCode;
        }

        protected String getMessage() {
            return _message;
        }

        protected String getBody() {
            return _body;
        }
    }

   /**
    * -1 means no timeout was given; it is set only by getURLByPost.
    */
   private int _requestTimeOut = -1;
   /**
    * Set only by getURLByPost, and cleared again by post and postCompressed.
    */
   private boolean _getDataByPost = false;
}
