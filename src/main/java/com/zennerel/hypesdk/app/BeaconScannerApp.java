/*
 * Application subclass that Android creates once per process and that publishes process-wide
 * singletons through static fields: the instance itself, the application Context, a BeaconManager
 * and a JobManager. The constructor records the instance; onCreate then fills in the beacon
 * manager and context and builds the job queue. Callers must therefore wait until onCreate has run
 * before reading anything except getInstance, or they get null.
 */
package com.zennerel.hypesdk.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.Serializable;

import org.altbeacon.beacon.BeaconManager;

public class BeaconScannerApp extends Application implements Serializable {

	private static final long serialVersionUID = 1L;
	private static BeaconManager beaconManager;

	private static BeaconScannerApp instance;
	private static Context mContext;

	private static JobManager jobManager;
	private Activity mCurrentActivity;

	public BeaconManager getBeaconManager() {
		return beaconManager;
	}

	public BeaconScannerApp() {
		// Runs before onCreate, so getInstance is usable early while the other statics are still
		// null.
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		beaconManager = BeaconManager.getInstanceForApplication(this);
		mContext = getApplicationContext();
		configureJobManager();
	}

	private void configureJobManager() {
		try {
			// The logger reports debug as enabled but every method discards its message, so the
			// job queue produces no log output at all.
			Configuration configuration = new Configuration.Builder(this).customLogger(new CustomLogger() {
				@Override public boolean isDebugEnabled() {
					return true;
				}

				@Override public void d(String text, Object... args) {
				}

				@Override public void e(Throwable t, String text, Object... args) {
				}

				@Override public void e(String text, Object... args) {
				}
			})
					.minConsumerCount(1)//always keep at least one consumer alive
					.maxConsumerCount(5)//up to 5 consumers at a time
					.loadFactor(15)//15 jobs per consumer
					.consumerKeepAlive(120)//wait 2 minutes
					.build();
			// If building the configuration throws, the stack trace is printed and jobManager
			// stays null, so getJobManager returns null.
			jobManager = new JobManager(this, configuration);
		} catch (Exception exception) {
			exception.printStackTrace();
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
