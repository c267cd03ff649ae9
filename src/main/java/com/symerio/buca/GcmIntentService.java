/*
 * Turns incoming Google Cloud Messaging intents into status-bar notifications. onHandleIntent
 * checks the message type and passes only ordinary messages with non-empty extras to
 * sendNotification. It then releases the wake lock through
 * GcmBroadcastReceiver.completeWakefulIntent. The static counters and NOTIFICATION_ID keep their
 * values across intents while the process lives, so each new invitation raises the count shown on
 * the notification.
 */
package com.symerio.buca;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	
    private static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * Reassigned for every message: 1 for invitations and 2 for replies, so each kind replaces its
     * own earlier notification instead of stacking.
     */
    public static int NOTIFICATION_ID = 1;
    public static int counter = 0;
	public static int replycounter = 0;
    private NotificationManager mNotificationManager;
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    
    	Bundle extras = intent.getExtras();
    	
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
    
        if (!extras.isEmpty()) { 
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            
                sendNotification(extras);
            	
            }
        }
        
        // Runs for every intent, including empty and non-message ones, so the wake lock held for
        // the delivery is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extra) {

		// Fallback texts used when the payload lacks the note or name key.
		String message = "note";
		String from  = "from";
		if (extra.containsKey("note")) {
			message = extra.getString("note");
		}

		if (extra.containsKey("name")) {
			from  = extra.getString("name");
		}
		String userId  = "";
		
		if (extra.containsKey("user_id")) {
			userId  = extra.getString("user_id");
		}
		
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Intent intent = new Intent();
	
		// Replies are recognised only by these two exact note texts; any other note counts as a
		// new invitation.
		if((message.equals("Invitation decline"))||(message.equals("Invitation accepted"))){
			replycounter +=1;
			NOTIFICATION_ID = 2;
		}else{
        counter +=1;
		NOTIFICATION_ID = 1;	
		}

		
		String contextText = "Invitation sent by "+from;
		String invitaionmessage = "You have "+counter+" invitation request"; 
		
		String ContentTitle = ""; 
		
		if((message.equals("Invitation decline"))||(message.equals("Invitation accepted"))){
			if(message.contains("decline")){
				ContentTitle = "Invitation declined by "+from;
				contextText = "Your Invitation declined by "+from;
			}else{
				ContentTitle = "Invitation accepted by "+from;
				contextText = "Your Invitation accepted by "+from;
			}

		}else{
		// Only invitations open InvitedListActivity; replies keep the empty Intent created above.
		intent = new Intent(this, InvitedListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ContentTitle = "Invitation from "+from;
		contextText = "You have "+counter+" invitation request"; 
		}

		// The running invitation count is the request code, and FLAG_CANCEL_CURRENT replaces any
		// pending intent that has the same code.
		PendingIntent contentIntent = PendingIntent.getActivity(this, counter,
			intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setTicker(ContentTitle)
        .setAutoCancel(true) 
        .setWhen(System.currentTimeMillis())     
        .setDefaults(Notification.DEFAULT_ALL)
        .setNumber(counter)
        .setContentInfo(String.valueOf(counter)) 
        .setContentIntent(contentIntent); 
				
		// The first invitation shows the sender and the raw note. Later invitations show the app
		// name with a running total, so the third gives "You have 3 invitation request". Replies
		// also take this branch, with their accepted or declined text.
		if(counter==1 && NOTIFICATION_ID==1){	
		mBuilder.setContentTitle("Invitation sent by "+from)
        .setContentText(message);
		}else{
		mBuilder.setContentTitle(getString(R.string.app_name)) 
        .setContentText(contextText); 
		}
     		
		mNotificationManager.notify(NOTIFICATION_ID,mBuilder.build());
    }
}
