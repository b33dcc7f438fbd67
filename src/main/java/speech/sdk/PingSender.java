/*
 * Drives MQTT keep-alive pings for Paho's ClientComms on Android, either through AlarmManager
 * broadcasts that can wake the device or through delayed Runnables on a Handler, as useAlarm
 * selects at each schedule call. init stores the comms; start registers the PingReceiver, creates
 * the Handler and PendingIntent and schedules the first ping one keep-alive interval ahead; stop
 * cancels the alarm and unregisters the receiver. When a ping falls due, either path asks
 * comms.checkForActivity for a token and attaches a listener; in alarm mode the receiver holds a
 * partial WakeLock until that ping succeeds, fails or its keep-alive timeout passes.
 */
package speech.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Ping sender implementation on Android. It schedules pings with AlarmManager or a Handler.
 * <p>
 * This class implements the {@link MqttPingSender} interface allowing applications to send
 * ping packet to server every keep alive interval.
 * </p>
 *
 * @see MqttPingSender
 */
public class PingSender implements MqttPingSender {

    private Context context;
    private Looper looper;
    /**
     * Read on every schedule call, so setUseAlarm changes how later pings are booked but leaves an
     * already booked alarm or Runnable alone.
     */
    private boolean useAlarm = false;

    private ClientComms comms;

    // used to wakeup device.
    private PendingIntent pingIntent;
    private Handler handler;
    private PingReceiver receiver;
    private boolean started = false;

    /**
     * Constructor - construct an <code>Alarm PingSender</code>.
     *
     * @param context The android application context
     * @param looper  The looper to post task
     */
    public PingSender(Context context, Looper looper, boolean useAlarm) {
        this.context = context;
        this.looper = looper;
        this.useAlarm = useAlarm;
    }

    /**
     * Must run before start, because start schedules the first ping from comms.getKeepAlive().
     */
    @Override
    public void init(ClientComms comms) {
        TransferLogger.log("PingSender", "init");
        if (comms == null) {
            throw new IllegalArgumentException("ClientComms cannot be null.");
        }
        this.comms = comms;
    }

    public void setUseAlarm(boolean useAlarm) {
        this.useAlarm = useAlarm;
    }

    @Override
    public void start() {
        TransferLogger.log("PingSender", "start");
        handler = new Handler(looper);
        String action = "com.torsazo.mqtt.messagehub.connection.PING";
        receiver = new PingReceiver();
        context.registerReceiver(receiver, new IntentFilter(action));
        // setPackage keeps the broadcast inside this app, and FLAG_UPDATE_CURRENT with request
        // code 0 yields one matching PendingIntent, so the alarm set in schedule is the one
        // cancelled in stop.
        pingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // step1: schedule the first time
        schedule(comms.getKeepAlive());
        started = true;
    }

    @Override
    public void stop() {
        TransferLogger.log("PingSender", "stop");

        // Returns early when start has not run, since there is no receiver to unregister and
        // unregisterReceiver would throw.
        if (!started) {
            return;
        }

        handler = null;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pingIntent);
        }
        context.unregisterReceiver(receiver);
        started = false;
    }

    /**
     * Example: a delay of 60000 at wall-clock time T books the ping at T + 60000; alarm mode
     * passes that absolute time to AlarmManager, while handler mode uses only the relative delay.
     */
    @Override
    public void schedule(long delayInMilliseconds) {
        // set an absolute date when the service should be trigger
        long nextAlarmInMilliseconds = System.currentTimeMillis()
            + delayInMilliseconds;
        if (useAlarm) {
            TransferLogger.log("PingSender", "schedule ping, use alarm, delay:" + delayInMilliseconds + ",  nextPingtime: " + TimeFormat.format(nextAlarmInMilliseconds));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set may be batched and delivered late, so setExact keeps the ping on
            // time; RTC_WAKEUP wakes the device at that wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pingIntent);
            }
        } else {
            // Handler mode needs the handler created in start; the posted Runnable runs on the
            // looper given to the constructor and does not wake a sleeping device.
            TransferLogger.log("PingSender", "schedule ping, use handler, delay:" + delayInMilliseconds + ",\u3000nextPingTime: " + TimeFormat.format(nextAlarmInMilliseconds));
            // step2: post a delayed Runnable to handler
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransferLogger.log("PingSender", "ping start, use handler");
                    // checkForActivity returns null when no ping is due, otherwise the token of
                    // the ping it sent; the callbacks below only log the outcome.
                    final MqttToken token = comms.checkForActivity();
                    if (token == null) {
                        TransferLogger.log("PingSender", "ping end, success, no need to send ping, reschedule");
                        return;
                    }

                    token.setActionCallback(new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            TransferLogger.log("PingSender", "ping end, success, use handler");
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            TransferLogger.log("PingSender", "ping end, failed, use handler");
                        }
                    });
                }
            }, delayInMilliseconds);
        }
    }

    /*
     * This class sends PingReq packet to MQTT broker
     */
    class PingReceiver extends BroadcastReceiver {
        /**
         * One lock per receiver, created on the first alarm that needs a ping and reused for later
         * ones.
         */
        private android.os.PowerManager.WakeLock wakelock;

        private PingReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            TransferLogger.log("PingSender", "ping start, use alarm");

            final IMqttToken token = comms.checkForActivity();
            if (token == null) {
                TransferLogger.log("PingSender", "ping end, success, no need to send ping, reschedule");
                return;
            }

            // Create WakeLock if null.
            if (wakelock == null) {
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mms:PingSender");
            }

            // Hold a WakeLock while the ping triggered by the alarm is in flight.
            SystemClock.elapsedRealtime();
            // The callbacks release it; the keep-alive timeout bounds it if no callback runs.
            wakelock.acquire(comms.getKeepAlive());
            // acquire with a timeout lets the lock go by itself after keep-alive milliseconds,
            // e.g. 60000 ms, even if no callback fires.
            TransferLogger.log("PingSender", "ping, acquire WakeLock, timeout: " + comms.getKeepAlive() + "ms");

            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TransferLogger.log("PingSender", "ping end, success, use alarm");
                    // isHeld is checked because the timeout may already have released the lock,
                    // and releasing a lock that is not held throws.
                    if (wakelock.isHeld()) {
                        wakelock.release();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    TransferLogger.log("PingSender", "ping end, failed, use alarm");
                    if (wakelock.isHeld()) {
                        wakelock.release();
                    }
                }
            });
        }
    }
}
