/*
 * Title bar for the floating dictionary window; after inflation it wires the back, close and
 * expand buttons inherited from FloatingTitleBarView. Back is forwarded to the hosting
 * FloatingService, and close hands an explicit MyDictionaryFloatingService intent to
 * OnCloseClickListener. Expand acts only when the view's context is the
 * MyDictionaryFloatingService itself. In that case it makes the service save its state into a
 * Bundle and copies that bundle and the record list into an intent for the full MyDictionary
 * activity. It then stops the service, starts the activity and broadcasts a home key action, in
 * that order.
 */
package com.teltario.floating.dictionary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.teltario.floating.FloatingService;
import com.teltario.floating.FloatingTitleBarView;
import com.teltario.floating.OnCloseClickListener;
import com.teltario.floating.OnExpandClickListener;
import com.teltario.mydictionary.MyDictionary;
import com.teltario.mydictionary.R;

import java.io.Serializable;

public class MyFloatingTitleBarView extends FloatingTitleBarView {

	public MyFloatingTitleBarView(Context context) {
		super(context);
	}

	public MyFloatingTitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFloatingTitleBarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public int getAppNameResID() {
		return R.string.app_name;
	}
	
	@Override
	protected void onFinishInflate(){
		// super must run first so the inherited button ids resolve in findViewById below.
		super.onFinishInflate();
		
		//------setOnBackClickListener
		findViewById(BACK_BUTTON_ID).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = MyFloatingTitleBarView.this
								.getContext();
						// If the context is not a FloatingService, the back click does nothing.
						if (FloatingService.class.isInstance(context))
							((FloatingService) context).onBackPressed();
					}
				});
		//------setOnCloseClickListener
		Intent intent= new Intent(this.getContext(), MyDictionaryFloatingService.class);
		// The intent names the dictionary service explicitly; its use is up to
		// OnCloseClickListener.
		findViewById(CLOSE_BUTTON_ID).setOnClickListener(new OnCloseClickListener(this.getContext(), intent));
		
		//------setOnExpandClickListener
		findViewById(EXPAND_BUTTON_ID).setOnClickListener(
				new OnExpandClickListener(new OnExpandClickListener.OnExpandClickCallBack() {
					
					@Override
					public void onExpandClick() {
						/**
	            		 * 1.use Intent to start Application
	            		 * 2.stop window service
	            		 * 3.go to Home Screen
	            		 */
		            	//s1:use Intent to start Application
		        		Intent activityIntent = new Intent();
		        		activityIntent.setClassName(MyDictionary.class.getPackage().getName(), MyDictionary.class.getName()); 
		        		// NEW_TASK is required because the start comes from a service context
		        		// rather than an activity. CLEAR_TOP drops activities above an existing
		        		// MyDictionary in its task, and EXCLUDE_FROM_RECENTS keeps the task out of
		        		// the recents list.
		        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        				|Intent.FLAG_ACTIVITY_CLEAR_TOP 
		        				|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        		//put State to MyDictionary
		        		Bundle outSavedInstanceState = new Bundle();

						Context context = MyFloatingTitleBarView.this
								.getContext();
						if (MyDictionaryFloatingService.class.isInstance(context)) {
							// --------------Save the state of the mydictionary--------------
							((MyDictionaryFloatingService) context).MyOnSaveInstanceState(outSavedInstanceState);
							// Extra keys are prefixed with the package name, so the receiving
							// activity must read the same prefixed keys.
							activityIntent.putExtra(context.getApplicationContext().getPackageName()+ ".INTENT_BUNDLE", outSavedInstanceState);
							Log.d("MyDictionaryFloatingService MyFloatingTitleBarView","ganxin222 size:"+((MyDictionaryFloatingService) context).getRecordData().size());
							// The cast throws ClassCastException if the list returned by
							// getRecordData is not Serializable.
							activityIntent.putExtra(context.getApplicationContext().getPackageName()+ ".LISTOBJECT_BUNDLE",(Serializable)((MyDictionaryFloatingService) context).getRecordData());
							// ---------------stop Service---------------
							Intent stopIntent = new Intent(context,MyDictionaryFloatingService.class);
							// The state is read into the intent before the service is stopped,
							// because the service is its only source.
							context.stopService(stopIntent);
							// ---------------start Activity---------------
							try {
								context.startActivity(activityIntent);
							} catch (ActivityNotFoundException e) {
								// A missing activity only shows a toast; the home broadcast below
								// is still sent.
								Toast.makeText(context,MyDictionaryFloatingService.getFloatingResources(getResources()).getString(R.string.loading),Toast.LENGTH_LONG).show();
							}
							context.sendBroadcast(new Intent()
									.setAction("com.teltario.floating.keyevent.home"));
						}
					}
				}));
	}

}
