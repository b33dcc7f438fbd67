/*
 * Connects speech messages from a remote node to SpeechClient and sends recognizer events back to
 * that side. receiveMessage routes each message by path. A start message configures the client for
 * the sending node and starts the recognizer that the start mode selects. Audio messages are
 * appended to audioQueue, which the running recognizer reads, while stop and cancel are forwarded.
 * The listener clears the queue on speech end, final result and error. Final results pass through
 * ContactResultProcessor and are gzip-compressed before being sent.
 */
package speech.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.speech.SpeechParam;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class SpeechMessageReceiver implements MessageTargetReceiver {
    private static String TAG = "SpeechMsgReceiver";
    /**
     * One queue shared by every node: handleAudio fills it and each recognizer started in
     * handleStartRecord receives it. Clearing drops frames not yet read.
     */
    private BlockingQueue<byte[]> audioQueue = new LinkedBlockingDeque<>();
    private TransmitionClient transmitter = TransmitionClient.getInstance();
    /**
     * Registered for the sending node in handleStartRecord. Each callback forwards over the
     * transmitter on its own path.
     */
    RecognizerListener speechListener = new RecognizerListener() {

        @Override
        public void onReady() {
            DebugLogger.debug(TAG, "onStartRecord()");
        }

        @Override
        public void onEnd() {
            DebugLogger.debug(TAG, "onRemoteSilenceDetected()");
            // Sends an action with no payload on the stop-record path.
            transmitter.sendAction("/speech/on_stop_record");
        }

        @Override
        public void onPartialResult(String result) {
            DebugLogger.debug(TAG, "onSpeechEnd() result:" + result);
            // Empties the queue, then forwards the raw text on the speech-end path.
            audioQueue.clear();
            transmitter.sendMessage("/speech/on_speech_end", result);
        }

        @Override
        public void onFailure(String result) {

            DebugLogger.debug(TAG, "speech message receiver result: " + result);
            // Contact tasks are rewritten into contact actions, and other results pass through
            // unchanged. The text is then compressed and sent on the result path.
            String postProcessedResult = ContactResultProcessor.processResult(result);
            DebugLogger.debug(TAG, "speech message receiver post processed result: " + postProcessedResult);


            audioQueue.clear();
            transmitter.sendMessage("/speech/on_result",
                    GzipUtils2.compressString(postProcessedResult));
        }

        @Override
        public void onResult(String result) {
            // Null or empty text is not forwarded. Other text goes out on the partial-result path.
            if(!TextUtils.isEmpty(result)){
                DebugLogger.debug(TAG, "onPartialResult() fixedContent: " + result);
                transmitter.sendMessage("/speech/on_partial_result", result);
            }
        }

        @Override
        public void onError(int errorCode) {
            DebugLogger.debug(TAG, "onError() errorCode : " + errorCode);
            audioQueue.clear();
            // The numeric code is turned into service info by SpeechClient before it is sent.
            transmitter.sendMessage("/speech/on_error", SpeechClient.getInstance().getServiceInfo(errorCode));
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onVolume(double amplitude) {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onCancel() {

        }

    };

    /**
     * Each start-mode check is an exact string comparison, and a null mode gives false.
     */
    private static boolean isStartModeWithResult(String startMode){
        return "start_mode_with_result".equals(startMode);
    }

    private static boolean isStartModeWithResultContactOnly(String startMode){
        return "start_mode_with_result_contact_only".equals(startMode);
    }

    private static boolean isStartModeOnlyVoiceResult(String startMode){
        return "start_mode_only_voice_result".equals(startMode);
    }

    private static boolean isStartModeWithSemantic(String startMode){
        return "start_mode_with_semantic".equals(startMode);
    }

    private static boolean isStartModeWithVoiceInput(String startMode){
        return "start_mode_with_voice_input".equals(startMode);
    }


    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        MessageEvent event = context.getMessageEvent();
        String path = event.getPath();
        // Paths other than these four are ignored.
        if (path.equals("/speech/audio")) {
            handleAudio(event);
        } else if (path.equals("/speech/stop_record")) {
            handleStopRecord(event);
        } else if (path.equals("/speech/cancel")) {
            handleCancel(event);
        } else if (path.equals("/speech/start_record")) {
            handleStartRecord(event);
        }
    }

    private void handleStartRecord(MessageEvent event) {
        // The raw payload is the start mode until parsing succeeds. If parsing or any setter
        // throws, the error is logged and the raw string is still matched against the modes below.
        String startMode = new String(event.getData());

        try {
            //设置当前位置
            SpeechClient.getInstance().setLocation(event.getSourceNodeId(), LocationManager.getInstance().getLocation());
            //设置默认语音识别监听器
            SpeechClient.getInstance().setListener(event.getSourceNodeId(), speechListener);

            SpeechParam params = JSON.parseObject(startMode, SpeechParam.class);
            // Every setting is keyed by the source node id, so each node keeps its own
            // configuration.
            SpeechClient.getInstance().setUrl(event.getSourceNodeId(), params.model);
            SpeechClient.getInstance().setCredentials(event.getSourceNodeId(), params.watchDeviceId, params.watchBuild, params.triggerType);
            SpeechClient.getInstance().setEncoding(event.getSourceNodeId(), params.encoded, params.bandMode, params.quality);
            SpeechClient.getInstance().setFrameSize(event.getSourceNodeId(), params.frameSize, params.frameNumber);
            SpeechClient.getInstance().setLogFolder(event.getSourceNodeId(), params.userId);
            startMode = params.startMode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Chooses one of five recognizers by exact mode string, and every one is given the shared
        // audioQueue. Contact-only and mixed modes pass null keys. An unknown mode is only logged.
        if (isStartModeOnlyVoiceResult(startMode)) {
            SpeechClient.getInstance().startAsrRecognizer(event.getSourceNodeId(), audioQueue);
            if (Logger2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithResult(startMode)) {
            SpeechClient.getInstance().startMixRecognizerWithKey(event.getSourceNodeId(), null, null, audioQueue);
            if (Logger2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithResultContactOnly(startMode)) {
            SpeechClient.getInstance().startContactRecognizer(event.getSourceNodeId(), null, audioQueue);
            if (Logger2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithSemantic(startMode)) {
            SpeechClient.getInstance().startSemanticRecognizer(event.getSourceNodeId(), audioQueue);
            if (Logger2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithVoiceInput(startMode)) {
            SpeechClient.getInstance().startVoiceInput(event.getSourceNodeId(), audioQueue);
            if (Logger2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else {
            Log.i(TAG, "Unsupported start mode " + startMode);
        }
    }

    private void handleAudio(MessageEvent event) {
        try {
            byte[] audioData = event.getData();
            // Null data is skipped. LinkedBlockingDeque created with no capacity is unbounded, so
            // put does not wait for space.
            if (audioData != null) {
                audioQueue.put(audioData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleStopRecord(MessageEvent event) {
        if (Logger2.isEnabled()) {
            Log.d(TAG, "stopRecord()  path : " + event.getPath());
        }
        // Stop and cancel both act only on the recognizer of the sending node.
        SpeechClient.getInstance().stopRecognizer2(event.getSourceNodeId());
    }

    private void handleCancel(MessageEvent event) {
        if (Logger2.isEnabled()) {
            Log.d(TAG, "cancelRecognizer()  path : " + event.getPath());
        }
        SpeechClient.getInstance().cancelRecognizer(event.getSourceNodeId());
    }

}
