/*
 * Listens to the device's motion sensors from initialize until dispose, keeps each sensor's latest
 * reading, and takes a sample of them whenever an event is accepted. The session's summary gets the
 * number of sensors that reported in the session and a signature: a hash over the sid, the samples
 * and the screen brightness.
 */
package com.drarelia.analyticssdk.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SessionSensorSampler implements SensorEventListener {

    private static final SessionSensorSampler INSTANCE = new SessionSensorSampler();
    private static final int[] MOTION_SENSORS = {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR};

    private SensorManager sensorManager;
    private String sid = "";
    /** Latest reading of each sensor type, in type order. */
    private final Map<Integer, float[]> latest = new TreeMap<>();
    private final Set<Integer> activeInSession = new HashSet<>();
    private final StringBuilder samples = new StringBuilder();
    private int sampleCount;

    private SessionSensorSampler() {
    }

    public static SessionSensorSampler getInstance() {
        return INSTANCE;
    }

    /** Starts listening to each motion sensor the device has; a second call replaces the first. */
    public synchronized void initialize(Context context) {
        dispose();
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) return;
            for (int type : MOTION_SENSORS) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        } catch (Exception e) {
            sensorManager = null;
        }
    }

    public synchronized void reset(String sid) {
        this.sid = sid == null ? "" : sid;
        activeInSession.clear();
        samples.setLength(0);
        sampleCount = 0;
    }

    /** Takes a sample of the latest readings; at most 1000 samples a session are kept. */
    public synchronized void recordAcceptedEvent(JSONObject event) {
        if (event == null || latest.isEmpty() || sampleCount >= 1000) return;
        sampleCount++;
        for (Map.Entry<Integer, float[]> entry : latest.entrySet()) {
            samples.append(entry.getKey()).append(':');
            for (float value : entry.getValue()) {
                samples.append(String.format(Locale.ROOT, "%.2f,", value));
            }
        }
        samples.append(';');
    }

    public synchronized void dispose() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignored) {
            }
        }
        sensorManager = null;
        latest.clear();
    }

    public synchronized Snapshot snapshot(int brightness) {
        String signature = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String text = sid + "|" + samples + "|" + brightness;
            signature = SessionMetricsManager.hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        return new Snapshot(signature, activeInSession.size());
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event == null || event.sensor == null || event.values == null) return;
        latest.put(event.sensor.getType(), event.values.clone());
        activeInSession.add(event.sensor.getType());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The sensor part of a session summary. */
    public static final class Snapshot {
        public final String sensorSignature;
        public final int sensorCountActive;

        Snapshot(String sensorSignature, int sensorCountActive) {
            this.sensorSignature = sensorSignature;
            this.sensorCountActive = sensorCountActive;
        }
    }
}
