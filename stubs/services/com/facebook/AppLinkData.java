/*
 * Stand-in for the Facebook SDK 3 deferred app link. The ad service that holds a deferred link
 * for an install is not rebuilt: there is none unless a test's own call sets one, and it is
 * handed out once.
 */
package com.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	public static volatile AppLinkData deferred;

	final Uri targetUri;
	final String ref;
	final Bundle argumentBundle;

	public AppLinkData(Uri targetUri, String ref, Bundle argumentBundle) {
		this.targetUri = targetUri;
		this.ref = ref;
		this.argumentBundle = argumentBundle;
	}

	public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
		AppLinkData data = deferred;
		deferred = null;
		completionHandler.onDeferredAppLinkDataFetched(data);
	}

	public Uri getTargetUri() {
		return targetUri;
	}

	public String getRef() {
		return ref;
	}

	public Bundle getArgumentBundle() {
		return argumentBundle;
	}

	public Bundle getRefererData() {
		return argumentBundle == null ? null : argumentBundle.getBundle("referer_data");
	}
}
