package com.pelvilor.windshield;

import android.content.Context;
import android.webkit.WebView;

// SKELETON: to be filled (issue 5).
public class Senses {
    public interface Sink {
        void sensed(int screen, double[] abs, double[] relRotation, float[] linearAccel,
                    float[] grav, double[] gyroscope, double interval);
        void drawing(boolean on);
        void shown(boolean on);
        void recentered(String how);
    }

    public static class WebSink implements Sink {
        public WebSink(WebView web) {}
        @Override public void sensed(int screen, double[] abs, double[] relRotation, float[] linearAccel,
                                     float[] grav, double[] gyroscope, double interval) {}
        @Override public void drawing(boolean on) {}
        @Override public void shown(boolean on) {}
        @Override public void recentered(String how) {}
    }

    public Senses(Context c) {}
    public void start(Sink sink) {}
    public void stop() {}
    public void saver(boolean on) {}
    public void low(boolean on) {}
    public void locked(boolean on) {}
    public boolean saving() { return false; }
    public boolean low() { return false; }
    public void touched() {}
    public void live(boolean on) {}
    public void reading(long ms) {}
    public void recenter() {}
}
