/*
 * Asks for a 1-to-5 star rating in a dialog and, for three stars or more, offers to open the app's
 * store page. show() counts its calls in the default SharedPreferences and builds the dialog only
 * when the stored count is exactly 1 and a network connection is up. The star tap listener records
 * the chosen star in rate, which the dialog's button then reads.
 */
package com.peldevo.onscreen.asj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RateBar {

	private Activity activity;
	private static String OPEN_COUNT = "open.count";
	
	public RateBar(Activity act) {
		activity = act;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports that it is connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
    }    

	private int rate = 0;
	private List<ImageView> stars = new ArrayList<ImageView>();
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Star views have ids 1 to 5, so the id is the rating. Stars up to and including it
			// get the filled image; for example, tapping star 3 fills stars 1 to 3 and empties 4
			// and 5.
			rate = v.getId();
			for(int i = 1; i <= 5; i++){
				if(i <= v.getId()){
					stars.get(i - 1).setBackgroundResource(R.drawable.star);
				}else{
					stars.get(i - 1).setBackgroundResource(R.drawable.star_no);
				}
			}
		}
	};
	public boolean show() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		int count = preferences.getInt(OPEN_COUNT, 0);

		// The first call stores 1 and returns false. The second shows the dialog and stores 2.
		// Later calls keep counting and never show it again.
		if (count != 1) {
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(OPEN_COUNT, preferences.getInt(OPEN_COUNT, 0) + 1);
			editor.commit();
			return false;
		}
		
		// When offline, the method returns without incrementing, so the count stays at 1 and the
		// dialog is tried again on the next call.
		if(!isOnline(activity))
			return false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.rateTitle));
		AbsoluteLayout layout = new AbsoluteLayout(activity);
		
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
		
		for(int i = 1; i <= 5; i++){
			ImageView star = new ImageView(activity);
			star.setBackgroundResource(R.drawable.star_no);
			star.setId(i);
			star.setOnClickListener(listener);
			stars.add(star);
			
			// Stars are 45 dp squares placed side by side, with star i at x = size*(i-1).
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(size, size, size * (i - 1), 0);
			layout.addView(star, layoutParams);
		}
		
		LinearLayout linLayout = new LinearLayout(activity);
		linLayout.addView(layout);
		linLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		builder.setView(linLayout);
		
		builder.setPositiveButton(activity.getResources().getString(R.string.rate), null);
		final AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.show();
		
		// A listener set after show replaces the default one, so the dialog stays open until a
		// star is picked; rate 0 means none has been picked yet.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	if(rate == 0)
            		return;
            	// A rating of 1 or 2 only closes the dialog.
            	if(rate <= 2){
            		alert.dismiss();
            	}else{
            		alert.dismiss();
            		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            		builder.setCancelable(false);
            		builder.setTitle(activity.getResources().getString(R.string.thanks));
            		builder.setMessage(activity.getResources().getString(R.string.rateTitlePlayStore));
            		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							// The market: scheme needs an app that handles it; if none is found,
							// the web store page is opened instead.
							try {
								activity.startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
							}
						}
					});
            		builder.show();
            	}
            	
            	
            }

        });
		// Incrementing after showing moves the count past 1, so the dialog is not shown again.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(OPEN_COUNT, preferences.getInt(OPEN_COUNT, 0) + 1);
		editor.commit();
		return true;
	}
}
