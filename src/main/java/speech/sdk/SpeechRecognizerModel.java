/*
 * Builds a RecognizerModel from a serialized RecognizerConfig, then creates and deletes
 * OnlineRecognizer instances through that model.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.OnlineRecognizer;
import com.torsazo.be.speech.recognizer.jni.RecognizerModel;

public class SpeechRecognizerModel {
	private RecognizerModel recognizer = null;
	SpeechRecognizerModel(RecognizerConfig rconfig) {
		// Throws unless the session id, audio config name, language and product are all set. The
		// config is then serialized and passed to the model together with its serialized size.
		if (rconfig.sessionId == null || rconfig.audioConfig.name == null
				|| rconfig.language == null || rconfig.product == null){
			throw new RuntimeException("Init RecognizerModel Fail!");
		}
		byte[] rdata = ProtoMessage.toByteArray(rconfig);
		int bsize = rconfig.getSerializedSize();
		recognizer = new RecognizerModel(rdata, bsize);
	}

	public OnlineRecognizer createRecognizer() {
		return recognizer.createRecognizer();
	}

	public void deleteRecognizer(OnlineRecognizer onlineRecognizer) {
		recognizer.deleteRecognizer(onlineRecognizer);
	}

	@Override protected void finalize() {
		// Clears the model reference and logs; nothing else is released here.
		this.recognizer = null;
		DebugLogger.debug("[SpeechSDK]SpeechRecognizerModel",  "Finalize everything in speech recognizer model!");
	}
}
