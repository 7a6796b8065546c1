package com.zennerel.hypesdk.app;

import android.app.Application;
import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.Serializable;

import org.altbeacon.beacon.BeaconManager;

public class BeaconScannerApp extends Application implements Serializable {

	private static final long serialVersionUID = 1L;

	private static BeaconScannerApp instance;
	private static JobManager jobManager;
	private static BeaconManager beaconManager;
	private static Context mContext;

	public BeaconManager getBeaconManager() {
		return beaconManager;
	}

	/**
	 * Android creates the Application once per process and this sets the static instance, so
	 * getInstance returns null only before that.
	 */
	public BeaconScannerApp() {
		instance = this;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// beaconManager stays null until onCreate runs, even though the constructor has already
		// set instance.
		beaconManager = BeaconManager.getInstanceForApplication(this);

		mContext = getApplicationContext();

		configureJobManager();

	}

	private void configureJobManager() {

		// Any exception is printed and swallowed, so getJobManager returns null if the
		// configuration or JobManager failed to build.
		try {

			// Every logging method is empty, so JobManager's messages are discarded even though
			// debug reports as enabled.
			Configuration configuration = new Configuration.Builder(this).customLogger(new CustomLogger() {

				@Override
				public boolean isDebugEnabled() {
					return true;
				}

				@Override
				public void d(String s, Object... objects) {

				}

				@Override
				public void e(Throwable throwable, String s, Object... objects) {

				}

				@Override
				public void e(String s, Object... objects) {

				}
			}).minConsumerCount(1)//always keep at least one consumer alive
					.maxConsumerCount(5)//up to 5 consumers at a time
					.loadFactor(15)//15 jobs per consumer
					.consumerKeepAlive(120)//wait 2 minute
					.build();

			jobManager = new JobManager(this, configuration);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public static BeaconScannerApp getInstance() {
		return instance;
	}

	public static Context getContext() {
		return mContext;
	}

}
