/*
 * Provides a loading dialog built through the nested Builder: the caller sets an optional message,
 * and create() inflates game_loading into a dialog styled with game_loading_style. create()
 * returns the dialog unshown; the caller shows it and later dismisses it.
 */
package com.lorbenia.wsth.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvidex.ewan.StringUtils;

public class GameLoading extends Dialog {

	public GameLoading(Activity activity) {
		super(activity);
	}

	public GameLoading(Activity activity, int theme) {
		super(activity, theme);
	}

	protected GameLoading(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
	}

	public static class Builder {
		private String message;
		private Activity activity;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public GameLoading create() {
			// create() always uses game_loading_style; the other constructors are not used here.
			GameLoading loadingDialog = new GameLoading(activity, R.style.game_loading_style);
			View view = LayoutInflater.from(activity).inflate(R.layout.game_loading, null, false);
			TextView tv = view.findViewById(R.id.game_loading_msg);
			// A null or empty message hides the text view completely (GONE), so it takes no space
			// in the layout.
			if (!StringUtils.isEmpty(message)) {
				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			loadingDialog.setContentView(view);
			// Neither the back key nor an outside touch closes it; only an explicit dismiss, such
			// as hideLoading in the activity, removes it.
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);

			return loadingDialog;
		}
	}
}
