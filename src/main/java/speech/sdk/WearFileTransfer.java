/*
 * Pushes a phone file to the watch as a data item and deletes such items. The item path is a fixed
 * push prefix plus the encoded local path, so pushFile and deleteFile for the same local path
 * address the same item, while the remote path travels as a field inside it. pushFile opens the
 * file read-only, wraps the descriptor in an asset and puts the request; the descriptor is closed
 * when the subscription ends.
 */
package speech.sdk;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class WearFileTransfer {

    /**
     * first takes the put result and unsubscribes, which closes the descriptor; a null item maps
     * to false, and a put stream that ends without an item makes first fail with an error.
     */
    public static Single<Boolean> pushFile(String localPath, String remotePath) {
        return createPutRequest(localPath, remotePath).concatMap(new Func1<PutDataRequest, Observable<DataItem>>() {
            @Override
            public Observable<DataItem> call(PutDataRequest request) {
                Logger4.tag("music.msg.sender").i("Put data request %s", request.getUri());
                return ClientProvider.DATA_API.put(request).toObservable();

            }
        }).map(new Func1<DataItem, Boolean>() {
            @Override
            public Boolean call(DataItem dataItem) {
                return dataItem != null;
            }
        }).first().toSingle();
    }

    /**
     * Succeeds with true when the delete call reports at least one item removed, false when none
     * matched.
     */
    public static Single<Boolean> deleteFile(String deletePath) {
        return createUri(deletePath).flatMap(new Func1<Uri, Single<Integer>>() {
            @Override
            public Single<Integer> call(Uri uri) {
                Logger4.tag("music.msg.sender").i("Delete data request %s", uri);
                return ClientProvider.DATA_API.delete(uri);
            }
        }).map(new Func1<Integer, Boolean>() {
            @Override
            public Boolean call(Integer integer) {
                return integer > 0;
            }
        });
    }

    private static Observable<PutDataRequest> createPutRequest(final String localPath, final String remotePath) {
        // Each subscription opens its own descriptor, so subscribing again reads the file again.
        return Observable.create(new Observable.OnSubscribe<PutDataRequest>() {
            @Override
            public void call(final Subscriber<? super PutDataRequest> subscriber) {
                final File file = new File(localPath);
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    subscriber.onError(e);
                    return;
                }
                final Asset asset = Asset.createFromFd(descriptor);
                final String transferPath;
                try {
                    transferPath = buildTransferPath(localPath);
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }
                DataItemBuilder builder = DataItemBuilder.fromPath(transferPath);
                builder.getDataMap().putAsset("object", asset);
                builder.getDataMap().putString("file_path", remotePath);
                // Urgent: the user is waiting for the song, so the link sends the item now instead
                // of holding it until its sync deadline.
                subscriber.onNext(builder.setUrgent().toPutDataRequest());
                // If the subscriber was already unsubscribed by the time this is added,
                // Subscriber.add runs it at once, so the descriptor is still closed; otherwise it
                // closes when downstream ends the subscription.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        try {
                            Logger4.tag("music.msg.sender").v("Put finished, close fd");
                            descriptor.close();
                        } catch (IOException e) {
                            Logger4.tag("music.msg.sender").e(e, "Error closing file %s", localPath);
                        }
                    }
                }));
            }
        });
    }

    /**
     * Deferred so an encoding failure arrives as an error of the Single rather than a thrown
     * exception.
     */
    private static Single<Uri> createUri(final String path) {
        return Single.create(new Single.OnSubscribe<Uri>() {
            @Override
            public void call(SingleSubscriber<? super Uri> subscriber) {
                final String transferPath;
                try {
                    transferPath = buildTransferPath(path);
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onSuccess(new Uri.Builder().scheme("wear").path(transferPath).build());
            }
        });
    }

    /**
     * Throws whatever PathEncoder throws; both callers turn that into an error signal.
     */
    private static String buildTransferPath(String file) throws Exception {
        return String.format("%s/%s", "/file_manager/transfer/push", PathEncoder.encode(file));
    }
}
