/*
 * Builds alert dialogs around an inflated layout with a title, an icon, a message and a scroll
 * view; the constructor installs that layout as the dialog content. The title, message and icon
 * setters write to these views instead of to the platform's own. create() records the window's
 * attributes with width and height set to fill the parent. show() applies those attributes once
 * the dialog is visible, so dialogs shown this way fill the screen.
 */
package com.obnevo.eruditeng;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	/**
	 * Set only in create(); show() depends on super.show() calling the overridden create() first,
	 * which it does.
	 */
	private WindowManager.LayoutParams windowParams;

	private TextView title = null;
	private TextView message = null;
	private ImageView icon = null;

	LinearLayout view;
	private ScrollView scrollView;
	
	public CustomAlertDialogBuilder(Context context) {
		super(context);

		view = (LinearLayout)View.inflate(context, R.layout.alert_dialog_message, null);


		title = (TextView)view.findViewById(R.id.title);
		icon = (ImageView)view.findViewById(R.id.icon);
		message = (TextView)view.findViewById(R.id.message);

		scrollView = (ScrollView)view.findViewById(R.id.scrollView);


		// The super call is needed here because this class's setView adds views into the custom
		// layout instead.
		super.setView(view);		
		}

	@Override
	public AlertDialog show() {
		AlertDialog d = super.show();
		// Window size is changed after showing so that the stored full-screen size replaces
		// whatever showing applied.
		d.getWindow().setAttributes(windowParams);
		return d;
	}
	@Override
	public AlertDialog create() {
		AlertDialog d = super.create();
		windowParams = new WindowManager.LayoutParams();
		// copyFrom keeps all other window attributes, so only the width and height differ from the
		// created dialog's.
		windowParams.copyFrom(d.getWindow().getAttributes());
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		return d;
	}
	@Override
	public AlertDialog.Builder setView(View v) {
		// A custom view takes the place of the message area. It is appended below the existing
		// children, and weight 1 lets it take the remaining height.
		message.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		view.addView(v);
		return this;
	}
	public AlertDialog.Builder setViewOver(View v) {
		// Unlike setView, this replaces the whole inflated layout, so this builder's title and
		// icon views are no longer part of the dialog.
		super.setView(v);
		message.setVisibility(View.GONE);
		return this;
	}
	public View getView() {
		return view;
	}
	@Override
	public CustomAlertDialogBuilder setTitle(int titleId) {
			// Unlike the CharSequence overload, this leaves the title's visibility unchanged.
			title.setText(titleId);
	
		return this;
	}
	
	@Override
	public CustomAlertDialogBuilder setTitle(CharSequence titleText) {
		if (titleText == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titleText);
		}
		return this;
	}
	@Override
	public CustomAlertDialogBuilder setMessage(int messageId) {
		// Unlike the CharSequence overload, the resource text is set as is, with no HTML parsing
		// and no change of visibility.
		message.setText(messageId);
		return this;
	}
	@Override
	public CustomAlertDialogBuilder setMessage(CharSequence messageText) {
		if (messageText == null) {
			message.setVisibility(View.GONE);
		} else {
			message.setVisibility(View.VISIBLE);
			// The text is taken as a String (a Spanned keeps its characters, not its styles);
			// newlines become <br/> because HTML parsing would otherwise fold them into spaces.
			messageText = messageText.toString().replace("\n", "<br/>");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Legacy mode on newer systems matches the older single-argument call. For
				// example, "a\n<b>b</b>" becomes "a<br/><b>b</b>" and shows as two lines with a
				// bold b.
				message.setText(Html.fromHtml(((String)messageText), Html.FROM_HTML_MODE_LEGACY));
			} else {
				message.setText(Html.fromHtml(((String)messageText)));
			}
		}
		return this;
	}
	@Override
	public CustomAlertDialogBuilder setIcon(int iconId) {
		icon.setImageResource(iconId);
		icon.setVisibility(View.VISIBLE);
		return this;
	}
	@Override
	public CustomAlertDialogBuilder setIcon(Drawable d) {
		icon.setImageDrawable(d);
		icon.setVisibility(View.VISIBLE);
		return this;
	}
}
