/*
 * Runs a live wallpaper whose engine draws in one of two ways. It uses NativeGlass when Switch.on
 * allows it at the first surface change. Otherwise it shows a WebView page in a Presentation on a
 * virtual display that renders into the wallpaper surface at three quarters of screen resolution.
 * Whichever path starts first stays for the engine's life. A Senses object is fed power-saver,
 * low-battery and lock state from a broadcast receiver, is started and stopped with visibility,
 * and feeds a sink: the NativeGlass or a WebSink around the page. Touches and launcher taps are
 * forwarded as pointer positions, and two close, quick taps become a press.
 */
package com.pelvilor.windshield;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.BatteryManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.pelvilor.windshield.glass.Hyper;
import com.pelvilor.windshield.glass.NativeGlass;
import com.pelvilor.windshield.glass.Switch;

public class WindshieldWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each engine the system asks for is a new Glass, so all state below is per engine.
        return new Glass();
    }

    class Glass extends Engine {
        /**
         * Render scale for both surface size and virtual display dpi, e.g. a 1080×2400 screen at
         * 440 dpi gives an 810×1800 surface at 330 dpi.
         */
        private static final float RES = 0.75f;
        /**
         * Six hours in milliseconds (21,600,000); a page older than this is reopened when the
         * wallpaper becomes visible.
         */
        private static final long STALE = 6L * 60 * 60 * 1000;

        /**
         * Web mode only: vd renders into the wallpaper surface and pres shows web on vd's display.
         */
        private VirtualDisplay vd;
        private Presentation pres;
        private WebView web;
        private Senses senses;
        private Senses.Sink sink;
        /**
         * Native mode only; once set, the surface, visibility and touch handlers return before
         * reaching the web path.
         */
        private NativeGlass nat;
        /**
         * Wall-clock time of the last Web.open, compared against STALE.
         */
        private long loaded;
        /**
         * Last size passed to setFixedSize; both start at 0, so the first fit always applies a
         * size.
         */
        private int wantW, wantH;

        /**
         * Returns false without touching the holder when the scaled screen size is unchanged, true
         * after requesting a new fixed size.
         */
        private boolean fit(SurfaceHolder h) {
            android.util.DisplayMetrics m = getResources().getDisplayMetrics();
            int w = Math.round(m.widthPixels * RES), hh = Math.round(m.heightPixels * RES);
            if (w == wantW && hh == wantH) return false;
            wantW = w;
            wantH = hh;
            h.setFixedSize(w, hh);
            return true;
        }

        @Override
        public void onCreate(SurfaceHolder h) {
            super.onCreate(h);
            // Battery updates supply level and charging state; unlock and screen-on only trigger a
            // fresh lock reading.
            IntentFilter f = new IntentFilter(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            f.addAction(Intent.ACTION_USER_PRESENT);
            f.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(saverWatch, f);
            // Lets onDestroy unregister the receiver only if it was registered.
            watching = true;
            setTouchEventsEnabled(true);
        }

        /**
         * Looked up when the engine is constructed, before onCreate runs.
         */
        private final android.os.PowerManager power =
                getSystemService(android.os.PowerManager.class);

        private final android.app.KeyguardManager keys =
                getSystemService(android.app.KeyguardManager.class);

        private boolean watching;
        private boolean lowNow;
        /**
         * Battery fraction from 0 to 1, or -1 until a broadcast with a usable level arrives; kept
         * so a NativeGlass created later gets it at once.
         */
        private double levelNow = -1;

        private final BroadcastReceiver saverWatch = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String act = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(act)) {
                    int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                    // Low means unplugged and at most 20 percent: level 15 of 100 gives 1500 <=
                    // 2000, low; level 21 gives 2100, not low. A missing level or zero scale is
                    // never low.
                    lowNow = lvl >= 0 && scale > 0 && !charging && lvl * 100 <= scale * 20;
                    if (lvl >= 0 && scale > 0) {
                        levelNow = (double) lvl / scale;
                        if (nat != null) nat.battery(levelNow);
                    }
                }
                // Battery values are cached above even before Senses exists; onSurfaceChanged
                // replays them when it creates one.
                if (senses == null) return;
                senses.saver(power.isPowerSaveMode());
                senses.low(lowNow);
                // ACTION_USER_PRESENT means the user just unlocked, so unlocked is reported
                // directly instead of asking the keyguard.
                senses.locked(Intent.ACTION_USER_PRESENT.equals(act) ? false : lockedNow());
            }
        };

        @Override
        public void onSurfaceChanged(SurfaceHolder h, int format, int width, int height) {
            super.onSurfaceChanged(h, format, width, height);
            // Native mode is chosen only while neither renderer exists, so never after web mode
            // has created its virtual display.
            if (nat == null && vd == null && Switch.on(WindshieldWallpaper.this)) {
                nat = new NativeGlass(WindshieldWallpaper.this, h,
                        isVisible(), Own.player(WindshieldWallpaper.this, this::isVisible));
                senses = new Senses(WindshieldWallpaper.this);
                // In this mode the NativeGlass itself is the sink Senses writes to.
                sink = nat;
                final Senses s = senses;
                nat.recenter = s::recenter;
                nat.host = new NativeGlass.Host() {
                    @Override public void reading(long ms) { s.reading(ms); }
                    @Override public boolean saver() { return s.saving(); }
                    @Override public void live(boolean on) { s.live(on); }
                    @Override public void takeOff() {
                        // Captures the current instance so a result arriving after onDestroy
                        // cleared nat, or after nat changed, is ignored.
                        NativeGlass n = nat;
                        Hidden.fly(WindshieldWallpaper.this, ok -> {
                            if (nat == n && n != null) n.tookOff(ok);
                        });
                    }
                };
                // Replays state the receiver gathered before Senses and NativeGlass existed.
                if (levelNow >= 0) nat.battery(levelNow);
                senses.saver(power.isPowerSaveMode());
                senses.low(lowNow);
                senses.locked(lockedNow());
                // Sensing starts here only if already visible; otherwise onVisibilityChanged
                // starts it.
                if (isVisible()) senses.start(sink);

                nat.extra(Hyper.make(WindshieldWallpaper.this,
                        nat::wake, s::saving, s::low));
            }
            // In native mode every surface change is only a resize.
            if (nat != null) {
                nat.size(width, height);
                return;
            }
            // If fit just requested a new size and this callback still carries another, it waits
            // for the follow-up change; e.g. a first call at 1080×2400 requests 810×1800 and
            // returns.
            if (fit(h) && (width != wantW || height != wantH)) return;

            int dpi = Math.round(getResources().getDisplayMetrics().densityDpi * RES);
            if (vd == null) {
                DisplayManager dm = getSystemService(DisplayManager.class);
                // OWN_CONTENT_ONLY keeps other displays from being mirrored here, so only the
                // Presentation appears.
                vd = dm.createVirtualDisplay("fc-windshield", width, height, dpi, h.getSurface(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
                try {
                    pres = new Presentation(WindshieldWallpaper.this, vd.getDisplay(),
                            android.R.style.Theme_DeviceDefault_NoActionBar);
                    if (pres.getWindow() != null)
                        pres.getWindow().setBackgroundDrawable(
                                new android.graphics.drawable.ColorDrawable(0xFF000000));
                    web = Web.make(pres.getContext(), true);
                    Own.attach(web, WindshieldWallpaper.this, this::isVisible);
                    pres.setContentView(web);
                    pres.show();
                    senses = new Senses(WindshieldWallpaper.this);
                    sink = new Senses.WebSink(web);
                    final Senses s = senses;
                    // Exposed to page JavaScript as FCWS; bridge calls arrive on a WebView
                    // background thread, so the void ones post to the WebView's thread before
                    // touching Senses.
                    web.addJavascriptInterface(new Object() {
                                @android.webkit.JavascriptInterface
                                public void recenter() { web.post(s::recenter); }
                                @android.webkit.JavascriptInterface
                                public void live(boolean on) { web.post(() -> s.live(on)); }
                                @android.webkit.JavascriptInterface
                                public void reading(int ms) { web.post(() -> s.reading(ms)); }
                                @android.webkit.JavascriptInterface
                                public boolean saver() { return s.saving(); }
                                @android.webkit.JavascriptInterface
                                public boolean camOk() {
                                    return checkSelfPermission(android.Manifest.permission.CAMERA)
                                            == android.content.pm.PackageManager.PERMISSION_GRANTED;
                                }
                            }, "FCWS");
                    Web.open(web);
                    // Starts the STALE clock for this page load.
                    loaded = System.currentTimeMillis();
                    senses.saver(power.isPowerSaveMode());
                    senses.low(lowNow);
                    senses.locked(lockedNow());
                    if (isVisible()) senses.start(sink);
                } catch (RuntimeException ex) {
                    Log.e("Windshield", "could not show the page on the wallpaper", ex);
                }
            } else {
                // Later changes reuse the display, resizing it and pointing it at the holder's
                // current surface, which may be new after onSurfaceDestroyed.
                vd.resize(width, height, dpi);
                vd.setSurface(h.getSurface());
            }
        }

        /**
         * Treated as unlocked when no KeyguardManager is available.
         */
        private boolean lockedNow() { return keys != null && keys.isKeyguardLocked(); }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder h) {
            // Detaches the virtual display from the dying surface; the display stays and the next
            // onSurfaceChanged reattaches it.
            if (vd != null) vd.setSurface(null);
            super.onSurfaceDestroyed(h);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (nat != null) {
                nat.visible(visible);
                if (senses != null) {
                    if (visible) {
                        senses.locked(lockedNow());
                        senses.start(sink);
                    } else {
                        senses.stop();
                    }
                }
                return;
            }
            if (web == null) return;
            if (visible) {
                // Re-applies the scaled size in case display metrics changed while hidden.
                fit(getSurfaceHolder());
                web.onResume();
                if (senses != null) {
                    senses.locked(lockedNow());
                    senses.start(sink);
                }
                // Reloads the page when it was opened more than six hours ago.
                if (System.currentTimeMillis() - loaded > STALE) {
                    Web.open(web);
                    loaded = System.currentTimeMillis();
                }
            } else {
                web.onPause();
                if (senses != null) senses.stop();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent e) {
            // Nothing is rendering yet, so touches are ignored.
            if (nat == null && web == null) return;
            int act = e.getActionMasked();
            if (nat != null) {
                if (act == MotionEvent.ACTION_DOWN) {
                    if (senses != null) senses.touched();
                    nat.touched();
                    downX = e.getX();
                    downY = e.getY();
                    downAt = android.os.SystemClock.uptimeMillis();
                }
                if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE)
                    nat.point(e.getX(), e.getY());
                // A tap is an up within 300 ms and 24 dp of its down; at density 2.75 that is 66
                // px.
                if (act == MotionEvent.ACTION_UP
                        && android.os.SystemClock.uptimeMillis() - downAt < 300
                        && Math.hypot(e.getX() - downX, e.getY() - downY) < dens() * 24)
                    tap(e.getX(), e.getY());
                return;
            }
            // Same tap rule as above, but positions go to the page through point.
            if (act == MotionEvent.ACTION_DOWN && senses != null) senses.touched();
            if (act == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                downAt = android.os.SystemClock.uptimeMillis();
            }
            if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE)
                point(e.getX(), e.getY());
            if (act == MotionEvent.ACTION_UP
                    && android.os.SystemClock.uptimeMillis() - downAt < 300
                    && Math.hypot(e.getX() - downX, e.getY() - downY) < dens() * 24)
                tap(e.getX(), e.getY());
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean res) {
            // Launcher taps go straight to tap; if the same tap also came through onTouchEvent,
            // tap drops the copy arriving within 60 ms at nearly the same spot.
            if (nat != null && android.app.WallpaperManager.COMMAND_TAP.equals(action)) {
                if (senses != null) senses.touched();
                nat.touched();
                nat.point(x, y);
                tap(x, y);
                return null;
            }
            if (web != null && android.app.WallpaperManager.COMMAND_TAP.equals(action)) {
                if (senses != null) senses.touched();
                point(x, y);
                tap(x, y);
            }
            return null;
        }

        private float dens() { return getResources().getDisplayMetrics().density; }

        /**
         * Sends the position in CSS pixels, e.g. 540 px at density 2.75 gives about 196.4; the
         * window.__fcwTouch&& guard makes it a no-op until the page defines the function.
         */
        private void point(float px, float py) {
            float d = dens();
            web.evaluateJavascript("window.__fcwTouch&&__fcwTouch("
                    + (px / d) + "," + (py / d) + ")", null);
        }

        /**
         * Position and uptime of the last ACTION_DOWN, used for the tap test in onTouchEvent.
         */
        private float downX, downY;
        private long downAt;
        /**
         * Pairs taps into presses. With close taps at 1000, 1250 and 1450 ms, the first only
         * records. The second presses, because gap 250 < 400 and it is within 64 dp while
         * unpaired. The third sees paired set and starts a new pair.
         */
        private void tap(float px, float py) {
            long t = android.os.SystemClock.uptimeMillis();
            long gap = t - lastTap;
            if (gap < 60 && Math.hypot(px - lx, py - ly) < dens() * 24) return;
            if (!paired && gap < 400 && Math.hypot(px - lx, py - ly) < dens() * 64) {
                // The second tap is kept so its duplicate is still dropped; paired makes a third
                // tap start a new pair rather than pressing again.
                paired = true;
                lastTap = t;
                lx = px;
                ly = py;
                if (nat != null) {
                    nat.press(px, py);
                    return;
                }
                if (web == null) return;
                float d = dens();
                web.evaluateJavascript("window.__fcwTap&&__fcwTap("
                        + (px / d) + "," + (py / d) + ")", null);
                return;
            }
            // Any tap that does not complete a pair becomes the first of the next one.
            paired = false;
            lastTap = t;
            lx = px;
            ly = py;
        }

        /**
         * Time and place of the last recorded tap; lastTap starts at 0, so the engine's first tap
         * never completes a pair.
         */
        private long lastTap;
        private boolean paired;
        private float lx, ly;

        /**
         * Stops sensing and frees the native renderer. It then dismisses the Presentation and
         * destroys the WebView before releasing the virtual display they were shown on.
         */
        @Override
        public void onDestroy() {
            if (watching) {
                unregisterReceiver(saverWatch);
                watching = false;
            }
            if (senses != null) senses.stop();
            if (nat != null) {
                nat.destroy();
                // Clearing nat also makes any pending takeOff result be ignored.
                nat = null;
            }
            if (pres != null) pres.dismiss();
            if (web != null) web.destroy();
            if (vd != null) vd.release();
            pres = null;
            web = null;
            vd = null;
            super.onDestroy();
        }
    }
}
