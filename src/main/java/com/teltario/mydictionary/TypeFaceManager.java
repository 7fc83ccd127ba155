/*
 * Loads a typeface from the context's assets by path, building a new Typeface on every getTypeface
 * call without caching.
 */
package com.teltario.mydictionary;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFaceManager {

	private Context mContext;

	public TypeFaceManager(Context context) {

		this.mContext = context;
	}

	public Typeface getTypeface(String typeFaceName) {

		return Typeface.createFromAsset(mContext.getAssets(),typeFaceName);
	}
}
