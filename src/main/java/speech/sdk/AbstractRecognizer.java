/*
 * Streams microphone audio to a speech server over a pooled WebSocket and turns the server's JSON
 * messages into calls on mParams.recognizer. The constructor either passes pre-encoded audio
 * straight through or builds a Speex encoder, with a 16 kHz to 8 kHz resampler for "nb". Callers
 * run start(), then feedAudio() repeatedly, then stopAndWaitForResult() or cancel(); all four hold
 * mLock. The inner listener dispatches messages by their "type", keeps the last binary body from
 * onData and, on result_end, decodes it, gunzipping when a onebox_header declared gzip. mStarted
 * gates encoding and mCanceled suppresses callbacks after a cancel.
 */
package speech.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.speech.RecognizerParams;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.GzipSource;
import okio.Source;

abstract public class AbstractRecognizer implements RecognitionEngine {
    private WebSocketPool mWebSocketPool = WebSocketPool.getInstance();
    private final String TAG = "[SpeechSDK]" + this.hashCode() + "AbstractRecognizer";
    private final Object mLock = new Object();
    /**
     * Set only after the start request is sent and cleared by stop, cancel and onError; while
     * false, feedAudio encodes no raw PCM.
     */
    private volatile boolean mStarted = false;
    /**
     * Set by cancel() and reset by a successful start(); while set, the listener drops final,
     * partial, silence and result callbacks and the result timeout does nothing.
     */
    private volatile boolean mCanceled = false;
    private WebSocketConnection mSocket;
    private SpeexWrapper mEncoder = null;
    /**
     * mOutput holds one encoded Speex frame and is reused for every frame; mPrevious is the 8 kHz
     * resampling buffer, kept between calls and regrown only when a larger input arrives.
     */
    private byte[] mOutput = null, mPrevious = null;
    private boolean mIsEncoded = false;
    /**
     * Holds the last binary body handed to onData; each call replaces it, and onResultEnd reads it
     * as the final result.
     */
    private Buffer mResponseSource;
    /**
     * Set from the onebox_header message and reset in start(); it decides whether onResultEnd
     * gunzips the body.
     */
    private boolean mResponseGzipped;
    private String mBandMode = "wb";
    /**
     * Speex quality reported in the Content-Type of the start request; configure always overwrites
     * the -1.
     */
    private int mQuality = -1;
    private SpeexResampler mResampler = null;
    private ScheduledExecutorService mResultTimerExecutor = null;
    /**
     * At most one pending result timeout; it is replaced on every stop and cancelled by
     * closeSocket.
     */
    private ScheduledFuture<?> mResultTimer = null;

    protected RecognizerParams mParams;
    /**
     * Registered with the connection in start(); subclasses replace it in their constructors, and
     * because start() reads it at call time, the replacement is what gets registered.
     */
    RecognizerListener2 mListener;

    protected abstract URI getWebSocketUri();

    public AbstractRecognizer(RecognizerParams params){
        mParams = params;
        // The flag passed as isEncoded is mParams.enableNbest, and in that mode mParams.sampleRate
        // becomes the quality value.
        configure(params.enableNbest, params.codec, params.sampleRate);
        mListener = new WebSocketEventListener();
    }

    /**
     * When isEncoded is true audio is sent untouched and no encoder is built; otherwise the band
     * mode must be "nb" or "wb" or a RuntimeException is thrown, and a Speex encoder plus an
     * output frame buffer are created.
     */
    private void configure(boolean isEncoded, String bandMode, int sampleRate) {
        DebugLogger.info(TAG, "isEncoded " + isEncoded + " speed " + mParams.networkSpeed);
        if (isEncoded) {
            mIsEncoded = isEncoded;
            mBandMode = bandMode;
            mQuality = sampleRate;
        } else {
            // Maps network speed 2 to quality 8, 1 to 7 and anything else to 4; for example speed
            // 0 gives quality 4.
            mQuality = mParams.networkSpeed == 2 ? 8 : mParams.networkSpeed == 1 ? 7 : 4;     // network speed == -1 is handled in start()
            mBandMode = mParams.codec;
            if (!mBandMode.equals("nb") && !mBandMode.equals("wb")) {
                throw new RuntimeException("The bandMode is " + mBandMode + ", bandMode must be nb or wb!");
            }
            mEncoder = new SpeexWrapper(mBandMode.equals("wb") ? SpeexBandwidth.WIDEBAND : SpeexBandwidth.NARROWBAND, mQuality, SpeexDirection.ENCODE);
            // Sized to one output frame, so each encode call fills it once before it is sent.
            mOutput = new byte[mEncoder.getOutputFrameSize()];

            if (mBandMode.equals("nb")) {
                // Input is treated as 16 kHz PCM, so narrowband halves the rate before encoding.
                mResampler = new SpeexResampler(16000, 8000);
            }
        }
    }

    @Override
    public void start() {
        DebugLogger.info(TAG, "Start" + this);
        synchronized (mLock) {
            // A second start() while running is a no-op, so neither the connection nor the start
            // request is duplicated.
            if (mStarted) return;
            VoiceSessionLogger.getInstance().startSession();
            if (VoiceSessionLogger.getInstance().getSession()!=null) {
                VoiceSessionLogger.getInstance().getSession().setFallback(NetworkConfig.isProxyEnabled());
            }
            // Speed -1 reports error 2 and leaves mStarted false, so no connection is opened.
            if (mParams.networkSpeed == -1) {
                mListener.onError(2);
                return;
            }
            try {
                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(17);
                }
                // With audio saving on, the connection is tried twice, with timeouts of 8500 and
                // then 10000; both failing reports error 1.
                if (DeviceConfig.isSaveAudio()) {
                    DebugLogger.info(TAG, "[retryWebSocket] Will try the first connection.");
                    // connect socket.
                    mSocket = mWebSocketPool.getConnectionWithTimeout(getWebSocketUri().toString(), mListener, 8500);
                    if (mSocket == null) {
                        DebugLogger.info(TAG, "[retryWebSocket] WebSocket disconnected on the first connection!");
                        DebugLogger.info(TAG, "[retryWebSocket] Will try the second connection.");
                        mSocket = mWebSocketPool.getConnectionWithTimeout(getWebSocketUri().toString(), mListener, 10000);
                        if (mSocket == null) {
                            DebugLogger.info(TAG, "[retryWebSocket] WebSocket disconnected on the second connection!");
                            mListener.onError(1);
                            return;
                        } else {
                            DebugLogger.info(TAG, "[retryWebSocket] WebSocket connected on the second connection!");
                        }
                    } else {
                        DebugLogger.info(TAG, "[retryWebSocket] WebSocket connected on the first connection!");
                    }
                } else {
                    // Without audio saving a single attempt is made, and a null connection reports
                    // error 1.
                    mSocket = mWebSocketPool.getConnection(getWebSocketUri().toString(), mListener);
                    if (mSocket == null) {
                        mListener.onError(1);
                        return;
                    }
                }
                DebugLogger.info(TAG, "Socket id " + mSocket.createdAt);
                // Reset here so a cancel from an earlier session stops suppressing callbacks, and
                // a stale gzip flag is not applied to the new response.
                mCanceled = false;
                mResponseGzipped = false;
                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(18);
                }
            } catch (InterruptedException ex) {
                DebugLogger.errorWithThrowable(TAG, "Get new webSocket connection fail", ex);
                mListener.onError(1);
                return;
            }
            // The start request goes out before any audio; mStarted is set after it, so feedAudio
            // begins encoding only from here.
            mSocket.sendText(buildRequestJson(buildStartParams()));
            mStarted = true;
        }
    }

    /**
     * construct recognizer parameters
     *
     * @param params recognizer parameters
     * @return json string
     */
    private String buildRequestJson(Map<String, Object> params) {
        // A null map gives an empty string rather than "{}".
        if (params == null) return "";
        JSONObject requestJson = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            requestJson.put(entry.getKey(), entry.getValue());
        }
        // Non-empty extras are also nested as an "extra_params" object; buildStartParams already
        // copies them to the top level, so each extra appears twice in the request.
        if (mParams.extras != null && !mParams.extras.isEmpty()) {
            JSONObject extraRequestJson = new JSONObject();
            for (Map.Entry<String, String> entry : mParams.extras.entrySet()) {
                extraRequestJson.put(entry.getKey(), entry.getValue());
            }
            requestJson.put("extra_params", extraRequestJson);
        }
        return requestJson.toString();
    }

    /**
     * @return web socket server host
     */
    protected String getServerUrl() {
        // A non-null userId is used as the server base URL in place of the configured one.
        if (mParams.userId == null) {
            return NetworkConfig.getServerUrl();
        } else {
            return mParams.userId;
        }
    }

    /**
     * @return app key
     */
    protected String getAppKey() {
        return mParams.appKey;
    }


    @Override
    public void feedAudio(byte[] buffer) {
        synchronized (mLock) {
            // Nothing is sent before start() has obtained a connection.
            if (mSocket != null) {
                // Pre-encoded audio is forwarded as is, without checking mStarted or the frame
                // size.
                if (mIsEncoded) {
                    mSocket.sendAudio(buffer);
                } else {
                    if (mStarted && mEncoder != null) {
                        // Null or empty buffers are ignored.
                        if (buffer != null && buffer.length > 0) {
                            byte[] input = buffer;
                            // The byte buffer holds 16-bit samples, so its sample count is half
                            // its length.
                            int inputLength = input.length / 2;
                            if (mParams.codec.equals("nb") && mResampler != null) {
                                // Narrowband halves the sample count: a 1280-byte buffer is 640
                                // samples at 16 kHz and 320 after resampling into a 640-byte
                                // mPrevious.
                                inputLength = inputLength * 8000 / 16000;
                                // mPrevious is reallocated only when none exists yet or the input
                                // is longer than twice its size; otherwise the existing array is
                                // reused.
                                if (mPrevious == null || buffer.length > (mPrevious.length * 16000 / 8000)) {
                                    mPrevious = new byte[inputLength * 2];
                                }
                                mResampler.resample(input, input.length, mPrevious, 0, mPrevious.length);
                                input = mPrevious;
                            }

                            // Inputs shorter than one encoder frame are dropped silently; longer
                            // ones must be an exact multiple of the frame size, or a
                            // RuntimeException is thrown.
                            if (inputLength >= mEncoder.getInputFrameSize()) {
                                if (inputLength % mEncoder.getInputFrameSize() != 0) {
                                    throw new RuntimeException("Input raw audio short array size must be multiple of " + mEncoder.getInputFrameSize() + " now it is " + inputLength);
                                }
                                // Example: with an input frame size of 320 samples, 640 samples
                                // give count 2, so two frames are encoded from offsets 0 and 320
                                // and sent one after another.
                                int count = inputLength / mEncoder.getInputFrameSize();
                                for (int i = 0; i < count; i++) {
                                    mEncoder.encode(input, mOutput, i * mEncoder.getInputFrameSize(), mOutput.length);
                                    mSocket.sendAudio(mOutput);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void stopAndWaitForResult() {
        synchronized (mLock) {
            // Only a started session sends the end signal; a second call, or a call after cancel,
            // does nothing.
            if (mStarted) {
                JSONObject json = new JSONObject();
                json.put("signal", "end");
                mSocket.sendText(json.toJSONString());
                // Clearing mStarted stops further PCM from being encoded while the result is
                // awaited.
                mStarted = false;

                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(2);
                }

                // executor for the OnResult timer
                if (mResultTimerExecutor == null) {
                    // Daemon threads keep a pending timeout from holding the process open; the
                    // executor is created once and reused across sessions.
                    mResultTimerExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setDaemon(true);
                            return t;
                        }
                    });
                }

                // try to cancel the timer when it was not performed
                if (mResultTimer != null) {
                    // Cancelling the earlier timer keeps a single timeout per recognizer.
                    mResultTimer.cancel(true);
                }

                DebugLogger.info(TAG, "Start timer for OnResult");
                // If the socket is not closed within 15 seconds, error 1 is reported and the
                // socket closed; closeSocket cancels this timer when a result or error closes it
                // first.
                mResultTimer = mResultTimerExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        DebugLogger.info(TAG, "Timeout of OnResult");
                        synchronized (mLock) {
                            // Checked under mLock, so a timeout racing with cancel() reports
                            // nothing once the cancel has run.
                            if (mCanceled) {
                                DebugLogger.debug(TAG, "Already canceled");
                                return;
                            }
                            mListener.onError(1);
                            closeSocket(false);
                        }
                    }
                }, 15, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void cancel() {
        DebugLogger.debug(TAG, "cancel()");
        synchronized (mLock) {
            // Repeated cancel calls return early, so onCancel is delivered once until the next
            // successful start.
            if (mCanceled) {
                DebugLogger.debug(TAG, "Already canceled");
                return;
            }
            if (mSocket != null) {
                // A connection still being set up is just dropped, an open one is told to cancel
                // before it is closed, and one already closing is left alone.
                if (mSocket.isConnecting()) {
                    mSocket.disconnect();
                } else if (mSocket.isActive()) {
                    JSONObject json = new JSONObject();
                    json.put("signal", "cancel");
                    mSocket.sendText(json.toJSONString());
                    DebugLogger.info(TAG, "AbstractRecognizer send close");
                    closeSocket(false);
                } else {
                    DebugLogger.warn(TAG, "Closing or closed, ignore cancel");
                }

                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(3);
                }
                VoiceSessionLogger.getInstance().endSession();
            }

            // onCancel is delivered even when mSocket is null, for example after start() failed to
            // connect.
            mParams.recognizer.onCancel();
            mStarted = false;
            mCanceled = true;
        }
    }

    /**
     * @return start request parameters
     */
    protected Map<String, Object> buildStartParams() {
        // Subclasses call this and add keys afterwards; extras are copied last here, so an extra
        // with the same key replaces a built-in value.
        Map<String, Object> start = new HashMap<String, Object>();
        start.put("signal", "start");
        start.put("Accept-Encoding", "gzip");
        // For wb at quality 8 this yields "audio/x-speex-by-frame-wb;rate=16000;quality=8"; nb
        // uses rate 8000. In pre-encoded mode the band and quality come straight from the params.
        start.put("Content-Type", "audio/x-speex-by-frame" + "-" + mBandMode + ";rate=" + (mBandMode.equals("wb") ? "16000" : "8000") + ";quality=" + mQuality);
        start.put("appkey", getAppKey());
        start.put("start_silence", DeviceConfig.getMaxSpeechTimeout());
        start.put("end_silence", DeviceConfig.getMinSpeechTimeout());
        start.put("timezone", TimeZone.getDefault().getID());
        start.put("user_info_id", UserInfoUploader.getUserId());

        if (mParams.qaControl != null) {
            start.put("qa_control_param", mParams.qaControl);
        }
        // The buffer-size value picks one of two key layouts: hyphenated and argv-style keys up to
        // 40000, underscore keys above it.
        if (DeviceConfig.getBufferSize() <= 40000) {
            start.put("output", DeviceConfig.getProductType());
            start.put("source", getDomain());
            start.put("argv0", getAppKey());
            start.put("argv1", android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE + "-" + DeviceConfig.getBufferSize());
            start.put("argv2", mParams.location == null ? "" : mParams.location.getAddress());
            start.put("argv3", DeviceConfig.getSpeechLanguage());
            start.put("argv4", StringUtils.randomUuid());
            start.put("param0", mParams.location == null ? "" : mParams.location.toLocationString());
            start.put("device-id", DeviceConfig.getSpeechLanguage());
            start.put("user-id", mParams.language);
            if (mParams.enableDnn) {
                start.put("silence_detection", "enable");
            }
            if (mParams.online) {
                start.put("partial_result", "enable");
            }
        } else {
            start.put("user_id", mParams.language);
            start.put("device_id", DeviceConfig.getSpeechLanguage());
            start.put("msg_id", StringUtils.randomUuid());
            start.put("output_format", DeviceConfig.getProductType());
            start.put("device_address", mParams.location == null ? "" : mParams.location.getAddress());
            start.put("sdk_version", Integer.toString(DeviceConfig.getBufferSize()));
            start.put("device_type", android.os.Build.MODEL);
            start.put("device_version", android.os.Build.VERSION.RELEASE);
            start.put("device_time", String.valueOf(new Date().getTime()));
            start.put("watch_device_id", mParams.cloudUrl);
            start.put("watch_build", mParams.deviceId);
            start.put("watch_model", getDomain());
            start.put("voice_trigger", mParams.token);
            // In this layout partial_result and silence_detection are always sent, as enable or
            // disable; the other layout sends them only when enabled.
            start.put("partial_result", mParams.online ? "enable" : "disable");
            start.put("silence_detection", mParams.enableDnn ? "enable" : "disable");
        }

        // extra parameters
        start.putAll(mParams.extras);
        return start;
    }

    private String getDomain() {
        // Joins the package name and work folder with a dot, so "pkg" and "f" give "pkg.f".
        return NetworkConfig.getPackageName() + "." + mParams.workFolder;
    }

    /**
     * close web socket
     */
    void closeSocket(boolean isSocketVersionChanged) {
        // Detaching the listener first stops further server events from reaching this recognizer.
        mSocket.setListener(null);
        if (mResultTimer != null) {
            DebugLogger.info(TAG, "Cancel timer for OnResult.");
            mResultTimer.cancel(true);
        }
        // The connection is disconnected only when the caller asks (server_error passes true) or
        // no proxy is enabled; otherwise it is left open.
        if (isSocketVersionChanged || (!NetworkConfig.isProxyEnabled())) {
            mSocket.disconnect();
        }
        if (VoiceSessionLogger.getInstance().getSession() != null) {
            VoiceSessionLogger.getInstance().getSession().addEventType(20);
        }
    }

    /**
     * Receives the connection's callbacks; subclasses extend it to add work after a final
     * transcription.
     */
    class WebSocketEventListener implements RecognizerListener2 {

        @Override
        public void onData(Buffer data) throws IOException {
            setResponseSource(data);
        }

        @Override
        public void onMessage(String responseWithProtocol) throws IOException {
            try {
                // Any exception here, including malformed JSON, a missing type or a failure inside
                // a handler, is reported as error 0 and the socket closed; unknown types are
                // ignored.
                JSONObject response = JSON.parseObject(responseWithProtocol, JSONObject.class);
                String responseType = response.getString("type");
                DebugLogger.debug(TAG, "response " + response.toJSONString());
                if (responseType.equals("server_ready")) {
                    onServerReady();
                }else if (responseType.equals("speech_end")){
                    onSpeechEnd(response.getString("content").trim());
                }else if (responseType.equals("server_error")){
                    onServerError();
                }else if (responseType.equals("result_end")){
                    onResultEnd();
                }else if (responseType.equals("onebox_header")){
                    onOneboxHeader(response.getJSONObject("content"));
                }else if (responseType.equals("partial_result")){
                    onPartialResult(response);
                }else if (responseType.equals("silence")){
                    onSilence();
                }
            } catch (Exception ex) {
                DebugLogger.error(TAG, ex.toString());
                onError(0);
                closeSocket(false);
            }
        }

        public void setResponseSource(Buffer source) {
            mResponseSource = source;
        }

        public void onSpeechEnd(String text) {
            // Empty text is treated as no speech: error 4 is reported and the socket closed, even
            // after a cancel.
            if (text.length() == 0) {
                DebugLogger.info(TAG, "abs websocket.onMessage content is 0 and close the socket");
                onError(4);
                DebugLogger.info(TAG, "DictationWebSocketEventListener send close");
                closeSocket(false);
            } else {
                // avoid callback after canceled
                if (mCanceled) {
                    return;
                }

                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(6);
                }
                mParams.recognizer.onFinalTranscription(text);
            }
        }

        void onServerReady() {
            if (VoiceSessionLogger.getInstance().getSession() != null) {
                VoiceSessionLogger.getInstance().getSession().addEventType(19);
            }
        }

        void onServerError() {
            DebugLogger.debug(TAG, "abs websocket.onMessage server_error and close the socket");
            onError(0);
            DebugLogger.info(TAG, "WebSocketEventListenerImpl server error send close");
            closeSocket(true);
        }

        void onResultEnd() throws IOException {
            DebugLogger.info(TAG, "WebSocketEventListenerImpl result end  send close");
            // The socket is closed before the body is read, which also cancels the result timeout.
            closeSocket(false);
            String speechResult = null;
            // The body is gunzipped only if an earlier onebox_header declared gzip; otherwise it
            // is read as UTF-8 directly.
            if (mResponseGzipped) {
                Source gzipSource = new GzipSource(mResponseSource);
                Buffer responseBuffer = new Buffer();
                // Reads until the gzip source reports end of stream, so the whole decompressed
                // body is in responseBuffer.
                while (gzipSource.read(responseBuffer, Integer.MAX_VALUE) != -1) {
                    // read the whole gzip stream
                }
                speechResult = responseBuffer.readUtf8();
                gzipSource.close();
            } else {
                speechResult = mResponseSource.readUtf8();
            }

            DebugLogger.info(TAG, "[ONLINE RESULT] " + speechResult);
            JSONObject resultJSON = JSON.parseObject(speechResult, JSONObject.class);
            // A missing status throws here, which onMessage turns into error 0.
            String status = resultJSON.getString("status").toLowerCase(Locale.ROOT);
            // invalid_input_format maps to error 5 and server_internal_error to error 0; any other
            // status counts as a result, and the full JSON text is passed on.
            if (status.equals("invalid_input_format")) {
                onError(5);
            } else if (status.equals("server_internal_error")){
                onError(0);
            } else {
                // avoid callback after canceled
                if (mCanceled) return;

                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(7);
                }
                VoiceSessionLogger.getInstance().endSession();
                mStarted = false;
                mParams.recognizer.onResult(speechResult);
            }
        }

        void onOneboxHeader(JSONObject headers){
            DebugLogger.debug(TAG, "abs websocket.onMessage onmessage onebox_header " + headers);
            String key = headers.getString("Content-Encoding");
            // Must arrive before result_end to take effect; a header without Content-Encoding
            // throws and is reported by onMessage.
            mResponseGzipped = key.equals("gzip");
        }

        public void onPartialResult(JSONObject response) {
            // Only the fixed_content part is forwarded, and blank text is dropped.
            String speechResult = response.getString("fixed_content").trim();
            if (speechResult.length() != 0) {
                // avoid callback after canceled
                if (mCanceled) return;

                mParams.recognizer.onPartialTranscription(speechResult);

                if (VoiceSessionLogger.getInstance().getSession() != null) {
                    VoiceSessionLogger.getInstance().getSession().addEventType(4);
                }
            }
        }

        void onSilence(){
            // avoid callback after canceled
            if (mCanceled) return;
            if (VoiceSessionLogger.getInstance().getSession() != null) {
                VoiceSessionLogger.getInstance().getSession().addEventType(15);
            }
            mParams.recognizer.onRemoteSilenceDetected();
        }

        @Override
        public void onError(int errorCode) {
            // Logs the service info for the code, ends the session and clears mStarted; it does
            // not close the socket, so callers that need that do it themselves.
            if (VoiceSessionLogger.getInstance().getSession()!=null){
                VoiceSessionLogger.getInstance().getSession().addEvent(10, SpeechClient.getInstance().getServiceInfo(errorCode).getBytes());
            }
            VoiceSessionLogger.getInstance().endSession();
            mStarted = false;
            mParams.recognizer.onError(errorCode);
        }
    }
}
