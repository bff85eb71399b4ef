/*
 * A non-cancelable loading dialog made through Builder. build applies the game_loading_style theme
 * and inflates game_loading. It shows the message, or hides the text view when there is none. The
 * back key and touches outside do not close the dialog, so callers must dismiss it themselves, as
 * the activity's hideLoading does.
 */
package com.ixsania.sk.ewan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvidex.ewan.StringUtils;

/**
 * 加载的对话框
 */
public class GameLoading extends Dialog {

    public GameLoading(Activity act) {
        super(act);
    }

    public GameLoading(Activity act, int themeResId) {
        super(act, themeResId);
    }

    protected GameLoading(Activity act, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(act, cancelable, cancelListener);
    }

    public static class Builder {
        
        private String message;
        private Activity activity;
        
        public Builder(Activity act) {
            this.activity = act;
        }

        public Builder setMessage(String msg) {
            this.message = msg;
            return this;
        }
        
        public GameLoading build() {
            // The public constructors set no content view; only build fills in the layout and the
            // flags below.
            GameLoading dialog = new GameLoading(activity, R.style.game_loading_style);
            
            View loadingView = LayoutInflater.from(activity).inflate(R.layout.game_loading, null, false);
            TextView msgTv = loadingView.findViewById(R.id.game_loading_msg);
            // A null or empty message hides the TextView, so only the rest of the layout shows.
            if (!StringUtils.isEmpty(message)) {
                msgTv.setText(message);
                msgTv.setVisibility(View.VISIBLE);
            } else {
                msgTv.setVisibility(View.GONE);
            }
            dialog.setContentView(loadingView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

    }
}
