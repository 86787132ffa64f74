/*
 * Stand-in for the Android Support Library's NotificationCompat: Maven Central serves
 * com.google.android:support-v4 only up to r7, whose Builder has no build(). Only the members
 * that OnScreenServer calls, each handed on to the platform's Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

	public static class Builder {

		private Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContent(RemoteViews views) {
			builder.setContent(views);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Notification build() {
			// Calls the platform build(), which exists only from API 16; the library's
			// NotificationCompat also builds on older versions.
			return builder.build();
		}
	}
}
