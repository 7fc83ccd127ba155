package com.teltario.floating.dictionary;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards a spoken search query to the floating service as "word" inside the "voice_search"
 * bundle.
 */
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

			Intent my2 = new Intent();
			my2.setClassName(this.getApplicationContext().getPackageName(),
					MyDictionaryFloatingService.class.getName());
			my2.putExtra("INTENT_FLAG_VOICE_SEARCH",
					true);

			// Get the search query from the intent and send it to the
			// floating service
			Bundle voice_bundle = new Bundle();
			voice_bundle.putString("word",
					intent.getStringExtra(SearchManager.QUERY));
			my2.putExtra("voice_search", voice_bundle);
			this.startService(my2);
			this.finish();
		}
		// Reached for every action, so non-search intents also close at once.
		this.finish();
	}
}
