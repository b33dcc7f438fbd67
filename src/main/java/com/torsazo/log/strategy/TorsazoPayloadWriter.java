/*
 * Collects the payloads of one batch as newline-separated text, then encodes, gzips and posts the
 * result synchronously in endBatchArray. The subclass supplies the URL and may override buildBody
 * to change the encoding. Calls must go beginBatchArray, then emitPayloadObject any number of
 * times, then endBatchArray. Emitting before begin, or after a successful end, finds a null
 * buffer.
 */
package com.torsazo.log.strategy;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import speech.sdk.Logger;

public abstract class TorsazoPayloadWriter extends BatchPayloadWriter {
    private static final String TAG = "LogSDK";

    private final OkHttpClient mHttpClient;
    /**
     * Null outside a batch; beginBatchArray creates it and only a successful upload clears it.
     */
    private StringBuilder mContent;

    public TorsazoPayloadWriter() {
        this(0);
    }

    public TorsazoPayloadWriter(int retryTimes) {
        // retryTimes is only logged; the writer sends one request per endBatchArray and never
        // retries.
        Logger.info(TAG, "Create TorsazoPayloadWriter for %dth retry", retryTimes);
        // HTTP client with fixed timeouts of 15s, 60s and 30s
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    protected abstract String getServerUrl();

    protected byte[] buildBody(String content) {
        try {
            // Java requires every platform to support UTF-8, so the fallback to the default
            // charset is normally not reached.
            return content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            return content.getBytes();
        }
    }

    @Override
    public BatchPayloadWriter beginBatchArray() throws IOException {
        Logger.debug(TAG, "beginBatchArray()");
        mContent = new StringBuilder(4 * 1024);
        return this;
    }

    @Override
    public boolean emitPayloadObject(String payload) throws IOException {
        if (!TextUtils.isEmpty(payload)) {
            // Null or empty payloads are skipped, and each kept one ends with a newline, so "a"
            // then "b" gives "a\nb\n"; the method always returns true.
            mContent.append(payload).append('\n');
        }
        return true;
    }

    @Override
    public BatchPayloadWriter endBatchArray() throws IOException {
        Logger.debug(TAG, "endBatchArray()");
        byte[] body = buildBody(mContent.toString());
        Logger.info(TAG, "size before compression %d", body.length);
        // Compression comes after buildBody, so a subclass's JSON wrapper is gzipped too, matching
        // the Content-Encoding header.
        body = compress(body);
        Logger.info(TAG, "size after compression %d", body.length);
        String url = getServerUrl();
        Logger.info(TAG, "Send request to %s with %d bytes", url, body.length);
        final long beforeUploadTime = SystemClock.elapsedRealtime();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Encoding", "gzip")
                .post(RequestBody.create(
                        MediaType.parse("text/plain;charset=UTF-8"),
                        body))
                .build();
        // execute blocks the calling thread until a response or a timeout; network errors come out
        // as IOException.
        final Response response = mHttpClient.newCall(request).execute();
        try {
            float serverRespTime = (SystemClock.elapsedRealtime() - beforeUploadTime) / 1000.f;
            // Example: 2048 bytes in 0.5 s logs 4.00 kB/s.
            Logger.info(TAG, "upload log response (took %.2fs, %.2fkB/s): %s",
                    serverRespTime, body.length / 1024.f / serverRespTime, response);
            if (!response.isSuccessful()) {
                // Any status outside 200-299 throws, leaving mContent in place, so the failure
                // reaches the caller.
                throw new IOException("upload log failed with HTTP " + response.code());
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
        mContent = null;
        return this;
    }

    @Override
    public void close() throws IOException {
        Logger.debug(TAG, "close()");
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream byteOT = new ByteArrayOutputStream(data.length);

        GZIPOutputStream gzipOT = new GZIPOutputStream(byteOT);
        gzipOT.write(data);
        // Closing the gzip stream writes its trailer; reading the array before this would give
        // incomplete gzip data.
        gzipOT.close();
        byte[] compressedData = byteOT.toByteArray();
        byteOT.close();
        return compressedData;
    }
}
