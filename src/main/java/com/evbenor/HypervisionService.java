/*
 * Runs as a foreground service that watches the player app and revives it. After onCreate, a
 * Handler runs tick about every five seconds on the main thread. Each tick checks the manual-quit
 * flag, whether the package is running and how long ago Settings.getLastSeen reported, and may
 * restart the player or reboot the device. restart and reboot sleep on that same thread before
 * acting. onDestroy broadcasts a restart request unless the app was quit manually, and
 * onStartCommand asks the system to recreate the service when it is killed.
 */
package com.evbenor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class HypervisionService extends Service
{
    private static final String TAG = "HypervisionService";

    /**
     * Ten minutes, 600,000 ms, without a heartbeat before a reboot is attempted.
     */
    private static final long REBOOT_THRESHOLD = 10l * 60l * 1000l;
    /**
     * Two minutes, 120,000 ms, without a heartbeat before the player is restarted.
     */
    private static final long RESTART_THRESHOLD = 2l * 60l * 1000l;
    /**
     * Delay in milliseconds between the end of one tick and the start of the next.
     */
    private static final int TICK_INTERVAL = 5000;

    public static Runnable runnable = null;

    public Context context = this;

    /**
     * Holds the service only weakly, so a tick still queued in the handler does not keep a
     * destroyed service reachable.
     */
    private final TickRunnable tickRunnable = new TickRunnable(HypervisionService.this);
    /**
     * Created during field initialization, so it posts to the looper of the thread constructing
     * the service.
     */
    private final Handler handler = new Handler();


    /**
     * The next tick is posted at the end on every path, so polling continues until onDestroy
     * removes the callback. While the quit flag is set it keeps polling but takes no action.
     */
    public void tick() {
        Log.d(TAG, "tick");

        Settings settings = Settings.getInstance(this.getApplicationContext());

        if (settings.getBool(Settings.Key.QUIT)) {
            Log.d(TAG, "app has been manually quit - no autorestart");
        }
        else {
            Log.d(TAG, "app should be running");
            if (!Helper.isAppRunning(this.getApplicationContext(), "com.evbenor")) {
                Log.d(TAG, "Player is not running. Restarting");
                restart();
            }
            else {
                long lastSeen = settings.getLastSeen();
                // A lastSeen of 0 means no heartbeat has been recorded, and leads to an immediate
                // restart.
                if (lastSeen == 0l) {
                    Log.d(TAG, "Player is dead. Restarting");
                    restart();
                }
                else {
                    long now = System.currentTimeMillis();
                    long diff = now - lastSeen;
                    Log.d(TAG, "Player last heard from " + diff + "ms ago.");
                    // Checked before the restart threshold. After 130,000 ms of silence the player
                    // is restarted; after 700,000 ms the device is rebooted, or the player restarted
                    // when the device is not rooted.
                    if (diff > REBOOT_THRESHOLD) {
                        Log.d(TAG, "Player is dead. Rebooting");
                        reboot();
                    }
                    else if (diff > RESTART_THRESHOLD) {
                        Log.d(TAG, "Player is dead. Restarting");
                        restart();
                    }
                    else {
                        Log.d(TAG, "Player is alive");
                    }
                }
            }
        }
        // Because restart and reboot sleep before returning, the gap after such a tick grows; a
        // restart adds 3 s, making it roughly 8 s.
        handler.postDelayed(tickRunnable, TICK_INTERVAL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized on the service. It requests garbage collection and waits 3 s. Rooted devices
     * then restart through RootTools; other devices launch the activity as a new task and
     * broadcast com.evbenor.action.restart.
     */
    private synchronized void restart() {
        Log.d(TAG, "restart");

        Log.d(TAG, "start app if dead");
        System.gc();

        try {
            Log.d(TAG, "restart: sleeping for 3 seconds");
            Thread.sleep(3000l);
        } catch (InterruptedException e) {
            Log.e(TAG, "restart: woke up too early", e);
        }

        // Rooted devices can force-stop and restart the app
        if (RootTools.isRooted()) {
            Log.d(TAG, "restaring with a forcing stop");
            RootTools.restartApp();
        }
        else {
            // Restart the app

            Intent i = new Intent(getBaseContext(), CastmillPlayer.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(i);
            Log.d(TAG,"send restart action");
            sendBroadcast(new Intent("com.evbenor.action.restart"));
        }
    }

    /**
     * On a rooted device it shows a toast, waits 10 s and calls RootTools.reboot; an interrupt
     * during the wait skips the reboot. Without root it falls back to restart.
     */
    private synchronized void reboot() {
        Log.d(TAG, "reboot");
        if (RootTools.isRooted()) {

            Log.d(TAG, "device rooted - rebooting");
            try {
                Toast.makeText(getApplicationContext(), "Rebooting device in 10 sec", Toast.LENGTH_LONG).show();
                Thread.sleep(10000l);
                Log.d(TAG, "is rooted - reboot");
                RootTools.reboot();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted while waiting");
                e.printStackTrace();
            }
        }
        else {
            Log.d(TAG, "device not rooted - can't reboot - will restart instead");
            restart();
        }
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "create");

        // Builds the shared Configuration from this service's context before anything can call the
        // no-argument getInstance.
        Configuration.getInstance(this.getBaseContext());

        Intent notificationIntent = new Intent(this, CastmillPlayer.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Castmill Player")
                .setContentText("Creating Hypervisor...")
                .setContentIntent(pendingIntent).build();

        // Running in the foreground with this notification makes the system less likely to kill
        // the service, and tapping the notification opens the player activity.
        startForeground(/* notification id: */ 1337, notification);

        // start background task by scheduling ticks
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        Settings settings = Settings.getInstance(this.getApplicationContext());
        // The quit flag decides whether the service is allowed to stay dead.
        boolean manual = settings.getBool(Settings.Key.QUIT);
        if (manual) {
            Log.d(TAG, "app was intentionally closed. Killing Hypervisor");
        }
        else {
            Log.d(TAG, "app wasn't intentionally closed. Keeping Hypervisor alive");

            // Broadcast asking for the service to be started again.
            Intent broadcastIntent = new Intent("CastmillPlayer.RestartHypervisor");
            sendBroadcast(broadcastIntent);
        }

        // stop the background task on destroy
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "onStart");
    }



    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        //the service is restarted when killed
        return START_STICKY;
    }

    /**
     * Runs the service's tick while the service is still referenced.
     */
    public static class TickRunnable implements Runnable
    {
        private final WeakReference<HypervisionService> parentReference;

        public TickRunnable(HypervisionService service) {
             parentReference = new WeakReference<HypervisionService>(service);
        }

        @Override
        public void run() {
            // Once the service has been garbage-collected, get() returns null and nothing is
            // rescheduled, which ends the tick chain.
            if (parentReference != null) {
                HypervisionService parent = parentReference.get();

                if (parent != null) {
                    runWithParent(parent);
                }
            }
        }

        public void runWithParent(HypervisionService parent) {
            parent.tick();
        }
    };
}
