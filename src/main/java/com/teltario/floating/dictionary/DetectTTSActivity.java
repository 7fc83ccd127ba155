/*
 * Checks whether a text-to-speech engine reports English voice data, then either starts the
 * floating dictionary service with a "check passed" flag or asks the user to install voice data.
 * onCreate launches the engine's check activity with request code 0, and onActivityResult acts
 * only on that code. On a pass, the service is started and the activity finishes. Otherwise a
 * warning dialog appears, and its two buttons and its cancel listener each finish the activity, so
 * it leaves no screen behind.
 */
package com.teltario.floating.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.mydictionary.R;

import java.util.ArrayList;

public class DetectTTSActivity extends Activity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		ArrayList<String> checkFor = new ArrayList<String>();
		checkFor.add("eng");
		checkIntent.putExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, checkFor);
		try {  
			// Request code 0 must match the check in onActivityResult. If no activity handles the
			// check action, a toast is shown and the activity closes without waiting for a result.
			this.startActivityForResult(checkIntent, 0);
        } catch (ActivityNotFoundException e) {
        	Toast.makeText(this, R.string.tts_disabled_tips, Toast.LENGTH_LONG).show();
	        this.finish();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
            // Only a pass result starts the service; every other result code leads to the install
            // prompt.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	Intent serviceIntent = new Intent();
            	// The explicit class name in this app's package targets
            	// MyDictionaryFloatingService directly.
            	serviceIntent.setClassName(this.getApplicationContext().getPackageName(), MyDictionaryFloatingService.class.getName());
            	serviceIntent.putExtra("INTENT_FLAG_CHECK_VOICE_DATA_PASS", true);
				this.startService(serviceIntent);
				this.finish();
            } else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.warning);
	            builder.setMessage(R.string.tip);
	            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    // ask the TTS engine to install its voice data
	                	Intent installIntent = new Intent();
	                	installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	                	try {  
	                		// The activity finishes whether the installer started or the fallback
	                		// toast was shown.
	                		DetectTTSActivity.this.startActivity(installIntent);                        
	                    } catch (ActivityNotFoundException e) {
	                    	Toast.makeText(DetectTTSActivity.this, R.string.ap_disabled_tips,Toast.LENGTH_LONG).show();
	                    }
	                    DetectTTSActivity.this.finish();
	                }
	            });

	            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {                    
	                	DetectTTSActivity.this.finish();
	                }
	            });
	            builder.setOnCancelListener(new MyOnCancelListener());
	            AlertDialog alertDialog = builder.create();
	            // The window type is set before show(), because show() adds the window with
	            // whatever attributes it has at that moment.
	            alertDialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
	            alertDialog.show();
            }
		}
    }
	
	/**
	 * Cancelling the dialog, for example with the back key, finishes the activity just like the
	 * Cancel button.
	 */
	private class MyOnCancelListener implements DialogInterface.OnCancelListener{
		public void onCancel(DialogInterface dialog) {
	        DetectTTSActivity.this.finish();
		}
	}
}
