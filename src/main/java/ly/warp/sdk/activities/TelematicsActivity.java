/*
 * Records a trip from the phone. While a trip runs it reads the accelerometer, GPS fixes, touches
 * on the main scroll area and orientation changes, and every few seconds it stores a snapshot of
 * them as a JSON record. The trip button toggles the trip. Starting registers the sensor and
 * location listeners and a repeating record task; stopping removes them, stamps each record with
 * the stop time and writes all records as one JSON array to a file in the public Documents folder.
 * Shared fields carry the latest values between callbacks: onSensorChanged sets mAcceleration,
 * onLocationChanged sets position and mSpeed, and the touch and configuration callbacks raise
 * counters that the record task reads. Location and storage permissions are asked for when first
 * needed, and the permission callback resumes the step that was waiting.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ly.warp.sdk.R;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelematicsActivity extends Activity implements View.OnClickListener,
        SensorEventListener, LocationListener {
    private ImageView mIvBack;
    private LinearLayout mLlTripButton;
    /**
     * True between a trip start and stop; the back, destroy, touch and configuration handlers only
     * act on trip state while it is set.
     */
    private boolean mIsTripStarted = false;
    private TextView mTvTripButton;
    private LinearLayout mLlTelematicsMain;
    /**
     * Live readouts: the raw sensor array, the per-event value from onSensorChanged, the GPS
     * speed, the number of records taken, and the two counters.
     */
    private TextView mTvSensorData, mTvVelocity, mTvAvgVelocity, mTvRecordsSaved, mTvOrientationCount, mTvTouchCount;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * One handler each for the record task, the periodic location task and the touch task; each is
     * created when its task is first scheduled, so it is null before that.
     */
    private Handler mHandler, mLocationHandler, mTouchHandler;
    private Runnable mRunnable, mLocationRunnable, mTouchRunnable;

    private long lastUpdate = 0;
    /**
     * Previous low-pass filtered accelerometer values; all start at 0, so the first filtered
     * sample is pulled strongly toward zero.
     */
    private float lastX, lastY, lastZ;
    private float velocity = 0; // Velocity in m/s

    /**
     * One single-key JSONObject per sample, keyed by that sample's timestamp; it fills during a
     * trip and is emptied once copied into jsonArray for saving.
     */
    private ArrayList<JSONObject> mAccelerationTimestamps = new ArrayList<>();
    /**
     * Holds the latest value computed in onSensorChanged; the record task stores it as
     * "acceleration" and getCutOffLimit compares it with the cut-off.
     */
    private float mAcceleration = 0;
    private final float ALPHA = 0.8f; // Smoothing factor for the low-pass filter
    private final float STOP_THRESHOLD = 8.0f; // Acceleration threshold below which we assume the phone is stationary

    private final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4000;
    private final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 4001;

    /**
     * Kept as a field so a save that waits for the storage permission can still write the array
     * once the grant arrives.
     */
    private JSONArray jsonArray = new JSONArray();

    private LocationManager locationManager;
    private final int LOCATION_UPDATE_INTERVAL = 1000; // milliseconds

    private double mLatitude = 0, mLongitude = 0;
    private final double EARTH_RADIUS = 6371e3; // meters
    private Location previousLocation;
    private double mSpeed = 0.0;

    private int orientationCount = 0;
    private int touchCount = 0;
    final long REFRESH_TIME = 100;

    private String mStartTimestamp = "";
    private String mStopTimestamp = "";

    private final int RECORDS_INTERVAL = 5000;

    private EditText mEtLimit, mEtSampleTime;
    private RelativeLayout mRlMainScroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before the layout is inflated, so the screen stays on for the whole
        // screen's lifetime and not only during a trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_telematics);
        mIvBack = findViewById(R.id.iv_telematics_close);
        mLlTripButton = findViewById(R.id.ll_activate_button);
        mLlTripButton.setOnClickListener(this);
        mLlTripButton.setOnTouchListener(mTripTouchListener);

        mTvTripButton = findViewById(R.id.tv_trip_button);
        mLlTelematicsMain = findViewById(R.id.ll_telematics_main);
        mTvSensorData = findViewById(R.id.tv_sensor_data);
        mTvVelocity = findViewById(R.id.tv_velocity);
        mTvAvgVelocity = findViewById(R.id.tv_avg);
        mTvRecordsSaved = findViewById(R.id.tv_records);
        mIvBack.setOnClickListener(this);
        mTvOrientationCount = findViewById(R.id.tv_orientation);
        mTvTouchCount = findViewById(R.id.tv_touch);
        mEtLimit = findViewById(R.id.et_acceleration);
        mEtSampleTime = findViewById(R.id.et_save);
        mRlMainScroll = findViewById(R.id.rl_main_scroll);
        // Touches on this area are what touchCount counts during a trip.
        mRlMainScroll.setOnTouchListener(mScrollTouchListener);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        previousLocation = null;

        // Resets the two speed labels to their zero text.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A trip still running here was not ended by back, so its listeners and callbacks are
        // released without saving.
        if (mIsTripStarted) {
            mSensorManager.unregisterListener(this);
            mHandler.removeCallbacks(mRunnable);
            mTouchHandler.removeCallbacks(mTouchRunnable);
            stopLocationUpdates();
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first, then a running trip is stopped, which also starts saving
        // its records.
        super.onBackPressed();
        if (mIsTripStarted) {
            unregisterSensor();

            stopLocationUpdates();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mTvSensorData.setText(Arrays.toString(event.values));
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Wall-clock milliseconds. On the first event lastUpdate is still 0, so timeDiff spans the
        // whole epoch and the first result is close to zero.
        long now = System.currentTimeMillis();
        long timeDiff = now - lastUpdate;
        lastUpdate = now;

        // Calculate the time difference in seconds
        float timeDiffSeconds = timeDiff / 1000.0f;

        // Apply a low-pass filter to the raw acceleration data
        float filteredX = ALPHA * lastX + (1 - ALPHA) * x;
        float filteredY = ALPHA * lastY + (1 - ALPHA) * y;
        float filteredZ = ALPHA * lastZ + (1 - ALPHA) * z;

        // Calculate the acceleration as the difference between the new and old filtered values
        float accelerationX = (filteredX - lastX) / timeDiffSeconds;
        float accelerationY = (filteredY - lastY) / timeDiffSeconds;
        float accelerationZ = (filteredZ - lastZ) / timeDiffSeconds;

        // Calculate the magnitude of the acceleration vector
        float acceleration = (float) Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);

        // If the acceleration is below the stop threshold, set velocity to 0
        if (acceleration < STOP_THRESHOLD) {
            // With STOP_THRESHOLD 8, a magnitude of 7.9 is shown as 0.0.
            velocity = 0;
        } else {
            // Integrate the acceleration to get the velocity
            velocity = acceleration * timeDiffSeconds;
        }

        mAcceleration = velocity;

        // Display the velocity in the TextView
        mTvVelocity.setText(String.format("%.1f", velocity) + " m/s^2");

        // Update the last filtered values
        lastX = filteredX;
        lastY = filteredY;
        lastZ = filteredZ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View view) {
        // The close icon behaves like the back key, so a running trip is stopped and saved there.
        if (view.getId() == R.id.iv_telematics_close) {
            onBackPressed();
        } else if (view.getId() == R.id.ll_activate_button) {
            // Stopping: unregisterSensor stamps the stop time and saves the records before
            // location updates end and the labels reset.
            if (mIsTripStarted) {
                mEtLimit.setEnabled(true);
                mEtSampleTime.setEnabled(true);
                unregisterSensor();
                stopLocationUpdates();
                initViews();
                mIsTripStarted = false;
                mTvTripButton.setText(R.string.cos_dlg_start_trip);
            } else {
                // A trip cannot start without a cut-off value, since getCutOffLimit reads that
                // field for every record.
                if (mEtLimit.getText().length() == 0) {
                    Snackbar.make(mLlTelematicsMain, "Please fill the Cut off field", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Both inputs are locked for the trip, because the record task reads the sample
                // time again on every run.
                mEtLimit.setEnabled(false);
                mEtSampleTime.setEnabled(false);
                // The touch handler and runnable must exist before the trip is flagged as started,
                // because both touch listeners call them as soon as mIsTripStarted is true.
                mTouchHandler = new Handler();

                mTouchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // While posted, the runnable only reposts itself every REFRESH_TIME ms;
                        // the scroll listener posts it on touch down and removes it on touch up.
                        mTouchHandler.postDelayed(this, REFRESH_TIME);
                    }
                };
                // Location comes first; without the permission this only asks for it, and the
                // accelerometer and record task still start at once.
                requestLocationUpdates();
                registerSensor();
                mIsTripStarted = true;
                mTvTripButton.setText(R.string.cos_dlg_stop_trip);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that view inflation in this activity goes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, save the data to external storage
                saveAccelerationDataToExternalStorage(jsonArray);
            } else {
                // Permission denied, show a message to the user
                Snackbar.make(mLlTelematicsMain, "Storage Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, start location updates
                startLocationUpdates();
            } else {
                // Permission denied, show a message to the user
                Snackbar.make(mLlTelematicsMain, "Location Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A latitude and longitude of 0 mean "no previous fix", the value stopLocationUpdates
        // restores, so the first fix of a trip only stores its position.
        if (mLatitude != 0 && mLongitude != 0) {
            // The time argument is the gap between the two fixes in seconds. Ten metres over 1 s
            // gives 10 / 1 * 3.6 = 36 km/h. Math.floor drops the fraction, so the shown value
            // always ends in ".0".
            mSpeed = calculateSpeed(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(),
                    (location.getElapsedRealtimeNanos() - previousLocation.getElapsedRealtimeNanos()) / 1e9);
            mTvAvgVelocity.setText(String.format("%.1f", Math.floor(mSpeed)) + " km/h");
        }
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        previousLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change that arrives while a trip runs counts whenever the reported
        // orientation is landscape or portrait.
        if (mIsTripStarted &&
                (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            orientationCount++;
            mTvOrientationCount.setText(String.valueOf(orientationCount));
        }
    }

    private void initViews() {
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");

    }

    private void requestLocationUpdates() {
        // Check if the ACCESS_FINE_LOCATION permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted, request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);

        } else {
            // Permission is already granted, start location updates
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        try {
            // Requests GPS fixes at most once per LOCATION_UPDATE_INTERVAL ms with no minimum
            // distance; fixes arrive in onLocationChanged. A SecurityException from a missing
            // permission is only logged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_INTERVAL, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every LOCATION_UPDATE_INTERVAL ms it measures from the latest stored position to the
     * captured location and treats the gap as one second, then reposts itself until
     * stopLocationUpdates removes it.
     */
    private void requestLocationUpdatePeriodically(Location location) {
        mLocationHandler = new Handler();
        mLocationRunnable = new Runnable() {
            @Override
            public void run() {
                double calculatedSpeed = calculateSpeed(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), 1);

                mTvAvgVelocity.setText(String.format("%.1f", Math.floor(calculatedSpeed)) + " km/h");
                mLocationHandler.postDelayed(this, LOCATION_UPDATE_INTERVAL);
            }
        };

        // Schedule the next location update after a delay
        mLocationHandler.postDelayed(mLocationRunnable, LOCATION_UPDATE_INTERVAL);
    }

    /**
     * Flat-earth approximation: the longitude gap is scaled by the cosine of the mean latitude,
     * then both gaps in radians are multiplied by the earth radius. A latitude change of 0.0001
     * degrees is 1.745e-6 rad, about 11.1 m.
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double x = dLon * Math.cos((lat1 + lat2) / 2);
        double y = dLat;
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    /**
     * Metres per second times 3.6 gives km/h, so 11.1 m over 1 s is about 40 km/h. The float
     * literal 3.6f widens to a double just below 3.6. A time of 0 gives infinity or NaN rather
     * than an exception.
     */
    private double calculateSpeed(double lat1, double lon1, double lat2, double lon2, double timeDifferenceInSeconds) {
        double distance = calculateDistance(lat1, lon1, lat2, lon2);
        return (distance / timeDifferenceInSeconds) * 3.6f;
    }

    private void requestSingleLocationUpdate() {
        try {
            // A null looper delivers the single fix on the calling thread's looper, through
            // onLocationChanged.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        } catch (SecurityException e) {
            e.printStackTrace();
            Snackbar.make(mLlTelematicsMain, "requestSingleLocationUpdate Exception", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void stopLocationUpdates() {
        // Detaches this activity from every location request, both the repeating and the single
        // one.
        locationManager.removeUpdates(this);
        // The next trip starts with no fix and no speed.
        mLatitude = 0;
        mLongitude = 0;
        mSpeed = 0;

        // Remove the callback from the handler to stop the repeated runs
        if (mLocationHandler != null) {
            mLocationHandler.removeCallbacks(mLocationRunnable);
        }
    }

    /**
     * Returns "red" when the cut-off is above the latest value and "green" otherwise, including
     * when they are equal: with a cut-off of 5, a value of 2 gives "red" and 6 gives "green". An
     * empty field gives "". Text that is not a number makes Float.valueOf throw
     * NumberFormatException.
     */
    private String getCutOffLimit() {
        if (mEtLimit.getText().length() != 0) {
            if (Float.valueOf(mEtLimit.getText().toString()) > mAcceleration) {
                return "red";
            } else {
                return "green";
            }
        }
        return "";
    }

    private void registerSensor() {
        // Each record's stop_time is set when the trip stops and its records are saved.
        mStartTimestamp = String.valueOf(System.currentTimeMillis());
        // SENSOR_DELAY_NORMAL sets the event rate, and with it the timeDiff that onSensorChanged
        // divides by.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        Snackbar.make(mLlTelematicsMain, "Sensor Registered", Snackbar.LENGTH_SHORT).show();
        // A one-element array lets the anonymous runnable increase the count; it restarts at 0 for
        // each trip.
        final int[] recordsCount = {0};
        mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject();
                    JSONObject jobjData = new JSONObject();
                    String timestamp = String.valueOf(System.currentTimeMillis());

                    // Each record takes the current values of the shared fields. stop_time is
                    // still the previous trip's value, or "" on the first trip, until saving
                    // overwrites it.
                    jobjData.putOpt("acceleration", mAcceleration);
                    jobjData.putOpt("speed", mSpeed);
                    jobjData.putOpt("orientation_count", orientationCount);
                    jobjData.putOpt("touch_count", touchCount);
                    jobjData.putOpt("timestamp", timestamp);
                    jobjData.putOpt("start_time", mStartTimestamp);
                    jobjData.putOpt("stop_time", mStopTimestamp);
                    jobjData.putOpt("latitude", mLatitude);
                    jobjData.putOpt("longitude", mLongitude);
                    jobjData.putOpt("limit", getCutOffLimit());
                    // The timestamp serves as both the record's key and its "timestamp" value, so
                    // saving can find the single inner object through its only key.
                    jobj.putOpt(timestamp, jobjData);
                    mAccelerationTimestamps.add(jobj);
                    recordsCount[0]++;
                    mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(mLlTelematicsMain, "Runnable Failed", Snackbar.LENGTH_SHORT).show();
                }

                // The delay is read again on every run: an empty field gives 5000 ms and "1000"
                // gives 1000 ms. Text that is not an integer makes Integer.valueOf throw
                // NumberFormatException.
                mHandler.postDelayed(this, TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.valueOf(mEtSampleTime.getText().toString()));
            }
        };
        // The first record is taken only after one full interval, so a trip shorter than that
        // saves an empty array.
        mHandler.postDelayed(mRunnable, TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.valueOf(mEtSampleTime.getText().toString()));
    }

    private void unregisterSensor() {
        // This is the stop_time that saveAccelerationDataToFile writes into every record of the
        // trip.
        mStopTimestamp = String.valueOf(System.currentTimeMillis());
        // The counters reset here; the records are cleared once they are copied for saving.
        orientationCount = 0;
        touchCount = 0;
        // Stopping events now freezes mAcceleration at its last value; the label is reset below
        // but the field is not.
        mSensorManager.unregisterListener(this);
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");
        Snackbar.make(mLlTelematicsMain, "Sensor Unregistered", Snackbar.LENGTH_SHORT).show();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mTouchHandler != null) {
            mTouchHandler.removeCallbacks(mTouchRunnable);
        }
        // Saving runs last, after the stop time is set and the record task is cancelled, so no
        // record is added while the list is copied and cleared.
        saveAccelerationDataToFile();
    }

    private void saveAccelerationDataToFile() {
        // Create a JSONArray from the stored JSONObjects

        jsonArray = new JSONArray();
        for (JSONObject jsonObject : mAccelerationTimestamps) {
            // Records are added before the trip stops, so their stop time is filled in here.
            try {
                // keys().next() returns the record's only key, its timestamp; a JSONException for
                // one record is logged and that record is still added.
                jsonObject.getJSONObject(jsonObject.keys().next()).put("stop_time", mStopTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        // The next trip's file holds only its own records.
        mAccelerationTimestamps.clear();

        // Check if the WRITE_EXTERNAL_STORAGE permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted, request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);

        } else {
            // Permission is already granted, save the data to external storage
            saveAccelerationDataToExternalStorage(jsonArray);
        }
    }

    private void saveAccelerationDataToExternalStorage(JSONArray jsonArray) {
        String state = Environment.getExternalStorageState();

        // Writing goes ahead only when the storage state is exactly MEDIA_MOUNTED; a read-only
        // mount falls through to the error message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get the directory for the user's public documents directory.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

            // Create a file to store the JSON data
            File file = new File(dir, "telematics_data" + System.currentTimeMillis() + ".json");

            // The whole array is written as one string, and try-with-resources closes the stream
            // on both success and failure.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes uses the platform default charset.
                fos.write(jsonArray.toString().getBytes());
                Snackbar.make(mLlTelematicsMain, "Success saving data to file", Snackbar.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(mLlTelematicsMain, "Error saving acceleration data to file", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            // External storage is not mounted or writable, show a message to the user
            Snackbar.make(mLlTelematicsMain, "External storage is not accessible", Snackbar.LENGTH_SHORT).show();
        }
    }

    private final View.OnTouchListener mTripTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // During a trip the button acts on ACTION_UP here and returns true. That consumes the
            // event so the normal click does not also fire and toggle the trip twice; outside a
            // trip it returns false, so the regular click starts the trip.
            if (mIsTripStarted && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mTouchHandler.removeCallbacks(mTouchRunnable);
                onClick(view);
                return true;
            }
            return false;
        }
    };

    private final View.OnTouchListener mScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsTripStarted) {
                switch (event.getAction()) {
                    // Each press counts as one touch; returning true here is what makes the view
                    // deliver the later move and up events to this listener.
                    case MotionEvent.ACTION_DOWN:
                        touchCount++;
                        mTvTouchCount.setText(String.valueOf(touchCount));
                        // Start the runnable when the user starts touching
                        mTouchHandler.post(mTouchRunnable);
                        return true;
                    // Falls through to return false.
                    case MotionEvent.ACTION_MOVE:
                        // We can ignore this event as our runnable will keep running
                        break;
                    case MotionEvent.ACTION_UP:
                        // Stop the runnable when the user stops touching
                        mTouchHandler.removeCallbacks(mTouchRunnable);
                        return true;
                }
            }
            return false;
        }
    };
}
