/*
 * Startup screen that shows progress while the station list is obtained, then opens MainActivity
 * and finishes. If a load finishes with an empty list, the progress bar is hidden and a retry
 * container is shown. reloadStations swaps back to progress and loads again.
 */
package com.ralvitia.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralvitia.player.async.StationsLoadingAsyncTask;
import com.ralvitia.player.model.StationsLoadedListener;

public class SplashActivity extends Activity implements
		StationsLoadedListener {
	private MyradioApplication application;
	private View retryView;
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		this.retryView = findViewById(R.id.retryContainer);
		this.progressView = findViewById(R.id.splashProgressBar);
		this.application = (MyradioApplication) getApplication();
		// Registered once per creation and removed in onDestroy, while loading runs again on every
		// onStart.
		application.addStationsLoadedListener(this);

	}

	@Override
	protected void onDestroy() {
		application.removeStationsLoadedListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getStationsInfo();
	}

	@Override
	public void onStationsLoaded() {
		if (application.getStations().isEmpty()) {
			progressView.setVisibility(View.GONE);
			retryView.setVisibility(View.VISIBLE);
		} else {
			Intent intent = new Intent(SplashActivity.this,
			MainActivity.class);
			startActivity(intent);
			finish();
		}
		
		
	}
	
	/**
	 * Takes a View so it can serve as a click handler for the retry control.
	 */
	public void reloadStations(View v) {
		retryView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		getStationsInfo();
	}

	private void getStationsInfo() {
		// A list loaded earlier skips the network load and goes straight to MainActivity, leaving
		// no splash behind it.
		if (application.getStations() != null
				&& !application.getStations().isEmpty()) {
			Intent intent = new Intent(SplashActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			StationsLoadingAsyncTask asyncTask = new StationsLoadingAsyncTask(
					this);
			asyncTask.execute();
		}
	}
}
