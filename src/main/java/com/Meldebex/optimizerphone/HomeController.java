/*
 * Fills the home screen's figure views and ties the ambient temperature sensor to MainActivity's
 * lifecycle. resume registers MainActivity as the listener when the sensor exists, then refreshes
 * all three figures. pause unregisters it, so resume and pause have to be called in pairs.
 * refreshSensors shows DefaultLists.sensorValue, which this class only reads and never writes.
 */
package com.Meldebex.optimizerphone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

/**
 * Shows the phone's figures on the home screen's second pager, and registers MainActivity for the
 * ambient temperature readings while it is resumed.
 */
public class HomeController
{
    private final MainActivity activity;
    private final SensorManager sensorManager;

    public HomeController(MainActivity activity)
    {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void resume()
    {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // A device without the sensor gets no listener, and its figure keeps showing the stored
        // value, "0.0" before any reading.
        if (sensor != null) {
            sensorManager.registerListener(activity, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        refreshMemory();
        refreshCpu();
        refreshSensors();
    }

    public void pause()
    {
        // Removing the activity from every sensor it listens to stops readings while it is hidden.
        sensorManager.unregisterListener(activity);
    }

    public void refreshMemory()
    {
        // The line combines two reads, e.g. "75% (3072 MB)".
        setText(R.id.ram_usage, AppUtils.getRamUsagePercent(activity) + "% (" + AppUtils.getUsedRamMb(activity) + " MB)");
    }

    public void refreshCpu()
    {
        setText(R.id.cpu_temp, AppUtils.getCpuTemperature() + " °C");
    }

    public void refreshSensors()
    {
        setText(R.id.sensor_temp, activity.getString(R.string.ambient_temp) + ": " + DefaultLists.sensorValue + " °C");
    }

    /** Shows the ambient temperature, hidden until readings come in. */
    public void refreshSensorView()
    {
        TextView view = (TextView) activity.findViewById(R.id.sensor_temp);
        // Only visibility changes here; the text still comes from refreshSensors.
        if (view != null) view.setVisibility(TextView.VISIBLE);
    }

    // the pages' views exist once the second pager has laid them out
    private void setText(int id, String text)
    {
        TextView view = (TextView) activity.findViewById(id);
        // The lookup returns null when the page has not been inflated yet, so an early refresh
        // does nothing.
        if (view != null) view.setText(text);
    }
}
