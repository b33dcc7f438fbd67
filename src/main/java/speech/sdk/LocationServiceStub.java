/*
 * Serves location binder calls for one client id and fans out location updates. Update requests
 * pass a permission check, register a subscription through LocationClient under pid "MMS" and the
 * client id, then keep either a PendingIntent in pendingIntents or a listener binder as a key of
 * deathRecipients. The latest fix lives in static lastInfo under LOCK and is persisted to
 * SharedPreferences as a comma-separated string. saveAddress2 updates both and queues a NotifyTask
 * on a single-thread executor, which sends the fix to the listeners and intents of every live stub
 * in LocationService.getCallbacks(). Addresses reported by companion apps are also shared as a
 * data item, and DataChangedListener saves those arriving from other nodes.
 */
package speech.sdk;

import static com.google.common.base.Strings.nullToEmpty;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.location.LocationService;
import com.torsazo.android.location.internal.LocationRequestInternal;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.location.FusedLocationListener;
import com.torsazo.wear.location.FusedLocationRequest;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationServiceStub extends LocationService2.Stub implements LocationListener  {

    private static final boolean DEBUG = DebugConfig.debugEnabled;
    /**
     * Shared by every stub; whatever is set when a request is added or removed is what
     * LocationClient receives.
     */
    private static FusedLocationListener locationListener;
    /**
     * Guards the load and replacement of lastInfo together with the preference write, across all
     * stubs.
     */
    private static final Object LOCK = new Object();
    /**
     * Each key is a registered listener's binder and its value the recipient linked to it; a
     * present key is what counts as registered, and onLocationChanged notifies exactly these keys.
     */
    private final ConcurrentHashMap<IBinder, DeathRecipient> deathRecipients;
    private LocationService service;
    /**
     * Sent as the subscription id and checked by CompanionPackages before a reported address is
     * accepted.
     */
    private String clientId;
    /**
     * One worker thread for all stubs, so NotifyTasks run one at a time in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Cached fix shared by all stubs; null until loadLastInfo, getLastLocation or saveAddress2
     * sets it.
     */
    private static FusedLocationInfo lastInfo = null;
    /**
     * Last address sent as a data item; null until the first one, so the first report is always
     * sent.
     */
    private static FusedLocationInfo lastSavedInfo = null;
    /**
     * Registered PendingIntents; duplicates are kept, and each entry gets its own send in
     * NotifyTask.
     */
    private ConcurrentLinkedQueue<PendingIntent> pendingIntents = new ConcurrentLinkedQueue<PendingIntent>();

    public LocationServiceStub(LocationService locationService, String id) {
        this.deathRecipients = new ConcurrentHashMap();
        this.clientId = id;
        this.service = locationService;
        Log.i("LocationServiceStub", "LocationServiceStub");
    }

    /**
     * Stored statically, so a later call replaces the listener for every stub.
     */
    public static void setListener(FusedLocationListener listener) {
        locationListener = listener;
    }

    /**
     * Builds a GPS-provider Location from a fused fix; values not set on Location directly (create
     * time, address parts, confidence and type) travel in the extras Bundle under the BUNDLE_*
     * keys.
     */
    public static Location toLocation(FusedLocationInfo info) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(info.getLatitude());
        location.setLongitude(info.getLongitude());
        location.setAccuracy(info.getAccuracy());
        location.setAltitude(info.getAltitude());
        location.setBearing(info.getBearing());
        location.setSpeed(info.getSpeed());

        Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_CREATE_TIME_KEY", info.getCreateTime());
        bundle.putString("BUNDLE_ADDRESS_KEY", info.getAddress());
        bundle.putString("BUNDLE_CITY_KEY", info.getCity());
        bundle.putString("BUNDLE_COUNTRY_KEY", info.getCountry());
        bundle.putString("BUNDLE_COUNTY_KEY", info.getCounty());
        bundle.putByte("BUNDLE_CONFIDENCE_KEY", info.getConfidence());
        bundle.putString("BUNDLE_PROVINCE_KEY", info.getProvince());
        bundle.putByte("BUNDLE_TYPE_KEY", info.getType());
        location.setExtras(bundle);

        // The raw coordinates set above are replaced here by the result of
        // GeoUtil.convertMarsGeoToGPS, so callers receive the converted pair while altitude, speed
        // and bearing stay as given.
        GeoPoint position = GeoUtil.convertMarsGeoToGPS(new GeoPoint(info.getLatitude(), info.getLongitude()));
        location.setLatitude(position.getLat());
        location.setLongitude(position.getLng());

        if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
            Log.d("LocationServiceStub", "(Earth) Lat " + location.getLatitude() + " Lon " + location.getLongitude());
        }

        return location;
    }

    /**
     * The lock makes the preference write and the lastInfo swap one step for loadLastInfo and
     * getLastLocation.
     */
    public static void saveAddress2(FusedLocationInfo info, Context context) {
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences("torsazo_location_service", Context.MODE_PRIVATE);
            String serializedLocation = serialize(info);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            preferences.edit().putString("tic_location", serializedLocation).apply();
            lastInfo = info;
            if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
                Log.d("LocationServiceStub", "saveAddress(Mars) " + serializedLocation);
            }

            // NotifyTask reads lastInfo when it runs, not the info passed here.
            executor.submit(new NotifyTask(context));
        }
    }

    /**
     * Writes 14 fields in the index order deserialize reads, each followed by a comma; null text
     * fields come out as "null" and are read back as that text. Example: latitude 1.5 and
     * longitude 2.5 start the string as "1.5,2.5,".
     */
    public static String serialize(FusedLocationInfo info) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(info.getLatitude()).append(",");
        buffer.append(info.getLongitude()).append(",");
        buffer.append(info.getAltitude()).append(",");
        buffer.append(info.getAccuracy()).append(",");
        buffer.append(info.getAddress()).append(",");
        buffer.append(info.getBearing()).append(",");
        buffer.append(info.getCity()).append(",");
        buffer.append(info.getCountry()).append(",");
        buffer.append(info.getCounty()).append(",");
        buffer.append(info.getConfidence()).append(",");
        buffer.append(info.getCreateTime()).append(",");
        buffer.append(info.getSpeed()).append(",");
        buffer.append(info.getProvince()).append(",");
        buffer.append(info.getType()).append(",");
        return buffer.toString();
    }

    /**
     * Rebuilds a fix from serialize's format field by field; the first parse failure or missing
     * index stops the filling and leaves the remaining fields unset, and a FusedLocationInfo is
     * always returned.
     */
    private static FusedLocationInfo deserialize(String serializedInfo) {
        // split drops trailing empty strings, so serialize's final comma adds no element; an empty
        // stored value gives the single element "", whose parseDouble throws at once, so nothing
        // is set.
        String[] values = serializedInfo.split(",");
        FusedLocationInfo info = new FusedLocationInfo();
        try {
            info.setLatitude(Double.parseDouble(values[0]));
            info.setLongitude(Double.parseDouble(values[1]));
            info.setAltitude(Double.parseDouble(values[2]));
            info.setAccuracy(Float.parseFloat(values[3]));
            info.setAddress(values[4]);
            info.setBearing(Float.parseFloat(values[5]));
            info.setCity(values[6]);
            info.setCountry(values[7]);
            info.setCounty(values[8]);
            info.setConfidence(Byte.parseByte(values[9]));
            info.setCreateTime(Long.parseLong(values[10]));
            info.setSpeed(Float.parseFloat(values[11]));
            info.setProvince(values[12]);
            info.setType(Byte.parseByte(values[13]));
        } catch (Exception ex) {
            Log.i("LocationServiceStub", "Exception: " + ex);
        }

        return info;
    }

    /**
     * Reads the preference only while lastInfo is null; after that the cached object is returned
     * until saveAddress2 replaces it.
     */
    public static FusedLocationInfo loadLastInfo(Context context) {
        synchronized (LOCK) {
            if (lastInfo == null) {
                SharedPreferences preferences = context.getSharedPreferences("torsazo_location_service", Context.MODE_PRIVATE);
                String val = preferences.getString("tic_location", "");
                lastInfo = deserialize(val);
            }
            return lastInfo;
        }
    }

    @Override
    public Location getLastLocation() {
        // Priority 105 is not 100, 102 or 104, so enforcePermission asks the caller for
        // ACCESS_COARSE_LOCATION and throws SecurityException when it is missing.
        if (!checkRequestPermission(this.service, 105)) {
            return new Location(LocationManager.PASSIVE_PROVIDER);
        }

        synchronized (LOCK) {
            // Same lazy load as loadLastInfo, with the service as context and the raw stored
            // string logged.
            if (lastInfo == null) {
                SharedPreferences preferences = this.service.getSharedPreferences("torsazo_location_service", Context.MODE_PRIVATE);
                String val = preferences.getString("tic_location", "");
                lastInfo = deserialize(val);

                if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
                    Log.d("LocationServiceStub", "getLastAddress(Mars) " + val);
                }
            }
            // The conversion runs on every call under LOCK, so each caller gets its own Location.
            return toLocation(lastInfo);
        }

    }

    /**
     * Subscribes the client for PendingIntent delivery; pid and id identify the subscription, and
     * priority and interval come from the request.
     */
    void addConfigByIntent(LocationRequestInternal request) {
        FusedLocationRequest fusedLocationRequest = new FusedLocationRequest();
        fusedLocationRequest.setPid("MMS");
        fusedLocationRequest.setId(clientId);
        fusedLocationRequest.setPriority(request.getPriority());
        // The narrowing cast keeps only the low 32 bits of the long interval.
        fusedLocationRequest.setInterval((int) request.getInterval());

        if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
            Log.d("LocationServiceStub", "addConfigToLocationServiceByIntent "+fusedLocationRequest.getPid() + " " + fusedLocationRequest.getId() + " " + fusedLocationRequest.getPriority() + " " + fusedLocationRequest.getInterval());
        }

        // addConfigByListener builds the same request, so both paths hand LocationClient the same
        // pid and id.
        LocationClient.getInstance().updateRequest(fusedLocationRequest, locationListener);
    }

    /**
     * Only pid and id are set; they are what the unsubscribe carries to identify the subscription.
     */
    void removeConfigByIntent() {
        FusedLocationRequest fusedLocationRequest = new FusedLocationRequest();
        fusedLocationRequest.setPid("MMS");
        fusedLocationRequest.setId(clientId);

        if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
            Log.d("LocationServiceStub", "removeConfigToLocationServiceByIntent"+fusedLocationRequest.getPid() + " " + fusedLocationRequest.getId());
        }

        LocationClient.getInstance().unsubscribe(fusedLocationRequest, locationListener);
    }

            /**
             * Same request as addConfigByIntent; only the log text differs.
             */
            void addConfigByListener(LocationRequestInternal request) {
                FusedLocationRequest fusedLocationRequest = new FusedLocationRequest();
                fusedLocationRequest.setPid("MMS");
                fusedLocationRequest.setId(clientId);
                fusedLocationRequest.setPriority(request.getPriority());
                fusedLocationRequest.setInterval((int) request.getInterval());

                if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
                    Log.d("LocationServiceStub", "addConfigToLocationServiceByListenr "+fusedLocationRequest.getPid() + " " + fusedLocationRequest.getId() + " " + fusedLocationRequest.getPriority() + " " + fusedLocationRequest.getInterval());
                }

                LocationClient.getInstance().updateRequest(fusedLocationRequest, locationListener);
            }

            /**
             * Same as removeConfigByIntent apart from the log text.
             */
            void removeConfigByListener() {
                FusedLocationRequest fusedLocationRequest = new FusedLocationRequest();
                fusedLocationRequest.setPid("MMS");
                fusedLocationRequest.setId(clientId);

                if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
                    Log.d("LocationServiceStub", "removeConfigToLocationServiceByListener"+fusedLocationRequest.getPid() + " " + fusedLocationRequest.getId());
                }

                LocationClient.getInstance().unsubscribe(fusedLocationRequest, locationListener);
            }

            @Override
            public void requestLocationUpdates(LocationCallback2 callback, LocationRequestInternal request, PendingIntent intent) throws RemoteException {
        // Priorities 100, 102 and 104 need fine location and the rest coarse; a caller without it
        // gets SecurityException from enforcePermission.
        if (!checkRequestPermission(this.service, request.getPriority())) {
            return;
        }
        addConfigByIntent(request);

        // Added after the subscription; NotifyTask sends to each intent in this queue.
        pendingIntents.add(intent);
        // Success is reported without waiting for a fix.
        callback.onStatusChanged(Status.ST_SUCCESS);
    }

    @Override
    public void requestLocationCallback(LocationCallback2 callback, LocationRequestInternal request, LocationListener listener) throws RemoteException {
        TransferLogger.log("LocationServiceStub", "addLocationUpdatesListener");
        // Checked before clearCallingIdentity, while Binder.getCallingPid and getCallingUid still
        // name the calling app.
        if (!checkRequestPermission(this.service, request.getPriority())) {
            return;
        }
        // The subscription is added before the listener binder is stored.
        addConfigByListener(request);

        // Calls below run under this process's identity until restoreCallingIdentity in finally.
        long identity = Binder.clearCallingIdentity();
        try {
            IBinder iBinder = listener.asBinder();
            if (DEBUG) {
                BtLog.debug("LocationServiceStub", "add listener: " + iBinder);
            }
            DeathRecipient deathRecipient = new BinderDeathHandler(this, listener);
            // putIfAbsent lets the first registration of a binder win; a repeat gets Status 4001
            // and no second death link.
            if (this.deathRecipients.putIfAbsent(iBinder, deathRecipient) == null) {
                try {
                    // linkToDeath throws RemoteException when the binder is already dead, which
                    // leads to the removal and Status 13 below.
                    iBinder.linkToDeath(deathRecipient, 0);
                    callback.onStatusChanged(Status.ST_SUCCESS);

                    // Priority 100 requests get no immediate fix; any other priority receives the
                    // cached one right away.
                    if (request.getPriority() != 100) {
                        try {
                            // getLastLocation checks permission again with priority 105, but after
                            // clearCallingIdentity the calling pid and uid are this process's own,
                            // so that check is made against this process.
                            listener.onLocationChanged(getLastLocation());
                        } catch (RemoteException e) {
                            TransferLogger.logError("LocationServiceStub", "initial location error for " + listener,
                                             e);
                        }
                    }
                } catch (RemoteException e) {
                    TransferLogger.logError("LocationServiceStub", "addListener error for " + listener,
                                     e);
                    // Undoes the map entry so a later attempt with the same binder can register.
                    this.deathRecipients.remove(iBinder);
                    callback.onStatusChanged(new Status(13));
                }
            } else {
                callback.onStatusChanged(new Status(4001));
            }
        } catch (Exception e) {
            TransferLogger.logError("LocationServiceStub", "addListener error", e);
            // Any other exception inside the block ends in Status 8, and the calling identity is
            // still restored.
            callback.onStatusChanged(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public void removeLocationCallback(LocationCallback2 callback, LocationListener listener) throws RemoteException {
        TransferLogger.log("LocationServiceStub", "removeLocationListener");
        // The subscription is removed first, whether or not this listener was registered.
        removeConfigByListener();

        long identity = Binder.clearCallingIdentity();
        try {
            IBinder iBinder = listener.asBinder();
            if (DEBUG) {
                BtLog.debug("LocationServiceStub", "remove listener: " + iBinder);
            }
            // remove returns null for a binder never added or already removed, which leaves status
            // 4002; a found entry is unlinked and reports 0.
            DeathRecipient deathRecipient = this.deathRecipients.remove(iBinder);
            int statusCode = 4002;
            if (deathRecipient != null) {
                statusCode = 0;
                iBinder.unlinkToDeath(deathRecipient, 0);
            }
            callback.onStatusChanged(new Status(statusCode));
        } catch (Exception e) {
            TransferLogger.logError("LocationServiceStub", "removeListener error", e);
            callback.onStatusChanged(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public void removeLocationUpdates(LocationCallback2 callback, PendingIntent intent) throws RemoteException {
        // Unsubscribes by pid and id, then drops one queue entry equal to intent; success is
        // reported even when no entry matched.
        removeConfigByIntent();
        pendingIntents.remove(intent);

        callback.onStatusChanged(Status.ST_SUCCESS);
    }

    @Override
    public void reportAddress(LocationCallback2 callback, Address address) throws RemoteException {
        // Any other client gets no callback at all.
        if (!CompanionPackages.isCompanionApp(clientId)) {
            return;
        }

        // Only latitude and longitude go into the saved fix; the other address parts travel only
        // in the data item below.
        FusedLocationInfo info = new FusedLocationInfo();
        info.setLatitude(address.getLatitude());
        info.setLongitude(address.getLongitude());

        // Persists the fix and queues a NotifyTask before the data item is considered.
        saveAddress2(info, this.service);

        // Share the address only when it moved far enough from the last shared one.
        if (lastSavedInfo == null || GeoUtil.calculateDistance(address.getLongitude(), address.getLatitude(),
                lastSavedInfo.getLongitude(), lastSavedInfo.getLatitude()) > 200) {
            try {
                // Set before the put, so the next distance check compares against this address
                // even if the exception below skips the put.
                lastSavedInfo = info;

                PutDataRequest req = PutDataRequest.create("/mms/location/set");
                // The payload is addressToString's text in the platform default charset, read back
                // by DataChangedListener through parseAddress.
                req.setData(addressToString(address).getBytes());
                req.setUrgent();

                // NameNotFoundException from the signature lookup is only printed, and the
                // callback below still reports success.
                DataItemService.getInstance().putDataItem(SignatureDigests.getAppKey(this.service, this.service.getPackageName()), req);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        callback.onStatusChanged(Status.ST_SUCCESS);
    }

    /**
     * Forwards to every registered listener binder. The key enumeration tolerates concurrent adds
     * and removes. A RemoteException from one listener is logged and the loop moves on to the
     * remaining listeners.
     */
    @Override
    public void onLocationChanged(Location location) throws RemoteException {
        // Delegate callback to client.
        Enumeration<IBinder> binders = deathRecipients.keys();
        while (binders.hasMoreElements()) {
            IBinder binder = binders.nextElement();
            if (DEBUG) {
                BtLog.debug("LocationServiceStub", "notify binder: " + binder);
            }

            // For a binder from another process asInterface gives a Proxy, so each call is a
            // synchronous transaction; a listener in this process is called directly.
            LocationListener listener = LocationListener.Stub.asInterface(binder);
            try {
                listener.onLocationChanged(location);
            } catch (RemoteException e) {
                TransferLogger.logError("LocationServiceStub", "notify error for " + binder, e);
            }
        }
    }

    /**
     * Receives data items from other nodes and saves the address they carry as the latest fix,
     * which also queues a NotifyTask.
     */
    public static class DataChangedListener implements TorsazoDataApi.DataListener {
        private Context context;

        public DataChangedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Only the first event in the buffer is read.
            DataEvent event = dataEvents.get(0);
            // Skips events without content and those of type 2.
            if (event.getDataItemContent() == null || event.getEventType() == 2) {
                return;
            }


            String id = NodeService.getLocalNodeId();
            // Skips items whose URI authority is this node's own id.
            if (id != null && id.equals(event.getDataItemContent().getUri().getAuthority())) {
                return;
            }

            // new String uses the default charset, the same one getBytes uses in reportAddress.
            Address address = parseAddress(new String(event.getDataItemContent().getData()));
            if (address == null) {
                return;
            }
            // Country and city are kept here along with the coordinates; the fix saved by
            // reportAddress holds coordinates only.
            FusedLocationInfo info = new FusedLocationInfo();
            info.setLatitude(address.getLatitude());
            info.setLongitude(address.getLongitude());
            info.setCountry(address.getCountryName());
            info.setCity(address.getLocality());

            LocationServiceStub.saveAddress2(info, this.context);
        }
    }

    /**
     * Writes eight fields in the order parseAddress reads them: country, admin area, locality,
     * sub-locality, thoroughfare, sub-thoroughfare, latitude, longitude. Example: A,B,C,D,E,F with
     * 1.5 and 2.5 gives "A,B,C,D,E,F,1.5,2.5". Null text fields are written empty.
     */
    public static String addressToString(Address address) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(nullToEmpty(address.getCountryName())).append(",");
        buffer.append(nullToEmpty(address.getAdminArea())).append(",");
        buffer.append(nullToEmpty(address.getLocality())).append(",");
        buffer.append(nullToEmpty(address.getSubLocality())).append(",");
        buffer.append(nullToEmpty(address.getThoroughfare())).append(",");
        buffer.append(nullToEmpty(address.getSubThoroughfare())).append(",");
        buffer.append(address.getLatitude()).append(",");
        buffer.append(address.getLongitude());
        return buffer.toString();
    }

    /**
     * Parses addressToString's format; fewer than 8 fields or unparsable coordinates give null,
     * which DataChangedListener treats as nothing to save.
     */
    private static Address parseAddress(String val) {
        if (Log.isLoggable("LocationServiceStub", Log.DEBUG)) {
            Log.d("LocationServiceStub", "Come from Data Api: " + val);
        }

        String[] values = val.split(",");
        // split keeps leading and middle empty strings, so ",,,,,,1.5,2.5" still yields eight
        // elements.
        if (values.length < 8) {
            Log.i("LocationServiceStub", "Unexpected address data: " + values.length + " fields");
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.valueOf(values[6]);
            longitude = Double.valueOf(values[7]);
        } catch (NumberFormatException ex) {
            Log.i("LocationServiceStub", "Exception: " + ex);
            return null;
        }
        Address address = new Address(Locale.CHINA);
        address.setCountryName(values[0]);
        address.setAdminArea(values[1]);
        address.setLocality(values[2]);
        address.setSubLocality(values[3]);
        address.setThoroughfare(values[4]);
        address.setSubThoroughfare(values[5]);
        address.setLatitude(latitude);
        address.setLongitude(longitude);

        // The address line joins the six text fields with no separator: "A,B,C,D,E,F,1.5,2.5"
        // gives "ABCDEF".
        String addr = new StringBuffer().append(values[0]).append(values[1]).append(values[2]).append(values[3]).append(values[4]).append(values[5]).toString();
        address.setAddressLine(0, addr);
        return address;
    }

    /**
     * Sends the current fix to every stub still reachable from LocationService.getCallbacks(),
     * listener binders first and then PendingIntents.
     */
    public static class NotifyTask implements Runnable {

        private Context context;

        public NotifyTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // One Location is built per run and shared by every receiver.
            Location location = toLocation(lastInfo);
            for (Map.Entry<AppKey, WeakReference<LocationServiceStub>> entry : LocationService.getCallbacks().entrySet()) {
                AppKey key = entry.getKey();
                // A cleared weak reference yields null, and that stub is skipped.
                LocationServiceStub stub = entry.getValue().get();

                if (DEBUG) {
                    BtLog.debug("LocationServiceStub", "notify location update: " + key + ", stub: " + stub);
                }
                if (stub != null) {
                    try {
                        stub.onLocationChanged(location);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Iterating the concurrent queue tolerates intents added or removed meanwhile;
                    // a failing intent is printed and the rest are still sent.
                    for (PendingIntent intent : stub.pendingIntents) {
                        try {
                            Intent i = new Intent();
                            i.putExtra("com.google.android.location.LOCATION", location);

                            // The location rides as an extra of the fill-in intent, merged into
                            // the PendingIntent's own intent on send.
                            intent.send(context, 0, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Throws SecurityException when the caller lacks the required permission.
    private boolean checkRequestPermission(Context ctx, int priority) {
        this.enforcePermission(ctx, priority);
        return true;
    }

    /**
     * Priorities 100, 102 and 104 need ACCESS_FINE_LOCATION and any other value
     * ACCESS_COARSE_LOCATION; 105, for example, asks only for coarse. The pid and uid come from
     * Binder, so they name the remote caller only while the calling identity has not been cleared.
     */
    private void enforcePermission(Context ctx, int priority) {
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        if (priority != 100 && priority != 102 && priority != 104) {
            if (ctx.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pid, uid) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Request priority " + priority + " requires ACCESS_COARSE_LOCATION permission.");
            }
        } else if (ctx.checkPermission("android.permission.ACCESS_FINE_LOCATION", pid, uid) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Request priority " + priority + " requires ACCESS_FINE_LOCATION permission.");
        }
    }

    /**
     * Returns the live map, so changes made through it change which binders onLocationChanged
     * notifies.
     */
    public ConcurrentHashMap<IBinder, DeathRecipient> getDeathRecipients() {
        return deathRecipients;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only adds a debug log; no registration is undone here.
        super.finalize();

        if (DEBUG) {
            BtLog.debug("LocationServiceStub", "finalize: " + clientId);
        }
    }

}
