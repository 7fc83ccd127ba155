/*
 * Forwards every click on the view it is attached to into the single onExpandClick callback given
 * at construction; the clicked view itself is ignored.
 */
package com.teltario.floating;

import android.view.View;

public class OnExpandClickListener implements View.OnClickListener {
    private OnExpandClickCallBack mOnExpandClickCallBack;

    public interface OnExpandClickCallBack {
        public void onExpandClick();
    }

    public OnExpandClickListener(OnExpandClickCallBack onExpandClickCallBack) {
        mOnExpandClickCallBack = onExpandClickCallBack;
    }

    @Override
    public void onClick(View v) {
        mOnExpandClickCallBack.onExpandClick();
    }
}
