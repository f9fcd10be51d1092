/*
 * Turns incoming push messages into system notifications and handles registration of the device
 * for push, reporting the registration id to native code. onMessageReceived picks a standard or a
 * custom-layout notification from the message data. When the message names an image, it is
 * downloaded on a background AsyncTask and the notification is posted from onPostExecute,
 * otherwise at once. Every posted notification takes its id from one shared counter. start checks
 * Play services, reuses a registration id stored in shared preferences unless the app version
 * changed, or registers again, and reports through postResult.
 */
package com.dorrovan.digiplay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dorrovan.okeyextra.MainActivity;
import com.dorrovan.okeyextra.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMService extends GcmListenerService {
	/**
	 * Keys read from the push message's data bundle; sound and vibrate count as on only when their
	 * value is exactly "1".
	 */
	public static final String NOTIF_ISCUSTOM = "isCustom";
	public static final String NOTIF_MESSAGE = "message";
	public static final String NOTIF_TITLE = "title";
	public static final String NOTIF_SUBTITLE = "subtitle";
	public static final String NOTIF_TICKER_TEXT = "tickerText";
	public static final String NOTIF_ICON = "icon";
	public static final String NOTIF_CUSTOM_ICON = "customIcon";
	public static final String NOTIF_ID = "notif_id";
	public static final String NOTIF_SOUND = "sound";
	public static final String NOTIF_SOUND_TYPE = "soundType";
	public static final String NOTIF_VIBRATE = "vibrate";
	public static final String NOTIF_BG = "bg";
	public static final String NOTIF_RIGHT_IMAGE = "rightImage";

	/**
	 * Shared by all posting paths, so each notification gets a new id and never replaces an
	 * earlier one; nextInt gives 0 to Integer.MAX_VALUE/2 - 1, so the first id is at least 667.
	 */
	private static final AtomicInteger notificationIdGenerator = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2) + 666);

	/**
	 * Static, so it builds on GameActivity.I and needs that activity to exist; any failure is
	 * swallowed and nothing is shown.
	 */
	public static void displayLocalNotification(String title, String message, boolean sound, boolean vibrate) {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(GameActivity.I);
			if (message != null && message.length() > 0) builder.setContentText(message);
			if (title != null && title.length() > 0) builder.setContentTitle(title);
			builder.setAutoCancel(true);
			builder.setSmallIcon(GameActivity.I.getApplicationInfo().icon);
			builder.setWhen(System.currentTimeMillis());

			// Lights are always requested; for example sound true and vibrate false gives
			// DEFAULT_LIGHTS | DEFAULT_SOUND.
			int defaults = Notification.DEFAULT_LIGHTS;
			if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
			if (sound) defaults |= Notification.DEFAULT_SOUND;
			builder.setDefaults(defaults);

			NotificationManager notifManager = (NotificationManager) GameActivity.I.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent appIntent = new Intent(GameActivity.I, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
			// new one on the task.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(GameActivity.I, (int) System.nanoTime(), appIntent, 0);
			
			builder.setContentIntent(intent);
			notifManager.notify(notificationIdGenerator.incrementAndGet(), builder.build());
		}catch(Exception e) {
			
		}
	}

	/**
	 * Text fields are set only when non-empty; the notification is posted exactly once, from
	 * onPostExecute when an icon URL is given, otherwise directly in the else branch.
	 */
	public void standardNotification(String from, final Bundle data) {
		final String message = data.getString(NOTIF_MESSAGE);
		final String title = data.getString(NOTIF_TITLE);
		final String subtitle = data.getString(NOTIF_SUBTITLE);
		final String tickerText = data.getString(NOTIF_TICKER_TEXT);
		final String icon = data.getString(NOTIF_ICON);
		boolean sound = "1".equals(data.getString(NOTIF_SOUND));
		boolean vibrate = "1".equals(data.getString(NOTIF_VIBRATE));

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		if (message != null && message.length() > 0) builder.setContentText(message);
		if (title != null && title.length() > 0) builder.setContentTitle(title);
		if (tickerText != null && tickerText.length() > 0) builder.setTicker(tickerText);
		builder.setAutoCancel(true);
		builder.setSmallIcon(getApplicationInfo().icon);
		builder.setWhen(System.currentTimeMillis());

		int defaults = Notification.DEFAULT_LIGHTS;
		if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
		if (sound) defaults |= Notification.DEFAULT_SOUND;
		builder.setDefaults(defaults);
		
		if(subtitle != null && subtitle.length() > 0) {
			builder.setSubText(subtitle);
		}

		final NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent appIntent = new Intent(this, MainActivity.class);
		// Missing keys put null extras, which MainActivity reads under the notif_ prefixed names.
		appIntent.putExtra("notif_offer", data.getString("offer"));
		appIntent.putExtra("notif_id", data.getString("id"));
		appIntent.putExtra("notif_action", data.getString("action"));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code changes with each call, so the system does not hand back an earlier
		// PendingIntent for an equal intent, which would still carry that intent's old extras.
		PendingIntent intent = PendingIntent.getActivity(this, (int) System.nanoTime(), appIntent, 0);

		builder.setContentIntent(intent);
		if (icon != null && icon.length() > 0) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap picture = null;
					try {
						HttpGet httpRequest = new HttpGet(icon);
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(httpRequest);
						HttpEntity entity = response.getEntity();
						// The entity is buffered in memory before the connection manager is shut
						// down, so the stream stays readable afterwards.
						BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						httpclient.getConnectionManager().shutdown();
						InputStream instream = bufHttpEntity.getContent();
						Bitmap rawPicture = BitmapFactory.decodeStream(instream);

						// Crops the centred square: a 300x200 image starts at x = 150 - 100 = 50
						// and keeps 200x200; a 120x300 image starts at y = 150 - 60 = 90 and keeps
						// 120x120.
						if (rawPicture.getWidth() >= rawPicture.getHeight()) {
							picture = Bitmap.createBitmap(rawPicture, rawPicture.getWidth() / 2 - rawPicture.getHeight() / 2, 0, rawPicture.getHeight(),
									rawPicture.getHeight());
						} else {
							picture = Bitmap.createBitmap(rawPicture, 0, rawPicture.getHeight() / 2 - rawPicture.getWidth() / 2, rawPicture.getWidth(),
									rawPicture.getWidth());
						}
						// Tests the raw width, not the square's side: a 120x300 image gives a
						// 120x120 crop that is scaled to 100x100, while an 80x300 image stays
						// 80x80.
						if (rawPicture.getWidth() > 100) {
							picture = Bitmap.createScaledBitmap(picture, 100, 100, false);
						}
					} catch (Exception e) {
						// Network errors and an undecodable image, whose null bitmap fails on
						// getWidth, both land here, so the notification is still posted, only
						// without a large icon.
						picture = null;
					}
					return picture;
				}

				@Override
				protected void onPostExecute(Bitmap picture) {
					if (picture != null) {
						builder.setLargeIcon(picture);
					}
					notifManager.notify(notificationIdGenerator.incrementAndGet(), builder.build());
				}
			}.execute((Void[]) null);
		} else notifManager.notify(notificationIdGenerator.incrementAndGet(), builder.build());
	}

	/**
	 * Fills the custom_notification layout through RemoteViews and, when customIcon is given,
	 * downloads customIcon, bg and rightImage before posting.
	 */
	public void customNotification(String from, final Bundle data) {
		final String message = data.getString(NOTIF_MESSAGE);
		final String title = data.getString(NOTIF_TITLE);
		final String subtitle = data.getString(NOTIF_SUBTITLE);
		final String tickerText = data.getString(NOTIF_TICKER_TEXT);
		final String icon = data.getString(NOTIF_CUSTOM_ICON);
		final String bg = data.getString(NOTIF_BG);
		final String rightImage = data.getString(NOTIF_RIGHT_IMAGE);
		boolean sound = "1".equals(data.getString(NOTIF_SOUND));
		boolean vibrate = "1".equals(data.getString(NOTIF_VIBRATE));
		int soundType = 0;
		// When sound is "1", a missing or non-numeric soundType counts as 0, the default sound.
		if(sound) try {
			soundType = Integer.parseInt(data.getString(NOTIF_SOUND_TYPE));
		} catch (NumberFormatException e) {
		}

		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		if (title != null && title.length() > 0) contentView.setTextViewText(R.id.notification_title, title);
		// Later calls overwrite notification_text, so the shown text is the first non-empty of
		// message, subtitle and tickerText, in that order.
		if (tickerText != null && tickerText.length() > 0) contentView.setTextViewText(R.id.notification_text, tickerText);
		if (subtitle != null && subtitle.length() > 0) contentView.setTextViewText(R.id.notification_text, subtitle);
		if (message != null && message.length() > 0) contentView.setTextViewText(R.id.notification_text, message);
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		
		int defaults = Notification.DEFAULT_LIGHTS;
		if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
		if (sound) {
			// Custom sound types use every default except the default sound
			defaults |= soundType == 0 ? Notification.DEFAULT_SOUND : (Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
			// Only soundType 1 has a case; for it the sound resource is set explicitly.
			switch (soundType) {
			case 1:
				try {
					// Looked up by name through reflection; if R.raw has no notif_sound field, the
					// catch adds the default sound instead.
					Field soundIdField = R.raw.class.getField("notif_sound");
					int soundId = (Integer) soundIdField.get(null);
					builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId));
				} catch (Exception e) {
					defaults |= Notification.DEFAULT_SOUND;
				}
				break;
			}
		}
		builder.setDefaults(defaults);

		final NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent appIntent = new Intent(this, MainActivity.class);
		appIntent.putExtra("notif_offer", data.getString("offer"));
		appIntent.putExtra("notif_id", data.getString("id"));
		appIntent.putExtra("notif_action", data.getString("action"));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, (int) System.nanoTime(), appIntent, 0);
		
		builder.setContentIntent(intent);
		try {
			// Searched in R.drawable. If the field is not found, the app icon is used.
			Field smallIconField = R.drawable.class.getField("ntf_small_icon");
			int iconId = (Integer) smallIconField.get(null);
			builder.setSmallIcon(iconId);
		}catch (Exception e) {
			builder.setSmallIcon(getApplicationInfo().icon);
		}
		
		// bg and rightImage are fetched only inside this branch, so without a customIcon neither
		// is shown.
		if (icon != null && icon.length() > 0) {
			new AsyncTask<Void, Void, Map<String, Bitmap>>() {
				
				@Override
				protected Map<String, Bitmap> doInBackground(Void... params) {
					// One failed download makes the whole result null, so none of the three images
					// is set; a single undecodable image only leaves a null entry, which is
					// skipped.
					Map<String, Bitmap> result = new HashMap<>();
					try {
						Bitmap iconBM = getRemoteImage(icon);
						Bitmap bgBM = null;
						Bitmap rightImageBM = null;
						if(bg != null && bg.length() > 0) bgBM = getRemoteImage(bg);
						if(rightImage != null && rightImage.length() > 0) rightImageBM = getRemoteImage(rightImage);
						
						result.put("icon", iconBM);
						result.put("bg", bgBM);
						result.put("rightImage", rightImageBM);
					}catch(Exception e) {
						result = null;
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(Map<String, Bitmap> images) {
					if(images != null) {
						if(images.get("icon") != null) contentView.setImageViewBitmap(R.id.notification_icon, images.get("icon"));
						if(images.get("bg") != null) contentView.setImageViewBitmap(R.id.notification_bg, images.get("bg"));
						if(images.get("rightImage") != null) contentView.setImageViewBitmap(R.id.notification_right, images.get("rightImage"));
					}
					// setContent is applied just before build on both paths, so the layout carries
					// whatever images arrived.
					builder.setContent(contentView);
					notifManager.notify(notificationIdGenerator.incrementAndGet(), builder.build());
				}
				
				// Buffers the entity before shutting the connection manager down, as in
				// standardNotification, and returns null when the data is not a decodable image.
				private Bitmap getRemoteImage(String path) throws Exception {
					HttpGet httpRequest = new HttpGet(path);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					httpclient.getConnectionManager().shutdown();
					InputStream instream = bufHttpEntity.getContent();
					return BitmapFactory.decodeStream(instream);
				}
			}.execute((Void[]) null);
		} else notifManager.notify(notificationIdGenerator.incrementAndGet(), builder.setContent(contentView).build());
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// Only the value "2" selects the custom layout; a missing or other value gives the
		// standard notification.
		boolean isCustom = "2".equals(data.getString(NOTIF_ISCUSTOM));
		if(isCustom) customNotification(from, data);
		else standardNotification(from, data);
	}

	// Google Play services availability
	public static boolean checkPlayServices() {
		// Returns true on success, and also right after scheduling a recoverable error dialog, so
		// start goes on to register; returns false for unrecoverable errors or once the dialog has
		// already been shown.
		final int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GameActivity.I);
		if (state != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(state) || isGpsErrorDialogDisplayed()) {
				return false;
			}
			// The dialog must be created on the UI thread; failures to show it are ignored.
			GameActivity.I.runOnUiThread(new Runnable() {
				public void run() {
					try {
						GooglePlayServicesUtil.getErrorDialog(state, GameActivity.I, 9471).show();
					}catch(Exception e) {
						
					}
				}
			});
			// Persisted, so the error dialog is offered at most once while this preference is
			// kept.
			setGpsErrorDialogDisplayed();
		}
		return true;
	}
	
	/**
	 * Returns -1 when the package info cannot be found.
	 */
	static int getAppVersion() {
		int appVersion = -1;
		final Context context = GameActivity.I;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}

	private static boolean isGpsErrorDialogDisplayed() {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		return sp.getBoolean("GCM_ERROR_DIALOG_DISPLAYED", false);
	}

	private static void setGpsErrorDialogDisplayed() {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		sp.edit().putBoolean("GCM_ERROR_DIALOG_DISPLAYED", true).commit();
	}

	private static void saveApplicationVersion() {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		sp.edit().putInt("GCM_APP_VERSION", getAppVersion()).commit();
	}
	
	private static boolean isApplicationUpdated() {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		// MIN_VALUE as default makes a never-saved version count as changed; any difference,
		// downgrade included, counts.
		int savedVersion = sp.getInt("GCM_APP_VERSION", Integer.MIN_VALUE);
		return savedVersion != getAppVersion();
	}

	private static void saveRegistrationId(String id) {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		sp.edit().putString("GCM_REGISTRATION_ID", id).commit();
	}

	private static String getSavedRegistrationId() {
		SharedPreferences sp = GameActivity.getSharedPreferences();
		String savedId = sp.getString("GCM_REGISTRATION_ID", null);
		// Returning null after an app version change forces a new registration, since the stored
		// id is tied to the version saved with it.
		if (savedId == null || isApplicationUpdated()) {
			savedId = null;
		}
		return savedId;
	}

	private static void registerInBackground(final String senderId) {
		// The AsyncTask is created and executed on the UI thread; register then blocks only its
		// background thread.
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object... params) {
						try {
							String registerId = GoogleCloudMessaging.getInstance(GameActivity.I).register(senderId);
							// The id and the app version are saved before the callback, so a later
							// start finds them and skips registration.
							saveRegistrationId(registerId);
							saveApplicationVersion();
							postResult(registerId);
						}catch(Exception e) {
							e.printStackTrace();
							postResult(null);
						}
						return null;
					}
				}.execute();
			}
		});
	}

	/**
	 * Delivers through GameActivity's async event queue; a null registerId tells native code that
	 * registration failed.
	 */
	private static void postResult(final String registerId) {
		GameActivity.I.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				haxeOnGCMCallback(registerId);
			}
		});
	}

	/**
	 * Order is availability check, stored id, then registration; an exception in these steps is
	 * only printed and sends no callback.
	 */
	public static void start(String senderId) {
		try {
			if (!checkPlayServices()) {
				postResult(null);
			} else {
				String id = getSavedRegistrationId();
				if (id != null) {
					postResult(id);
				} else {
					registerInBackground(senderId);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented in native code and reached through postResult.
	 */
	public static native void haxeOnGCMCallback(String registerId);

	public static native void haxeOnGCMNotification(String id, String message);
}
