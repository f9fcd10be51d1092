/*
 * Provides a text entry screen that hands typed text to the game. On create it restores any unsent
 * text, focuses the field and shows the keyboard. A submit action sends the text to
 * haxeOnKeyboardInput, clears it and finishes the screen. The static lastText keeps unsent text
 * between instances, so reopening the screen shows what was typed before.
 */
package com.dorrovan.digiplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrovan.okeyextra.R;

public class DigiplayInputActivity extends Activity implements OnEditorActionListener,OnTouchListener {

	/**
	 * Shared by all instances; it holds the field's text whenever the screen closes without
	 * submitting.
	 */
	static String lastText = "";
	
	GameApplication gameApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_digiplay_input);
		
		gameApp = (GameApplication)getApplication();
		
		TextView text = (TextView)findViewById(R.id.digiplayTextField);
		text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		text.setOnEditorActionListener(this);
		text.setOnTouchListener(this);
		
		text.setText(lastText);
		// The keyboard is shown only if the field actually took focus.
		if (text.requestFocus()) {
			gameApp.showKeyboard();
		}
		
	}
	
	@Override
	public boolean onEditorAction(TextView text, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE || 
			actionId == EditorInfo.IME_ACTION_NEXT || 
			actionId == EditorInfo.IME_ACTION_GO ||
			actionId == EditorInfo.IME_ACTION_SEND || 
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		
			String finalText = text.getText().toString();
			GameActivity.haxeOnKeyboardInput(finalText);
			gameApp.setKeyboard(false);
			finish();
			// Both the field and lastText are cleared because onDestroy copies the field back into
			// lastText.
			lastText = "";
			text.setText(lastText);
		} else {
			// Any other editor action just saves the current text.
			lastText = text.getText().toString();
		}
		return false;
	}

	@Override
	public boolean onTouch(View text, MotionEvent event) {
		// Touching the field marks the keyboard as shown; returning false lets the field still
		// handle the touch.
		gameApp.setKeyboard(true);
		return false;
	}

	@Override
	protected void onDestroy() {
		TextView text = (TextView)findViewById(R.id.digiplayTextField);
		lastText = text.getText().toString();
		
		super.onDestroy();
		gameApp.hideKeyboard();
	}
	
}
