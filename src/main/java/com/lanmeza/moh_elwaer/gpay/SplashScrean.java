/*
 * Shows only the splash layout on top of SuperActivity's setup.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.os.Bundle;

public class SplashScrean extends SuperActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screan);
	}
}
