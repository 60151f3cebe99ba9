package com.ixvotro.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvotro.R;

/**
 * A bar laid over the bottom of the activity's content. An alert bar has a colour of its own.
 */
public class MessageBar {

	private static final int ALERT_COLOR = 0xFFB00020;

	private final View container;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	/**
	 * Each instance adds a bar of its own to the content.
	 */
	public MessageBar(Activity activity, boolean alert){
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Inflated with the content as parent only for its layout params, then added as the last
		// child, so it draws over the others.
		container = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		if(alert){
			container.setBackgroundColor(ALERT_COLOR);
		}
		container.setVisibility(View.GONE);
		content.addView(container);
	}

	/**
	 * A click on the button hides the bar, then calls the listener if there is one. An icon other
	 * than -1 is drawn beside the button's word.
	 */
	public void show(String message, String action, int icon, final OnMessageClickListener listener){
		((TextView) container.findViewById(R.id.mbMessage)).setText(message);
		TextView button = container.findViewById(R.id.mbButton);
		button.setText(action);
		if(icon != -1){
			// An icon set by an earlier call stays when a later call passes -1.
			button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				container.setVisibility(View.GONE);
				if(listener != null){
					listener.onMessageClick();
				}
			}
		});
		container.setVisibility(View.VISIBLE);
	}
}
