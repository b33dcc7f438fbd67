package speech.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.stubs.SpeechServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The watch's voice through the phone: it sends start, its speex frames and stop on /speech/*, the
 * phone streams them to the speech server stand-in and hands the watch the transcript
 * (/speech/on_speech_end) and the answer (/speech/on_result); a cancel, or the watch leaving,
 * ends the recognition without an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechMessageReceiverTest extends WatchTestBase {
    /**
     * The start settings: wideband speex at quality 8, frameSize 70 and frameNumber 1, matching
     * the 70-byte audio messages sent below.
     */
    private static final String START = "{\"startMode\":\"start_mode_with_result\",\"encoded\":true,"
            + "\"bandMode\":\"wb\",\"quality\":8,\"frameSize\":70,\"frameNumber\":1}";

    @Before
    public void startServer() {
        SpeechServer.start();
        // Sessions left by an earlier test are dropped, so SESSIONS.get(0) is this test's session.
        SpeechServer.SESSIONS.clear();
    }

    private void watchSends(String path, byte[] data) throws Exception {
        String pkg = app.getPackageName();
        // Each message is sent as coming from this app's own package, with its key's signature
        // digest.
        watch.sendMessage(path, data, pkg, SignatureDigests.getAppKey(app, pkg).signature);
    }

    /** Starts a recognition and sends frames frames of speex, once the server has the session. */
    private SpeechServer.Session speak(int frames) throws Exception {
        watchSends("/speech/start_record", START.getBytes(StandardCharsets.UTF_8));
        // Frames go out only after the server has seen start, so no audio arrives before the
        // session exists.
        idleUntil(() -> !SpeechServer.SESSIONS.isEmpty() && SpeechServer.SESSIONS.get(0).signals.contains("start"));
        for (int i = 0; i < frames; i++) {
            watchSends("/speech/audio", new byte[70]);
        }
        SpeechServer.Session session = SpeechServer.SESSIONS.get(0);
        // Waits until the server has counted every frame, so the caller's stop or cancel comes
        // after all the audio.
        idleUntil(() -> session.frames == frames);
        return session;
    }

    /** The data of the messages on path: the wearable service's pool may hand them on out of order. */
    private List<byte[]> watchGotAll(String path) {
        List<byte[]> got = new ArrayList<>();
        // watch.messages is read under the watch's lock because replies arrive on other threads
        // while the test polls.
        synchronized (watch) {
            for (Map.Entry<String, byte[]> message : watch.messages) {
                if (message.getKey().equals(path)) {
                    got.add(message.getValue());
                }
            }
        }
        return got;
    }

    private byte[] watchGot(String path) {
        List<byte[]> got = watchGotAll(path);
        // Gives the first message on the path, or null while none has arrived.
        return got.isEmpty() ? null : got.get(0);
    }

    @Test
    public void theWatchGetsTheTranscriptAndTheAnswerOfItsSpeech() throws Exception {
        speak(5);
        watchSends("/speech/stop_record", new byte[0]);
        // Waits for the answer and for a partial result covering only the first frame, one frame
        // being 70 bytes.
        idleUntil(() -> watchGot("/speech/on_result") != null
                && watchGotAll("/speech/on_partial_result").stream()
                        .anyMatch(data -> "heard 1 frames, 70 bytes".equals(new String(data, StandardCharsets.UTF_8))));
        assertEquals("heard 5 frames, 350 bytes",
                new String(watchGot("/speech/on_speech_end"), StandardCharsets.UTF_8));
        // The answer arrives as gzip-compressed JSON, and status and content.query are read from
        // it.
        JSONObject answer = JSON.parseObject(new String(GzipUtils2.decompress(watchGot("/speech/on_result")), StandardCharsets.UTF_8));
        assertEquals("success", answer.getString("status"));
        assertEquals("heard 5 frames, 350 bytes", answer.getJSONObject("content").getString("query"));
    }

    @Test
    public void speechWithoutAudioComesBackAsTheNoSpeechError() throws Exception {
        // speak(0) still starts the session but sends no frames, so stop follows start directly.
        speak(0);
        watchSends("/speech/stop_record", new byte[0]);
        idleUntil(() -> watchGot("/speech/on_error") != null);
        assertEquals(app.getString(com.torsazo.companion.R.string.error_code_no_speech),
                new String(watchGot("/speech/on_error"), StandardCharsets.UTF_8));
        assertTrue(watchGot("/speech/on_result") == null);
    }

    @Test
    public void aCancelEndsTheRecognitionWithoutAnAnswer() throws Exception {
        SpeechServer.Session session = speak(3);
        watchSends("/speech/cancel", new byte[0]);
        idleUntil(() -> session.closed);
        // The server's last signal must be cancel, and end must never have been sent.
        assertEquals("cancel", session.signals.get(session.signals.size() - 1));
        assertFalse(session.signals.contains("end"));
        assertTrue(watchGot("/speech/on_result") == null && watchGot("/speech/on_speech_end") == null);
    }

    @Test
    public void theWatchLeavingCancelsItsRecognition() throws Exception {
        SpeechServer.Session session = speak(3);
        // Disconnecting instead of sending cancel must still close the server session, with cancel
        // as its last signal.
        watch.disconnect();
        idleUntil(() -> session.closed);
        assertEquals("cancel", session.signals.get(session.signals.size() - 1));
    }
}
