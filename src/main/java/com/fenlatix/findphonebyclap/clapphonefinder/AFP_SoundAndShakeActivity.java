/*
 * Runs as a background service that listens to the microphone and, when two loud samples arrive
 * between two one-second resets, raises an alarm: it can light the camera torch, loop a tone
 * chosen by AFP_SettingNewActivity.pos with a rising volume, wake the screen, disable the keyguard
 * and open AFP_LighterActivity. onCreate starts the SoundMeter and two self-rescheduling tasks:
 * one clears firstClapHeard every second, the other samples the level every 100 ms. Which branch a
 * loud sample takes depends on the time window stored in the starthr/startmin and endhr/endmin
 * preferences. A loud sample outside that window stops a running alarm instead. The static
 * alarmStopped, mp, cam, wakeLock and keyguard lock carry alarm state between triggering, stopping
 * and onDestroy.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AFP_SoundAndShakeActivity extends Service {

	private String ringtonesUri;

	private static final int DEFAULT_AMPLITUDE_DIFF = 18000;

	// true while no alarm is playing
	static Boolean alarmStopped = true;

	/**
	 * Static so the stop branch and onDestroy release the same player the trigger branches
	 * started.
	 */
	static MediaPlayer mp;
	static Handler volumeHandler;
	static Runnable volumeTask;
	SoundMeter soundMeter;

	Handler resetHandler;
	Runnable resetTask;

	Handler handler;
	Runnable runnable;

	Boolean firstClapHeard = false; // have we seen 1 clap?
	/**
	 * Next level the volume ramp will set; it is reset to 2 each time an alarm starts.
	 */
	int vol = 1;
	/**
	 * Music-stream level from before the ramp, written back when the alarm stops.
	 */
	static int curvol = 0;
	AudioManager manager;
	/**
	 * Camera held open for the torch until the stop branch or onDestroy releases it.
	 */
	static Camera cam;
	// held from the alarm until it stops
	static WakeLock wakeLock;
	static KeyguardManager.KeyguardLock mKeyguardLock;
	SharedPreferences pref;

	public static final int AMPLITUDE_DIFF_LOW = 10000;
	public static final int AMPLITUDE_DIFF_MED = 18000;
	public static final int AMPLITUDE_DIFF_HIGH = 25000;

	// Object that will refer to this instance
	private static AFP_SoundAndShakeActivity instance = null;

	/**
	 * Reports true from onCreate until onDestroy clears instance, so callers can tell whether the
	 * service is running.
	 */
	public static boolean isInstanceCreated() {
		return instance != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		soundMeter = new SoundMeter();
		soundMeter.start();

		manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		curvol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// pos 0 to 3 selects the tone; any other value leaves mp unchanged.
		if (AFP_SettingNewActivity.pos == 0)
			mp = MediaPlayer.create(getApplicationContext(),
					R.raw.siren1);
		else if (AFP_SettingNewActivity.pos == 1)
			mp = MediaPlayer.create(getApplicationContext(),
					R.raw.ring4);
		else if (AFP_SettingNewActivity.pos == 2)
			mp = MediaPlayer.create(getApplicationContext(),
					R.raw.ring2);
		else if (AFP_SettingNewActivity.pos == 3)
			mp = MediaPlayer.create(getApplicationContext(),
					R.raw.ring3);

		// start processing incoming sounds
		resetHandler = new Handler();
		resetTask = new ClapResetTask();
		// Called directly once, so the first reset happens now and later ones every 1000 ms
		// through postDelayed.
		resetTask.run();

		handler = new Handler();
		runnable = new ClapPollTask();
		// Samples now, then reschedules itself every 100 ms until onDestroy removes the callback.
		runnable.run();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task to launch into.
	 */
	private void redirectnext() {
		Intent in = new Intent(this, AFP_LighterActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
	}
	
	/**
	 * Clears the armed state, so two loud samples count as a double clap only when no reset falls
	 * between them.
	 */
	class ClapResetTask implements Runnable {
		@Override
		public void run() {
			// reset firstClapHeard every second
			firstClapHeard = false;
			resetHandler.postDelayed(this, 1000);
		}
	};

	class ClapPollTask implements Runnable {
		@Override
		public void run() {
			final double amplitude;

			// Preferences are read again on every poll, so changed settings apply without
			// restarting the service.
			pref = PreferenceManager.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
			// The peak since the previous call divided by 5000, e.g. a raw peak of 10000 reads as
			// 2.0.
			amplitude = soundMeter.getAmplitude();

			// calib_clap holds the raw bits of a double in a long; with nothing saved the
			// threshold is 5.0, a raw peak above 25000.
			if (amplitude > Double.longBitsToDouble(pref.getLong(
					"calib_clap", Double.doubleToRawLongBits(5.0)))) {

				// A ParseException only skips this sample; the poll is still rescheduled below.
				try {
					Calendar c = Calendar.getInstance();
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					// All three times parse onto the same day, so they compare by time of day
					// alone; 9:5 and 09:05 give the same Date.
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					pref = PreferenceManager
							.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
					Date start = df.parse(pref.getInt("starthr", 0) + ":"
							+ pref.getInt("startmin", 0));
					// With nothing saved the window runs from 00:00 to 23:59.
					Date end = df.parse(pref.getInt("endhr", 23) + ":"
							+ pref.getInt("endmin", 59));
					Date now = df.parse(hour + ":" + minute);
					// curstart >= 0 means now is at or after start, curend < 0 means now is before
					// end, and startend > 0 means the window crosses midnight.
					int curstart = now.compareTo(start);
					int curend = now.compareTo(end);
					int startend = start.compareTo(end);
					// Window within one day, e.g. 08:00 to 22:00 at 12:30 gives curstart > 0 and
					// curend < 0; the end minute itself falls outside.
					if (curstart >= 0 && curend < 0) {
						// Second loud sample in the same window: fire. The first one only arms
						// firstClapHeard.
						if (firstClapHeard) {
							pref = PreferenceManager
									.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
							// Here the alarm does not fire while other music is playing.
							// alarmStopped stops it from starting twice.
							if (pref.getBoolean("clap", true)
									&& !manager.isMusicActive() && alarmStopped) {

								pref = PreferenceManager
										.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
								if (pref.getBoolean("flash", true)) {
									if (getPackageManager()
											.hasSystemFeature(
													PackageManager.FEATURE_CAMERA_FLASH)) {
										try {
											// Torch mode with a started preview keeps the flash
											// lit until the preview is stopped and the camera
											// released.
											cam = Camera.open();
											Camera.Parameters p = cam
													.getParameters();
											p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
											cam.setParameters(p);
											cam.startPreview();
											redirectnext();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								pref = PreferenceManager
										.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

								if (pref.getBoolean("siren", true)) {
									try {

										// The ramp starts the music stream at level 2 and raises
										// it one step every 3 seconds.
										vol = 2;
										// Read again here, so the level restored at stop is the
										// one from just before this alarm.
										curvol = manager
												.getStreamVolume(AudioManager.STREAM_MUSIC);
										volume();

										// The previous player is released before a fresh one is
										// created for the current tone.
										if (mp != null)
											mp.release();
										if (AFP_SettingNewActivity.pos == 0)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.siren1);
										else if (AFP_SettingNewActivity.pos == 1)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring4);
										else if (AFP_SettingNewActivity.pos == 2)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring2);
										else if (AFP_SettingNewActivity.pos == 3)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring3);
										// Looping keeps the tone going until the stop branch or
										// onDestroy stops it.
										mp.setLooping(true);
										mp.start();
										redirectnext();

									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
								}
								try {
									PowerManager pm = (PowerManager) getApplicationContext()
											.getSystemService(
													Context.POWER_SERVICE);
									// Wakes the screen and removes the keyguard so the activity is
									// visible on a locked phone, until the alarm stops.
									wakeLock = pm.newWakeLock(
											PowerManager.FULL_WAKE_LOCK
													| PowerManager.ACQUIRE_CAUSES_WAKEUP,
											"TAG");
									wakeLock.acquire();

									// disable the keyguard
									KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext()
											.getSystemService(
													Context.KEYGUARD_SERVICE);
									mKeyguardLock = mKeyguardManager
											.newKeyguardLock("TAG");
									mKeyguardLock.disableKeyguard();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// the alarm is now active
								alarmStopped = false;

							}
							// Runs even while an alarm is already active, so a double clap then
							// still opens AFP_LighterActivity.
							if (pref.getBoolean("clap", true))
								redirectnext();

							// Disarm, so the next alarm needs a fresh pair of loud samples.
							firstClapHeard = false;
						} else {
							// First loud sample: arm and wait for a second one before the next
							// reset.
							firstClapHeard = true;
						}
					} else if (curstart >= 0 && curend > 0 && startend >= 0
							|| curend < 0 && startend > 0) {
						// Window crossing midnight, e.g. 22:00 to 06:00: at 23:00 now is after
						// both start and end, and at 03:00 now is before end while start is after
						// end.
						if (firstClapHeard) {
							pref = PreferenceManager
									.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
							// Unlike the same-day branch, active music does not block the alarm
							// here.
							if (pref.getBoolean("clap", true) && alarmStopped) {

								pref = PreferenceManager
										.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);
								if (pref.getBoolean("flash", true)) {
									if (getPackageManager()
											.hasSystemFeature(
													PackageManager.FEATURE_CAMERA_FLASH)) {
										try {
											cam = Camera.open();
											Camera.Parameters p = cam
													.getParameters();
											p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
											cam.setParameters(p);
											cam.startPreview();
											redirectnext();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								pref = PreferenceManager
										.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

								if (pref.getBoolean("siren", true)) {
									try {

										vol = 2;
										curvol = manager
												.getStreamVolume(AudioManager.STREAM_MUSIC);
										volume();

										if (mp != null)
											mp.release();
										if (AFP_SettingNewActivity.pos == 0)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.siren1);
										else if (AFP_SettingNewActivity.pos == 1)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring4);
										else if (AFP_SettingNewActivity.pos == 2)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring2);
										else if (AFP_SettingNewActivity.pos == 3)
											mp = MediaPlayer
													.create(getApplicationContext(),
															R.raw.ring3);
										mp.setLooping(true);
										mp.start();
										redirectnext();

									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
								}
								try {
									PowerManager pm = (PowerManager) getApplicationContext()
											.getSystemService(
													Context.POWER_SERVICE);
									wakeLock = pm.newWakeLock(
											PowerManager.FULL_WAKE_LOCK
													| PowerManager.ACQUIRE_CAUSES_WAKEUP,
											"TAG");
									wakeLock.acquire();

									// disable the keyguard
									KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext()
											.getSystemService(
													Context.KEYGUARD_SERVICE);
									mKeyguardLock = mKeyguardManager
											.newKeyguardLock("TAG");
									mKeyguardLock.disableKeyguard();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// the alarm is now active
								alarmStopped = false;

							}
							if (pref.getBoolean("clap", true))
								redirectnext();

							firstClapHeard = false;
						} else {
							firstClapHeard = true;
						}
					} else {
						// The loud sample fell outside the window; if an alarm is running, it is
						// torn down in the same steps onDestroy uses.
						if (!alarmStopped) {

						pref = PreferenceManager
								.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

						if (pref.getBoolean("flash", true)) {
							if (getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_CAMERA_FLASH)) {
								try {
									// Stopping the preview and releasing the camera turns the
									// torch off and frees the camera.
									cam.stopPreview();
									cam.release();
									cam = null;
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}

						pref = PreferenceManager
								.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

						if (pref.getBoolean("siren", true)) {
							try {
								if (mp != null) {

									// The saved level is restored first, then the ramp is
									// cancelled so it cannot raise the volume again.
									manager
											.setStreamVolume(
													AudioManager.STREAM_MUSIC,
													curvol,
													0);
									volumeHandler.removeCallbacks(volumeTask);

									mp.stop();
									mp.release();
									mp = null;
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}

						}
						try {
							// The stop is announced by broadcast only while
							// AFP_LighterActivity.active is set.
							if (AFP_LighterActivity.active){
								Intent intent = new Intent(
										"xyz");
								sendBroadcast(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The screen and keyguard are restored before alarmStopped is set, which
						// lets the next double clap fire again.
						releaseScreen();
						alarmStopped = true;

						}

					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Rescheduled after every sample, loud or not, so polling continues until onDestroy
			// removes this callback.
			handler.postDelayed(this, 100);
		}
	}

	/**
	 * Wraps a MediaRecorder kept only for level readings; every reading is 0 while no recorder is
	 * running.
	 */
	public class SoundMeter {
		private MediaRecorder mRecorder = null;
		/**
		 * Smoothed level kept by getAmplitudeEMA and reset to 0 on each start.
		 */
		private double mEMA = 0.0;
		/**
		 * Weight given to the newest sample in the moving average.
		 */
		private static final double EMA_FILTER = 0.6;

		/**
		 * Writes to /dev/null, so nothing is kept; the recorder only feeds getMaxAmplitude. A
		 * second start does nothing. A recorder that can't be prepared is dropped, so it hears 0.
		 */
		public void start() {
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile("/dev/null");
				try {
					mRecorder.prepare();
					mRecorder.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mRecorder.release();
					mRecorder = null;
				} catch (IOException e) {
					e.printStackTrace();
					mRecorder.release();
					mRecorder = null;
				}
				mEMA = 0.0;
			}
		}

		/**
		 * Does nothing when start failed or stop already ran, because mRecorder is then null.
		 */
		public void stop() {
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
		}

		public double getAmplitude() {
			return mRecorder != null ? (mRecorder.getMaxAmplitude() / 5000.0)
					: 0;
		}

		public double getAmplitudeEMA() {
			double amp = getAmplitude();
			// Exponential moving average: with mEMA 1.0 and a sample of 3.0 the result is 0.6 *
			// 3.0 + 0.4 * 1.0 = 2.2.
			mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
			return mEMA;
		}
	}

	@Override
	public void onDestroy() {
		// Stops polling and the meter, tears down any running alarm as the poll task's stop branch
		// does, then frees the player and clears instance.
		super.onDestroy();

		// FIRST remove the Handlers to prevent running when onDestroy has been
		// called
		handler.removeCallbacks(runnable);
		resetHandler.removeCallbacks(resetTask);

		// The recorder stops only after both tasks are removed, so no queued poll reads it
		// afterwards.
		soundMeter.stop();
		if (!alarmStopped) {
			pref = PreferenceManager
					.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

			if (pref.getBoolean("flash", true)) {
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					try {
						cam.stopPreview();
						cam.release();
						cam = null;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			pref = PreferenceManager
					.getDefaultSharedPreferences(AFP_SoundAndShakeActivity.this);

			if (pref.getBoolean("siren", true)) {
				try {
					if (mp != null) {

						manager
								.setStreamVolume(
										AudioManager.STREAM_MUSIC,
										curvol,
										0);
						volumeHandler.removeCallbacks(volumeTask);

						mp.stop();
						mp.release();
						mp = null;
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
			try {
				if (AFP_LighterActivity.active){
					Intent intent = new Intent(
							"xyz");
					sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			releaseScreen();
			alarmStopped = true;

		}
		// Also frees a player that was loaded but never started, such as the one created in
		// onCreate.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		// From here on isInstanceCreated returns false.
		instance = null;
	}

	/**
	 * Lets the screen sleep and the keyguard come back once the alarm stops.
	 */
	static void releaseScreen() {
		if (wakeLock != null)
			wakeLock.release();
		if (mKeyguardLock != null)
			mKeyguardLock.reenableKeyguard();
		// Cleared so a second call does not release or re-enable the same locks again.
		wakeLock = null;
		mKeyguardLock = null;
	}

	/**
	 * The handler and task are static so a later stop can cancel the ramp through volumeTask.
	 */
	public void volume() {
		volumeHandler = new Handler();
		volumeTask = new VolumeRaiseTask();
		// The first step runs at once and sets the stream to the current vol.
		volumeTask.run();
	}

	/**
	 * Sets the music stream to vol every 3 seconds and steps vol up; with a maximum of 15, vol
	 * climbs from 2 to 16 and stays there, while the task keeps reposting until removed.
	 */
	class VolumeRaiseTask implements Runnable {

		@Override
		public void run() {
			manager.setStreamVolume(AudioManager.STREAM_MUSIC,
					vol, 0);
			if (vol <= manager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				vol++;
			}
			volumeHandler.postDelayed(this, 3000);
		}

	}

	/**
	 * Shows a long toast for any intent it receives.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "Intent Detected.", Toast.LENGTH_LONG)
					.show();
		}
	};
}
