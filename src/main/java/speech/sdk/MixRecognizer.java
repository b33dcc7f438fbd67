/*
 * Runs an online and an offline speech recognizer side by side on the same audio and merges their
 * output for one caller. Each engine reports to its own CallerListener, which stores partial,
 * final and result strings in shared fields and decides, from keyword checks on those strings,
 * whether to finish at once with one engine's result or to wait on a timer for the other.
 * finishWith cancels both engines and both timers and then delivers one final transcription and
 * one result, each at most once. An error reaches the caller only after both engines have stopped
 * with no result.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class MixRecognizer implements RecognitionEngine {
    private static final String TAG = "[SpeechSDK]TorsazoMixRecognizer";

    // 收到在线识别结果后等待离线识别结果的毫秒数，超时则使用在线结果
    private final static int onlineWaitMs = DeviceConfig.debugMode ? 500 : 1000;

    /**
     * Both engines receive copies of the caller's params with their own CallerListener, so their
     * callbacks come back labelled by source.
     */
    private AbstractRecognizer onlineRecognizer;
    private OfflineRecognizer offlineRecognizer;
    private RecognitionCallback listener = null;

    private String offlineResult = null;
    private String onlineResult = null;
    /**
     * These active flags turn false when an engine delivers a result, reports an error or is
     * cancelled; cancel, onCancel and the error logic read them to know which engines are still
     * running.
     */
    private boolean onlineActive = true;
    private boolean offlineActive = true;
    private boolean errorSent = false;
    /**
     * Holds an online error code that is kept for later delivery; only codes 1, 2 and 7 are
     * stored, and -1 means none.
     */
    private int errorCode = -1; //recognizer error type

    /**
     * Despite its name, this timer schedules the offline fallback task, which waits for a late
     * online result after the offline result has arrived.
     */
    private Timer onlineTimer = new Timer();
    private Timer offlineTimer = new Timer();

    /**
     * The online* and offline* string fields are written from engine callbacks and read by the
     * timer tasks and the decision helpers below.
     */
    private String onlinePartial = null;
    private String onlineFinal = null;
    private String offlineFinal = null;
    /**
     * These flags make deliverOnline and deliverOffline send at most once each, even when a direct
     * path and finishWith both try to deliver.
     */
    private boolean onlineDelivered = false;
    private boolean offlineDelivered = false;

    // Timer handlers
    private TimerTask offlineFallbackTask = new TimerTask() {
        public void run() {
            // Runs once the offline result has waited 1000 ms without an online result; if
            // deferral still applies, nothing is delivered and the online result is left to finish
            // the session when it arrives.
            if (!shouldDeferToOnline()) {
                DebugLogger.debug(TAG, "[MIX RESULT] use offline result");
                finishWith(offlineResult);
            } else {
                DebugLogger.debug(TAG, "Online result contains number, wait for online result although it is slow");
            }
        }

        // Defers when there is no offline final text, when the online partial has more than six
        // characters and mentions neither phone nor SMS, when the offline final contains "打开"
        // (open) or "关闭" (close), or when the online partial has a digit. For example, offline
        // final "打开灯" defers. The empty check comes first, so the later contains calls never see a
        // null offlineFinal.
        private boolean shouldDeferToOnline() {
            return TextUtils.isEmpty(offlineFinal)
                    || (onlinePartial != null
                    && onlinePartial.length() > 6
                    && !onlinePartial.contains("电话")
                    && !onlinePartial.contains("短信"))
                    || offlineFinal.contains("打开")
                    || offlineFinal.contains("关闭")
                    || StringUtils.containsDigit(onlinePartial);
        }
    };

    /**
     * Fires onlineWaitMs after an online result that could not be used alone, and finishes with
     * that online result.
     */
    private TimerTask onlineFallbackTask = new TimerTask() {
        public void run() {
            DebugLogger.debug(TAG, "[MIX RESULT] use online result");
            finishWith(onlineResult);
        }
    };


    public MixRecognizer(RecognizerParams params) {
        // Only the ONEBOX online type is accepted; any other type throws before either engine is
        // built.
        if (params.recognizerType != OnlineRecognizerFactory.RecognizerType.ONEBOX) {
            throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Only ONEBOX online recognizer is supported!");
        }
        listener = params.recognizer;
        RecognizerParams onlineParams = new RecognizerParams(params);
        RecognizerParams offlineParams = new RecognizerParams(params);
        // The integer tags the source: results from this listener are treated as online, those
        // from the next as offline.
        onlineParams.recognizer = new CallerListener(0);
        offlineParams.recognizer = new CallerListener(1);

        onlineRecognizer = OnlineRecognizerFactory.create(params.recognizerType, onlineParams);
        offlineRecognizer = new OfflineRecognizer(new DefaultQueryFactory(), offlineParams);

        // Construction fails loudly if either engine or the caller's callback is missing, so later
        // methods can call them without null checks.
        if (null == onlineRecognizer || null == offlineRecognizer || listener == null) {
            throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Failed to construct TorsazoOnlineOfflineMixRecognizer");
        }
    }

    @Override
    public void start() {
        onlineRecognizer.start();
        offlineRecognizer.start();
    }

    @Override
    public void feedAudio(byte[] audio) {
        onlineRecognizer.feedAudio(audio);
        offlineRecognizer.feedAudio(audio);
    }

    @Override
    public void stopAndWaitForResult() {
        // Online is stopped first; both calls go out regardless of which engine might answer
        // first.
        onlineRecognizer.stopAndWaitForResult();
        offlineRecognizer.stopAndWaitForResult();
    }

    @Override
    public void cancel() {
        DebugLogger.debug(TAG, "cancel()");
        // The active flags keep an engine from being cancelled twice. Timer.cancel is permanent,
        // so after this call neither timer accepts new tasks.
        if (onlineActive) {
            onlineRecognizer.cancel();
            onlineActive = false;
        }
        onlineTimer.cancel();

        if (offlineActive) {
            offlineRecognizer.cancel();
            offlineActive = false;
        }
        offlineTimer.cancel();
    }

    /**
     * Synchronized with deliverOffline so the callback thread and a timer thread cannot both
     * deliver; an empty result with a stored error code is sent as an error instead.
     */
    private synchronized void deliverOnline(String result) {
        if (onlineDelivered) {
            return;
        }
        if (TextUtils.isEmpty(result) && errorCode != -1) {
            listener.onError(errorCode);
        } else {
            listener.onFinalTranscription(result);
        }
        onlineDelivered = true;
    }

    private synchronized void deliverOffline(String result) {
        if (offlineDelivered) {
            return;
        }
        if (TextUtils.isEmpty(result) && errorCode != -1) {
            listener.onError(errorCode);
        } else {
            listener.onResult(result);
        }
        offlineDelivered = true;
    }

    /**
     * Used by every finishing path. It stops both engines and timers first, then sends remote
     * silence if the online engine never gave a final text, then a final transcription that falls
     * back to the offline text, then the chosen result.
     */
    private void finishWith(String result) {
        cancel();
        if(onlineFinal == null){
            listener.onRemoteSilenceDetected();
        }
        deliverOnline(onlineFinal!=null?onlineFinal:offlineFinal);
        deliverOffline(result);
    }

    // caller: 0 为在线识别, 1 为离线识别
    class CallerListener implements RecognitionCallback {
        private int caller = -1;

        public CallerListener(int caller) {
            this.caller = caller;
        }

        @Override
        public void onPartialTranscription(String partialResult) {
            if (caller == 1) {
                DebugLogger.debug(TAG, "Skip offline partial transcript partial: " + partialResult);
            } else if (caller == 0) {
                listener.onPartialTranscription(partialResult);
                // The latest online partial is kept because shouldDeferToOnline decides on it when
                // the offline fallback timer fires.
                onlinePartial = partialResult;
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onRemoteSilenceDetected() {
            if (caller == 1) {
                DebugLogger.debug(TAG, "Ignore offline recognizer's silence since it's not accurate");
            } else if (caller == 0) {
                listener.onRemoteSilenceDetected();
                // The online engine's end of speech also ends the offline engine, so both produce
                // results at roughly the same time.
                if (offlineActive) {
                    offlineRecognizer.stopAndWaitForResult();
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onFinalTranscription(String result) {
            DebugLogger.debug(TAG, "onFinalTranscription: " + result);
            if (caller == 1) {
                offlineFinal = result;
                // While the online engine still runs, the offline final is only stored, and the
                // online final is later combined with it by pickFinalResult.
                if (onlineActive) {
                    DebugLogger.debug(TAG, "Skip offline final transcript " + result);
                } else {
                    deliverOnline(pickFinalResult(onlineFinal, offlineFinal));
                }
            } else if (caller == 0) {
                onlinePartial = result;
                onlineFinal = result;
                // Delivered at once; deliverOnline's flag then ignores the final text passed later
                // by finishWith.
                deliverOnline(pickFinalResult(onlineFinal, offlineFinal));
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onResult(String result) {
            if (caller == 1) {
                offlineResult = result;
                offlineActive = false;
                // An offline result that contains a call, name or control action finishes at once.
                // Otherwise, if online may still answer, the offline result waits 1000 ms; if
                // online has already finished, both results are mixed.
                if (shouldUseOffline()) {
                    DebugLogger.debug(TAG, "[MIX RESULT] use offline result");
                    finishWith(offlineResult);
                } else if ((onlineResult == null) && onlineActive) {
                    // Timer.schedule throws if the timer was already cancelled or the task was
                    // scheduled before, so such a failure is only logged.
                    try {
                        onlineTimer.schedule(offlineFallbackTask, 1000);
                    } catch (Exception e) {
                        DebugLogger.debug(TAG, e.toString());
                    }
                } else {
                    finishWith(selectMixResult(onlineResult, offlineResult));
                }
            } else if (caller == 0) {
                onlineResult = result;
                onlineActive = false;
                // An online result that passes shouldUseOnline finishes at once; otherwise the
                // offline engine is stopped and given onlineWaitMs to answer before the online
                // result is used.
                if (shouldUseOnline()) {
                    DebugLogger.debug(TAG, "[MIX RESULT] use online result");
                    finishWith(onlineResult);
                } else if ((offlineResult == null) && offlineActive) {
                    offlineRecognizer.stopAndWaitForResult();
                    try {
                        offlineTimer.schedule(onlineFallbackTask, onlineWaitMs);
                    } catch (Exception e) {
                        DebugLogger.debug(TAG, e.toString());
                    }
                } else {
                    finishWith(selectMixResult(onlineResult, offlineResult));
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
        }

        @Override
        public void onError(int error) {
            DebugLogger.debug(TAG, "onError " + error);
            if (caller == 1) {
                // An offline error finishes with the online result when one is already stored;
                // otherwise the session keeps waiting for the online engine.
                offlineTimer.cancel();
                offlineActive = false;
                if (onlineResult != null) {
                    DebugLogger.debug(TAG, "[MIX RESULT] use online result");
                    finishWith(onlineResult);
                }
            } else if (caller == 0) {
                // Only these three online codes are kept, so they can be reported later in place
                // of an offline error code.
                if ((2 == error)
                || (7 == error)
                || (1 == error)) {
                    errorCode = error;
                }
                onlineTimer.cancel();
                onlineActive = false;
                if (offlineResult != null) {
                    DebugLogger.debug(TAG, "[MIX RESULT] use offline result");
                    finishWith(offlineResult);
                }
            } else {
                throw new RuntimeException("[SpeechSDK]TorsazoMixRecognizer Unrecognized caller");
            }
            // Reports the error only when both engines have stopped, neither produced a result and
            // no error was sent yet. If the last error comes from the offline engine and an online
            // code was kept, the online code is reported instead.
            synchronized (MixRecognizer.this) {
                if (!onlineActive && !offlineActive && !errorSent && onlineResult == null && offlineResult == null) {
                    if ((caller == 1) && (errorCode != -1)) {
                        listener.onError(errorCode);
                    } else {
                        listener.onError(error);
                    }
                    errorSent = true;
                } else {
                    DebugLogger.debug(TAG, "not call on error, because: " +
                            "mOnlineRecognizerActive = " + onlineActive +
                            " mOfflineRecognizerActive = " + offlineActive +
                            " mErrorSent = " + errorSent +
                            " mOnlineResult = " + onlineResult +
                            " mOnlineResult = " + offlineResult);
                }
            }
        }

        @Override
        public void onCancel() {
            // Cancellation reaches the caller only once both engines are inactive, so it is
            // reported just after the engine that stops last.
            if (!onlineActive && !offlineActive) {
                listener.onCancel();
            }
        }
    }

    /**
     * Takes the SMS contact name found in the offline result and puts it into the online result;
     * if no name is found or replacement returns null, the online result is returned unchanged.
     */
    private String mergeResults(String onlineResult, String offlineResult) {
        String contactName = ProtocolUtils.extractSmsContact(offlineResult);
        String mixResult = null;
        if (!TextUtils.isEmpty(contactName)) {
            mixResult = ProtocolUtils.replaceContactName(
                    onlineResult, contactName);
            if (mixResult != null) {
                DebugLogger.debug(TAG, "[MIX RESULT] use mixed result");
                return mixResult;
            }
        }
        DebugLogger.debug(TAG, "[MIX RESULT] use online result");
        return onlineResult;
    }

    /**
     * Prefers the online final text, except when it contains "打电话" (make a call): then the offline
     * text is used. For online "打电话给小王" and offline "打电话给小汪", the offline text is returned.
     */
    private String pickFinalResult(String onlineResult, String offlineResult) {
        if (null == onlineResult) {
            return offlineResult;
        }

        if (null == offlineResult) {
            return onlineResult;
        }

        String words = onlineResult;

        if (words.contains("打电话")) {
            words = offlineResult;
        }
        return words;
    }

    /**
     * Either null result yields the other; when the offline result contains the SMS action, a
     * merged result is built, and otherwise the online result is used.
     */
    private String selectMixResult(String onlineResult, String offlineResult) {

        String smsAction = ProtocolUtils.getSmsAction();

        String mixResult = null;

        if (null == onlineResult) {
            return offlineResult;
        }

        if (null == offlineResult) {
            return onlineResult;
        }

        if (offlineResult.contains(smsAction)) {
            mixResult = mergeResults(onlineResult, offlineResult);
        } else {
            DebugLogger.debug(TAG, "[MIX RESULT] use online result");
            mixResult = onlineResult;
        }

        return mixResult;
    }

    /**
     * Returns true for an online result with no call, SMS or control action and no open or close
     * word in the online final text, provided no name action is defined or the result lacks it. A
     * call or SMS result also returns true when its contact matches a stored contact or the online
     * final text contains a digit.
     */
    private boolean shouldUseOnline() {
        String nameAction = ProtocolUtils.getNameAction();
        String smsAction = ProtocolUtils.getSmsAction();
        String callAction = ProtocolUtils.getCallAction();
        String controlAction = ProtocolUtils.getControlAction();
        if (onlineResult != null) {
            DebugLogger.debug(TAG, "query " + onlineFinal);
            if (!onlineResult.contains(callAction)
                    && !onlineResult.contains(smsAction)
                    && !onlineResult.contains(controlAction)
                    && (onlineFinal == null
                    || !onlineFinal.contains("打开")
                    && !onlineFinal.contains("关闭"))) {
                if (nameAction == null) {
                    return true;
                }
                if ((nameAction != null) && !onlineResult.contains(nameAction)) {
                    return true;
                }
            }
            if (onlineResult.contains(callAction) || onlineResult.contains(smsAction)) {
                String smsName = ProtocolUtils.extractSmsContact(onlineResult);
                if (ContactManager.getInstance().searchContacts(smsName).size() > 0) {
                    return true;
                }

                if (StringUtils.containsDigit(onlineFinal)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the offline result contains the call, name or control action; a null action is
     * skipped instead of being searched for.
     */
    private boolean shouldUseOffline() {
        String callAction = ProtocolUtils.getCallAction();
        String nameAction = ProtocolUtils.getNameAction();
        String controlAction = ProtocolUtils.getControlAction();
        if (callAction != null && offlineResult.contains(callAction)){
            return true;
        }

        if (nameAction != null && offlineResult.contains(nameAction)) {
            return true;
        }

        if (controlAction != null && offlineResult.contains(controlAction)) {
            return true;
        }

        return false;
    }
}
