package speech.sdk;

import com.alibaba.fastjson.JSON;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Asks the watch to delete songs: the message /file_manager/request/delete carries the JSON array
 * of their paths on the watch. The result is true when the message reached a watch.
 */
public class MusicDeleteRequester {

    public static final String PATH_DELETE = "/file_manager/request/delete";

    public Observable<Boolean> requestDelete(List<String> files) {
        return ClientProvider.MESSAGE_API.send(PATH_DELETE, JSON.toJSONBytes(files)).count()
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer sent) {
                        return sent > 0;
                    }
                }).onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable e) {
                        Logger4.tag("music.msg.sender").e(e, "Delete request failed");
                        return false;
                    }
                });
    }
}
