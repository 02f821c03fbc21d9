/*
 * Keeps a full-screen XWalkView page running as a kiosk player and brings it back when it stops,
 * leaves the foreground or uses too much memory. onCreate sets up settings, a repeating alarm, an
 * uncaught-exception handler that schedules a restart, the window flags, a 30-second Timer and the
 * web view. Each Timer firing posts tick() to the UI thread. tick() hides the navigation bar
 * again, restarts when process PSS passes the limit or when heartbeat() was not called since the
 * previous tick, and otherwise brings the activity back to the front unless it is waiting on the
 * Wi-Fi picker. restartApp and quitApp both end in closeApp, which finishes the task; quitApp also
 * sets reallyQuit so onDestroy stops the timer for good.
 */
package com.evbenor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.lazydroid.autoupdateapk.SilentAutoUpdate;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements OnGenericMotionListener so that onCreate can register this activity on the web view
 * for onGenericMotion.
 */
public class CastmillPlayer extends Activity
  implements View.OnGenericMotionListener {

  /**
   * Set to the newest activity in onCreate and never cleared here, so get() returns null before
   * the first onCreate and may return a destroyed activity after it.
   */
  private static CastmillPlayer instance;
  public static CastmillPlayer get() {
    return instance;
  }

  private static final String TAG = "CastmillPlayer";
  private static final int PORT = 22222;
  /**
   * Loaded in onCreate; tick, closeApp and the lifecycle methods all read or write flags through
   * it.
   */
  private Settings settings;
  private boolean debug = false;
  /**
   * startTimer replaces this each time, because a cancelled java.util.Timer cannot schedule again.
   */
  private Timer timer = new Timer();
  /**
   * foreground tracks whether the activity is shown: onPause and onStop clear it, and onResume,
   * onCreate and resumeToForeground set it. tick reads it to choose between health checks and
   * resuming.
   */
  private AtomicBoolean foreground = new AtomicBoolean(true);
  /**
   * Gates the Timer task; only the reallyQuit branch of onDestroy clears it.
   */
  private AtomicBoolean running = new AtomicBoolean(true);
  /**
   * The heartbeat latch: heartbeat() sets it, each foreground tick clears it, and a tick that
   * finds it already clear restarts the app.
   */
  private AtomicBoolean alive = new AtomicBoolean(true);
  /**
   * The SETTINGS:OPEN event sets this to false so ticks leave the navigation bar visible;
   * SETTINGS:CLOSED and onResume set it back to true.
   */
  private AtomicBoolean canHideNavBar = new AtomicBoolean(true);
  /**
   * Set only by quitApp; it tells onDestroy to stop the timer and clear running instead of leaving
   * them as they are.
   */
  private AtomicBoolean reallyQuit = new AtomicBoolean(false);
  /**
   * Set when the Wi-Fi picker opens and cleared on every resume after the first. While it is set,
   * tick resumes the player only if resumeOnConnection is true and a network is up.
   */
  private AtomicBoolean waitingForConnection = new AtomicBoolean(false);
  private AtomicBoolean resumeOnConnection = new AtomicBoolean(true);

  private AtomicBoolean firstTick = new AtomicBoolean(true);
  /**
   * Lets onResume run showWifiIfNeeded on the first resume only.
   */
  private boolean firstResume = true;

  /**
   * Created in onCreate only on rooted devices, so checkUpdates tests it for null.
   */
  private SilentAutoUpdate sau;

  private Logger log;

  private Js mJs;

  // Highest PSS allowed for the app
  private final static long MAX_PSS_ALLOWED = 614400; // 600MB

  // Interval for the repeating TICK alarm (2 minutes)
  private final static int ALARM_MANAGER_TICK_INTERVAL = 2 * 60 * 1000;

  // interval for the timer (30.0s)
  private final static int TICK_INTERVAL = 30 * 1000;

  // Chromium webview
  private XWalkView mXwalkView;

  /**
   * The handler that was in place before onCreate replaced it; the new handler passes every
   * exception on to it after scheduling a restart.
   */
  private Thread.UncaughtExceptionHandler defaultUEH;

  /**
   * Registered in onCreate and unregistered in onDestroy; any com.evbenor.action.restart broadcast
   * leads to restartApp.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.evbenor.action.restart")) {
        Log.d(TAG, "got restart action");
        restartApp("got restart action over broadcast");
      }
    }
  };

  /**
   * Always logs; it also shows a toast only when debug is true.
   */
  private void debugToast(final String msg) {
    if( debug ) {
      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    Log.d(TAG, "debugToast: " + msg);
  }

  /**
   * A single runnable reused for every hideNavbar call.
   */
  private final HideNavbarRunnable hideNavBarRunnable = new HideNavbarRunnable(this);
  /**
   * Holds the activity through a WeakReference, so a queued run does nothing once the activity has
   * been collected rather than keeping it reachable.
   */
  public static class HideNavbarRunnable implements Runnable {
    private final WeakReference<CastmillPlayer> parentReference;

    public HideNavbarRunnable(CastmillPlayer parent) {
      this.parentReference = new WeakReference<CastmillPlayer>(parent);
    }

    public void run() {
      if (parentReference != null) {
        CastmillPlayer parent = parentReference.get();
        if (parent != null) {
          runWithParent(parent);
        }
      }
    }

    public void runWithParent(CastmillPlayer parent) {
      parent.hideNavbarImpl();
    }
  }

  /**
   * Replaces the whole system UI visibility mask. The two LAYOUT flags lay content out as if the
   * bars were gone, so the page does not resize when the bar reappears. HIDE_NAVIGATION set
   * without an immersive flag is cleared by the next touch, so tick reapplies this on every
   * foreground tick.
   */
  private void hideNavbarImpl() {
    final int visibility = getWindow().getDecorView().getSystemUiVisibility();
    Log.d(TAG, "hideNavbar:" + Integer.toHexString(visibility));

    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LOW_PROFILE
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    );
  }

  /**
   * Posts the change to the UI thread, because the decor view may only be changed there and
   * callers such as event may not be on it.
   */
  private void hideNavbar() {
    Log.d(TAG, "hideNavbar");
    if (canHideNavBar.get()) {
      runOnUiThread(hideNavBarRunnable);
    } else {
      Log.d(TAG, "hideNavbar: disabled");
    }
  }

  private void preventScreensaver() {
    Log.d(TAG, "preventScreensaver");
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Must run before setContentView, since requestWindowFeature fails once content is set; onCreate
   * keeps that order.
   */
  private void initDisplay() {
    Log.d(TAG, "initDisplay");
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    preventScreensaver();
  }

  /**
   * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP
   * makes an instance already on top receive onNewIntent instead of a second copy being created.
   */
  private void resumeToForeground() {
    Log.d(TAG, "resumeToForeground");

    // OK - we're resuming - don't care about connection state anymore
    resumeOnConnection.set(true);

    final Context context = getApplicationContext();
    Toast.makeText(context, "Resuming Castmill Player", Toast.LENGTH_LONG).show();
    //Bring the activity in front of any other app.
    foreground.set(true);

    Intent intent = new Intent(context, CastmillPlayer.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    getApplicationContext().startActivity(intent);
  }

  /**
   * After cancel the Timer cannot be reused, so startTimer must build a new one.
   */
  public void stopTimer() {
    // Timer for polling
    Log.d(TAG, "stopTimer");
    timer.cancel();
    timer.purge();
  }

  public void startTimer() {
    Log.d(TAG, "startTimer");
    stopTimer();
    timer = new Timer();

    Log.d(TAG, "startTimer: stopped old");
    // The first run is immediate (delay 0), then one every TICK_INTERVAL. The task runs on the
    // Timer's own thread and only posts tickRunnable to the UI thread while running is true.
    timer.schedule(new TimerTask() {
      public void run() {
        Log.d(TAG, "timer tick");
        if (running.get()) {
          runOnUiThread(tickRunnable);
        }
      }
    }, 0, CastmillPlayer.TICK_INTERVAL);
  }

  /**
   * Compares process PSS from Memory with MAX_PSS_ALLOWED and restarts when it is above; returns
   * true so the caller can stop its remaining work once the restart has begun.
   */
  private boolean restartAppIfLowMem() {
    boolean restarted = false;
    if (Memory.getProcessPSS(this) > MAX_PSS_ALLOWED) {
      restartApp("Max PSS limit reached. Reloading...");
      restarted = true;
    }
    return restarted;
  }

  private final TickRunnable tickRunnable = new TickRunnable(this);
  /**
   * Uses the same weak-reference pattern as HideNavbarRunnable, here to call tick.
   */
  public static class TickRunnable implements Runnable {
    private final WeakReference<CastmillPlayer> parentReference;

    public TickRunnable(CastmillPlayer parent) {
      this.parentReference = new WeakReference<CastmillPlayer>(parent);
    }

    public void run() {
      if (parentReference != null) {
        CastmillPlayer parent = parentReference.get();
        if (parent != null) {
          runWithParent(parent);
        }
      }
    }

    public void runWithParent(CastmillPlayer parent) {
      parent.tick();
    }
  }

  /**
   * Runs on the UI thread every TICK_INTERVAL. In the foreground it hides the navigation bar,
   * returns early after a memory restart, and otherwise runs the heartbeat check. In the
   * background it decides whether to bring the player back. Except after a memory restart, it then
   * clears NEVER_HAD_CONNECTION when a network is up and records the last-seen time.
   */
  public void tick() {
    Log.d(TAG, "tick");
    final Context context = getApplicationContext();
    if (inForeground()) {
      hideNavbar();

      double mem = Memory.getMemUsage();
      boolean lowMem = Memory.getLowMemory(context);
      debugToast(String.format("Memory: %.2f MB, MemLow: %b", mem/1024, lowMem));

      // Restart the app if memory usage is too high
      if (restartAppIfLowMem()) {
        return;
      }

      // With 30 s ticks: the tick at 0 s clears alive, a heartbeat at 20 s sets it, and the tick
      // at 30 s clears it again. If no heartbeat arrives before the tick at 60 s, that tick finds
      // alive clear and restarts. The page must therefore call heartbeat at least once between two
      // ticks.
      if (alive.get()) {
        alive.set(false);
      } else {
        // No heartbeat since the last tick
        Log.w(TAG, "timer tick: player seems to be dead");

        restartApp("Heartbeat lost. Defibrillating...");
      }
      firstTick.set(false);
    } else if (!waitingForConnection.get() || (waitingForConnection.get() && resumeOnConnection.get() && isConnectedOrConnecting())) {
      // Not in foreground
      // -> Bring it to foreground!

      Log.d(TAG, "timer tick: player not in foregorund - resuming");
      // Reached when no Wi-Fi picker is pending, or when one is pending but resumeOnConnection is
      // true and a network is up. After the WIFI_SETTINGS event resumeOnConnection is false, so
      // this branch is skipped while the user is still in the picker.
      resumeToForeground();
    } else {
      // Waiting for a connection - will try later
      Log.d(TAG, "timer tick: player not in foregorund - not resuming");
    }
    // Once any network has been seen, showWifiIfNeeded stops opening the picker on later launches.
    if (isConnectedOrConnecting()) {
      settings.setBool(Settings.Key.NEVER_HAD_CONNECTION, false);
    }
    settings.setLastSeenToNow();
    Logger.serverLogcat(context);
  }

  /**
   * Unless HypervisionService is already running, schedules a relaunch of this activity 5000 ms
   * ahead with a one-shot alarm, then always calls closeApp. When the service is running no alarm
   * is set here, and closeApp runs alone.
   */
  public void restartApp(String reason) {
    Log.d(TAG, "restartApp: " + reason);
    debugToast(reason);

    if (!isHypervisionRunning()) {
      Log.d(TAG, "restartApp: Restarting");
      //Restart the app
      Intent mStartActivity = new Intent(this, CastmillPlayer.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, mStartActivity, 0);
      AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      // An RTC alarm does not wake a sleeping device, so the relaunch can be delayed until the
      // device is next awake.
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent);
    }
    closeApp();
  }

  /**
   * Called only from onTrimMemory at RUNNING_CRITICAL when PSS is over the limit. On a rooted
   * device it shows a toast, sleeps one second on the calling thread to match the toast text, then
   * asks RootTools to reboot. On other devices it falls back to restartApp.
   */
  synchronized private void reboot() {
    Log.d(TAG, "reboot");


    if (RootTools.isRooted()) {
      Log.d(TAG, "device rooted - rebooting");

      try {
        Toast.makeText(getApplicationContext(), "Rebooting device in 1 sec", Toast.LENGTH_LONG).show();
        Thread.sleep(1000);
        Log.d(TAG, "is rooted - reboot");
        RootTools.reboot();
      } catch (InterruptedException e) {
        Log.e(TAG, "interrupted while waiting");
        e.printStackTrace();
      }
    } else {
      Log.d(TAG, "device not rooted - can't reboot - will restart instead");

      // We're not rooted - can't reboot - restart instead.
      restartApp("Restarting app since it was not possible to reboot");
    }
  }

  /**
   * Marks a deliberate exit. reallyQuit makes onDestroy clear running and stop the timer, and QUIT
   * is stored before closing; onResume and onCreate reset QUIT to false.
   */
  private void quitApp() {
    Log.d(TAG, "quitApp");
    reallyQuit.set(true);
    settings.setBool(Settings.Key.QUIT, true);
    closeApp();
  }

  /**
   * The shared end of restartApp and quitApp. It records APP_CLOSED, which onCreate resets, stops
   * polling so no further tick fires, and finishes this activity together with those below it in
   * the task.
   */
  private void closeApp() {
    Log.d(TAG, "closeApp");
    settings.setBool(Settings.Key.APP_CLOSED, true);
    stopTimer();
    finishAffinity();
  }


  /**
   * Sets the latch that the next foreground tick checks and clears; tick explains the timing.
   */
  public void heartbeat() {
    Log.d(TAG, "heartbeat");
    alive.set(true);
  }

  /**
   * Matches names exactly and case-sensitively and ignores unknown names. eventName must not be
   * null, because equals is called on it.
   */
  public void event(final String eventName) {
    Log.d(TAG, "event: " + eventName);
    if (eventName.equals("SETTINGS:OPEN")) {
      Log.d(TAG, "event: not allowed to hide navbar");
      canHideNavBar.set(false);
    } else if (eventName.equals("SETTINGS:CLOSED")) {
      Log.d(TAG, "event: will hide navbar");
      canHideNavBar.set(true);
      hideNavbar();
    } else if (eventName.equals("QUIT")) {
      Log.d(TAG, "event: will quit");
      quitApp();
    } else if (eventName.equals("WIFI_SETTINGS")) {
      Log.d(TAG, "event: will show WiFi settings");
      // The picker was opened from the app, so tick must not pull the player back over it even
      // once a network is up; the next onResume clears waitingForConnection.
      resumeOnConnection.set(false);
      showWifiSettings();
    } else if (eventName.equals("UPDATE")) {
      Log.d(TAG, "event: will check for updates");
      checkUpdates();
    }
  }

  /**
   * Logs the foreground flag on each call, and shows it as a toast in debug mode, before returning
   * it.
   */
  private boolean inForeground() {
    String status = "App running in " + (foreground.get() ? "foreground" : "background");
    Log.d(TAG, "inForeground: " + status);
    debugToast(status);
    return foreground.get();
  }

  private void loadWebview() {
    Log.d(TAG, "loadWebView");
    // Loads the page bundled in the APK's assets/www folder.
    mXwalkView.load("file:///android_asset/www/index.html", null);
  }

  private void registerForTouchEvents() {
    Log.d(TAG, "registerForTouchEvents");

    // Returns false so the touch still reaches the web view; only ACTION_DOWN is reported, with
    // the state VISIBLE.
    mXwalkView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {

        int action = ev.getActionMasked();
        Log.d(TAG, "onTouch: Touch event received:" + action);

        if (action == MotionEvent.ACTION_DOWN) {
          Log.d(TAG, "onTouch: ACTION_DOWN");
          emitToJs("visibility-change", "VISIBLE");
        }
        return false;
      }
    });
    mXwalkView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        Log.d(TAG, "onSystemUiVisibilityChange " + Integer.toHexString(visibility));
        String state = "";
        // Checks HIDE_NAVIGATION before LOW_PROFILE, so a mask holding both, for example 0x3,
        // reports HIDE_NAVIGATION.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
          state = "HIDE_NAVIGATION";
        } else if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
          state = "LOW_PROFILE";
        } else if ((visibility & View.SYSTEM_UI_FLAG_VISIBLE) == View.SYSTEM_UI_FLAG_VISIBLE) {
          state = "VISIBLE";
        }

        emitToJs("visibility-change", state);
      }
    });
  }

  /**
   * Passes event and param to mJs unchanged. mJs is set in setupExtensions during onCreate, before
   * the listeners that call this are registered.
   */
  public void emitToJs(final String event, final String param) {
    Log.d(TAG, "emitToJs: " + event + "(" + param + ")");
    mJs.emit(event, param);
  }

  /**
   * Sets waitingForConnection before opening the system Wi-Fi picker so that tick leaves the
   * picker in front; the caller chooses resumeOnConnection.
   */
  private void showWifiSettings() {
    Log.d(TAG, "showWifiSettings");
    waitingForConnection.set(true);
    Intent wifiSettings = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
    wifiSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(wifiSettings);
  }

  /**
   * Returns true if Ethernet, Wi-Fi or mobile is connected or connecting. A null NetworkInfo, for
   * example on a device with no Ethernet, counts as not connected.
   */
  private boolean isConnectedOrConnecting() {
    Log.d(TAG, "isConnectedOrConnecting");
    // Make sure we can connect to the interweebs
    Context context = getApplicationContext();
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    boolean isEthernet = ni != null && ni.isConnectedOrConnecting();
    Log.d(TAG, "isConnectedOrConnecting: " + "isEthernet: " + isEthernet);
    ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    boolean isWifi = ni != null && ni.isConnectedOrConnecting();
    Log.d(TAG, "isConnectedOrConnecting: " + "isWifi: " + isWifi);
    ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    boolean is3G = ni != null && ni.isConnectedOrConnecting();
    Log.d(TAG, "isConnectedOrConnecting: " + "is3G: " + is3G);

    // Make sure we can connect
    return is3G || isWifi || isEthernet;
  }

  /**
   * Opens the picker only when no connection has ever been recorded and none exists now. Setting
   * resumeOnConnection to true lets tick bring the player back as soon as a network comes up.
   */
  private void showWifiIfNeeded() {
    Log.d(TAG, "showWifiIfNeeded");

    if (settings.getBool(Settings.Key.NEVER_HAD_CONNECTION)) {
      if (!isConnectedOrConnecting()) {
        // We're not connected - show wifi settings
        Toast.makeText(getApplicationContext(), "Castmill requires an Internet connection", Toast.LENGTH_LONG).show();
        resumeOnConnection.set(true);
        showWifiSettings();
      }
    }
  }

  /**
   * Does nothing unless the device is rooted and sau was built in onCreate; on other devices the
   * UPDATE event has no effect.
   */
  private void checkUpdates() {
    Log.d(TAG, "checkUpdates");
    if (RootTools.isRooted() && sau != null) {
      // if it's not rooted then it will not be able to do an autoupdate as the installer needs root privileges
      sau.checkUpdatesManually();

      // Shows the toast from the UI thread, whichever thread called event.
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), "Checking for updates...",
            Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Runs only while FIRST_LAUNCH is true and clears that flag, so later launches keep any AUTOBOOT
   * value changed since then.
   */
  private void setupDefaults() {
    Log.d(TAG, "setupDefaults");
    settings.setBool(Settings.Key.FIRST_LAUNCH, false);
    Log.d(TAG, "setupDefaults" + Configuration.getInstance().CASTMILL_AUTOBOOT);
    settings.setBool(Settings.Key.AUTOBOOT, Configuration.getInstance().CASTMILL_AUTOBOOT);
  }


  /**
   * Handles key-down events only; key-up and all other actions go to the default dispatch. The
   * listed navigation, digit, HOME and BACK keys are emitted and reported as consumed whatever
   * onKeyDown returns. Volume keys are emitted but left to the system. Any other key takes the
   * default path.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean consumed = true;
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    Log.d(TAG, "dispatchKeyEvent: " + keyCode);
    switch (action) {
      case KeyEvent.ACTION_DOWN:
        switch (keyCode) {
          case KeyEvent.KEYCODE_NUMPAD_ADD:
          case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
          case KeyEvent.KEYCODE_DPAD_LEFT:
          case KeyEvent.KEYCODE_DPAD_UP:
          case KeyEvent.KEYCODE_DPAD_RIGHT:
          case KeyEvent.KEYCODE_DPAD_DOWN:
          case KeyEvent.KEYCODE_ENTER:
          case KeyEvent.KEYCODE_DPAD_CENTER:
          case KeyEvent.KEYCODE_0:
          case KeyEvent.KEYCODE_1:
          case KeyEvent.KEYCODE_2:
          case KeyEvent.KEYCODE_3:
          case KeyEvent.KEYCODE_4:
          case KeyEvent.KEYCODE_5:
          case KeyEvent.KEYCODE_6:
          case KeyEvent.KEYCODE_7:
          case KeyEvent.KEYCODE_8:
          case KeyEvent.KEYCODE_9:
          case KeyEvent.KEYCODE_NUMPAD_0:
          case KeyEvent.KEYCODE_NUMPAD_1:
          case KeyEvent.KEYCODE_NUMPAD_2:
          case KeyEvent.KEYCODE_NUMPAD_3:
          case KeyEvent.KEYCODE_NUMPAD_4:
          case KeyEvent.KEYCODE_NUMPAD_5:
          case KeyEvent.KEYCODE_NUMPAD_6:
          case KeyEvent.KEYCODE_NUMPAD_7:
          case KeyEvent.KEYCODE_NUMPAD_8:
          case KeyEvent.KEYCODE_NUMPAD_9:
          case KeyEvent.KEYCODE_HOME:
          case KeyEvent.KEYCODE_BACK:
            emitToJs("key", String.valueOf(keyCode));
            // onKeyDown hands numeric keys on to the web view
            onKeyDown(keyCode, event);
            consumed = true;
            break;
          case KeyEvent.KEYCODE_VOLUME_UP:
          case KeyEvent.KEYCODE_VOLUME_DOWN:
          case KeyEvent.KEYCODE_VOLUME_MUTE:
            // Volume keys are forwarded but left unconsumed for the system
            emitToJs("key", String.valueOf(keyCode));
            consumed = false;
            break;
          default:
            consumed = super.dispatchKeyEvent(event);
            break;
        }
        break;
      default:
        consumed = super.dispatchKeyEvent(event);
        break;
    }

    return consumed;
  }

  /**
   * Digits and numpad +/- go to the web view and count as handled. Every other key, including the
   * DPAD, ENTER, HOME and BACK keys sent here by dispatchKeyEvent, gets the default Activity
   * handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_NUMPAD_ADD:
      case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
      case KeyEvent.KEYCODE_0:
      case KeyEvent.KEYCODE_1:
      case KeyEvent.KEYCODE_2:
      case KeyEvent.KEYCODE_3:
      case KeyEvent.KEYCODE_4:
      case KeyEvent.KEYCODE_5:
      case KeyEvent.KEYCODE_6:
      case KeyEvent.KEYCODE_7:
      case KeyEvent.KEYCODE_8:
      case KeyEvent.KEYCODE_9:
      case KeyEvent.KEYCODE_NUMPAD_0:
      case KeyEvent.KEYCODE_NUMPAD_1:
      case KeyEvent.KEYCODE_NUMPAD_2:
      case KeyEvent.KEYCODE_NUMPAD_3:
      case KeyEvent.KEYCODE_NUMPAD_4:
      case KeyEvent.KEYCODE_NUMPAD_5:
      case KeyEvent.KEYCODE_NUMPAD_6:
      case KeyEvent.KEYCODE_NUMPAD_7:
      case KeyEvent.KEYCODE_NUMPAD_8:
      case KeyEvent.KEYCODE_NUMPAD_9:
        Log.d(TAG, "onKeyDown: numeric: code: " + keyCode);
        mXwalkView.onKeyDown(keyCode, event);
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }

  /**
   * Must run before any call to emitToJs, which uses mJs.
   */
  private void setupExtensions() {
    Log.d(TAG, "setupExtensions");

    mJs = new Js(this);
  }

  /**
   * AlarmManager replaces an earlier alarm that has an equal PendingIntent, so calling this on
   * each onCreate keeps a single repeating alarm instead of adding more. RTC_WAKEUP fires even
   * while the device sleeps, and the first alarm comes one interval from now.
   */
  private void initRestartTimer() {
    Log.d(TAG, "initRestartTimer");

    // Repeating TICK broadcast every ALARM_MANAGER_TICK_INTERVAL
    Intent alarmIntent = new Intent("com.evbenor.TICK");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    mgr.setRepeating(AlarmManager.RTC_WAKEUP,
      System.currentTimeMillis() + ALARM_MANAGER_TICK_INTERVAL,
      ALARM_MANAGER_TICK_INTERVAL, pendingIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Publishes this activity through get().
    instance = this;

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.evbenor.action.restart");
    registerReceiver(broadcastReceiver, intentFilter);

    log = new Logger(TAG);
    Log.d(TAG, "onCreate");

    settings = Settings.getInstance(getApplicationContext());

    if (settings.getBool(Settings.Key.FIRST_LAUNCH)) {
      setupDefaults();
    }

    // Settings needs this at start to know if we have ever had a connection
    settings.setLastSeenToNow();

    initRestartTimer();

    // Make it possible to debug the web using chrome
    XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);

    foreground.set(true);
    waitingForConnection.set(false);

    // The new handler schedules a restart and then passes the exception to the handler saved here,
    // so the process still ends the default way.
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    // setup handler for uncaught exception
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "uncaughtException: " + e.toString());
        e.printStackTrace();

        restartApp("Castmill:Uncaught Exception " + e.toString());

        // re-throw critical exception further to the os (important)
        defaultUEH.uncaughtException(t, e);
      }
    });

    initDisplay();
    startTimer();

    // Clears the exit markers that quitApp and closeApp left from the previous run.
    settings.setBool(Settings.Key.QUIT, false);
    settings.setBool(Settings.Key.APP_CLOSED, false);

    // Start Hypervision
    Intent mHypervisionService = new Intent(getApplicationContext(), HypervisionService.class);
    // Starts HypervisionService only if it is not already running.
    if(!isHypervisionRunning()) {
      startService(mHypervisionService);
    }

    // Layout the view
    setContentView(R.layout.main);

    // Setup additional extensions - such as JavaScript ones
    setupExtensions();

    mXwalkView = findViewById(R.id.main);
    // Load the website

    loadWebview();
    mXwalkView.setResourceClient(new CastmillResourceClient(mXwalkView));
    mXwalkView.setBackgroundColor(Color.BLACK);
    registerForTouchEvents();

    log.server(String.format("Android Player (%s) started", Configuration.getInstance().CASTMILL_VERSION));

    // SilentAutoUpdate is built only on rooted devices. Periodic checks are turned on only for a
    // positive CASTMILL_AUTOUPDATE_INTERVAL; otherwise updates come only from the UPDATE event.
    if (RootTools.isRooted()) {
      sau = new SilentAutoUpdate(getApplicationContext(), Configuration.getInstance().CASTMILL_AUTOUPDATE_URL, Configuration.getInstance().CASTMILL_PLAYER_MODEL, Configuration.getInstance().CASTMILL_VERSION);

      if (Configuration.getInstance().CASTMILL_AUTOUPDATE_INTERVAL > 0) {
        Log.d(TAG, "Rooted device. Checking for auto update on " + Configuration.getInstance().CASTMILL_AUTOUPDATE_URL);
        SilentAutoUpdate.enableMobileUpdates();
        sau.setUpdateInterval(Configuration.getInstance().CASTMILL_AUTOUPDATE_INTERVAL);
      }
    }

    mXwalkView.setOnGenericMotionListener(this);

    RootTools.requestRoot();
  }

  /**
   * Pauses the web view's timers and hides it, then clears foreground so the next tick will try to
   * bring the player back.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
    if (mXwalkView != null) {
      mXwalkView.pauseTimers();
      mXwalkView.onHide();
    }
    foreground.set(false);
    debugToast("Paused");
  }

  /**
   * Sets alive so the first tick after a resume cannot fail the heartbeat check. It also
   * re-enables navigation-bar hiding and clears any quit markers. Only the first resume checks for
   * Wi-Fi; later resumes clear waitingForConnection.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    if (mXwalkView != null) {
      mXwalkView.resumeTimers();
      mXwalkView.onShow();
    }
    foreground.set(true);
    running.set(true);

    // Give the webapp a little break to get itself in order
    alive.set(true);

    canHideNavBar.set(true);
    reallyQuit.set(false);
    settings.setBool(Settings.Key.QUIT, false);

    if (firstResume) {
      showWifiIfNeeded();
      firstResume = false;
    } else {
      waitingForConnection.set(false);
    }
    debugToast("Resumed");
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");

    foreground.set(false);
    debugToast("Stopped");
  }

  /**
   * Always unregisters the receiver, stops HypervisionService and resets the last-seen time. The
   * timer and running are stopped here only when quitApp set reallyQuit; closeApp stops the timer
   * on the paths that go through it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "onDestroy");

    unregisterReceiver(broadcastReceiver);

    if (mXwalkView != null) {
      mXwalkView.onDestroy();
    }
    if (reallyQuit.get()) {
      // If we are exiting the app
      // kill the timer and stop running
      running.set(false);
      timer.cancel();
      timer.purge();

      foreground.set(false);

      debugToast("Destroyed");
      reallyQuit.set(false);

    }
    stopService(new Intent(getApplicationContext(), HypervisionService.class));
    settings.resetLastSeen();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mXwalkView != null) {
      mXwalkView.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * When resumeToForeground finds this instance on top, the intent arrives here and is passed to
   * the web view.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (mXwalkView != null) {
      mXwalkView.onNewIntent(intent);
    }
  }

  /**
   * Any system low-memory callback restarts the player, without checking PSS.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Log.e(TAG, "onLowMemory");

    restartApp("Low memory");
  }

  class CastmillResourceClient extends XWalkResourceClient {
    CastmillResourceClient(XWalkView view) {
      super(view);
    }

    /**
     * Every SSL error, whatever its kind, gets the answer false, so the load that raised it does
     * not go on.
     */
    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
      Log.d(TAG, "onReceivedSslError: " +  error);
      // Reject invalid certificates
      callback.onReceiveValue(false);
    }
  }

  /**
   * Returns false so generic motion events on the web view are not consumed.
   */
  @Override
  public boolean onGenericMotion(View view, MotionEvent event) {
    Log.d(TAG, "onGenericMotion");
    return false;
  }

  /**
   * BACKGROUND and MODERATE only log. RUNNING_CRITICAL reboots when PSS is over the limit. Every
   * other level, known or not, goes through restartAppIfLowMem, which still acts only above the
   * limit.
   */
  @Override
  public void onTrimMemory(int level) {

    switch(level){
      case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
        Log.e(TAG,"TRIM_MEMORY_BACKGROUND");
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
        Log.e(TAG,"TRIM_MEMORY_MODERATE");
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
        Log.e(TAG,"TRIM_MEMORY_RUNNING_CRITICAL");
        // Running critical. Reboot
        if (Memory.getProcessPSS(this) > MAX_PSS_ALLOWED) {
          reboot();
        }
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
        Log.e(TAG,"TRIM_MEMORY_RUNNING_LOW");
        restartAppIfLowMem();
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
        Log.e(TAG,"TRIM_MEMORY_RUNNING_MODERATE");
        restartAppIfLowMem();
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
        Log.e(TAG,"TRIM_MEMORY_COMPLETE");
        restartAppIfLowMem();
        break;
      case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
        Log.e(TAG,"TRIM_MEMORY_UI_HIDDEN");
        restartAppIfLowMem();
        break;
      default:
        Log.e(TAG,"unknown TRIM_MEMORY level" + Integer.toString(level));
        restartAppIfLowMem();
        break;
    }

  }
  /**
   * Scans every running service for HypervisionService's class name. restartApp uses the result to
   * decide whether to set its own relaunch alarm, and onCreate uses it to avoid starting a second
   * copy.
   */
  private boolean isHypervisionRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (HypervisionService.class.getName().equals(service.service.getClassName())) {
        Log.i("is Hypervisor running?","true");
        return true;
      }
    }
    Log.i("is Hypervisor running?","false");
    return false;
  }

}
