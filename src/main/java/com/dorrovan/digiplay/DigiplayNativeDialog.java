/*
 * Shows modal Android dialogs for the game and reports each result through the native
 * haxeOnNativeDialogComplete callback. Every public method builds and shows its dialog inside
 * GameActivity.I.runOnUiThread. The button handlers pass their result to complete, which wraps the
 * native call in an AsyncEvent and posts it with postAsyncEvent instead of calling it inside the
 * click handler. The button code is 1 for the positive or single button and 0 otherwise. Text is
 * null except from the two input dialogs. crash reports nothing and instead posts a restartApp
 * call.
 */
package com.dorrovan.digiplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class DigiplayNativeDialog {

	/**
	 * Parameters are final so the anonymous AsyncEvent can capture them for the later call.
	 */
	private static void complete(final int button,final String text) {			
		GameActivity.I.postAsyncEvent(new AsyncEvent() {
			@Override
			public void handleAsync() {
				haxeOnNativeDialogComplete(button, text);
			}
		});
	}

	/**
	 * Declared native, so its body is bound at runtime through JNI rather than written in Java.
	 */
	public static native void haxeOnNativeDialogComplete(int button,String text);
	
	/**
	 * Shows a one-button message; pressing it reports button 1 with null text.
	 */
	public static void alert(final String title, final String message,final String buttonCaption) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete(1, null);
					}
				};

				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setNeutralButton(buttonCaption, onClickListener);
				// Not cancelable, so back cannot close the dialog without a result being reported.
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}
	
	/**
	 * Shows a one-button message whose button restarts the app through the async queue; no result
	 * goes to haxeOnNativeDialogComplete.
	 */
	public static void crash(final String title, final String message,final String buttonCaption) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GameActivity.I.postAsyncEvent(new AsyncEvent() {
							@Override
							public void handleAsync() {
								GameActivity.I.restartApp();
							}
						});
	
					}
				};

				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setNeutralButton(buttonCaption, onClickListener);
				dialog.setCancelable(false);
				dialog.show();
			}
		});

	}
	
	/**
	 * Shows a two-button question and reports only the chosen button, with null text.
	 */
	public static void confirm(final String title, final String message,final String okCaption,final String cancelCaption) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK gives 1 and Cancel gives 0.
						complete(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0, null);
					}
				};

				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setPositiveButton(okCaption, onClickListener);
				// One listener serves both buttons and tells them apart by which.
				dialog.setNegativeButton(cancelCaption, onClickListener);
				dialog.setCancelable(false);
				dialog.show();
			}
		});

	}

	/**
	 * Shows a two-button dialog with a text field; both buttons report the typed text.
	 */
	public static void prompt(final String title, final String message,final String okCaption,final String cancelCaption) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
				final EditText input = new EditText(GameActivity.I);
				dialog.setView(input);
				
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also sends the typed text, so a cancelled prompt can still
						// deliver a non-empty string.
						complete(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0, input.getText().toString());
					}
				};

				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setPositiveButton(okCaption, onClickListener);
				dialog.setNegativeButton(cancelCaption, onClickListener);
				dialog.setCancelable(false);
				dialog.show();
			}
		});

	}
	
	/**
	 * Shows a cancelable text-input dialog and forces the keyboard open. OK or a keyboard submit
	 * report 1 with the text. Cancel or back report 0 with null.
	 */
	public static void getInput(final String title, final String message,final String okCaption,final String cancelCaption) {
		GameActivity.I.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.I);
				final EditText input = new EditText(GameActivity.I);
				dialog.setTitle(title)
					  .setMessage(message)
					  .setView(input)
					  .setPositiveButton(okCaption, new OnClickListener() {
						  				@Override
						  				public void onClick(DialogInterface dialog, int which) {
						  					String text = input.getText().toString();
											// This listener is only on the positive button, so
											// which is always BUTTON_POSITIVE and button is always 1.
											complete(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0, text);
											InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
											// The keyboard was forced open, so each close path
											// hides it explicitly.
											imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						  				}
						  			})
					  .setNegativeButton(cancelCaption, new OnClickListener() {
						  				@Override
						  				public void onClick(DialogInterface dialog, int which) {
						  					// Cancel hides the keyboard and reports button 0 with no text.
						  					InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
											complete(0, null);
						  				}
						  			})
					  // The dialog stays cancelable; back reports the same as Cancel.
					  .setOnCancelListener(new DialogInterface.OnCancelListener() {
						  				@Override
						  				public void onCancel(DialogInterface dialog) {
						  					complete(0, null);
						  				}
						  			});
				// show returns the dialog, which is kept so the editor listener can dismiss it.
				final AlertDialog dialogInterface = dialog.show();
				// Submitting from the keyboard closes the dialog as if OK were pressed
				input.setOnEditorActionListener(new OnEditorActionListener() {
													@Override
													public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
														// Only these IME actions submit; other actions, such
														// as a plain Enter key event, fall through to the
														// default handling.
														if(actionId == EditorInfo.IME_ACTION_DONE ||
										                		actionId == EditorInfo.IME_ACTION_GO ||
										                		actionId == EditorInfo.IME_ACTION_NEXT ||
										                		actionId == EditorInfo.IME_ACTION_SEARCH ||
										                		actionId == EditorInfo.IME_ACTION_SEND) {
															String text = input.getText().toString();
															InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
															// dismiss does not fire the cancel listener, so only
															// the result 1 is reported for this submit.
															dialogInterface.dismiss();
															complete(1, text);
															// Returning true consumes the action so the field
															// does not also handle it.
															return true;
										                }
														return false;
													}
												});
				
				input.requestFocus();
				InputMethodManager imm = (InputMethodManager) GameActivity.I.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the keyboard up even though the field got focus by code rather
				// than by touch.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

}
