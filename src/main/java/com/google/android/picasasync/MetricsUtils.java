package com.google.android.picasasync;

import android.util.Log;

import java.util.ArrayList;

/**
 * Times provider operations: begin opens a measure on this thread, end logs its time and the rows
 * it returned.
 */
public class MetricsUtils {
    private static final String TAG = "MetricsUtils";

    private static class Metrics {
        final String name;
        final long startTime = System.currentTimeMillis();
        int queryResultCount;

        Metrics(String name) {
            this.name = name;
        }
    }

    private static final ThreadLocal<ArrayList<Metrics>> sMetrics =
            new ThreadLocal<ArrayList<Metrics>>() {
                @Override
                protected ArrayList<Metrics> initialValue() {
                    return new ArrayList<Metrics>();
                }
            };

    /** Returns the token that end takes. */
    public static int begin(String name) {
        ArrayList<Metrics> metrics = sMetrics.get();
        metrics.add(new Metrics(name));
        return metrics.size();
    }

    public static void incrementQueryResultCount(int count) {
        ArrayList<Metrics> metrics = sMetrics.get();
        if (!metrics.isEmpty()) {
            metrics.get(metrics.size() - 1).queryResultCount += count;
        }
    }

    /** Ends the measure of the token and any opened after it. */
    public static void end(int token) {
        ArrayList<Metrics> metrics = sMetrics.get();
        while (metrics.size() >= token && token > 0) {
            Metrics m = metrics.remove(metrics.size() - 1);
            Log.d(TAG, m.name + ": " + (System.currentTimeMillis() - m.startTime) + " ms, "
                    + m.queryResultCount + " rows");
        }
    }
}
