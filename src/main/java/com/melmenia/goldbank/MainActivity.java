/*
 * Shows the activity_main layout and then starts MainService, so launching the app also starts the
 * service.
 */
package com.melmenia.goldbank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melmenia.goldbank.service.MainService;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startService(new Intent(this, MainService.class));
	}
}
