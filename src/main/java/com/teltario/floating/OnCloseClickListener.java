package com.teltario.floating;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * This class handles the click event of Close button and starts the service
 * with the extra "BY_CLOSE_BUTTON" set to the root view's string.
 */
public class OnCloseClickListener implements View.OnClickListener {
    private Context mContext;
    private Intent mServiceIntent;

    public OnCloseClickListener(Context context, Intent intent) {
        mContext = context;
        mServiceIntent = intent;
    }

    @Override
    public void onClick(View v) {
        // Invisible buttons do nothing. The same intent object is reused, so each click overwrites
        // the BY_CLOSE_BUTTON extra with the current root view's string.
        if (View.VISIBLE == v.getVisibility()) {
            mServiceIntent.putExtra("BY_CLOSE_BUTTON", v.getRootView()
                    .toString());
            // Start the service through intent
            mContext.startService(mServiceIntent);
        }
    }
}
