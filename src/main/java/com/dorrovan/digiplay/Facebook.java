/*
 * Connects the game's native side to the Facebook SDK session through a single instance stored in
 * I, created by init. The activity forwards its lifecycle calls to that instance. Static entry
 * points post SDK work to the UI thread through GameActivity.I. Results arrive in SDK callbacks
 * and go to haxeOnEvent as an event id plus a string, wrapped in AsyncEvent objects posted through
 * GameActivity.I. Friend-list calls may first request user_friends and set a pending flag that
 * call() checks on the next state change. Publishing keeps one deferred status update in static
 * fields until publish_actions is granted.
 */
package com.dorrovan.digiplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Registered as the session status callback when the constructor restores or opens a session and
 * again in onStart, so call() runs on session state changes while the activity is started.
 */
public class Facebook implements Session.StatusCallback {
	final static String TAG = "Facebook";

	/**
	 * Set by init; the static methods read it, so init must run before any of them.
	 */
	public static Facebook I;
	
	/**
	 * Event ids passed as the first argument of haxeOnEvent, each paired with a string payload.
	 */
	static final int EVENT_SESSION_STATE     = 0;
	static final int EVENT_INVITE_LIST       = 1;
	static final int EVENT_APPREQUEST        = 2;
	static final int EVENT_PUBLISHPERMISSON  = 3;
	static final int EVENT_PUBLISHSUCCESS        = 4;
	static final int EVENT_INAPP_LIST        = 5;
	static final int EVENT_LIKED             = 6;
	
	public static void init(Activity activity, Bundle savedInstanceState) {
		I = new Facebook(activity, savedInstanceState);
	}
    
	//
	// Creation
	//

	Facebook(Activity activity, Bundle savedInstanceState) {
		// If an active session already exists, the constructor does nothing more, so the SDK-wide
		// session is kept as is.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				// Restoring passes this as the status callback, so the restored session reports
				// its state changes to call().
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token was found, so the session is opened for
			// reading right away instead of waiting for login().
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
	}

    public void onStart() {
    	Session session = Session.getActiveSession();
    	if (session != null) {
    		// Pairs with onStop, limiting state-change callbacks to the started period of the
    		// activity.
    		session.addCallback(this);
    	}
    }

    public void onStop() {
    	Session session = Session.getActiveSession();
    	if (session != null) {
    		session.removeCallback(this);
    	}
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Session session = Session.getActiveSession();
    	if (session != null) {
    		// Passes login and permission dialog results to the SDK so the session can finish
    		// opening or update its permissions.
    		session.onActivityResult(GameActivity.getInstance(), requestCode, resultCode, data);
    		
    	}
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	Session session = Session.getActiveSession();
    	if (session != null) {
    		// The saved session is what the constructor restores from savedInstanceState.
    		Session.saveSession(session, outState);
    	}
    }

    //
    // Session Login
    //
     
   	boolean pendingInvitableFriendList;
   	/**
   	 * Set when a friend-list call had to request user_friends first; call() clears the flag and
   	 * retries the query.
   	 */
   	boolean pendingInAppFriendList;
 
    @Override
	public void call(Session session, final SessionState state, final Exception exception) {
    	// Only one pending flag is handled per state change, invitable list first, and that change
    	// is then not reported as EVENT_SESSION_STATE. If the permission is still missing, the
    	// flag is cleared and no list event is sent.
    	if (pendingInvitableFriendList) {
    		pendingInvitableFriendList = false;
        	if (hasPermission("user_friends")) {
        		getInvitableFriendList();
        	}
    	} else if (pendingInAppFriendList) {
    		pendingInAppFriendList = false;
        	if (hasPermission("user_friends")) {
        		getInAppFriendList();
        	}
    	} else {
	    	// Tell haxe about the Session state change
	    	GameActivity.I.postAsyncEvent(new AsyncEvent() {
	    		@Override
	    		public void handleAsync() {
	    			// The payload is the enum name of the new state, such as OPENED.
	    			haxeOnEvent(EVENT_SESSION_STATE, state.toString());
	    		}
	    	});
    	}
	}
   
    private boolean hasPermission(String permission) {
    	try {
	    	Session session = Session.getActiveSession();
	    	// Any exception thrown by the SDK counts as not granted.
	    	return session != null && session.isOpened() && session.getPermissions().contains(permission);
    	} catch(Exception e) {
    		return false;
    	}
    }
    
    private boolean requestNewPermissions(String[] permissions) {
    	try {
    		// Returns true only when a request was actually sent, which callers read as "wait for
    		// call()". False means every permission is held or the request threw. For example,
    		// with user_friends already held it returns false and the caller queries at once.
    		boolean allGavePermission = true;
    		for (String p : permissions) {
    			if(!hasPermission(p)) {
    				allGavePermission = false;
    				break;
    			}
    		}
    		if(allGavePermission) {
    			return false;
    		} else {
		    	Session session = Session.getActiveSession();
		    	session.requestNewReadPermissions(new Session.NewPermissionsRequest(GameActivity.getInstance(), Arrays.asList(permissions)));
		    	return true;
    		}
    	} catch(Exception e) {
    		return false;
    	}
    }
    
    public static void login(final String strPermissions) {
    	GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
		    	Session session = Session.getActiveSession();
		    	if (session != null && (session.isOpened() || session.isClosed())) {
		    		// An opened or closed session can't be opened again, start a new active session
					Session.openActiveSession(GameActivity.I, true, Facebook.I);
		    	} else {
		    		// Open the not yet opened session for reading
		    		Session.OpenRequest request = new Session.OpenRequest(GameActivity.I).setCallback(Facebook.I);
		    		if (strPermissions != null) {
		    			// For example, "email,user_friends" yields the two permissions email and
		    			// user_friends.
		    			String[] permissions = strPermissions.split(","); 
			    		request = request.setPermissions(permissions);
		    		}
		    		session.openForRead(request);
		   		}
			}
		});
    }

    public static void logout() {
    	GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
				// Close any session that might be open
		    	Session session = Session.getActiveSession();
		   		if (session != null && !session.isClosed()) {
		    		// Clearing the token keeps a later constructor from finding
		    		// CREATED_TOKEN_LOADED and reopening silently.
		    		session.closeAndClearTokenInformation();
		    	}
		   		// Clear the active session
		    	Session.setActiveSession(new Session(GameActivity.I));
			}
		});
    }
    
    public static String getAccessToken() {
    	Session session = Session.getActiveSession();
    	// Returns null unless the active session is opened.
    	if (session != null && session.isOpened()) {
    		return session.getAccessToken();
    	}
    	return null;
    }
    
    //
    // Like Button
    //
    
    public static void createLikeButton(int x, int y, String url) {
    	// Button creation and removal are delegated to GameActivity.
    	GameActivity.I.createLikeButton(x, y, url);
    }
    
    public static void removeLikeButton() {
    	GameActivity.I.removeLikeButton();
    }
    
    
    //
    // Invitable Friend/Inapp Friend List
    //
    
	public static void getInvitableFriendList() {
		GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// When a request is sent, the query is deferred. call() sees the flag and runs
					// this method again after the state change, when the permission check should
					// pass.
					if (I.requestNewPermissions(new String []{ "user_friends" })) {
						I.pendingInvitableFriendList = true;
					} else {
				    	Session session = Session.getActiveSession();
			    		Bundle params = new Bundle(1);
			    		// Asks for up to 250 entries. Only the response's data array is read, so
			    		// paging links are ignored.
			    		params.putString("limit", String.valueOf(250));
						params.putString("fields", "name,picture.width(128).height(128)");
						new Request(session, "me/invitable_friends", params, HttpMethod.GET, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// A one-element array lets the inner class read a value set here.
								// It stays null if the graph object or data array is missing, and
								// the event is then still sent with null.
								final String[] json = new String[1]; 
								try {
									JSONObject o = response.getGraphObject().getInnerJSONObject();
									json[0] = o.getJSONArray("data").toString();
								} catch(Exception e) {}
								GameActivity.I.postAsyncEvent(new AsyncEvent() {
						    		@Override
						    		public void handleAsync() {
										haxeOnEvent(EVENT_INVITE_LIST, json[0]);
						    		}			
						    	});
							}
						}).executeAsync();
					}
				} catch(Exception e) {}
			}
		});
	}
	
	public static void getInAppFriendList() {
		GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
				try {
			    	// Same flow as getInvitableFriendList, but queries me/friends and reports
			    	// EVENT_INAPP_LIST.
			    	if (I.requestNewPermissions(new String []{ "user_friends" })) {
						I.pendingInAppFriendList = true;
			    	} else {
				    	Session session = Session.getActiveSession();
			    		Bundle params = new Bundle(1);
			    		params.putString("limit", String.valueOf(250));
						params.putString("fields", "name,picture.width(128).height(128)");
						new Request(session, "me/friends", params, HttpMethod.GET, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								final String[] json = new String[1]; 
								try {
									JSONObject o = response.getGraphObject().getInnerJSONObject();
									json[0] = o.getJSONArray("data").toString();
								} catch(Exception e) {}
								GameActivity.I.postAsyncEvent(new AsyncEvent() {
						    		@Override
						    		public void handleAsync() {
										haxeOnEvent(EVENT_INAPP_LIST, json[0]);
						    		}			
						    	});
							}
						}).executeAsync();
			    	}
				} catch(Exception e) {}
			}
		});
	}
	
	//
	// Send Application Request
	//
	
    private static WebDialog createRequestDialog(Bundle params) {
    	 return new WebDialog.Builder(GameActivity.getInstance(), Session.getActiveSession(), "apprequests", params).setOnCompleteListener(
    			 new WebDialog.OnCompleteListener() {
    				 public void onComplete(Bundle bundle, FacebookException exception) {
    					 // Only a completed dialog that returns a request id reports success. A
    					 // cancel or an error sends no event.
    					 if ((exception == null) && (bundle.getString("request") != null)) {
    						 GameActivity.I.postAsyncEvent(new AsyncEvent() {
								@Override
								public void handleAsync() {
    								haxeOnEvent(EVENT_APPREQUEST, "success");
								}
    						 });
    					 }
    				 }
    			 }).build();
    }

    public static void sendApplicationRequest(final String to, final String title, final String message) {
    	GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
		    	Bundle params = new Bundle();
		    	params.putString("title", title);
		    	params.putString("message", message);
		    	params.putString("frictionless", "1");
		    	// The to parameter is only added when a recipient string is given.
		    	if (to != null) {
		    		params.putString("to", to);
		    	}
		    	Facebook.createRequestDialog(params).show();
			}
		});
    }     
    
    public static void trace(String s) {
		// Logs at warning level under the class tag.
		Log.w(TAG, s);
    }

	
    //
    // Post Status Update
    // 
    
	private enum PendingAction {
	    NONE,
	    POST_STATUS_UPDATE
	}

	/**
	 * Holds at most one deferred status update. After initialization, only setPendingAction writes
	 * it and its key and URL.
	 */
	private static PendingAction pendingAction = PendingAction.NONE;
	private static final String PUBLISH_PERMISSION = "publish_actions";
	private static String pendingActionKey;
	private static String pendingActionMessageUrl;
	/**
	 * Passed to newStatusUpdateRequest; both stay null here, so posts carry no place or tags.
	 */
	private static GraphPlace place = null;
	private static List<GraphUser> tags = null;
	private static Session.StatusCallback newPermissionsCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
    		// On a grant, the stored post is sent before ACCEPT is reported. Otherwise the stored
    		// post is dropped and DENY is reported.
    		if (exception == null && session.isOpened() && session.getPermissions().contains(PUBLISH_PERMISSION)) {
    			handlePendingAction();
    			GameActivity.I.postAsyncEvent(new AsyncEvent() {
		    		@Override
		    		public void handleAsync() {
		    			haxeOnEvent(EVENT_PUBLISHPERMISSON, "ACCEPT");
		    		}
		    	});
	    	} else {
	    		setPendingAction(PendingAction.NONE, null, null);
				GameActivity.I.postAsyncEvent(new AsyncEvent() {
		    		@Override
		    		public void handleAsync() {
		    			haxeOnEvent(EVENT_PUBLISHPERMISSON, "DENY");
		    		}
		    	});
	   		}
	    }
	};
	static Session.NewPermissionsRequest newPermissionsRequest;
	
	/**
	 * Asks only when the session is opened and publish_actions is not yet held; the answer arrives
	 * in newPermissionsCallback.
	 */
	public static void checkPublishPermission() {
		Session session = Session.getActiveSession();
		if(session != null && !hasPublishPermission() && session.isOpened()) {
			newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), PUBLISH_PERMISSION);
		    newPermissionsRequest.setCallback(newPermissionsCallback);
		    session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	public static void performPublish(String messageURL, String key) {
		Session session = Session.getActiveSession();
		if(session != null || session.isOpened() && session.isClosed()) {
			// Stored first so that newPermissionsCallback can send it once permission is granted.
			setPendingAction(PendingAction.POST_STATUS_UPDATE, key, messageURL);
	        if (hasPublishPermission()) {
	            handlePendingAction();
	        } else if (session.isOpened()) {
	        	newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), PUBLISH_PERMISSION);
	        	newPermissionsRequest.setCallback(newPermissionsCallback);
	        	session.requestNewPublishPermissions(newPermissionsRequest);
	        }
		}
	}
	
	private static boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    // Unlike hasPermission, this does not require an opened session.
	    return session != null && session.getPermissions().contains("publish_actions");
	}
	
	private static void handlePendingAction()  {
	    PendingAction previouslyPendingAction = pendingAction;
	    String previousActionMessageUrl = pendingActionMessageUrl;
	    String previousActionKey = pendingActionKey;
	    // These actions may re-set pendingAction if they are still pending, but we assume they
	    // will succeed.
	    setPendingAction(PendingAction.NONE, null, null);

	    switch (previouslyPendingAction) {
	        case POST_STATUS_UPDATE:
	        	postStatusUpdate(previousActionMessageUrl, previousActionKey);
	            break;
	        case NONE:
	            break;
	    }
	}
	
	/**
	 * Example: (POST_STATUS_UPDATE, "k", "") stores NONE with a null key and URL, so a later
	 * handlePendingAction does nothing.
	 */
	private static void setPendingAction(PendingAction p, String key, String url) {
		//if we receive a NONE, then the action is cleared with its key and url
		if(p == PendingAction.NONE) {
			key = null;
			url = null;
		} else {
			if(p == PendingAction.POST_STATUS_UPDATE) {
				if(key == null || key.isEmpty() || url == null || url.isEmpty()) {
					//if one of the key/url is null or empty string, then reset pending action to NONE;
					p = PendingAction.NONE;
					key = null;
					url = null;
				}
			}
		}
		pendingAction = p;
		pendingActionKey = key;
		pendingActionMessageUrl = url;
	}
	
	public static void postStatusUpdate(String messageURL, String key) {
		GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
				
				Session session = Session.getActiveSession();
				if(session != null || session.isOpened() && session.isClosed()) {
					if(hasPublishPermission()) {
						// messageURL is used as the status text of the post.
						Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), messageURL, place, tags,
				            new Request.Callback() {
				                @Override
				                public void onCompleted(Response response) {
				                    showPublishResult(key, response.getGraphObject(), response.getError());
				                }
				            });
						request.executeAsync();
					} else {
						// Stored again so a later grant through newPermissionsCallback sends it.
						setPendingAction(PendingAction.POST_STATUS_UPDATE, key, messageURL);
					}
				}
			}
		});
		
	}
	
	private static void showPublishResult(String key, GraphObject result, FacebookRequestError error) {
        // Errors send no event, so the game hears only of success, identified by the key it
        // passed.
        if (error == null) {
            haxeOnEvent(EVENT_PUBLISHSUCCESS, key);
        }
    }
	
    //
    // Haxe Event Handler
    //
    
	static public native void haxeOnEvent(int eventId, String data);
}
