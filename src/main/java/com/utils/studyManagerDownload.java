/*
 * Connects this app with an external study download app. The static helper opens that app's main
 * activity with layer and subject filters. Each instance registers a receiver that forwards update
 * broadcasts to the caller's Handler, carrying the layer.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class studyManagerDownload {

	Context context;
	Handler handler;
	int messageId;
	StuSerReceiver receiver;

	public studyManagerDownload (Context context,Handler handler,int messageId) {
		this.context = context;
        this.handler = handler;
		this.messageId = messageId;
		receiver = new StuSerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rb.studymanager.action.SENDMESSAGE");
		// Registration happens here, so each instance keeps listening until unRegister is called.
		context.registerReceiver(receiver,filter);
	}

	public void unRegister () {
		if(receiver != null){
			context.unregisterReceiver(receiver);
			// Clearing the field makes a repeat call do nothing instead of unregistering twice.
			receiver = null;
		}
	}
	
	public static void openDownload(Context context , String layer , String subject){
		Intent mIntent = new Intent();
		final String packageName = "com.dralatro.studydownloadmanager";
		final String className = "com.dralatro.studydownloadmanager.MainActivity";
		mIntent.setClassName(packageName, className);
		Bundle mBundle = new Bundle();
		// Null filters become the all-subjects and all-categories labels.
		if(subject == null){
			subject = "全部科目";
		}
		if(layer == null){
			layer = "全部类别";
		}
		mBundle.putString("layer", layer);
		mBundle.putString("subject", subject);
		mIntent.putExtras(mBundle);
		context.startActivity(mIntent);
	}

	public class StuSerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose flag extra equals upDate are forwarded.
			if("upDate".equals(intent.getStringExtra("flag"))){
				if (handler != null){
                    Message message = Message.obtain(handler, messageId);
                    message.obj = intent.getStringExtra("layer");
                    // Pending messages with this id are dropped first, so a burst of updates
                    // leaves only the latest queued.
                    handler.removeMessages(messageId);
                    handler.sendMessage(message);
                }

			}
		}
	}
}
