/*
 * Handles an incoming watch message: when its path is the music player open path, it starts the
 * music center screen from the context the dispatcher supplies.
 */
package speech.sdk;

import android.content.Intent;

import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class MusicOpenReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        final String path = context.getMessageEvent().getPath();
        if ("/music_player/ui/open".equals(path)) {
            Logger4.tag("music.msg.receiver").d("Request start music center activity");
            Intent intent = new Intent(context.getContext(), MusicCenterActivity.class);
            // Starting an activity from a context that is not an activity needs the new task flag,
            // or the start call fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getContext().startActivity(intent);
        }
    }
}
