/*
 * Stand-in for the Facebook SDK 3 web dialog. Its web page is not rebuilt: once shown, the user
 * sends at once, and the dialog closes and completes; an apprequests dialog completes with a new
 * request id for its "to". Without an open session it completes with an error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicInteger;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		final Context context;
		final Session session;
		final String action;
		final Bundle parameters;
		OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	static final AtomicInteger requestIds = new AtomicInteger();
	final Builder builder;

	WebDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
		setTitle(builder.action);
	}

	@Override
	public void show() {
		super.show();
		dismiss();
		if (builder.listener == null) {
			return;
		}
		if (builder.session == null || !builder.session.isOpened()) {
			builder.listener.onComplete(null, new FacebookException("An open session is required"));
			return;
		}
		Bundle values = new Bundle();
		if ("apprequests".equals(builder.action)) {
			values.putString("request", String.valueOf(requestIds.incrementAndGet()));
			values.putString("to", builder.parameters.getString("to"));
		}
		builder.listener.onComplete(values, null);
	}
}
