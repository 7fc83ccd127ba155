/*
 * List adapter that shows each dictionary explanation as a row with a short speech label above an
 * HTML body. Items are maps read by the keys "speech" and "explain". getView trims both values and
 * substitutes an empty label or a no-description string when a key is absent. It then sizes the
 * label's background image by text length and loads the explanation into a WebView inside a
 * generated style sheet. Rows are recycled through convertView, so every per-row setting is
 * rewritten on each call. Item ids are simply positions.
 */
package com.teltario.mydictionary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExplainAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Overwritten by each getView call, so they hold only the most recent row's text.
	 */
	private String speech, explain;
	private TypeFaceManager mTypeFaceManager = null;
	public ExplainAdapter(Context context, ArrayList<HashMap<String, Object>> inputlistItem) {
		this.mContext = context;
		this.listItem = inputlistItem;
		mTypeFaceManager=new TypeFaceManager(context);
		
	}
	@Override
	public int getCount() {
		return listItem.size();
	}
	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (listItem.get(position).get("speech") == null)
			speech = "";
		else
			speech = listItem.get(position).get("speech").toString().trim();

		if (listItem.get(position).get("explain") == null)
			explain = mContext.getResources().getString(R.string.xdict_no_detail_description);
		else
			explain = listItem.get(position).get("explain").toString().trim();

		View row;
		if (convertView == null) {
			row = RelativeLayout.inflate(mContext, R.layout.explain_result,	null);
		} else {
			row = convertView;
		}

		RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.SpeechRelativeLayout);
		ImageView speechTextView_BG = (ImageView) row.findViewById(R.id.SpeechTextView_BG);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speechTextView_BG.getLayoutParams();
		TextView speechTextView = (TextView) row.findViewById(R.id.SpeechTextView);
		// TypeFaceManager does not cache, so the font is loaded from assets on every getView call.
		speechTextView.setTypeface(mTypeFaceManager.getTypeface("fonts/Roboto-Regular.ttf"));
		// A recycled row may come from an empty label, whose margins were zeroed below, so the
		// layout's 10dp margins are set back first.
		RelativeLayout.LayoutParams speechMargins = (RelativeLayout.LayoutParams) row.findViewById(R.id.SpeechLayout).getLayoutParams();
		speechMargins.leftMargin = speechMargins.rightMargin = dip2px(mContext, 10);
		// Three widths: an empty label gets 0 and zero margins; fewer than 6 characters gets a
		// fixed 53dp; longer text gets its measured width plus 20dp. For example, "noun" at
		// density 2 gives (int)(106 + 0.5) = 106 px.
		if (this.speech.length() == 0) {
			// if Transliteration = "" , don't show transliteration background
			FrameLayout speechLayout = (FrameLayout) row.findViewById(R.id.SpeechLayout);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) speechLayout.getLayoutParams();
			lp.leftMargin=0;lp.rightMargin=0;
			speechLayout.setLayoutParams(lp);
			
			resizeImage(mContext, 0 , speechTextView_BG);
		} else if (speech.length() < 6)
			resizeImage(mContext,dip2px(mContext, 53), speechTextView_BG);
		else {
			TextPaint textPaint = speechTextView.getPaint();
			float width = textPaint.measureText(speech);
			width+=dip2px(mContext, 20);
			resizeImage(mContext, width, speechTextView_BG);
		}
		speechTextView.setText(speech);
		WebView explainWebView = (WebView) row.findViewById(R.id.ExplainWebView);
		explainWebView.setBackgroundColor(Color.parseColor("#f1f1f1"));
		// The HTML is loaded as UTF-8 with no base URL.
		explainWebView.loadDataWithBaseURL(null,getWebviewString(explain),"text/html","UTF-8", null);
		return row;
	}
	private String getWebviewString(String explain) {
		String font_size,spacing_size,margin_bottom_li;
		// Sizes are pixel-style values divided by 16: 16 gives "1.0em", 24 gives "1.5em" and 10
		// gives "0.625em".
		font_size=getWebviewSizeOfEm(16);
		spacing_size=getWebviewSizeOfEm(24);
		margin_bottom_li=getWebviewSizeOfEm(10);

		StringBuffer exp = new StringBuffer();
		exp.append("<head>\n");
		exp.append("<style type=\"text/css\"> body{margin:0 0 0 0;padding:0;}</style>\n");
		exp.append("<style type=\"text/css\"> ol{line-height:"+spacing_size+";margin: 0 0 0 0;padding:0;}</style>\n");
		exp.append("<style type=\"text/css\"> li{line-height:"+spacing_size+";margin-bottom:"+margin_bottom_li+";padding:0;list-style-type:decimal;list-style-position:inside;}</style>\n");
		exp.append("<style type=\"text/css\"> #divCss{color:#5a5a5a;font-family:Roboto,Regular;font-size:"+font_size+";line-height:"+spacing_size+";}</style>\n");
		exp.append("</head>\n");
		exp.append("<body>\n");
		exp.append("<div id=\"divCss\">");
		// Removing "<br>" leaves the spacing to the style sheet's line heights; as a regex it
		// matches literally.
		exp.append(explain.replaceAll("<br>", ""));
		exp.append("</div>");
		exp.append("</body>\n");
		return exp.toString();
	}
	private String getWebviewSizeOfEm(int src) {
		double size_em = (src/16.0);
		return size_em + "em";
	}

	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 53dp at density
		// 1.5 gives 79.5 + 0.5 = 80 px.
		return (int) (dpValue * scale + 0.5f);
	}

	private void resizeImage(Context context, float width, ImageView imageView) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// Truncates the float width. The background is set again on every call, including for
		// width 0.
		params.width = (int) width;
		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.asus_mydictionary_bg_icon_mean);
	}
}
