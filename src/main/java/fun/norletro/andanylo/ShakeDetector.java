/*
 * Detects device shakes from the accelerometer and reports each one to a ShakeListener. The
 * constructor looks up the default accelerometer. startListening registers this object for its
 * readings, and stopListening removes it. onSensorChanged turns each reading into total g-force
 * and calls onShake when it exceeds threshold, at most once per shakeIntervalMs.
 */
package fun.norletro.andanylo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//Handle device shaking event
public class ShakeDetector implements SensorEventListener {
    private static final String TAG=ShakeDetector.class.getSimpleName();
    public interface ShakeListener{
        void onShake();
    }
    public ShakeDetector(Activity activity,ShakeListener listener) {
        this.activity=activity;
        this.listener=listener;
        initSensors();
    }

    private void initSensors() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    public void startListening() {
        // Devices without an accelerometer give null here, so registration is skipped and
        // listening stays false.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
        AppLogger.debug(TAG,"startListening");
    }
    public void stopListening() {
        // Unregisters only after a successful registration, so a repeated call just logs.
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
        AppLogger.debug(TAG,"stopListening");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime=System.currentTimeMillis();
            // Readings within shakeIntervalMs of the last shake are ignored; lastShakeTime starts
            // at 0, so the first reading passes.
            if(currentTime-lastShakeTime>shakeIntervalMs) {
                float gForceX = event.values[0] / SensorManager.GRAVITY_EARTH;
                float gForceY = event.values[1] / SensorManager.GRAVITY_EARTH;
                float gForceZ = event.values[2] / SensorManager.GRAVITY_EARTH;
                // Magnitude in units of gravity: 9.81 on every axis gives 1 each and sqrt(3) ≈
                // 1.73, below the 4.1 threshold.
                if (Math.sqrt(Math.pow(gForceX, 2) + Math.pow(gForceY, 2) + Math.pow(gForceZ, 2)) > threshold) {
                    lastShakeTime=currentTime;
                    AppLogger.debug(TAG,"Shake detected");
                    if(listener!=null)
                        listener.onShake();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,int i){}
    private Sensor accelerometer;
    private SensorManager sensorManager;
    private Activity activity;
    private ShakeListener listener;
    private int shakeIntervalMs=1500;
    private long lastShakeTime;
    private float threshold=4.1f;
    private boolean listening=false;
}
