package com.pelvilor.windshield;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * The phone's pose, motion, lock, battery and display state, gathered for the glass or the page
 * (a Sink). Everything runs on the main looper, where the sensors and the display report.
 */
public class Senses {
    /** How long after a touch the fast rate holds while saving or low. */
    private static final long IDLE_MS = 30_000;
    /** Sensor periods in microseconds: 50 readings a second, or 15 while saving. */
    private static final int FAST_US = 20_000, SLOW_US = 66_667;
    /** Recenter: rates under STILL_DPS for HOLD_MS count as still; WAIT_MS is the limit. */
    private static final double STILL_DPS = 3;
    private static final long HOLD_MS = 1000, WAIT_MS = 6000;
    /** cos 15°: the screen's normal within 15° of straight up counts as flat. */
    private static final double FLAT = 0.966;
    /** Absolute and relative pose, linear acceleration, gravity, gyroscope; the first listed leads. */
    private static final int[] TYPES = {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE};

    public interface Sink {
        /**
         * Poses are DeviceOrientation [alpha, beta, gamma] in degrees, the gyroscope DeviceMotion's
         * rotationRate [alpha (z), beta (x), gamma (y)] in degrees per second; screen is the
         * display's rotation in degrees and interval the milliseconds between readings. Any
         * reading the phone lacks is null.
         */
        void sensed(int screen, double[] abs, double[] relRotation, float[] linearAccel,
                    float[] grav, double[] gyroscope, double interval);
        /** Whether the display is on at all. */
        void drawing(boolean on);
        /** False while the keyguard is locked. */
        void shown(boolean on);
        /** "level" or "restarted". */
        void recentered(String how);
    }

    /** The page's side: the hooks the scripts in Web define, and the view's pause and resume. */
    public static class WebSink implements Sink {
        private final WebView web;

        public WebSink(WebView web) { this.web = web; }

        @Override public void sensed(int screen, double[] abs, double[] relRotation, float[] linearAccel,
                                     float[] grav, double[] gyroscope, double interval) {
            // Arrays.toString writes a JavaScript array, or null for a missing reading.
            js("__fcwS", screen + "," + Arrays.toString(abs) + "," + Arrays.toString(relRotation) + ","
                    + Arrays.toString(linearAccel) + "," + Arrays.toString(grav) + ","
                    + Arrays.toString(gyroscope) + "," + interval);
        }
        @Override public void drawing(boolean on) { if (on) web.onResume(); else web.onPause(); }
        @Override public void shown(boolean on) { js("__fcwLive", String.valueOf(on)); }
        @Override public void recentered(String how) { js("__fcwRe", JSONObject.quote(how)); }

        /** The guard skips the call until the page's scripts have defined the hook. */
        private void js(String hook, String args) {
            web.evaluateJavascript("window." + hook + "&&" + hook + "(" + args + ")", null);
        }
    }

    private final SensorManager sm;
    private final Display display;
    private final DisplayManager dm;
    private final PowerManager.WakeLock awake;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The sensors of TYPES, null where the phone has none. */
    private final Sensor[] sensors = new Sensor[TYPES.length];
    /** The type whose readings carry the latest of all the others to the sink. */
    private int lead = -1;

    private Sink sink;
    private boolean started, live, locked, on;
    /** Also read by the page's FCWS bridge, on the WebView's JavaScript thread. */
    private volatile boolean saving, low;
    /** What the sink was last told by shown(); null before the first. */
    private Boolean told;
    /** The sampling period the sensors run at; 0 while none are registered. */
    private int rate;
    private long touchedAt = -IDLE_MS;

    private double[] abs, rel, gyro;
    private float[] lin, grav;
    /** The relative pose's rotation matrix as the sensor gives it, and the one taken as level. */
    private double[] relRaw, level;

    private boolean centering;
    /** When the rates last fell under STILL_DPS during a recenter; 0 while moving. */
    private long stillAt;

    public Senses(Context c) {
        sm = c.getSystemService(SensorManager.class);
        dm = c.getSystemService(DisplayManager.class);
        display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        awake = c.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "windshield:reading");
        // Not counted, so a later reading's timeout replaces an earlier one.
        awake.setReferenceCounted(false);
        for (int i = TYPES.length - 1; i >= 0; i--) {
            sensors[i] = sm.getDefaultSensor(TYPES[i]);
            if (sensors[i] != null) lead = TYPES[i];
        }
    }

    public void start(Sink s) {
        sink = s;
        started = true;
        on = display.getState() != Display.STATE_OFF;
        s.drawing(on);
        dm.registerDisplayListener(screen, main);
        tell();
        pace();
    }

    public void stop() {
        started = false;
        sm.unregisterListener(feel);
        rate = 0;
        main.removeCallbacks(paceRun);
        dm.unregisterDisplayListener(screen);
        if (awake.isHeld()) awake.release();
        // Readings from before the stop would come back stale with the next lead reading.
        abs = rel = gyro = relRaw = null;
        lin = grav = null;
    }

    public void saver(boolean on) { saving = on; pace(); }
    public void low(boolean on) { low = on; pace(); }
    /** The glass saves power while the system's saver is on or the battery is low. */
    public boolean saving() { return saving || low; }
    public boolean low() { return low; }

    public void locked(boolean on) { locked = on; tell(); }

    public void touched() { touchedAt = SystemClock.uptimeMillis(); pace(); }
    public void live(boolean on) { live = on; pace(); }

    /** Keeps the phone awake for a reading that lasts ms. */
    public void reading(long ms) { awake.acquire(ms); }

    /** Waits, within WAIT_MS, for the phone to hold still, then levels on it if it lies flat. */
    public void recenter() {
        centering = true;
        stillAt = 0;
        main.removeCallbacks(giveUp);
        main.postDelayed(giveUp, WAIT_MS);
    }

    private final Runnable giveUp = () -> centered(false);
    private final Runnable paceRun = this::pace;

    /** Tells the sink shown only on a change, since each shown(true) starts a lens again. */
    private void tell() {
        if (sink == null || Boolean.valueOf(!locked).equals(told)) return;
        told = !locked;
        sink.shown(told);
    }

    /** Slow while saving or low with nothing live and no touch for IDLE_MS; else fast. */
    private void pace() {
        main.removeCallbacks(paceRun);
        long idle = SystemClock.uptimeMillis() - touchedAt;
        boolean may = (saving || low) && !live;
        // Only the touch keeps it fast: look again once the touch has aged.
        if (may && idle < IDLE_MS) main.postDelayed(paceRun, IDLE_MS - idle);
        int us = may && idle >= IDLE_MS ? SLOW_US : FAST_US;
        if (!started || us == rate) return;
        sm.unregisterListener(feel);
        rate = us;
        for (Sensor s : sensors) if (s != null) sm.registerListener(feel, s, us);
    }

    private void centered(boolean flat) {
        centering = false;
        main.removeCallbacks(giveUp);
        if (flat) level = relRaw;
        else {
            // The relative sensor starts again, so the old level no longer fits.
            level = relRaw = rel = null;
            Sensor s = sensors[1];
            if (started && s != null) {
                sm.unregisterListener(feel, s);
                sm.registerListener(feel, s, rate);
            }
        }
        if (sink != null) sink.recentered(flat ? "level" : "restarted");
    }

    private final SensorEventListener feel = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            int t = e.sensor.getType();
            if (t == Sensor.TYPE_ROTATION_VECTOR) abs = angles(matrix(e.values));
            else if (t == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                relRaw = matrix(e.values);
                rel = angles(level == null ? relRaw : against(level, relRaw));
            }
            else if (t == Sensor.TYPE_LINEAR_ACCELERATION) lin = e.values.clone();
            else if (t == Sensor.TYPE_GRAVITY) grav = e.values.clone();
            else if (t == Sensor.TYPE_GYROSCOPE) {
                float[] v = e.values;
                gyro = new double[]{Math.toDegrees(v[2]), Math.toDegrees(v[0]), Math.toDegrees(v[1])};
                if (centering) still();
            }
            if (t == lead && sink != null)
                sink.sensed(display.getRotation() * 90, abs, rel, lin, grav, gyro, rate / 1000.0);
        }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };

    /** Still once the rates stay under STILL_DPS for HOLD_MS; then flat decides. */
    private void still() {
        long now = SystemClock.uptimeMillis();
        if (Math.sqrt(gyro[0] * gyro[0] + gyro[1] * gyro[1] + gyro[2] * gyro[2]) >= STILL_DPS) stillAt = 0;
        else if (stillAt == 0) stillAt = now;
        else if (now - stillAt >= HOLD_MS) centered(relRaw != null && relRaw[8] > FLAT);
    }

    private final DisplayManager.DisplayListener screen = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) {}
        @Override public void onDisplayRemoved(int id) {}
        @Override public void onDisplayChanged(int id) {
            boolean now = display.getState() != Display.STATE_OFF;
            if (id != Display.DEFAULT_DISPLAY || now == on) return;
            on = now;
            if (started) sink.drawing(on);
        }
    };

    /** A rotation vector's matrix, device to earth (east, north, up), row by row. */
    private static double[] matrix(float[] v) {
        float[] f = new float[9];
        SensorManager.getRotationMatrixFromVector(f, v);
        double[] m = new double[9];
        for (int i = 0; i < 9; i++) m[i] = f[i];
        return m;
    }

    /** Lᵀ·R: the pose R in the frame the phone had when L was taken as level. */
    private static double[] against(double[] l, double[] r) {
        double[] m = new double[9];
        for (int i = 0; i < 9; i++)
            for (int k = 0; k < 3; k++) m[i] += l[k * 3 + i / 3] * r[k * 3 + i % 3];
        return m;
    }

    /**
     * DeviceOrientation angles in degrees from R = Rz(alpha)·Rx(beta)·Ry(gamma): alpha 0–360,
     * beta −180–180, gamma −90–90.
     */
    private static double[] angles(double[] r) {
        // With gamma within ±90°, r[8] = cos(beta)·cos(gamma) carries the sign of cos(beta).
        double s = r[8] < 0 ? -1 : 1;
        double a = Math.atan2(-s * r[1], s * r[4]);
        double b = Math.asin(Math.max(-1, Math.min(1, r[7])));
        double g = Math.atan2(-s * r[6], s * r[8]);
        // Past upright, beta goes on beyond ±90°.
        if (s < 0) b = (b > 0 ? Math.PI : -Math.PI) - b;
        return new double[]{Math.toDegrees(a < 0 ? a + 2 * Math.PI : a), Math.toDegrees(b), Math.toDegrees(g)};
    }
}
