/*
 * Starts OnScreenServer, then finishes at once unless RateBar's show() returns true, which leaves
 * its dialog up.
 */
package com.peldevo.onscreen.asj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, OnScreenServer.class));
		if (!new RateBar(this).show())
			finish();
	}
}
