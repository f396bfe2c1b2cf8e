/*
 * Runs one watchdog check each time the service is created, then stops itself. onCreate does
 * nearly all the work against the preferences file "Ice_info_plus_V1": it starts the foreground
 * notification, re-attaches Flic buttons, records the ringer mode, and measures elapsed time since
 * the previous run. It then counts down the rest time, rolls the daily history, steps through the
 * battery-low warnings and fires the staged call and SMS alarms to up to three numbers. Last, it
 * may take a single accelerometer and magnetic-field reading. The two sensor listeners share the
 * fields accDone and magnDone, and whichever of them finishes last calls stopSelf, which leads to
 * onDestroy.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import device.util.Device;
import device.util.g;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**Background service for auto check
 * 
 */
public class BackgroundService_Ice_Auto extends Service
{
	private static final String TAG = BackgroundService_Ice_Auto.class.getSimpleName();
	
	/**
	 * Localized strings for every message; it is set in onCreate, so the listeners and the SMS
	 * helpers must not run before onCreate.
	 */
	private Resources res;
		
	/**
	 * Shared by all methods. The listeners fetch it again from the same file, so it always points
	 * at the same store.
	 */
	private SharedPreferences prefs;
	/**
	 * lastTimeMillis is the current elapsedRealtime. prevTimeMillis is the value stored by the
	 * previous run, and timeDiffMillis is their difference.
	 */
	private long timeDiffMillis, prevTimeMillis, lastTimeMillis;
	/**
	 * Whole seconds of timeDiffMillis, truncated toward zero. It is capped to 3600 when the gap
	 * exceeds 8 hours.
	 */
	private int timeDiffSeconds;
	private int bootCount;
	/**
	 * Battery percent computed in onCreate. It starts at 100 so that the low-battery check cannot
	 * trigger when the level could not be read.
	 */
	private float batteryLevel;
	/**
	 * x, y, z hold the newest sensor sample and px, py, pz the stored reference position it is
	 * compared against. Both listeners overwrite these fields.
	 */
	private float x, y, z, px, py, pz;
	private float vector[];
	/**
	 * When true, the listener that finishes last starts VibrateService before stopping. It is
	 * cleared right after.
	 */
	private boolean vibrateAfterSensors;
	/**
	 * Set in onCreate for each sensor. The service stops only once both are true, so each flag
	 * marks a reading that is no longer awaited.
	 */
	private boolean accDone, magnDone;
	/**
	 * Application context, assigned in onCreate and used by the listeners, helpers and onDestroy.
	 */
	private Context context;

	// sensor listeners
	SensorEventListener accListener = new SensorEventListener() {
		// Accuracy changes are only logged and do not affect the reading.
		public void onAccuracyChanged(Sensor sensor, int acc) {
	        Log.d(TAG, " Accuracy:Sensor:"+sensor+ "Acc= "+String.valueOf(acc));
	    }
		public void onSensorChanged(SensorEvent event) {
			// The values are copied because the framework may reuse the event object after this
			// callback returns.
			vector = event.values.clone();
			x = vector[SensorManager.DATA_X];
			y = vector[SensorManager.DATA_Y];
			z = vector[SensorManager.DATA_Z];
			prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// Defaults of 0 mean the very first sample is compared against the origin, so it
			// normally counts as moved.
			px = prefs.getFloat("Pos_xKey", 0);
			py = prefs.getFloat("Pos_yKey", 0);
			pz = prefs.getFloat("Pos_zKey", 0);
				// 	Position changed enough ?
			float sumDiff = StrictMath.abs(x-px) + StrictMath.abs(y-py) + StrictMath.abs(z-pz);
			// The change is the sum of absolute per-axis differences, and the threshold is five
			// times SensorSensitivity_Key. Example: sensitivity 0.4 gives threshold 2.0; sample
			// (0.5, 0.2, 9.8) against stored (0, 0, 9.8) gives sumDiff 0.7, so nothing is updated.
			// With sensitivity 0 any nonzero difference counts.
			if (sumDiff > prefs.getFloat("SensorSensitivity_Key", 0) * 5) {
					Calendar ca = Calendar.getInstance();
					SimpleDateFormat myDateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
					String currentDateAndTime = myDateFormat.format(ca.getTime());
					DecimalFormat dF = new DecimalFormat("#0.00");	// two decimals

					// Only in reset mode 2 is a detected move written as the last action, with a
					// timestamp appended to the localized text.
					if (prefs.getInt("ResetModeKey", 0) == 2) {
						ed.putString("LastActionKey", res.getString(R.string.Motion_acc_changed) + currentDateAndTime);
						ed.putString("LastActionModeKey", "ACC MOTION CHANGED");	
					}
					
					// The reference moves only past the threshold, so slow drift keeps adding up
					// against the old reference until it crosses the threshold.
					ed.putFloat("Pos_xKey", x);
					ed.putFloat("Pos_yKey", y);
					ed.putFloat("Pos_zKey", z);
					ed.apply();
			}
			// The status line is written on every sample, moved or not, and shows the current axes
			// and sumDiff with two decimals.
			DecimalFormat dF = new DecimalFormat("0.00");
			String result = res.getString(R.string.Motion_acc_status)+ " x:" + dF.format(x) + " y:" + dF.format(y) + " z:" + dF.format(z)+
					",  sumDiff:" + dF.format(sumDiff);
			ed.putString("Status_1Key", result);
			ed.apply();
			Log.d(TAG, result);
			// no more sensor read
			SensorManager sensorMgr = (SensorManager)context.getSystemService(SENSOR_SERVICE);
			Sensor acc = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (acc != null) {
				sensorMgr.unregisterListener(this, acc);
				Log.d(TAG, " unregisterListener: Accelorometer "+event.sensor.getType());
			}
			// If the magnetic reading already finished, this listener is the last one and ends the
			// service. Otherwise the magnetic listener will.
			accDone = true;
			if (magnDone) {
				if (vibrateAfterSensors) {
					Intent iv = new Intent(context, VibrateService.class);
					context.startService(iv);
				}
				vibrateAfterSensors = false;
				// stopSelf leads to onDestroy, which unregisters both listeners again.
				stopSelf();
			}
		}		
	};
	/**
	 * Same one-shot flow as the accelerometer listener but for the magnetic field. It uses the
	 * Pos2 keys, Status_2Key, and a threshold twenty times SensorSensitivity_Key, so sensitivity
	 * 0.4 gives 8.0.
	 */
	SensorEventListener magnListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int acc) {
	        Log.d(TAG, " Accuracy:Sensor:"+sensor+ "Acc= "+String.valueOf(acc));
	    }
		public void onSensorChanged(SensorEvent event) {
			vector = event.values.clone();
			x = vector[SensorManager.DATA_X];
			y = vector[SensorManager.DATA_Y];
			z = vector[SensorManager.DATA_Z];
			prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// Separate reference keys keep the magnetic position apart from the accelerometer
			// position.
			px = prefs.getFloat("Pos2_xKey", 0);
			py = prefs.getFloat("Pos2_yKey", 0);
			pz = prefs.getFloat("Pos2_zKey", 0);
			// 	Position changed enough ?
			float sumDiff = StrictMath.abs(x-px) + StrictMath.abs(y-py) + StrictMath.abs(z-pz);
			// A larger multiplier than the accelerometer's 5 is used for this sensor's readings.
			if (sumDiff > prefs.getFloat("SensorSensitivity_Key", 0) * 20) {
					Calendar ca = Calendar.getInstance();
					SimpleDateFormat myDateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
					String currentDateAndTime = myDateFormat.format(ca.getTime());
					DecimalFormat dF = new DecimalFormat("#0.00");	// two decimals

					if (prefs.getInt("ResetModeKey", 0) == 2) {
						ed.putString("LastActionKey", res.getString(R.string.Motion_magn_changed) + currentDateAndTime);
						ed.putString("LastActionModeKey", "MAGN.FIELD MOTION CHANGED");	
					}
					
					ed.putFloat("Pos2_xKey", x);
					ed.putFloat("Pos2_yKey", y);
					ed.putFloat("Pos2_zKey", z);
					ed.apply();
			}
			DecimalFormat dF = new DecimalFormat("0.00");
			String result = res.getString(R.string.Motion_magn_status)+ " x:" + dF.format(x) + " y:" + dF.format(y) + " z:" + dF.format(z)+
					",  sumDiff:" + dF.format(sumDiff);
			ed.putString("Status_2Key", result);
			ed.apply();
			Log.d(TAG, result);
			// no more sensor read
			SensorManager sensorMgr = (SensorManager)context.getSystemService(SENSOR_SERVICE);
			Sensor magn = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magn != null) {
				sensorMgr.unregisterListener(this, magn);
				Log.d(TAG, " unregisterListener: Magn.field "+event.sensor.getType());
			}
			// Mirrors accDone. Whichever listener sets its flag second triggers the stop.
			magnDone = true;
			if (accDone) {
				if (vibrateAfterSensors) {
					Intent iv = new Intent(context, VibrateService.class);
					context.startService(iv);
				}
				vibrateAfterSensors = false;
				stopSelf();
			}
		}		
	};

	/**
	 * Sends text to number as a multipart SMS. It attaches sent and delivered broadcasts whose
	 * extra_key carries the alarm number as a string. FLAG_CANCEL_CURRENT with request code 0
	 * replaces any earlier matching PendingIntent, so the extra always reflects the current call.
	 * The same pair of intents is reused for every part, so a receiver gets one broadcast per
	 * part.
	 */
	private void sendSms(String number, String text, Integer alNum) {
		PendingIntent sentPendingIntent = null; 
		PendingIntent deliveredPendingIntent = null;
		SmsManager sms;
		ArrayList<PendingIntent> sentPendingIntents = null;
		ArrayList<PendingIntent> deliveredPendingIntents = null;
		ArrayList<String> messageArray;
		
		Intent sentIntent = new Intent("ICE_INFO_PLUS_SMS_SENT");
		sentIntent.putExtra("extra_key", String.valueOf(alNum));
		Intent deliveryIntent = new Intent("ICE_INFO_PLUS_SMS_DELIVERED");
		deliveryIntent.putExtra("extra_key", String.valueOf(alNum));
		sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		deliveredPendingIntent = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		sms = SmsManager.getDefault();

		// On API 22 and later the subscription id is probed. On success only a log line is written
		// and the default manager is kept; an exception switches to the manager for subscription
		// 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.d(TAG, " Checking SubscriptionId");
			try {
				Log.d(TAG, " SubscriptionId is "+sms.getSubscriptionId());
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
				// fall back to subscription id 1
				Log.d(TAG, "Fixed SubscriptionId to" +String.valueOf(1));
				sms = SmsManager.getSmsManagerForSubscriptionId(1);
			} 			
		}
		
		// if text is too long, split to pieces
		messageArray = sms.divideMessage(text);
		// sendMultipartTextMessage expects one intent per part, so the lists are filled to the
		// part count.
		sentPendingIntents = new ArrayList<PendingIntent>();
		deliveredPendingIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < messageArray.size(); i++) {
			sentPendingIntents.add(sentPendingIntent);
			deliveredPendingIntents.add(deliveredPendingIntent);
		}

		// A null service-center address lets the platform use its default.
		sms.sendMultipartTextMessage(number, null, messageArray, sentPendingIntents, deliveredPendingIntents);
	}

	/**
	 * Vibrates only if EnableVibrateKey is set. The pattern depends on SilentModeKey, which
	 * onCreate stores from the ringer mode. Each array alternates wait and vibrate durations in
	 * milliseconds starting with a wait, and repeat index -1 plays it once.
	 */
	protected void vibrate() {
		if (!prefs.getBoolean("DoNotDisturbModeKey", true)) {
			prefs.getBoolean("EnableDogBarkKey", true);
		}
		if (prefs.getBoolean("EnableVibrateKey", true)) {
			Vibrator v = (Vibrator) this.getSystemService( VIBRATOR_SERVICE );
			if (prefs.getBoolean("SilentModeKey", true)) {
				// single short pulse
				v.vibrate(new long[]{0L, 100L}, -1);
			} else {
				// long:short pause:long
				v.vibrate(new long[]{0L, 1000L, 100L, 1000L}, -1);
			}
		}
	}
		
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
	 * not from an activity.
	 */
	protected void openMainActivity() {
		Intent i;
		
		i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Builds the alarm SMS for slot 1, 2 or 3 from messageKey. Any other slot leaves number empty,
	 * so nothing is sent. If location is enabled for that slot, a map query link with the last
	 * stored location, its accuracy and its age is appended. Numbers of two characters or fewer
	 * count as unset.
	 */
	protected void sendLocationSms(Integer alNum) {
		String msg, number = ""; 
		boolean enabled = false;
		
		switch (alNum) {
		case 1:
			number = prefs.getString("Ice_num_1Key", "");
			enabled = prefs.getBoolean("Ena1LocKey", true);
			break;
		case 2:
			number = prefs.getString("Ice_num_2Key", "");
			enabled = prefs.getBoolean("Ena2LocKey", true);
			break;
		case 3:
			number = prefs.getString("Ice_num_3Key", "");
			enabled = prefs.getBoolean("Ena3LocKey", true);
			break;
		}
		msg = prefs.getString("messageKey", "");
		DecimalFormat pf = new DecimalFormat("#0.00000");	// five decimals
		DecimalFormat acc = new DecimalFormat("#0");	// no decimals
			
		if (enabled) {
			// The coordinates are stored as the raw long bits of a double and decoded back here.
			// An unset key decodes to 0.0.
			double lati2 = Double.longBitsToDouble(prefs.getLong("LocLati2Key", 0));
			double longi2 = Double.longBitsToDouble(prefs.getLong("LocLong2Key", 0));
			float accuracy2 = prefs.getFloat("LocAcc2Key", 0);
			long lastTime2 = prefs.getLong("LocTime2Key", 0);
			long timeDiff = System.currentTimeMillis() - lastTime2;
			String oldMsg = "";
			// Integer division truncates, so an age of 119,999 ms reports 1 min.
			long minutesLate = timeDiff/1000/60;
			// Example: an age of 5,400,000 ms gives 90 min and exceeds 3,600,000, so the not-valid
			// note is added. If no time was ever stored, the age is the whole epoch time and the
			// note is added too.
			if (timeDiff > 60 * 60 * 1000) {
				// already over 1 hour
				oldMsg = " "+res.getString(R.string.text_old_not_valid);
			}
			
			// Five-decimal formatting, for example 60.123456 becomes 60.12346. The comma and the
			// Unicode minus are replaced so that locales with other separators still produce a
			// usable link.
			msg += " maps.google.com/maps?q="; 
			msg += pf.format(lati2).replace(",", ".").replace("\u2212", "-");	// may contain comma
			msg +=",";
			msg += pf.format(longi2).replace(",", ".").replace("\u2212", "-");	// may contain comma
			msg += " (" + res.getString(R.string.Accuracy_short) + "="+acc.format(accuracy2)+"m, " + minutesLate+"min " + res.getString(R.string.text_old)+oldMsg+")";
		}
		if (number.length() > 2) {
			sendSms(number, msg, alNum);
			Log.d(TAG, " SMS sent to: "+number +": "+msg);
		}
	}
	/**
	 * Variant of sendLocationSms for the battery warning. The text comes from messageBatKey only
	 * when mode is 1 and otherwise starts empty. It is sent without sent or delivered callbacks
	 * and uses the same subscription fallback as sendSms.
	 */
	protected void sendBatteryLowSms(int alNum, int mode) {
		String msg = "", number = ""; 
		boolean enabled = false;
		
	switch (alNum) {
	case 1:
		number = prefs.getString("Ice_num_1Key", "");
		enabled = prefs.getBoolean("Ena1LocKey", true);
		break;
	case 2:
		number = prefs.getString("Ice_num_2Key", "");
		enabled = prefs.getBoolean("Ena2LocKey", true);
		break;
	case 3:
		number = prefs.getString("Ice_num_3Key", "");
		enabled = prefs.getBoolean("Ena3LocKey", true);
		break;
	}
	if (mode == 1) {
		msg = prefs.getString("messageBatKey", "");
	}
	// The location is decoded before the enabled check, but it is used only inside it.
	double lati2 = Double.longBitsToDouble(prefs.getLong("LocLati2Key", 0));
	double longi2 = Double.longBitsToDouble(prefs.getLong("LocLong2Key", 0));
	float accuracy2 = prefs.getFloat("LocAcc2Key", 0);
	DecimalFormat pf = new DecimalFormat("#0.00000");	// five decimals
	DecimalFormat acc = new DecimalFormat("#0");	// no decimals
	
	if (enabled) {
		long lastTime2 = prefs.getLong("LocTime2Key", 0);
		long timeDiff = System.currentTimeMillis() - lastTime2;
		String oldMsg = "";
		long minutesLate = timeDiff/1000/60;
		if (timeDiff > 60 * 60 * 1000) {
			// already over 1 hour
			oldMsg = " "+res.getString(R.string.text_old_not_valid);
		}
		
		msg += " maps.google.com/maps?q="; 
		msg += pf.format(lati2).replace(",", ".").replace("\u2212", "-");	// may contain comma
		msg +=",";
		msg += pf.format(longi2).replace(",", ".").replace("\u2212", "-");	// may contain comma
		msg += " (" + res.getString(R.string.Accuracy_short) + "="+acc.format(accuracy2)+"m, " + minutesLate+"min " + res.getString(R.string.text_old)+oldMsg+")";
	}
	if (number.length() > 2) {
		SmsManager sms = SmsManager.getDefault();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.d(TAG, " Checking SubscriptionId");
			try {
				Log.d(TAG, " SubscriptionId is "+sms.getSubscriptionId());
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
				// fall back to subscription id 1
				Log.d(TAG, "Fixed SubscriptionId to" +String.valueOf(1));
				sms = SmsManager.getSmsManagerForSubscriptionId(1);
			} 			
		}
		ArrayList<String> messageArray;
		// if text is too long, split to pieces
		messageArray = sms.divideMessage(msg);
		// Null intent lists mean no sent or delivery broadcasts come back for this message.
		sms.sendMultipartTextMessage(number, null, messageArray, null, null);

		Log.d(TAG, " Bat low SMS:" +number);
	}
}

/**
 * Puts the service in the foreground with id 2456. On Android 8 and later it first creates the
 * "ICEinfo" channel once, without sound and visible on the lock screen. It builds a notification
 * that reopens MainActivity, but uses Noti.buildNotification(context) instead whenever that
 * returns non-null.
 */
public void startForegroundNotification() {	
	NotificationManager notificationManager;
	int importance = 0;
	PendingIntent pendInt;		
	Notification notification;

	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
	String channelId = "ICEinfo";
	String desc = res.getString(R.string.AppLabel);
	String channelName = res.getString(R.string.AppLabel) + " ICE Auto";

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {							// android 8, oreo
		// The channel is created only if missing, so repeated runs keep any settings already
		// applied to it.
		if (notificationManager.getNotificationChannel(channelId) == null) {
			importance = NotificationManager.IMPORTANCE_DEFAULT;
			final NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
			mChannel.setSound(null, null);	 
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
	// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task instead of
	// stacking a new one.
	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
	// FLAG_UPDATE_CURRENT keeps a single pending intent and refreshes its extras on each run.
	pendInt = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
	builder.setSmallIcon(R.drawable.ic_stat_name);
	builder.setTicker("setTicker");
	builder.setWhen(System.currentTimeMillis());
	builder.setContentTitle(desc);
	builder.setContentText(res.getString(R.string.Notification_channel_fg));
	builder.setContentIntent(pendInt); //pending intent
	
	notification = builder.build();
	
	if (Noti.buildNotification(context) != null) {
		startForeground(2456, Noti.buildNotification(context));
	} else {
		startForeground(2456, notification);
	}
}


/**
 * The whole watchdog check. Preference edits share one editor, and each apply commits everything
 * put so far. The order matters: ringer mode, pause and battery reads come first, then date
 * rollover and the time difference, rest-time countdown, screen time, battery escalation, alarm
 * stages, warnings, and finally the optional sensor reading that decides when the service stops.
 */
@SuppressLint("MissingPermission")
@Override
public void onCreate() {
	super.onCreate();

	Calendar ca;
	boolean onOff;	
	
	// These must be set before anything else, because every helper and listener below reads res
	// and context.
	res = getResources();
	context = getApplicationContext();
	
	SharedPreferences.Editor ed = null;
	prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
	ed = prefs.edit();
	onOff = prefs.getBoolean("onOffKey", true);
	Log.d(TAG, " onCreate");
	// Foreground state is entered only on Android 8 and later, before the rest of the work runs.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		startForegroundNotification();
	}
	// Any exception while re-attaching Flic buttons is caught so the rest of the check still runs.
	// For single-click settings 3, 4 or 5 the user is notified.
	try {
		g manager = g.L();
		int numberVisibleFlics = 0;
		if (manager != null) {
			// The count is the size of the list K() returns, and it stays 0 when the manager is
			// null.
			numberVisibleFlics = manager.K().size();
		}
		
		Log.d(TAG,"Flics found: "+ numberVisibleFlics+"pcs");
		
		if (numberVisibleFlics > 0 ) {
			for (Device flic : manager.K()) {
				flic.e();
				IceAutoActivity.registerFlicButton(flic,  getApplicationContext());
				Log.d(TAG,"Flic listener started");					
			}
		} else {
			Log.d(TAG,"No Flic buttons found");		
		}
		// no buttons re-connected, switch Flic mode off
		if (prefs.getBoolean("FlicButtonOnKey", false)) {
			// If Flic mode was on but no button came back, the mode is switched off. For
			// single-click settings 3, 4 or 5 the user is told to reconnect.
			if (numberVisibleFlics == 0) {
				ed.putBoolean("FlicButtonOnKey", false);
				ed.apply();
				int singleClicksec = prefs.getInt("FlicButtonSingleClickKey", 0);
				if ((singleClicksec == 3) || (singleClicksec == 4) || (singleClicksec == 5)) {
					IceInfoHelper.showFlicNotification(getApplicationContext(), "NOTE! Flic-button not re-connected, connect manually again!!");
				}
			}
		}
		
	} catch (Exception e) {
		e.printStackTrace();
		int singleClicksec = prefs.getInt("FlicButtonSingleClickKey", 0);
		if ((singleClicksec == 3) || (singleClicksec == 4) || (singleClicksec == 5)) {
			IceInfoHelper.showFlicNotification(getApplicationContext(), "NOTE! Troubles with Flic2 Manager !!");
		}
	}	

	// if phone sound or/and vibrate is set
	PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	// Screen state decides later whether toasts are shown and whether screen time is counted.
	boolean screenOn = pwrm.isInteractive();
	AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	// Normal sets both flags false, silent sets both true, and vibrate sets only
	// DoNotDisturbModeKey. vibrate() reads SilentModeKey to pick the short pulse.
	switch( am.getRingerMode() ){
    case AudioManager.RINGER_MODE_NORMAL:
    	Log.i(TAG, "Ringermode: Normal mode");
        ed.putBoolean("SilentModeKey", false);
	    ed.putBoolean("DoNotDisturbModeKey", false);
    	break;
    case AudioManager.RINGER_MODE_SILENT:
    	Log.i(TAG, "Ringermode: Silent mode");
    	ed.putBoolean("SilentModeKey", true);
	    ed.putBoolean("DoNotDisturbModeKey", true);
        break;
    case AudioManager.RINGER_MODE_VIBRATE:
        Log.i(TAG, "Ringermode: Vibrate mode");
        ed.putBoolean("SilentModeKey", false);
	    ed.putBoolean("DoNotDisturbModeKey", true);
        break;
	}
	ed.apply();

	// This put is not applied here; it is committed by the next apply on the same editor.
	ed.putBoolean("AlarmRecToggleBitKey", true);

	// check if there is any pause active
	onOff = prefs.getBoolean("onOffKey", false);
	String startPause = prefs.getString("startPauseTimeKey", "");
	String endPause = prefs.getString("endPauseTimeKey", "");
	boolean doPause = false;
	// A pause needs both a start and an end time; when either is empty there is no pause.
	if (!startPause.equals("") && (!endPause.equals(""))) {
		doPause = IceInfoHelper.isInTimeRange(startPause, endPause);
	}
	// even there is pause active, if SportMode on, pause mode is ignored
	boolean sportMode = prefs.getBoolean("SportModeKey", true);
	// SportModeKey defaults to true, so without a stored value the pause is always ignored.
	if (sportMode) {
		doPause = false;
	}

	// Get the battery level
	batteryLevel = 100;
	int charging = 0;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			// Percent is level times 100 over scale; for example level 37 and scale 100 give 37.0.
			// The cast makes the division floating-point.
			batteryLevel = (float)(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / 
					batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int chargeStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				charging = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (prefs.getBoolean("Ena1BatKey", true) ||
					prefs.getBoolean("Ena2BatKey", true) ||
					prefs.getBoolean("Ena3BatKey", true)) {
				
					ed.putBoolean("Ena1BatKey", false);
					ed.putBoolean("Ena2BatKey", false);
					ed.putBoolean("Ena3BatKey", false);
					ed.apply();
					Log.d(TAG, " BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
					if (screenOn) {
						Toast.makeText(context, res.getString(R.string.Toast_bat_level_not_possible), Toast.LENGTH_LONG).show();
					}
				}
		}			
	} else {
		
		// Below KitKat the battery level is not read, so battery warnings are disabled.
		ed.putBoolean("Ena1BatKey", false);
		ed.putBoolean("Ena2BatKey", false);
		ed.putBoolean("Ena3BatKey", false);
		ed.apply();
		
		Log.d(TAG, " BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
	}
	
	// if locations are requested
	boolean restartLocation = false;
	String perm = Manifest.permission.ACCESS_FINE_LOCATION;
	String perm2 = Manifest.permission.ACCESS_COARSE_LOCATION;
	// A location may be requested later only if some slot wants location and both fine and coarse
	// permissions are granted.
	if ((prefs.getBoolean("Ena1LocKey", false) || prefs.getBoolean("Ena2LocKey", false) || prefs.getBoolean("Ena3LocKey", false))) {
        if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED &&
        		ContextCompat.checkSelfPermission(context, perm2) == PackageManager.PERMISSION_GRANTED) {
			// both location permissions granted
        	restartLocation = true;
		}
	}	
	
	bootCount++;
	// first start: init values
	if (!prefs.getBoolean("alarmRecFirsStartKey", false)) {
		// Runs only until alarmRecFirsStartKey is set. It seeds the date keys, zeroes the
		// counters, and stores the current elapsed time so the first time difference below is near
		// zero instead of the whole uptime.
		lastTimeMillis = SystemClock.elapsedRealtime();		// resets to 0 in every reboot !!!
		ca = Calendar.getInstance();
		Integer dayOfMonth, month;
		dayOfMonth = ca.get(Calendar.DAY_OF_MONTH);
		month = ca.get(Calendar.MONTH);
		ed.putInt("DayOfMonthKey", dayOfMonth);
		ed.putInt("MontfOfYearKey", month);
		// screen time and step count and distance is always restarted
		ed.putInt("ScreenTimeKey", 0);
		ed.putInt("StepCountKey", 0);
		ed.putInt("DistanceKey", 0);
		ed.putInt("SportModeStepsKey", 0);
		ed.putInt("SportModeDistanceKey", 0);
		
		ed.putBoolean("alarmRecFirsStartKey", true);
		ed.putLong("alarmRecPrevTimeKey", lastTimeMillis);
		ed.putLong("alarmRecLifeCounterKey", 0);
		ed.putLong("alarmLongestTimeDiffKey", 0);	// init
		ed.apply();
		Log.d(TAG, " Restart");
	}
	// second first-start flag, re-sets the recorded elapsed time
	if (!prefs.getBoolean("alarmRecFirsStart2Key", false)) {
		// An independent flag that only re-seeds the stored elapsed time once, with the same
		// effect on the next time difference.
		lastTimeMillis = SystemClock.elapsedRealtime();
		ed.putBoolean("alarmRecFirsStart2Key", true);
		ed.putLong("alarmRecPrevTimeKey", lastTimeMillis);
		ed.apply();
		Log.d(TAG, " Restart 2");
	}
	
	// date changed, check values
	ca = Calendar.getInstance();
	Integer dayOfMonth, month;
	// Only day-of-month is compared with the stored value, and a difference triggers the daily
	// rollover.
	dayOfMonth = ca.get(Calendar.DAY_OF_MONTH);
	month = ca.get(Calendar.MONTH);
	if (dayOfMonth != prefs.getInt("DayOfMonthKey", 0)) {
		// Day value has changed
		ed.putInt("DayOfMonthKey", dayOfMonth);
		ed.putBoolean("stepCountFirsStartKey", false);
		// screen-on time
		ed.putInt("ScreenTime7Key", prefs.getInt("ScreenTime6Key", 0));
		ed.putInt("ScreenTime6Key", prefs.getInt("ScreenTime5Key", 0));
		ed.putInt("ScreenTime5Key", prefs.getInt("ScreenTime4Key", 0));
		ed.putInt("ScreenTime4Key", prefs.getInt("ScreenTime3Key", 0));
		ed.putInt("ScreenTime3Key", prefs.getInt("ScreenTime2Key", 0));
		ed.putInt("ScreenTime2Key", prefs.getInt("ScreenTime1Key", 0));
		ed.putInt("ScreenTime1Key", prefs.getInt("ScreenTimeKey", 0));
		ed.putInt("ScreenTimeKey", 0);	// restart counting
		// step count		
		ed.putInt("StepCount7Key", prefs.getInt("StepCount6Key", 0));
		ed.putInt("StepCount6Key", prefs.getInt("StepCount5Key", 0));
		ed.putInt("StepCount5Key", prefs.getInt("StepCount4Key", 0));
		ed.putInt("StepCount4Key", prefs.getInt("StepCount3Key", 0));
		ed.putInt("StepCount3Key", prefs.getInt("StepCount2Key", 0));
		ed.putInt("StepCount2Key", prefs.getInt("StepCount1Key", 0));
		ed.putInt("StepCount1Key", prefs.getInt("StepCountKey", 0));
		ed.putInt("StepCountKey", 0);	// restart counting
		// distance
		ed.putInt("Distance7Key", prefs.getInt("Distance6Key", 0));
		ed.putInt("Distance6Key", prefs.getInt("Distance5Key", 0));
		ed.putInt("Distance5Key", prefs.getInt("Distance4Key", 0));
		ed.putInt("Distance4Key", prefs.getInt("Distance3Key", 0));
		ed.putInt("Distance3Key", prefs.getInt("Distance2Key", 0));
		ed.putInt("Distance2Key", prefs.getInt("Distance1Key", 0));
		ed.putInt("Distance1Key", prefs.getInt("DistanceKey", 0));
		ed.putInt("DistanceKey", 0);	// restart counting
		// locations too, keep only the last one
		String locSt = prefs.getString("MapLatLngStringKey", "");
		ed.putString("MapLatLngString2Key", locSt);
		if (locSt.length() > 0) {
			String shortSt = locSt.substring(locSt.lastIndexOf(";"), locSt.length());
			ed.putString("MapLatLngStringKey", shortSt);
		} else {
			ed.putString("MapLatLngStringKey", "");
		}

		ed.apply();
	}
	if (month != prefs.getInt("MontfOfYearKey", 0)) {
		// Month value has changed
		ed.putInt("MontfOfYearKey", month);
		ed.apply();
	}
	
	prevTimeMillis = prefs.getLong("alarmRecPrevTimeKey", 0);
	// compare system time, should be done even if there is a pause..
	lastTimeMillis = SystemClock.elapsedRealtime();
	timeDiffMillis = lastTimeMillis - prevTimeMillis;
	// result in seconds 
	timeDiffSeconds = (int)(timeDiffMillis/ 1000);	// may be negative

	// Stores this run's time for the next difference, increments the run counter, and keeps the
	// largest gap seen.
	ed.putLong("alarmRecPrevTimeKey", lastTimeMillis);
	ed.putLong("alarmRecLifeCounterKey", prefs.getLong("alarmRecLifeCounterKey", 0)+1);
	// longest delta time
	if (timeDiffMillis > prefs.getLong("alarmLongestTimeDiffKey", 0)) {
		ed.putLong("alarmLongestTimeDiffKey", timeDiffMillis);
	}
	ed.apply();

	// A gap over 28,800 s (8 hours) is treated as 3600 s and the user is warned, and the rest time
	// is not reduced in that case. Otherwise, when the watchdog is on and no pause applies, the
	// gap is subtracted: rest 1200 and gap 300 give 900, and a negative gap adds time.
	if (timeDiffSeconds > (8 * 60 * 60)) {
		timeDiffSeconds = 60 * 60;
		// inform user about problem
		IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_not_working_properly), 0);
	} else if (onOff && !doPause) {
		// if not active pause running and watch-dog is on, rest time is counted down
		ed.putInt("RestTimeSecKey", prefs.getInt("RestTimeSecKey", 0) - timeDiffSeconds);
		ed.apply();
	}
	
	// Records the clock time of this run in short format and commits all pending edits with it.
	ed.putString("alarmRecPrevTimeStampKey", DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).apply();
	
	if (onOff) {
		// Runs only with the watchdog on, after the new rest time has been applied, so a reader of
		// these preferences sees the updated value.
		IceInfoHelper.updateRestTimeAfterAction(context);
	}
	
	// screen-on time counting
	boolean stEna = prefs.getBoolean("ScreenTimeOnKey", false);
	int screenTimeSeconds = prefs.getInt("ScreenTimeKey", 0);
	KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	boolean locked = myKM.inKeyguardRestrictedInputMode();
	// Screen time grows by the gap only while the screen is on, counting is enabled and the
	// keyguard is not active.
	if (screenOn && stEna && !locked) {	// only if not locked
		screenTimeSeconds += timeDiffSeconds;
		ed.putInt("ScreenTimeKey", screenTimeSeconds);
		ed.apply();
	}
	// The limit is ScreenTimeWeekMaxKey hours; for example 2 gives 7200 s. While over the limit
	// with the screen on, the counter rises each run. Counts 1 and 3 notify, counts 5 to 9 show a
	// red toast, and count 15 resets it to 0 so the cycle repeats. Below the limit, or when locked
	// or disabled, the counter goes back to 0.
	if (stEna && !locked && (screenTimeSeconds > 3600 * prefs.getInt("ScreenTimeWeekMaxKey", 0))) {
		// over time limit
		if (screenOn) {
			int maxCounter = prefs.getInt("ScreenTimeWeekMaxCounterKey", 0);
			ed.putInt("ScreenTimeWeekMaxCounterKey", ++maxCounter).apply();
			switch (maxCounter) {
			case 1:
				// show notification
				IceInfoHelper.showScreenTimeNotification(context, res.getString(R.string.my_act_screen_time_max_toast));
				break;
			case 3:
				// show notification
				IceInfoHelper.showScreenTimeNotification(context, res.getString(R.string.my_act_screen_time_max_toast));
				break;
			case 5:
				// show Toast
				IceInfoHelper.showColoredToast(context, res.getString(R.string.my_act_screen_time_max_toast), Color.RED);
				break;
			case 6:
				// show Toast
				IceInfoHelper.showColoredToast(context, res.getString(R.string.my_act_screen_time_max_toast), Color.RED);
				break;
			case 7:
				// show Toast
				IceInfoHelper.showColoredToast(context, res.getString(R.string.my_act_screen_time_max_toast), Color.RED);
				break;
			case 8:
				// show Toast
				IceInfoHelper.showColoredToast(context, res.getString(R.string.my_act_screen_time_max_toast), Color.RED);
				break;
			case 9:
				// show Toast
				IceInfoHelper.showColoredToast(context, res.getString(R.string.my_act_screen_time_max_toast), Color.RED);
				break;
			case 15:
				// Reset from max to zero 
				ed.putInt("ScreenTimeWeekMaxCounterKey", 0).apply();
			}
		}
	} else {
		// reset to zero
		ed.putInt("ScreenTimeWeekMaxCounterKey", 0).apply();
	}

	// Read after the rest-time apply, so it holds this run's updated value.
	int restTimeSeconds = prefs.getInt("RestTimeSecKey", 0);
	Log.d(TAG, " Counter="+prefs.getLong("alarmRecLifeCounterKey", 0));
	Log.d(TAG, " delta time="+String.valueOf(timeDiffSeconds));
	Log.d(TAG, " longest delta time="+String.valueOf(prefs.getLong("alarmLongestTimeDiffKey", 0)/1000)+"sec");
	Log.d(TAG, " rest time="+String.valueOf(restTimeSeconds/60)+"min");
	
	// check battery warnings
	if (onOff) {
		// Battery escalation runs only with the watchdog on and at least one battery SMS flag set.
		// Any other case, and any run where the battery is no longer low or is charging, clears
		// the alarm and resets the stage counter to 0.
		if (prefs.getBoolean("Ena1BatKey", true) ||	
				prefs.getBoolean("Ena2BatKey", true) ||	
				prefs.getBoolean("Ena3BatKey", true)) {
			
			// Low means below BatLowLimitKey while not charging. Example: limit 15 and level 12 at
			// stage 0 run the first step and store 1, so the SMS step follows on the next run.
			if (batteryLevel < prefs.getInt("BatLowLimitKey", 0) && charging == 0) {
				ed.putBoolean("BatLowAlarmKey", true);
				int batCounter = prefs.getInt("BatLowAlarmCounterKey", 0);
				// find out low level alarm step
				switch (batCounter) {
				case 0:
					// counter to next step
					batCounter++;
					// first step, location request only once
					IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low), 2);
					// open main activity
					openMainActivity();
					// notify user
					vibrate();
					// notify user
					if (screenOn) {
						Toast.makeText(context, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
					}
					// A one-time location request is made only when permitted and no location
					// request or map tracking is already running, so the SMS that follows can
					// carry a fresh position.
					if (restartLocation && !prefs.getBoolean("LocRequestOnKey", false) && !prefs.getBoolean("MapTrackingOnKey", false)) {
						ed.putBoolean("LocRequestOnlyOnceKey", true);
						ed.putInt("LocModeKey", 1);
						ed.putInt("LocModeCounterKey", 0);	// re-init
						ed.apply();
						MapActivity.initLocationClient(getApplicationContext());
						MapActivity.startLocationUpdates(getApplicationContext());
						Log.d(TAG, " Request location only once");
					}
					Log.d(TAG, " Battery very low, 1st step");
					break;
				case 1:
					// counter to next step
					batCounter++;
					if (prefs.getBoolean("Ena1BatKey", true) ||	
							prefs.getBoolean("Ena2BatKey", true) ||	
							prefs.getBoolean("Ena3BatKey", true)) {
						// send SMS	
						if (prefs.getBoolean("Ena1BatKey", true)) {
							sendBatteryLowSms(1, 1);
						}
						if (prefs.getBoolean("Ena2BatKey", true)) {
							sendBatteryLowSms(2, 1);
						}
						if (prefs.getBoolean("Ena3BatKey", true)) {
							sendBatteryLowSms(3, 1);
						}
						IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low_SMS_sent), 0);
						// notify user
						vibrate();
						ed.putBoolean("BatLowAlarmKey", false);
						if (screenOn) {
							Toast.makeText(context, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
						}
					} else {
						// if no SMS's are set
						IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low), 0);
						// notify user
						vibrate();
						if (screenOn) {
							Toast.makeText(context, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
						}
					}
					Log.d(TAG, " Battery very low, 2nd step");
					break;
				case 2:
					// counter to next step
					batCounter++;
					if (prefs.getBoolean("Ena1BatKey", true) ||	
							prefs.getBoolean("Ena2BatKey", true) ||	
							prefs.getBoolean("Ena3BatKey", true)) {
						vibrate();
						IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low_SMS_sent), 0);
						if (screenOn) {
							Toast.makeText(context, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
						}
					} else {
						IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low), 0);
						vibrate();
						if (screenOn) {
							Toast.makeText(context, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
						}
					}
					Log.d(TAG, " Battery very low, 3rd step");
					break;
				case 3:
					IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low_waiting_power), 0);
					if (screenOn) {
						Toast.makeText(context, res.getString(R.string.Battery_very_low_waiting_power), Toast.LENGTH_LONG).show();
					}
					Log.d(TAG, " Battery very low , 4th step. JUST WAIT POWER!");
					// last step
					batCounter = 5;
					break;
				case 4:
					IceInfoHelper.showRestNotification(context, res.getString(R.string.Battery_very_low_SMS_disabled), 0);
					if (screenOn) {
						Toast.makeText(context, res.getString(R.string.Battery_very_low_SMS_disabled), Toast.LENGTH_LONG).show();
					}
					Log.d(TAG, " Battery very low, 5th step. DISABLED BY USER, JUST WAIT POWER!");
					// do not go farther than this
					batCounter = 5;	
					break;
				case 5:
					if (screenOn) {
						Toast.makeText(context, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
					}
					break;
				}
				ed.putInt("BatLowAlarmCounterKey", batCounter);
			} else {
				
				// battery not low or charging, resets alarm
				ed.putBoolean("BatLowAlarmKey", false);
				ed.putInt("BatLowAlarmCounterKey", 0);
			}
			ed.apply();
		} else {
			ed.putBoolean("BatLowAlarmKey", false);
			ed.putInt("BatLowAlarmCounterKey", 0);
			ed.apply();
		}
	} else {
		ed.putBoolean("BatLowAlarmKey", false);
		ed.putInt("BatLowAlarmCounterKey", 0);
		ed.apply();
	}
	
	// check if Panic alert (immediate) must be done
	if (prefs.getBoolean("PanicAlertKey", false)) {
		// -9999 passes every stage threshold unless a delay is 10001 s or more, so stage 1 goes out
		// now regardless of the rest time.
		restTimeSeconds = -9999;	// will cause panic alarm sending immediate
	}
	// check if alarms has met from 1st to 3rd
	if (restTimeSeconds < 2) {
		if (restTimeSeconds < (prefs.getInt("Alarm1DelayKey", 0) * -1 + 2)
				&& prefs.getString("Ice_num_1Key", "").length() > 2 && prefs.getInt("Alarm1CounterKey", 0) < 3) {
			int alarmCount = prefs.getInt("Alarm1CounterKey", 0);
			// The call is placed only on a stage's first firing, while the SMS goes out on each of
			// its up to three firings.
			if (prefs.getBoolean("Ena1CallKey", true) && prefs.getInt("Alarm1CounterKey", 0) < 1) {// enabled and first one 
				makeCall(1);
			}
			if (prefs.getBoolean("Ena1SMSKey", true)) {
				sendLocationSms(1);
				vibrate();
				IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_has_sent_alarm), 1);
			}
			// The stage counter advances even when both the call and the SMS are disabled, so a
			// disabled stage still hands over to the next one.
			alarmCount++; ed.putInt("Alarm1CounterKey", alarmCount); ed.apply();
		} // end of 1st alarm
		else if (restTimeSeconds < (prefs.getInt("Alarm2DelayKey", 0) * -1 + 2)
				&& prefs.getString("Ice_num_2Key", "").length() > 2 && prefs.getInt("Alarm2CounterKey", 0) < 3) {
			int alarmCount = prefs.getInt("Alarm2CounterKey", 0);
			if (prefs.getBoolean("Ena2CallKey", true) && prefs.getInt("Alarm2CounterKey", 0) < 1) {// enabled and first one 
				makeCall(2);
			}
			if (prefs.getBoolean("Ena2SMSKey", true)) {
				sendLocationSms(2);
				vibrate();
				IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_has_sent_alarm), 1);
			}
			alarmCount++; ed.putInt("Alarm2CounterKey", alarmCount); ed.apply();
		} //end of 2nd alarm
		else if (restTimeSeconds < (prefs.getInt("Alarm3DelayKey", 0) * -1 + 2)
				&& prefs.getString("Ice_num_3Key", "").length() > 2 && prefs.getInt("Alarm3CounterKey", 0) < 3) {
			int alarmCount = prefs.getInt("Alarm3CounterKey", 0);
			if (prefs.getBoolean("Ena3CallKey", true) && prefs.getInt("Alarm3CounterKey", 0) < 1) {// enabled and first one 
				makeCall(3);
			}
			if (prefs.getBoolean("Ena3SMSKey", true)) {
				sendLocationSms(3);
				vibrate();
				IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_has_sent_alarm), 1);
			}
			alarmCount++; ed.putInt("Alarm3CounterKey", alarmCount); ed.apply();
		} //end of 3rd alarm
		else {
			// Panic reset
			ed.putBoolean("PanicAlertKey", false);
			ed.apply();
		
		}
	}
	
	// check if location must be requested or not 
	if (restTimeSeconds < 2 && prefs.getInt("AlarmCounterKey", 0) < 6 && !doPause) {	
		ed.putInt("AlarmCounterKey", prefs.getInt("AlarmCounterKey", 0)+1); ed.apply();
	}
	// alarm coming soon: vibrate and request location
	else if (restTimeSeconds < (5 * 60) && prefs.getInt("AlarmCounterKey", 0) == 0 && !doPause) {	// check if less than 5 min
		// Between 2 and 299 s left, with no overdue run and no pause, this vibrates, requests a
		// single location if allowed, and notifies.
		vibrate();				
		if (restartLocation && !prefs.getBoolean("LocRequestOnKey", false) && !prefs.getBoolean("MapTrackingOnKey", false)) {
			ed.putBoolean("LocRequestOnlyOnceKey", true);
			ed.putInt("LocModeKey", 1);
			ed.putInt("LocModeCounterKey", 0);	// re-init
			ed.apply();
			MapActivity.initLocationClient(getApplicationContext());
			MapActivity.startLocationUpdates(getApplicationContext());
			Log.d(TAG, " Request location only once");
		}
		IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_send_alarm_soon), 1);

	} else if (restTimeSeconds < (10 * 60) && prefs.getInt("AlarmCounterKey", 0) == 0 && !doPause && !sportMode) {	// check if less than 10 min
		// Between 300 and 599 s the same warning is given without a location request, and only
		// when sport mode is off.
		vibrate();				
		IceInfoHelper.showRestNotification(context, res.getString(R.string.Watchdog_send_alarm_soon), 1);

	} else if (restTimeSeconds >= (10 * 60)) {
		// With 600 s or more left, all alarm counters are re-armed, so a later countdown starts
		// again from stage 1.
		ed.putInt("AlarmCounterKey", 0);	// more than 10 min, reset
		
		ed.putInt("Alarm1CounterKey", 0);	
		ed.putInt("Alarm2CounterKey", 0);	
		ed.putInt("Alarm3CounterKey", 0);
		ed.apply();
	}

	boolean EnaAcc = prefs.getBoolean("SensorAccUse_Key", true);
	boolean EnaMagn = prefs.getBoolean("SensorGyroUse_Key", true);
	// The one-shot sensor reading runs only with the watchdog on, at least one sensor enabled and
	// no panic pending. SensorGyroUse_Key controls the magnetic-field sensor.
	if (onOff && (EnaAcc || EnaMagn) && !prefs.getBoolean("PanicAlertKey", false)) {
		
		// read sensor when on
		SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor;
		if (EnaAcc) {
			// Listeners registered without a handler are called on the main thread, which onCreate
			// also runs on. So no callback can run before the done flags below are set.
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Register for events.
			mSensorManager.registerListener(accListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			// Each flag is cleared only for a sensor that was registered, so the stop in the
			// listeners waits for exactly the registered readings. A device without the sensor
			// has nothing to wait for.
			accDone = sensor == null;
		} else {
			accDone = true;
		}
		if (EnaMagn) {
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// Register for events.
			mSensorManager.registerListener(magnListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			magnDone = sensor == null;
		} else {
			magnDone = true;
		}
		// When neither sensor exists, no reading will arrive to stop the service, so it stops
		// here.
		if (accDone && magnDone) {
			stopSelf();
		}
		
	} else {
		// sensors not read: unregister listeners and stop
		SensorManager sensorMgr = (SensorManager)context.getSystemService(SENSOR_SERVICE);
		Sensor acc = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
		if (acc != null) {
			sensorMgr.unregisterListener(accListener, acc);
			Log.d(TAG, " final unregisterListener: Accelorometer");
		}
		Sensor magn = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (magn != null) {
			sensorMgr.unregisterListener(magnListener, magn);
			Log.d(TAG, " final unregisterListener: Magnetic field");
		}
		stopSelf();
	}
	
	Log.d(TAG, " onCreate end");
}

/**
 * Returns null, so the service cannot be bound and is used only through start requests.
 */
@Override
public IBinder onBind(Intent intent) {
	   return null;
}

  @Override
  public void onDestroy() {
	  // Unregisters both listeners so that a reading still pending when the service is stopped is
	  // dropped. It then sets BackgroundServiceDoneKey, and relies on context having been set in
	  // onCreate.
	  super.onDestroy();
	 
    SharedPreferences.Editor ed;
    ed = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit();
	SensorManager sensorMgr = (SensorManager)this.getSystemService(SENSOR_SERVICE);
	Sensor acc = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
	if (acc != null) {
		sensorMgr.unregisterListener(accListener, acc);
		Log.d(TAG, " unregisterListener: Accelorometer ");
	}
	Sensor magn = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	if (magn != null) {
		sensorMgr.unregisterListener(magnListener, magn);
		Log.d(TAG, " unregisterListener: Magnetic Field ");
	}
	ed.putBoolean("BackgroundServiceDoneKey", true); ed.apply();
	Log.d(TAG, " onDestroy");
  }
 
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // All work happens in onCreate, so a further start command on a live instance only logs; the
	  // check runs again only when a new instance is created.
	  Log.i("BackgroundService ", "onStart ,Received start id " + startId + ": " + intent);
	  /*
	   * return START_STICKY - service is restarted if it gets terminated. Intent
	   * data passed to the onStartCommand method is null. return START_NOT_STICKY
	   * - service is not restarted. return START_REDELIVER_INTENT - service is
	   * restarted if it gets terminated and Intent data passed.
	   */
	  return START_STICKY; // default
  }

  /**
   * Calls the number of slot 1, 2 or 3; any other slot or a number of two characters or fewer does
   * nothing. The call starts only if CALL_PHONE is granted and is skipped silently otherwise.
   * FLAG_ACTIVITY_NEW_TASK is needed because it starts from a service context.
   */
  protected void makeCall(Integer alNum) {
		
		String number = ""; 
		
		switch (alNum) {
		case 1:
			number = prefs.getString("Ice_num_1Key", "");
			break;
		case 2:
			number = prefs.getString("Ice_num_2Key", "");
			break;
		case 3:
			number = prefs.getString("Ice_num_3Key", "");
			break;
		}
		if (number.length() > 2) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			String tel = "tel:"+number;
			intent.setData(Uri.parse(tel));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			if ( ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
				context.startActivity(intent);
				Log.d(TAG, " PHONE CALL "+ tel);
			}
		}
  }  
}
