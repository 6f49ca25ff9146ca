/*
 * Drives the real PunchOMeter activity under Robolectric through PunchOMeterStart's helpers and
 * checks the screens it shows. The session helper launches the app, feeds a resting sample,
 * touches the screen, waits for the vibration, then feeds a scripted series of samples along one
 * axis. The tests assert on the view ids, texts, drawables and rating bar this produces. The
 * Submit test also undoes the URL, Base64 and cipher layers of the started intent's data to read
 * the score and device id that were sent.
 */
package com.telnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

/** PunchOMeter's jobs, run under Robolectric the way the start runs them (PunchOMeterStart). */
@RunWith(RobolectricTestRunner.class)
public class PunchOMeterTest
{
	/**
	 * Indexes into the accelerometer's x, y, z values, naming the axis that session moves the
	 * phone along.
	 */
	private static final int X = 0, Y = 1;
	
	//The phone's deviations from rest in m/s²: two punches forward, each with its recoil
	private static final double[] TWO_PUNCHES = { 30, 80, 40, -30, -80, -40, 30, 80, 40, -30, -80, -40 };
	
	/**
	 * The app must hold one accelerometer listener only while resumed: pause drops it and resume
	 * adds it back.
	 */
	@Test
	public void startShowsTheHoldScreenAndReadsTheAccelerometerWhileShown() throws Exception
	{
		ActivityController<PunchOMeter> controller = PunchOMeterStart.launch();
		
		assertHoldScreen(controller.get());
		ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		assertEquals(1, sensors.getListeners().size());
		controller.pause();
		assertEquals(0, sensors.getListeners().size());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
	}
	
	@Test
	public void punchSessionShowsTheResultsThenTheHoldScreen() throws Exception
	{
		PunchOMeter activity = session(X, TWO_PUNCHES).get();
		
		assertTwoPunches(activity);
		// 8.16 equals the 80 m/s² peak of TWO_PUNCHES divided by 9.81 m/s², rounded to two places.
		assertEquals("8.16 G", text(activity, R.id.max_g));
		Matcher delay = Pattern.compile("(\\d+) ms").matcher(text(activity, R.id.min_delay));
		// The delay comes from wall-clock timing: the peaks are six feeds apart with 20 ms sleeps
		// between feeds. So only a floor of five sample periods (100 ms) is checked, not an exact
		// value.
		assertTrue(delay.matches() && Long.parseLong(delay.group(1)) >= 5 * PunchOMeterStart.SAMPLE_MS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
		
		// Touch at 0 ms keeps the results shown; the touch 1600 ms later brings the hold screen
		// back.
		PunchOMeterStart.touch(activity, 0); //Too early: the results stay
		assertEquals(View.VISIBLE, activity.findViewById(R.id.results).getVisibility());
		PunchOMeterStart.touch(activity, 1600);
		assertHoldScreen(activity);
	}
	
	@Test
	public void rotationShowsTheSameResults() throws Exception
	{
		// recreate() destroys and rebuilds the activity, as a rotation does, so the results must
		// survive the rebuild.
		PunchOMeter activity = session(X, TWO_PUNCHES).recreate().get();
		
		assertEquals(View.VISIBLE, activity.findViewById(R.id.results).getVisibility());
		assertTwoPunches(activity);
	}
	
	@Test
	public void submitOpensTheServletWithTheEncryptedScore() throws Exception
	{
		PunchOMeter activity = session(X, TWO_PUNCHES).get();
		
		activity.findViewById(R.id.submit).performClick();
		
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String url = intent.getData().toString();
		String prefix = activity.getString(R.string.scoreServlet) + "main=";
		assertTrue(url, url.startsWith(prefix));
		
		// Decryption needs the same password, salt and iteration count the app used.
		byte[] salt = new byte[8];
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(
			new PBEKeySpec(PunchOMeter.ENCR_PASS.toCharArray())), new PBEParameterSpec(salt, 19));
		// The layers are undone in reverse: URL-decode the query value, Base64-decode it, then
		// decrypt.
		String sent = new String(cipher.doFinal(Base64.decode(URLDecoder.decode(url.substring(prefix.length()), "UTF-8"))));
		
		// The plain text must read "score|<number>,id|<device id>".
		Matcher m = Pattern.compile("score\\|(.+),id\\|(.+)").matcher(sent);
		assertTrue(sent, m.matches());
		assertEquals(text(activity, R.id.score), String.format("%.2f", Double.parseDouble(m.group(1))));
		assertEquals(PunchOMeterStart.DEVICE_ID, m.group(2));
	}
	
	@Test
	public void phoneHeldStillShowsNoPunchDetected() throws Exception
	{
		// Deviations under 1 m/s² must count as no movement, so results and Submit stay hidden.
		PunchOMeter activity = session(X, 0.5, -0.5, 0.3).get();
		
		assertEquals(activity.getString(R.string.no_punch_detected), text(activity, R.id.punch_text));
		assertEquals(R.drawable.glove, shadowOf(((ImageView) activity.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.results).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());
	}
	
	@Test
	public void movementWithoutACountedPunchScoresNothing() throws Exception
	{
		// One forward push with no recoil counts no punch: five empty stars and n/a values.
		PunchOMeter activity = session(X, 30, 80, 40).get();
		
		assertEquals("0", text(activity, R.id.no_punches));
		assertEquals(activity.getString(R.string.na), text(activity, R.id.score));
		assertEquals(activity.getString(R.string.na), text(activity, R.id.min_delay));
		assertStars(activity, 5, 0, R.string.no_punch_detected);
	}
	
	@Test
	public void scoreOverTheTopBandGivesSixStars() throws Exception
	{
		// Peaks of 100 m/s² raise the score to 2.12, which the app rates as six full stars.
		PunchOMeter activity = session(X, 40, 100, 50, -40, -100, -50, 40, 100, 50, -40, -100, -50).get();
		
		assertEquals("2.12", text(activity, R.id.score));
		assertStars(activity, 6, 6, R.string.mega_super_punch);
	}
	
	@Test
	public void punchAlongYScoresAsAlongX() throws Exception
	{
		assertTwoPunches(session(Y, TWO_PUNCHES).get());
	}
	
	/** Launches the app, touches it, and after the vibration moves the phone from rest by the deviations along the axis. */
	private static ActivityController<PunchOMeter> session(int axis, double... deviations) throws Exception
	{
		ActivityController<PunchOMeter> controller = PunchOMeterStart.launch();
		// Flat on its back the phone reads gravity on z only. This resting value is fed first and
		// is the base of every sample.
		float[] rest = { 0, 0, 9.81f };
		PunchOMeterStart.feed(rest);
		PunchOMeterStart.touch(controller.get(), 350);
		// Falls within the 3 s countdown, so it must not start a second session.
		PunchOMeterStart.touch(controller.get(), 1000); //Already counting down: starts nothing
		PunchOMeterStart.waitForVibration(controller.get());
		
		float[][] samples = new float[deviations.length][];
		for (int i = 0; i < deviations.length; i++)
		{
			samples[i] = rest.clone();
			// Only the chosen axis moves; the other two keep their resting values.
			samples[i][axis] += deviations[i];
		}
		PunchOMeterStart.punch(controller.get(), samples);
		return controller;
	}
	
	/** The results of TWO_PUNCHES, as the code computes them. */
	private static void assertTwoPunches(Activity activity)
	{
		assertEquals("2", text(activity, R.id.no_punches));
		assertEquals("16.32 G", text(activity, R.id.total_g));
		assertEquals("1.70", text(activity, R.id.score));
		assertStars(activity, 5, 5, R.string.mega_punch);
	}
	
	private static void assertHoldScreen(Activity activity)
	{
		assertEquals(R.drawable.phonehold, shadowOf(((ImageView) activity.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.hold_phone), text(activity, R.id.punch_text));
		// On the hold screen the results, stars, rating text and Submit must all be hidden.
		for (int id : new int[] { R.id.results, R.id.ratingbar, R.id.punch_desc, R.id.submit })
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
	}
	
	private static void assertStars(Activity activity, int stars, float rating, int assessment)
	{
		RatingBar ratingBar = activity.findViewById(R.id.ratingbar);
		assertEquals(View.VISIBLE, ratingBar.getVisibility());
		assertEquals(stars, ratingBar.getNumStars());
		// Delta 0: ratings here are whole numbers of stars, so they are compared exactly.
		assertEquals(rating, ratingBar.getRating(), 0);
		assertEquals(activity.getString(assessment), text(activity, R.id.punch_desc));
	}
	
	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
