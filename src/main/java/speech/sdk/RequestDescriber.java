/*
 * Builds a short log label for a record from its first non-null field, in the order page,
 * document, info, pair, text, timestamp, label, and falls back to "unknown". For example, a record
 * with both page and info set is labelled only by its page path.
 */
package speech.sdk;

public class RequestDescriber {
    public static String describe(MmsProto.Record request) {
        String tag = "unknown";
        if (request.page != null) {
            tag = request.page.getPath();
        } else if (request.document != null) {
            tag = request.document.getSummary();
        } else if (request.info != null) {
            tag = "set-" + request.info.getName();
        } else if (request.pair != null) {
            tag = "fetch-" + request.pair.getKey();
        } else if (request.text != null) {
            tag = "ack-" + request.text.getContent();
        } else if (request.timestamp != null) {
            tag = "sync";
        } else if (request.label != null) {
            tag = "conn";
        }
        return tag;
    }
}
