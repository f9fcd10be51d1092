/*
 * Stand-in for the Facebook SDK 3 like button: a plain button that shows the word "Like" and
 * keeps the object it is for. The like service is not rebuilt, so it starts no activity and no
 * result is its own.
 */
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class LikeView extends Button {
	public enum Style {
		STANDARD, BUTTON, BOX_COUNT
	}

	public Style likeViewStyle = Style.STANDARD;
	public String objectId;

	public LikeView(Context context) {
		super(context);
		setText("Like");
	}

	public void setLikeViewStyle(Style likeViewStyle) {
		this.likeViewStyle = likeViewStyle;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public static boolean handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
