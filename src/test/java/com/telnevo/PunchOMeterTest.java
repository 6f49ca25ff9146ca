package com.telnevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PunchOMeter's jobs, run under Robolectric the way the start runs them (PunchOMeterStart). */
@RunWith(RobolectricTestRunner.class)
public class PunchOMeterTest
{
	@Test
	public void startShowsTheHoldScreen() throws Exception
	{
		PunchOMeter activity = PunchOMeterStart.launch().get();
		
		assertHoldScreen(activity);
	}
	
	private static void assertHoldScreen(Activity activity)
	{
		assertEquals(R.drawable.phonehold, shadowOf(((ImageView) activity.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.hold_phone), text(activity, R.id.punch_text));
		for (int id : new int[] { R.id.results, R.id.ratingbar, R.id.punch_desc, R.id.submit })
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
	}
	
	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
