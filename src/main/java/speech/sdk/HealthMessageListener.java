package speech.sdk;

import android.content.Intent;

import com.torsazo.health.companion.DataSyncService;

import java.nio.charset.StandardCharsets;

/**
 * Turns each /health/&lt;cmd&gt; message from the watch into the DataSyncService command cmd, with
 * the payload as its data.
 */
public class HealthMessageListener implements MessageChannel.MessageListener {
    @Override
    public void onMessage(MessageChannel.Message2 message) {
        String cmd = message.path.substring(message.path.lastIndexOf('/') + 1);
        Intent intent = new Intent(message.context, DataSyncService.class);
        intent.putExtra("cmd", cmd);
        if (message.data != null) {
            intent.putExtra("data", new String(message.data, StandardCharsets.UTF_8));
        }
        message.context.startService(intent);
    }
}
