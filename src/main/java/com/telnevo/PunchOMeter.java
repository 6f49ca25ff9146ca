/*
 * Runs a timed punch test from accelerometer readings and rates it. A touch on the idle screen
 * starts a worker thread that waits 3 s, vibrates, takes the latest reading as a baseline and sets
 * running. The sensor listener then stores readings that differ from the baseline by more than 10,
 * and after 5 s the analysis runs on the UI thread and shows the counts, score and stars. Most
 * state is static, so onCreate redraws whichever screen the flags describe. Submit opens a URL
 * carrying the encrypted score.
 */
package com.telnevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class PunchOMeter extends Activity
{
	public static final String ENCR_PASS = "ENCRYPTION_PASSWORD_PLACEHOLDER";
	
	/**
	 * Results of the last analysis: counted punches, their summed peak magnitude, and the shortest
	 * interval in ms. They are kept so that onCreate can redraw the result screen.
	 */
	private static int noPo = 0;
	private static double totG = 0;
	private static long minD;
	private static long timePassed = 0; //Just to make the animation show for a reasonable period of time
	/**
	 * Set by the sensor listener once any axis maximum passes 10. Only the first onCreate clears
	 * it.
	 */
	private static boolean initiated = false;
	/**
	 * Largest single-axis deviation of the last run, in m/s², shown divided by gravity.
	 */
	private static double maxDiff = 0;
	/**
	 * Time the reading window opened; the gap from it to the first counted punch also competes for
	 * minD.
	 */
	private static long started = 0;
	private static double lastScore = 0;
	
	private static boolean showing = false;
	/**
	 * When the hold screen appeared; touches within 300 ms of it are ignored.
	 */
	private static long showTimeSt = 0;
	
	private SensorManager mSensorManager;
	
	private static TextView punchText; 
	private static ImageView image;
	/**
	 * Reading window in ms, set to 5000 by startProcessThread before runThread sleeps on it.
	 */
	private static int delay;
	
	//Current and starting sensor values
	private static double curValueX = 0;
	private static double curValueY = 0;
	private static double curValueZ = 0;
	/**
	 * Baseline copied when the window opens. Every reading is measured against it, so the steady
	 * pull of gravity on the held phone is subtracted out.
	 */
	private static double stValueX = 0;
	private static double stValueY = 0;	
	private static double stValueZ = 0;
	
	private static boolean running = false;
	private static boolean counting = false; //The 3 s before the reading starts
	
	/**
	 * Deviations over the threshold; together with stamp they stay index-aligned because the
	 * listener appends to all four in one step.
	 */
	private static ArrayList<Double> coordsX = new ArrayList<Double>();
	private static ArrayList<Double> coordsY = new ArrayList<Double>();
	private static ArrayList<Double> coordsZ = new ArrayList<Double>();
	
	private static ArrayList<Long> stamp = new ArrayList<Long>();
	
	private static TextView assessText;
	private static TextView totalPunches;
	private static TextView totalG;
	private static TextView maxG;
	private static TextView score;
	private static TextView minDelay;
	
	private static LinearLayout results;
	private static RatingBar ratingBar;
	
	private static Button submit;
	
	private static NotificationManager nm;
	
	/**
	 * Builds "score|<lastScore>,id|<device id>", encrypts it, and appends it as parameter main to
	 * the scoreServlet string. The resulting URI goes to whatever activity handles ACTION_VIEW.
	 */
	public View.OnClickListener submitListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			TelephonyManager telephonyManager = (TelephonyManager) PunchOMeter.this.getSystemService(Context.TELEPHONY_SERVICE);
			
			String theURL = "score|" + lastScore + ",id|" + telephonyManager .getDeviceId();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The Base64 text can hold newlines and '+', '/' and '=' characters, which format
			// percent-encodes as UTF-8.
			params.add(new BasicNameValuePair("main", PunchOMeter.encryptURL(theURL)));	
			Uri url = Uri.parse(PunchOMeter.this.getString(R.string.scoreServlet) + URLEncodedUtils.format(params, "UTF-8"));
			
			Log.d("Tst", url.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, url);
			
			PunchOMeter.this.startActivity(intent);
		}
	};
	
	/**
	 * Static, so it stays true when the activity is recreated. Later onCreate calls then keep the
	 * running or showing state instead of clearing it.
	 */
	private static boolean startedOnce = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which is why it sits here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.main);
                
        nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                
        // Sensor registration here happens on first creation only; onResume registers again on
        // each resume.
        if (!startedOnce)
        {
    	    running = false;
    	    showing = false;
    	    initiated = false;
    	    maxDiff = 0;
    	    
    	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mSensorManager.registerListener(mListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // The view fields are static and rebound on every creation, so the background runnables
        // touch the current layout's views.
        image = (ImageView) findViewById(R.id.picture);
        results = (LinearLayout) findViewById(R.id.results);
        
        submit = (Button) findViewById(R.id.submit);
        
        punchText = (TextView) findViewById(R.id.punch_text);
        assessText = (TextView) findViewById(R.id.punch_desc);
       
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
       
        totalPunches = (TextView) findViewById(R.id.no_punches);
        totalG = (TextView) findViewById(R.id.total_g);
        maxG = (TextView) findViewById(R.id.max_g);
        score = (TextView) findViewById(R.id.score);
        minDelay = (TextView) findViewById(R.id.min_delay);
    
        ratingBar.setVisibility(View.GONE);
        assessText.setVisibility(View.GONE);
        results.setVisibility(View.GONE);
        
        submit.setVisibility(View.GONE);
        submit.setOnClickListener(submitListener);
        
        // A recreation during the 3 s countdown, when counting is set but neither running nor
        // showing is, lands on the hold screen.
        if (!running && !showing)
        	showHoldPhone();
        else if (running)
        	showPunching();
        else if (showing)
        	showResult(maxDiff, noPo, totG, minD);
        
        startedOnce = true;
    }
    
    public void onResume()
    {
    	super.onResume();
    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	mSensorManager.registerListener(mListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
    	// A new run needs all three flags clear, so touches during the countdown, the reading
    	// window or the result screen are ignored here.
    	if (!running && !showing && !counting)
	    {
    		//Ignore touches right after the hold screen appears
    		if (System.currentTimeMillis() - showTimeSt > 300)
    		{
    		    // Clearing before the thread starts keeps samples from an earlier run out of the
    		    // new analysis.
    		    coordsX.clear();
    		    coordsY.clear();
    		    coordsZ.clear();
    	        
    	        stamp.clear();
    		    
    		    showPunching();
    		    counting = true;
    		    new Thread(startProcessThread).start();
    		}
	    }
    	if (showing)
    	{
    		// Results stay for at least 1.5 s after showResult stamped timePassed. showHoldPhone
    		// then restamps showTimeSt, so further events of the same gesture within 300 ms cannot
    		// start a run.
    		if (System.currentTimeMillis() - timePassed > 1500)
    		{
    			showing = false;
    			showHoldPhone();
    		}
    	}
    	
    	return true;
    }
    
    private void showPunching()
    {
    	image.setVisibility(View.VISIBLE); 
    	image.setImageResource(R.drawable.glove); 	
		punchText.setVisibility(View.VISIBLE);
		punchText.setTextSize(24);
		punchText.setText(R.string.punch_now);
		punchText.setTextColor(Color.RED);
    }
    
    private void showHoldPhone()
    {
    	image.setVisibility(View.VISIBLE);
    	image.setImageResource(R.drawable.phonehold);
    	punchText.setVisibility(View.VISIBLE);
    	punchText.setTextSize(16);
    	punchText.setText(R.string.hold_phone);
    	punchText.setTextColor(Color.WHITE);
    	
    	showTimeSt = System.currentTimeMillis();
    	
    	ratingBar.setVisibility(View.GONE);
    	assessText.setVisibility(View.GONE);
    	results.setVisibility(View.GONE);
    	
    	submit.setVisibility(View.GONE);
    }
    
    /**
     * Vibrates for 1 s through a notification. If initiated is false it shows only the no-punch
     * text; otherwise it shows the totals, the score and a star rating.
     */
    private void showResult(double maxDiff, int numPunches, double sum, long delay)
    {
    	timePassed = System.currentTimeMillis();
    	image.setImageResource(R.drawable.glove);
    	
    	Notification n = new Notification();
    	long[] vibr = {0, 1000};
    	n.vibrate = vibr;
    	
    	nm.notify(0, n);
    	
    	if (!initiated)
    	{
    		punchText.setTextSize(32);
    		punchText.setTextColor(Color.RED);
    		punchText.setText(R.string.no_punch_detected);
    	}
    	else
    	{
    		image.setVisibility(View.GONE);
    		
    		totalPunches.setText("" + numPunches);
    		// Readings are in m/s², so dividing by GRAVITY_EARTH gives multiples of g.
    		totalG.setText(String.format("%.2f G", (sum / SensorManager.GRAVITY_EARTH)));
    	
    		// minD stays Long.MAX_VALUE when nothing was counted; the count test keeps that value
    		// off screen.
    		if ((delay != 0) && (numPunches > 0))
    			minDelay.setText(delay + " ms");
    		else
    			minDelay.setText(R.string.na);
    					
    		maxG.setText(String.format("%.2f G", maxDiff / SensorManager.GRAVITY_EARTH));
	    	
	    	punchText.setVisibility(View.GONE);
	    	
	    	ratingBar.setVisibility(View.VISIBLE);
	    	assessText.setVisibility(View.VISIBLE);
	    	results.setVisibility(View.VISIBLE);
	    	
	    	submit.setVisibility(View.VISIBLE);
	    	
	    	punchText.setVisibility(View.GONE);
	    	
	    	ratingBar.setNumStars(5);
	        
	        double totScore = 0;
	        
	        if (numPunches > 0)
	        {
		        // Weighs total g, average g per punch and peak g by 0.5, 0.2 and 0.3. For example,
		        // sum 35, two punches and maxDiff 20 give 3.569/24*0.5 + 3.569/2/3*0.2 +
		        // 2.039/3*0.3 ≈ 0.074 + 0.119 + 0.204 = 0.397, which earns one star.
		        totScore = (sum / SensorManager.GRAVITY_EARTH) / 24 * 0.5 + (sum / SensorManager.GRAVITY_EARTH) / numPunches / 3 * 0.2 + (maxDiff / SensorManager.GRAVITY_EARTH) / 3 * 0.3;
		        score.setText(String.format("%.2f", totScore));
	        }
	        else
	        	score.setText(R.string.na);
	        
	        // Read by the submit button; it is 0 when no punch was counted.
	        lastScore = totScore;
	        
	        if (numPunches == 0)
	        {
	        	ratingBar.setRating(0);
	        	assessText.setText(R.string.no_punch_detected);
	        }
	        else
	        {
		        // The bands don't overlap, so exactly one branch runs. Above 1.7 the bar grows to
		        // six stars, and the setNumStars(5) above puts it back next time.
		        if ((totScore <= .7))
		        {
		        	ratingBar.setRating(1);
		        	assessText.setText(R.string.bad_punch);
		        }
		        if ((totScore > .7) && (totScore <= .85))
		        {
		        	ratingBar.setRating(2);
		        	assessText.setText(R.string.ok_punch);
		        }
		        if ((totScore > .85) && (totScore <= 1))
		        {
		        	ratingBar.setRating(3);
		        	assessText.setText(R.string.avg_punch);
		        }
		        if ((totScore > 1) && (totScore <= 1.4))
		        {
		        	ratingBar.setRating(4);
		        	assessText.setText(R.string.good_punch);
		        }
		        if ((totScore > 1.4) && (totScore <= 1.6))
		        {
		        	ratingBar.setRating(4.5f);
		        	assessText.setText(R.string.great_punch);
		        }
		        if ((totScore > 1.6) && (totScore <= 1.7))
		        {
		        	ratingBar.setRating(5);
		        	assessText.setText(R.string.mega_punch);
		        }
		        if (totScore > 1.7)
		        {
		        	ratingBar.setNumStars(6);
		        	ratingBar.setRating(6);
		        	assessText.setText(R.string.mega_super_punch);
		        }
	        }
    	}
    }
    
    /**
     * Keeps the latest reading on every callback, so startProcessThread can copy it as the
     * baseline. It records samples only while running.
     */
    private final SensorListener mListener = new SensorListener() 
    {
        public void onSensorChanged(int sensor, float[] values) 
        {
           	curValueX = values[0];
           	curValueY = values[1];
           	curValueZ = values[2];

           	if (running)
           	{
	        	// Strict > 10 on any axis; the deviations on all three axes are stored with one
	        	// shared timestamp.
	        	if ((Math.abs(values[0] - stValueX) > 10) || (Math.abs(values[1] - stValueY) > 10) || (Math.abs(values[2] - stValueZ) > 10))
	        	{
	        		coordsX.add( new Double(values[0] - stValueX));
	        		coordsY.add( new Double(values[1] - stValueY));
	        		coordsZ.add( new Double(values[2] - stValueZ));
	        		stamp.add( new Long(System.currentTimeMillis()));	        
	        	}
	        	// Maxima follow every reading in the window, not only stored ones;
	        	// startProcessThread zeroes them first.
	        	if (Math.abs(values[0] - stValueX) > maxValueX)
	        		maxValueX = Math.abs(values[0] - stValueX);
	        	if (Math.abs(values[1] - stValueY) > maxValueY)
	        		maxValueY = Math.abs(values[1] - stValueY);
	        	if (Math.abs(values[2] - stValueZ) > maxValueZ)
	        		maxValueZ = Math.abs(values[2] - stValueZ);
	        	
	        	if (((maxValueX > 10) || (maxValueY > 10) || (maxValueZ > 10)))
	        	{
	        		if (!initiated)
	        			initiated = true;
	        	}
            }
        }

        public void onAccuracyChanged(int sensor, int accuracy) 
        {
            // Right now, don't do anything
        }
    };
    
    private static double maxValueX = 0;
    private static double maxValueY = 0;
    private static double maxValueZ = 0;
    
    /**
     * Waits out the window on a worker thread, then hands the analysis to the UI thread because
     * stopThread changes views. The showing check skips it when results are already up.
     */
    public Runnable runThread = new Runnable()
    {
    	public void run()
    	{
    		try
    		{
    			Thread.sleep(delay);
    		}
    		catch (Exception e) {}
    		
    		if (!showing)
    			runOnUiThread(stopThread);
    	}
    };
    
    /**
     * Countdown on a worker thread. The maxima are zeroed and the baseline copied before running
     * turns true, so the listener never measures against the old baseline.
     */
    public Runnable startProcessThread = new Runnable()
    {
    	public void run()
    	{
			delay = 5000;
    		
			try
        	{
        		Thread.sleep(3000);
        	}
        	catch (Exception e) {}
        	
        	Notification n = new Notification();
        	long[] vibr = {0, 250};
        	n.vibrate = vibr;
        	
        	nm.notify(0, n);
        	
        	maxValueX = 0;
        	maxValueY = 0;
        	maxValueZ = 0;
        	
        	stValueX = curValueX;
        	stValueY = curValueY;
        	stValueZ = curValueZ;
        	
        	// Posted because this runnable runs off the UI thread and changes a view.
        	runOnUiThread(tooLateText);
        	
        	running = true;
        	counting = false;
        	started = System.currentTimeMillis();
        	
        	new Thread(runThread).start();  
        }
    };
    
    public Runnable tooLateText = new Runnable()
    {
    	public void run()
    	{
    		punchText.setText(R.string.too_late);
    	}
    };
    
    /**
     * Uses only the axis with the largest maximum; ties go to X, then Y. Stored samples on that
     * axis are reduced to peaks, and the peaks are merged into alternating-sign swings. Swings
     * with the same sign as the first peak count as punches.
     */
    public Runnable stopThread = new Runnable()
    {
   		public void run()
   		{
   			int i = 0;
   			
    		if (initiated)
    		{
    			maxDiff = maxValueX;
    			
    			if (maxValueY > maxDiff)
    				maxDiff = maxValueY;
    			if (maxValueZ > maxDiff)
    				maxDiff = maxValueZ;
    		
	    		ArrayList<Double> localArr = new ArrayList<Double>();
	    		ArrayList<Long> times = new ArrayList<Long>();
	    		
	    		int maxi = 0;
	    		double maxVal = 0;
	    		
	    		// While the magnitude above 10 keeps rising, maxi follows it. The first sample
	    		// that does not rise stores the sample at maxi and resets maxVal to 0, so the next
	    		// sample starts a new peak. A rise lasting to the end of the window is never
	    		// stored.
	    		for (i = 0; i < coordsX.size(); i++)
                {	   
	    			if (maxDiff == maxValueX)
	    			{
			    		if (Math.abs(coordsX.get(i)) > 10)
			    		{
			    			if (Math.abs(coordsX.get(i)) > maxVal)
			    			{
			    				maxi = i;
			    				maxVal = Math.abs(coordsX.get(i));
			    			}
			    			else
			    			{
			    				localArr.add(coordsX.get(maxi));
			    				times.add(stamp.get(maxi));
			    				maxVal = 0;
			    			}
			    		}
	    			}
	    			else if (maxDiff == maxValueY)
	    			{
			    		if (Math.abs(coordsY.get(i)) > 10)
			    		{
			    			if (Math.abs(coordsY.get(i)) > maxVal)
			    			{
			    				maxi = i;
			    				maxVal = Math.abs(coordsY.get(i));
			    			}
			    			else
			    			{
			    				localArr.add(coordsY.get(maxi));
			    				times.add(stamp.get(maxi));
			    				maxVal = 0;
			    			}
			    		}
	    			}
	    			else
	    			{
	    				if (maxDiff == maxValueZ)
	    	    		{
	    		    		if (Math.abs(coordsZ.get(i)) > 10)
	    		    		{
	    		    			if (Math.abs(coordsZ.get(i)) > maxVal)
	    		    			{
	    		    				maxi = i;
	    		    				maxVal = Math.abs(coordsZ.get(i));
	    		    			}
	    		    			else
	    		    			{
	    		    				localArr.add(coordsZ.get(maxi));
	    		    				times.add(stamp.get(maxi));
	    		    				maxVal = 0;
	    		    			}
	    		    		}
	    	    		}	    				
	    			}        				
                }
	    		
	    		ArrayList<Double> punches = new ArrayList<Double>();
	    		ArrayList<Long> punchTimes = new ArrayList<Long>();
	    		
	    		double origFirst = 0;
	    		
	    		// Runs of same-sign peaks collapse to their extreme. A sign change stores that
	    		// extreme with the time of the peak that changed sign. For example, peaks 12, 15,
	    		// -11, 20, -13 give swings 15, -11, 20; the last run, -13, is never stored.
	    		if (localArr.size() > 0)
	    		{
		    		double fVal = localArr.get(0);
		    		
		    		origFirst = fVal;
		    		
		    		for (i = 1; i < localArr.size(); i++)
		    		{
		    			if ((fVal < 0) && (localArr.get(i) < 0) && (localArr.get(i) < fVal))
		    				fVal = localArr.get(i);
		    			if ((fVal > 0) && (localArr.get(i) > 0) && (localArr.get(i) > fVal))
		    				fVal = localArr.get(i);
		    			if (((fVal < 0) && (localArr.get(i) > 0)) || ((fVal > 0) && (localArr.get(i) < 0)))
		    			{
		    				punches.add( new Double(fVal));
		    				punchTimes.add( times.get(i));
		    				fVal = localArr.get(i);
		    			}
		    		} 		
	    		}
	    		
	    		minD = Long.MAX_VALUE;
	    		long prevTime = started;
	    		
	    		noPo = 0;
	    		
	    		totG = 0;
	    		
	    		for (i = 0; i < punches.size(); i++)
	    		{
	    			// In the example, 15 and 20 match the first peak's sign, giving noPo 2 and
	    			// totG 35. minD is the shortest gap between consecutive counted swings, with
	    			// the first measured from started.
	    			if (((punches.get(i) > 0) && (origFirst > 0)) || ((punches.get(i) < 0) && (origFirst < 0)))
	    			{
	    				if (Math.abs(punchTimes.get(i) - prevTime) < minD)
	    					minD = Math.abs(punchTimes.get(i) - prevTime);
	    				
	    				prevTime = punchTimes.get(i);
	    				noPo++;
	    				totG += Math.abs(punches.get(i));
	    			}
	    		}
	    		
	    		showResult(maxDiff, noPo, totG, minD);
	    		
	    		running = false;
    			showing = true;
    		}
    		else
    		{
    			// No axis passed 10, so showResult gets zeros and, with initiated false, shows
    			// only the no-punch text.
    			showResult(0, 0, 0, 0);
    			
    			running = false;
    			showing = true;
    		}
    	}
    };
    
    public void onPause()
    {
    	super.onPause();
    	// Stops sensor callbacks while paused; onResume registers the listener again.
    	mSensorManager.unregisterListener(mListener);
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    /**
     * Derives a PBEWithMD5AndDES key from ENCR_PASS with the salt above and 19 iterations, then
     * encrypts the text's platform-default bytes. The ciphertext is returned as Base64, and any
     * exception leaves the result null.
     */
    public static String encryptURL(String theURL)
	{
		String theEncryptedString = null;
		
		// Salt placeholder (PBEWithMD5AndDES needs 8 bytes)
		byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	    int iterationCount = 19;
	 
	    try 
	    {
	        KeySpec keySpec = new PBEKeySpec(ENCR_PASS.toCharArray(), salt, iterationCount);
	        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
	 
	        Cipher ecipher = Cipher.getInstance(key.getAlgorithm());
	 
	        // The same salt and iteration count are passed again as cipher parameters for init.
	        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
	 
	        ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
	 
	        byte[] original = theURL.getBytes();

	        byte[] ciphertext = ecipher.doFinal(original);

	        theEncryptedString = Base64.encode(ciphertext);
	    }
	    catch (Exception e) {}
	    	        
	    return theEncryptedString;    
	}
}
