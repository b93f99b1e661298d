/*
 * Builds a Toast whose view is inflated from layout_toast, with the message placed in that
 * layout's message TextView.
 */
package com.norreno.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomToast extends android.widget.Toast {
	public CustomToast(Context context) {
		super(context);
	}

	public static android.widget.Toast createToast(Context ctx, CharSequence msg, boolean shortTime) {
		android.widget.Toast toast = new CustomToast(ctx, 0);
		// The layout is inflated with no parent, so the root's layout parameters from the XML are
		// not applied.
		View view = LayoutInflater.from(ctx).inflate(R.layout.layout_toast, null);
    	TextView textView = (TextView) view.findViewById(R.id.message);
    	textView.setText(msg);
    	toast.setView(view);
    	// true gives LENGTH_SHORT and false gives LENGTH_LONG.
    	toast.setDuration(shortTime ? android.widget.Toast.LENGTH_SHORT : android.widget.Toast.LENGTH_LONG);
    	return toast;
	}

	public CustomToast(Context context, int i) {
		super(context);
	}
}
