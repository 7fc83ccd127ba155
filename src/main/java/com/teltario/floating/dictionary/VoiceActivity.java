/*
 * Turns an ACTION_SEARCH intent into a request to the floating dictionary service, then closes
 * without showing any UI. The query text and a voice-search flag are sent in the service intent;
 * any other action just finishes.
 */
package com.teltario.floating.dictionary;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class VoiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent intent = getIntent();
		/**
		 * check "android.intent.action.SEARCH"
		 */
		String action = intent.getAction();
		if (android.content.Intent.ACTION_SEARCH.equals(action)) {

			Intent serviceIntent = new Intent();
			serviceIntent.setClassName(this.getApplicationContext().getPackageName(),
					MyDictionaryFloatingService.class.getName());
			serviceIntent.putExtra("INTENT_FLAG_VOICE_SEARCH",
					true);

			// Get the search query from the intent and send it to the
			// floating service
			Bundle voiceBundle = new Bundle();
			// The query is nested in a Bundle under "word" and is null if the intent has no QUERY
			// extra.
			voiceBundle.putString("word",
					intent.getStringExtra(SearchManager.QUERY));
			serviceIntent.putExtra("voice_search", voiceBundle);
			this.startService(serviceIntent);
			this.finish();
		}
		// Runs for non-search intents too, so the activity never stays open.
		this.finish();
	}
}
