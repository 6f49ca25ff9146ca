package com.telnevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: runs the real PunchOMeter under Robolectric, which stands in for the phone.
 * It plays the user and the phone: an accelerometer fed from the samples file
 * (-Dsamples=FILE, one "x y z" line each, the first the phone held still), a device id,
 * touches and the Submit tap; it prints what the screen shows at each step.
 * Not a test: run it with  mvn -q test -Dtest=PunchOMeterStart -Dsamples=samples/punch.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PunchOMeterStart
{
	public static final String DEVICE_ID = "355021930000001";
	public static final long SAMPLE_MS = 20;
	
	private static SensorManager sensorManager;
	private static Sensor accelerometer;
	
	@Test
	public void start() throws Exception
	{
		List<float[]> samples = new ArrayList<float[]>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("samples", "samples/punch.txt"))))
		{
			String[] v = line.trim().split("\\s+");
			if (v.length == 3)
				samples.add(new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]) });
		}
		
		PunchOMeter activity = launch().get();
		System.out.println("Started:" + screen(activity));
		
		feed(samples.get(0));
		touch(activity, 350);
		System.out.println("Touched:" + screen(activity));
		
		waitForVibration(activity);
		System.out.println("Vibrates " + vibration(activity) + ", the accelerometer is read:" + screen(activity));
		
		punch(activity, samples.subList(1, samples.size()).toArray(new float[0][]));
		System.out.println("Vibrates " + vibration(activity) + ", the session is over:" + screen(activity));
		
		if (activity.findViewById(R.id.submit).getVisibility() == View.VISIBLE)
		{
			activity.findViewById(R.id.submit).performClick();
			System.out.println("Submit opens the browser at: " + shadowOf(activity).getNextStartedActivity().getData());
		}
		
		touch(activity, 1600);
		System.out.println("Touched:" + screen(activity));
	}
	
	/** A new process on a phone with an accelerometer and a device id: PunchOMeter as the launcher starts it. */
	public static ActivityController<PunchOMeter> launch() throws Exception
	{
		java.lang.reflect.Field startedOnce = PunchOMeter.class.getDeclaredField("startedOnce");
		startedOnce.setAccessible(true);
		startedOnce.set(null, false);
		
		Context context = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		
		return Robolectric.buildActivity(PunchOMeter.class).setup();
	}
	
	/** A touch on the screen, away from the Submit button, once the app has shown its screen for the given time. */
	public static void touch(Activity activity, long afterMs) throws InterruptedException
	{
		Thread.sleep(afterMs);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** After the touch: waits out the 3 s to the vibration that starts the reading. */
	public static void waitForVibration(Activity activity) throws InterruptedException
	{
		final TextView punchText = activity.findViewById(R.id.punch_text);
		final String tooLate = activity.getString(R.string.too_late);
		waitFor(() -> tooLate.contentEquals(punchText.getText()));
		Thread.sleep(100); //The session thread marks itself running right after it shows the text
	}
	
	/** Feeds the samples one by one, and waits for the end of the 5 s of reading. */
	public static void punch(Activity activity, float[]... samples) throws InterruptedException
	{
		for (float[] sample : samples)
		{
			feed(sample);
			Thread.sleep(SAMPLE_MS);
		}
		
		final TextView punchText = activity.findViewById(R.id.punch_text);
		final View submit = activity.findViewById(R.id.submit);
		final String noPunch = activity.getString(R.string.no_punch_detected);
		waitFor(() -> submit.getVisibility() == View.VISIBLE || noPunch.contentEquals(punchText.getText()));
	}
	
	public static void feed(float[] values)
	{
		shadowOf(sensorManager).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}
	
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	private static String vibration(Activity activity)
	{
		return Arrays.toString(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).vibrate);
	}
	
	/** The shown views with an id, and what each shows. */
	private static String screen(Activity activity)
	{
		StringBuilder out = new StringBuilder();
		describe(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}
	
	private static void describe(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		
		String shows = null;
		if (view instanceof TextView)
			shows = "\"" + ((TextView) view).getText() + "\"";
		else if (view instanceof RatingBar)
			shows = ((RatingBar) view).getRating() + " of " + ((RatingBar) view).getNumStars() + " stars";
		else if (view instanceof ImageView)
			shows = view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
		if (shows != null && view.getId() != View.NO_ID)
			out.append("\n    ").append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(shows);
		
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}
}
