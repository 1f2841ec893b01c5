/*
 * Robolectric tests for TelematicsActivity. Setup adds a fake accelerometer, keeps shadows of the
 * sensor and location services, and marks external storage as mounted before building the screen.
 * Tests act through helpers: startTrip fills the cut-off and sample-time fields and taps start,
 * answerPermission replays the host's answer to the last request, and advance runs the main looper
 * for a span of simulated time. After start the activity asks for fine location, and after stop it
 * asks for storage, so a permission granted beforehand removes that request from the sequence.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import ly.warp.sdk.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelematicsActivityTest {
    /**
     * Kept so that tests can rotate or destroy the same activity instance.
     */
    private ActivityController<TelematicsActivity> controller;
    private TelematicsActivity activity;
    /**
     * Used both to check listener registration and to push sensor events.
     */
    private ShadowSensorManager sensors;
    private ShadowLocationManager locations;
    /**
     * The only sensor added, so hasListener and sendSensorEventToListeners refer to this one.
     */
    private Sensor accelerometer;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Added before the activity is built, so the sensor is present whenever the activity looks
        // it up.
        sensors.addSensor(accelerometer);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out; touchBlankSpot relies on a real height.
        controller = Robolectric.buildActivity(TelematicsActivity.class).setup();
        activity = controller.get();
    }

    /** Snackbar's manager is static: one still showing would hold back the next test's. */
    @After
    public void letSnackbarsEnd() {
        // Ten seconds of looper time outlasts any bar these tests show.
        advance(10000);
    }

    @Test
    public void opensWithZeroReadingsAndStartButton() {
        assertEquals("0.0 m/s^2", text(R.id.tv_velocity));
        assertEquals("0.0 km/h", text(R.id.tv_avg));
        assertEquals("Start trip", text(R.id.tv_trip_button));
    }

    @Test
    public void startWithEmptyCutOffStartsNoTrip() {
        tap(R.id.ll_activate_button);

        assertEquals("Please fill the Cut off field", snackbar());
        assertEquals("Start trip", text(R.id.tv_trip_button));
        assertTrue(activity.findViewById(R.id.et_acceleration).isEnabled());
        // An empty cut-off leaves the screen idle: the fields stay editable and no sensor listener
        // is registered.
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void startTripRegistersSensorAndStartsGpsWhenLocationIsGranted() {
        startTrip("5", "");

        assertFalse(activity.findViewById(R.id.et_acceleration).isEnabled());
        assertFalse(activity.findViewById(R.id.et_save).isEnabled());
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertEquals("Sensor Registered", snackbar());
        assertEquals("Stop trip", text(R.id.tv_trip_button));
        // The first request after start is fine location; granting it registers the activity for
        // GPS updates.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(true));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
    }

    @Test
    public void deniedLocationStartsNoGps() {
        startTrip("5", "");
        assertEquals("Sensor Registered", snackbar());
        answerPermission(false);

        assertEquals("Location Permission Denied", snackbar());
        // Listeners are checked across all providers, so no provider was started.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void accelerometerReadingsShowValuesAndAcceleration() {
        startTrip("5", "");
        // A jump of 50 m/s^2 on x, 100 ms after a still reading: the filtered step is 10 over 0.1 s.
        accelerate();

        // The raw x, y, z of the last reading, shown as an array.
        assertEquals("[50.0, 0.0, 0.0]", text(R.id.tv_sensor_data));
        assertEquals("10.0 m/s^2", text(R.id.tv_velocity));
    }

    @Test
    public void gpsFixesShowSpeedOverTheTimeBetweenThem() {
        startTrip("5", "");
        answerPermission(true);
        // The first fix has no earlier fix to measure against, so the speed stays at zero.
        fix(37.0, 23.0, 1);
        assertEquals("0.0 km/h", text(R.id.tv_avg));
        // 0.0001 degrees of latitude is 11.1 m, so 40.0 km/h over one second.
        fix(37.0001, 23.0, 2);

        assertEquals("40.0 km/h", text(R.id.tv_avg));
        // The same distance over a two-second gap is half the speed.
        fix(37.0002, 23.0, 4);
        assertEquals("20.0 km/h", text(R.id.tv_avg));
    }

    @Test
    public void recordsAreAddedEverySampleTime() {
        startTrip("5", "1000");
        // Nothing is recorded before one full sample period; the first record arrives exactly at
        // 1000 ms.
        advance(999);
        assertEquals("0", text(R.id.tv_records));
        advance(1);
        assertEquals("1", text(R.id.tv_records));
        // Robolectric moves its clock a frame on each redraw, so later records come a little late.
        advance(2100);
        // 3100 ms in total covers records near 1000, 2000 and 3000 ms, with 100 ms to spare for
        // frame drift.
        assertEquals("3", text(R.id.tv_records));
    }

    @Test
    public void emptySampleTimeAddsRecordsEvery5000ms() {
        // An empty sample time falls back to a 5000 ms period.
        startTrip("5", "");
        advance(4999);
        assertEquals("0", text(R.id.tv_records));
        advance(1);
        assertEquals("1", text(R.id.tv_records));
    }

    @Test
    public void orientationChangesAreCountedOnlyDuringTrip() {
        // This rotation happens before the trip and must not be counted; the two that follow are.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        startTrip("5", "");
        rotate(Configuration.ORIENTATION_PORTRAIT);
        rotate(Configuration.ORIENTATION_LANDSCAPE);

        // configurationChange recreates the activity unless it handles the change itself, so the
        // same instance shows the count survived without recreation.
        assertEquals(activity, controller.get());
        assertEquals("2", text(R.id.tv_orientation));
    }

    @Test
    public void touchesAreCountedOnlyDuringTrip() {
        // A touch before the trip starts is not counted, so only the two that follow make up the
        // total of 2.
        touchBlankSpot();
        startTrip("5", "");
        touchBlankSpot();
        touchBlankSpot();

        assertEquals("2", text(R.id.tv_touch));
    }

    @Test
    public void stopSavesRecordsRedBelowAndGreenAboveCutOff() throws Exception {
        // An activity asks for one permission at a time, and this host answers without clearing
        // the request, so location is granted beforehand.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        startTrip("5", "1000");
        fix(37.0, 23.0, 1);
        // First record, at 1000 ms: acceleration 0 and latitude 37.0; 0 is below the cut-off of 5,
        // so it is red.
        advance(1000);
        accelerate();
        touchBlankSpot();
        // Second record, near 2000 ms: acceleration 10 (from accelerate) reaches the cut-off of 5,
        // so it is green, with the one touch counted.
        advance(1000);
        tap(R.id.ll_activate_button);

        assertEquals("Sensor Unregistered", snackbar());
        assertFalse(sensors.hasListener(activity));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(activity.findViewById(R.id.et_acceleration).isEnabled());
        assertEquals("Start trip", text(R.id.tv_trip_button));
        // Granting the storage request is what triggers writing the records file.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(true));
        assertEquals("Success saving data to file", snackbar());

        JSONArray records = savedRecords();
        assertEquals(2, records.length());
        JSONObject first = onlyValue(records.getJSONObject(0));
        JSONObject second = onlyValue(records.getJSONObject(1));
        assertEquals("red", first.getString("limit"));
        assertEquals(0.0, first.getDouble("acceleration"), 0);
        assertEquals(37.0, first.getDouble("latitude"), 0);
        assertEquals("green", second.getString("limit"));
        assertEquals(10.0, second.getDouble("acceleration"), 0.001);
        assertEquals(1, second.getInt("touch_count"));
    }

    @Test
    public void stopReportsDeniedStorageAndUnmountedStorage() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first pass denies storage; the second grants it but finds storage unmounted. Each
        // pass opens a fresh screen.
        for (boolean granted : new boolean[]{false, true}) {
            openScreen();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            startTrip("5", "");
            assertEquals("Sensor Registered", snackbar());
            tap(R.id.ll_activate_button);
            assertEquals("Sensor Unregistered", snackbar());
            answerPermission(granted);
            assertEquals(granted ? "External storage is not accessible" : "Storage Permission Denied", snackbar());
        }
        // Neither path writes a file to Documents.
        assertEquals(0, documents().length);
    }

    @Test
    public void closeImageAndBackFinishTheScreenStoppingATrip() throws Exception {
        // Closing with no trip running finishes the screen without saving anything.
        tap(R.id.iv_telematics_close);
        assertTrue(activity.isFinishing());

        // Storage is granted in advance, so the back press saves the trip's single record, taken
        // at 1000 ms, with no request.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openScreen();
        startTrip("5", "1000");
        advance(1000);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertFalse(sensors.hasListener(activity));
        assertEquals(1, savedRecords().length());
    }

    @Test
    public void destroyDuringTripReleasesSensorGpsAndSampling() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        startTrip("5", "1000");
        controller.pause().stop().destroy();
        // If sampling were still scheduled, 5000 ms would add five records with a 1000 ms period.
        advance(5000);

        assertFalse(sensors.hasListener(activity));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals("0", text(R.id.tv_records));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void startTrip(String cutOff, String sampleTime) {
        ((TextView) activity.findViewById(R.id.et_acceleration)).setText(cutOff);
        ((TextView) activity.findViewById(R.id.et_save)).setText(sampleTime);
        tap(R.id.ll_activate_button);
    }

    /** Answers the activity's last permission request as the host does, and returns what it asked for. */
    private String answerPermission(boolean granted) {
        // The host does not clear the last request, so this must follow a fresh request to answer
        // the right one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return request.requestedPermissions[0];
    }

    private void advance(long millis) {
        // Runs every main-looper task that falls due within the span and moves the clock forward
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void accelerate() {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 0}).build());
        advance(100);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{50, 0, 0}).build());
    }

    /** A GPS fix taken the given number of seconds after boot; the host's clock drifts with redraws. */
    private void fix(double latitude, double longitude, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The wall-clock time is the current time, while elapsed realtime comes from the argument,
        // so fix(..., 1) and fix(..., 2) are exactly one second apart.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        locations.simulateLocation(location);
        // Runs the callbacks that were posted, so the displayed speed is updated before the test
        // reads it.
        advance(0);
    }

    private void rotate(int orientation) {
        // Copies the current configuration, so only the orientation differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    private void touchBlankSpot() {
        View main = activity.findViewById(R.id.rl_main_scroll);
        float y = main.getHeight() - 1;
        // A DOWN followed by an UP at x=1 on the bottom row of the main view makes one complete
        // gesture.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
    }

    /**
     * The text of the Snackbar on screen, which then times out. A Snackbar queued behind another is
     * held only weakly and may be collected, so the tests let each one end before the next shows.
     */
    private String snackbar() {
        advance(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is the most recently added child of the content view.
        View bar = content.getChildAt(content.getChildCount() - 1);
        String text = ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        advance(2000);
        return text;
    }

    private File[] documents() {
        // The public Documents directory inside Robolectric's external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles();
    }

    private JSONArray savedRecords() throws Exception {
        File[] files = documents();
        assertEquals(1, files.length);
        // For example, telematics_data123.json; exactly one file must exist.
        assertTrue(files[0].getName().matches("telematics_data\\d+\\.json"));
        return new JSONArray(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }

    /** A record is {"<timestamp>": {...}}. */
    private JSONObject onlyValue(JSONObject record) throws Exception {
        // A record has a single key, so its first key is the timestamp, which is also repeated
        // inside the data.
        String timestamp = record.keys().next();
        JSONObject data = record.getJSONObject(timestamp);
        assertEquals(timestamp, data.getString("timestamp"));
        return data;
    }
}
