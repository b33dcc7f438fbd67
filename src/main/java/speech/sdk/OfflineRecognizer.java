/*
 * Runs one offline recognition session by queuing start, audio, stop and cancel requests on a
 * single worker thread, so these requests reach the native engine in the order they were
 * submitted. Audio is either Speex-decoded frame by frame into shorts or passed to the engine as
 * raw bytes, depending on whether the wrapper was built. A silence callback triggers the same stop
 * path. Stopping takes the final transcript, releases the engine, has OfflineResultProcessor parse
 * the transcript into an action, and reports the outcome through params.recognizer as a final
 * transcription plus a JSON result, or as error 4. The started and canceled flags are shared
 * between caller threads and the worker.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.log.CommonTrack;
import com.torsazo.log.Properties;
import com.torsazo.speech.RecognizerParams;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline speech recognizer. Audio is fed to the native decoder on a single worker thread and the final
 * transcript is turned into an action result for the recognizer callback.
 */
public class OfflineRecognizer implements RecognitionEngine, OnlineDecoder.DecoderListener {
    /**
     * The hashCode is part of the tag so log lines from separate instances can be told apart.
     */
    private final String tag = "[SpeechSDK]" + hashCode() + "OfflineRecognizer";
    /**
     * Tasks run one at a time in submission order, so audio submitted after start() is handled
     * after the start task has set started.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    private SpeexWrapper decoder = null;
    private volatile boolean started = false;
    /**
     * Set from the caller's thread in cancel() and never reset, so once set it stays true for this
     * instance.
     */
    private volatile boolean canceled = false;

    /**
     * Volatile because cancel() reads it on the caller's thread while the worker nulls it on
     * release.
     */
    private volatile OnlineDecoder engine = null;
    private OfflineResultProcessor resultProcessor = null;
    private boolean shortPauseEnabled = true;
    private RecognizerParams params = null;

    private boolean silenceDetection = true;
    private boolean endlessStreaming = false;

    public OfflineRecognizer(QueryFactory queryFactory, RecognizerParams params) {
        DebugLogger.debug(tag, "TorsazoOfflineAsrRecognizer");
        engine = queryFactory.createQuery(this, params.sceneName);
        resultProcessor = queryFactory.createResult();
        this.params = params;
        this.silenceDetection = this.params.enableCache; /* enableCache Map to silenceDetection */
        // endlessStreaming also decides whether partial transcripts are forwarded to the callback.
        this.endlessStreaming = this.params.enableVad;
        // The Speex wrapper exists only when enableNbest is set; a codec of "wb" selects wideband
        // and any other value narrowband. Without the wrapper, feedAudio sends raw bytes.
        if (params.enableNbest) {
            decoder = new SpeexWrapper(params.codec.equals("wb") ? SpeexBandwidth.WIDEBAND : SpeexBandwidth.NARROWBAND,
                    params.sampleRate, SpeexDirection.DECODE);
            DebugLogger.debug(tag, "new Decoder " + params.codec + " mQuality " + params.sampleRate + " input "
                    + decoder.getInputFrameSize() + " mOutput " + decoder.getOutputFrameSize());
        }
        // These checks run after createQuery and createResult have already been called.
        Preconditions.checkNotNull(this.params.recognizer, "Starting recognizer with no callback");
        Preconditions.checkNotNull(engine, "C++ speech recognizer is not available");
        Preconditions.checkNotNull(resultProcessor, "TorsazoOfflineAsrResultProcessor is null");
    }

    @Override
    public void start() {
        DebugLogger.debug(tag, "start");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // A repeated start() is ignored while a session is running.
                if (started) {
                    return;
                }
                if (!silenceDetection) {
                    DebugLogger.debug(tag, "Disable silence detection!");
                    engine.disableSilenceDetection();
                }
                if (endlessStreaming) {
                    DebugLogger.debug(tag, "Enable endless streaming!");
                    engine.enableEndlessStreaming();
                }
                // shortPauseEnabled is never reassigned, so confidence is always enabled before
                // decoding starts; takeFinalResult reads that confidence.
                if (shortPauseEnabled) {
                    engine.enableConfidence();
                }
                engine.startDecoding();
                started = true;
            }
        });
    }

    @Override
    public void feedAudio(final byte[] data) {
        // The copy is made on the caller's thread so the caller may reuse its buffer before the
        // queued task runs.
        final byte[] copy = Arrays.copyOf(data, data.length);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Audio that arrives before start or after a stop or cancel is dropped without
                // notice.
                if (!started) {
                    /* Please call start() first! */
                } else if (copy != null && copy.length > 0) {
                    if (decoder != null) {
                        // Example: with a 20-byte input frame, 60 bytes decode as three frames,
                        // while 50 bytes throw. Because submit() is used, the exception is held in
                        // the discarded Future and the worker goes on.
                        if (copy.length % decoder.getInputFrameSize() != 0) {
                            throw new RuntimeException("Input encoded audio data size must be multiple of "
                                    + decoder.getInputFrameSize() + " now it is " + copy.length);
                        }
                        // One output buffer and one input buffer are reused for every frame in
                        // this chunk.
                        short mOutput[] = new short[decoder.getOutputFrameSize()];
                        byte[] input = new byte[decoder.getInputFrameSize()];
                        for (int i = 0; i < copy.length / decoder.getInputFrameSize(); i++) {
                            System.arraycopy(copy, i * decoder.getInputFrameSize(), input, 0, input.length);
                            decoder.decode(input, input.length, mOutput);
                            engine.sendShortFrames(mOutput);
                        }
                    } else {
                        engine.sendByteFrames(copy);
                    }
                    // Dump input audio data.
                    AudioUtils.dumpAudio(copy, "offline", params.enableNbest, params.sampleRate, false);
                }
            }
        });
    }

    @Override
    public void stopAndWaitForResult() {
        DebugLogger.debug(tag, "stopAndWaitForResult");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    /* Please call start() first! */
                } else {
                    // This already releases and nulls the engine, so the cancel branch below needs
                    // no further cleanup.
                    String result = takeFinalResult();
                    // A cancel that arrives while finishDecoding runs turns the stop into onCancel
                    // and discards the transcript.
                    if (canceled) {
                        params.recognizer.onCancel();
                        return;
                    }
                    processFinalResult(result);
                    started = false;
                    if (decoder != null) {
                        decoder = null;
                    }
                }
            }
        });
    }

    @Override
    public void cancel() {
        DebugLogger.debug(tag, "cancel");
        // Set before queuing so that silence and partial-result callbacks stop forwarding at once.
        canceled = true;
        // The volatile field is read once so the null check and the interrupt use the same engine
        // even if the worker clears it meanwhile.
        OnlineDecoder current = engine;
        if (started && current != null) {
            current.interruptDecoding();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // If a stop task has already run, the session is over and no onCancel is sent from
                // here.
                if (!started) {
                    return;
                }
                engine.interruptDecoding();
                release();
                params.recognizer.onCancel();
                started = false;
                if (decoder != null) {
                    decoder = null;
                }
            }
        });
    }

    @Override
    public void onSilenceDetected(int errorCode) {
        DebugLogger.debug(tag, "OnSilenceDetected");
        // Silence ends the session as if the caller had called stopAndWaitForResult; the result
        // arrives later from the queued task.
        if (!canceled) {
            this.params.recognizer.onRemoteSilenceDetected();
            stopAndWaitForResult();
        }
    }

    @Override
    public void onShortPauseDetected(int errorCode) {
        DebugLogger.debug(tag, "Currently we don't pop back OnShortPauseDetected through callback");
    }

    @Override
    public void onPartialResult(String partialResult, String fakePartialResult) {
        DebugLogger.debug(tag, "OnPartialResult partial_result: " + partialResult + " fake_partial_result: "
                + fakePartialResult);
        // Partial transcripts are forwarded only in endless-streaming mode.
        if (endlessStreaming && !canceled) {
            params.recognizer.onPartialTranscription(partialResult);
        }
    }

    private String takeFinalResult() {
        String finalTranscript = engine.finishDecoding();
        float confidence = engine.getConfidence();
        DebugLogger.info(tag, "Final result " + finalTranscript + " Confidence: " + confidence);
        // Example: a confidence of -0.5 empties the transcript, parseResult then returns null, and
        // the callback gets error 4.
        if (confidence < 0) { /* Negative confidence: discard the transcript. */
            finalTranscript = "";
        }
        // After this the instance holds no engine.
        engine.release();
        engine = null;
        started = false;
        if (decoder != null) {
            decoder = null;
        }
        return finalTranscript;
    }

    private void release() {
        engine.cancelDecoding();
        engine.release();
        engine = null;
        started = false;
        if (decoder != null) {
            decoder = null;
        }
    }

    private void processFinalResult(String mFinalTranscript) {
        DebugLogger.info(tag, "Process mFinalTranscript: " + mFinalTranscript);
        // Returns null for an empty transcript or one that is not valid JSON.
        JSONObject parseResult = resultProcessor.parseResult(mFinalTranscript);
        if (parseResult != null) {
            // The processor stores the enum object itself under "code", so the cast holds.
            ActionCodeType parsedCode = (ActionCodeType) parseResult.get("code");
            String query = parseResult.getString("query");

            ActionResolver action = ActionHandlerFactory.create(parsedCode, parseResult.getString("param"), query);
            if (action != null) {
                QueryJsonBuilder builder = QueryJsonBuilderFactory.create(action);

                // The transcription reported is the query returned by the action, not the raw
                // "query" field.
                String queryInBuilder = (String) action.execute("get_query");
                reportFinalResult(queryInBuilder);
                // onFinalTranscription is always called before onResult.
                reportResult(builder.toJson());
                DebugLogger.info(tag, builder.toJson());

                Properties properties = new Properties();
                properties.put("key_offline_query", queryInBuilder);
                CommonTrack.BuilderFactory builderFactory = LogTrackHelper.createBuilderFactory();
                // Tracking is skipped when no track builder factory is available.
                if (builderFactory != null) {
                    builderFactory.simple().key("key_offline_query").extras(properties).track();
                }
            } else {
                reportError(4);
                DebugLogger.error("error", "4");
            }
        } else {
            /* Fail to parse mFinalTranscript to JSON */
            reportError(4);
        }
    }

    private void reportResult(String result) {
        DebugLogger.debug(tag, "[OFFLINE RESULT] " + result);
        params.recognizer.onResult(result);
    }

    private void reportFinalResult(String result) {
        DebugLogger.debug(tag, "[OFFLINE FINAL] " + result);
        params.recognizer.onFinalTranscription(result);
    }

    private void reportError(int reason) {
        DebugLogger.debug(tag, "[OFFLINE ERROR] " + reason);
        params.recognizer.onError(reason);
    }
}
