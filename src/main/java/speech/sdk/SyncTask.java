/*
 * Base class for the cloud sync tasks. submit runs the subclass's syncBatch on the shared executor
 * and posts the outcome back on the looper given to the constructor. processOnWorker gets the
 * shared CloudApiClient and passes its wwid as dataSourceName. Any Throwable from syncBatch
 * becomes an error result. The callback receives either results with a null error, or null results
 * with the error.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.List;

abstract class SyncTask<Request extends SyncItem, Reply extends SyncItem> implements SyncPipeline.Submitter<Request, Reply>{
  /**
   * Bound to the constructor's looper, so callbacks run on that looper's thread instead of the
   * executor thread.
   */
  private final Handler handler;

  SyncTask(@NonNull Looper looper) {
    this.handler = new Handler(looper);
  }

  @Override
  public void submit(@NonNull final List<Request> requests, @NonNull final ResultCallback<Reply> callback) {
    ServiceLocator.getInstance().getExecutor().execute(() -> processOnWorker(requests, callback));
  }

  private void processOnWorker(
      final List<Request> requests,
      final ResultCallback<Reply> callback) {

    // The client is looked up on each run, so each batch uses the client and wwid current at that
    // moment.
    final CloudApiClient client = ServiceLocator.getInstance().getCloudApiClient();
    final String wwid = client.getWwid();

    try {
      final List<Reply> results = syncBatch(client, wwid, requests);

      // The result is posted rather than delivered directly, so the callback never runs on the
      // executor thread.
      handler.post(() -> deliverResult(callback, results));
    } catch (final Throwable t) {
      handler.post(() -> deliverError(callback, t));
    }
  }

  @WorkerThread
  protected abstract List<Reply> syncBatch(
      @NonNull CloudApiClient client,
      final String dataSourceName,
      @NonNull List<Request> requests) throws Throwable ;

  private static <Reply> void deliverResult(ResultCallback<Reply> callback, final List<Reply> results) {
    callback.onResult(results, null);
  }

  private static <Reply> void deliverError(ResultCallback<Reply> callback, final Throwable t) {
    callback.onResult(null, t);
  }
}
