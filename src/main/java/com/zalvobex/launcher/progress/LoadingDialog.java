/*
 * Shows a modal dialog with a text message and a row of five images, and animates the row by
 * highlighting one image at a time. show() inflates the layout, collects the five image views into
 * an array and starts a background thread. While the running flag is true, that thread sends an
 * empty message to frameHandler, and the handler swaps the drawables on the UI side. dismiss() or
 * a cancel clears running, which ends the thread's loop. show() must run before any frame message
 * is handled, because the handler indexes the array that show() fills.
 */
package com.zalvobex.launcher.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pep.platform.R;

public class LoadingDialog {
	ImageView[] progressImages;
	ImageView progressImage1;
	ImageView progressImage2;
	ImageView progressImage3;
	ImageView progressImage4;
	ImageView progressImage5;
	TextView loadingText;

	int messageId;

	Dialog dialog;
	Context context;
	boolean running;
	/**
	 * Starts at 1, so the first tick highlights index 1 and resets index (1 + 4) % 5 = 4.
	 */
	int currentFrame = 1;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this
	 * object, so the object must be constructed on the UI thread for the view updates to happen
	 * there.
	 */
	Handler frameHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressImages[currentFrame].setImageDrawable(context.getResources().getDrawable(R.drawable.progress_image2));

			// Adding 4 before the modulo keeps the index non-negative: for currentFrame 0 it
			// resets index 4.
			progressImages[(currentFrame + 5 - 1) % 5].setImageDrawable(context.getResources().getDrawable(R.drawable.progress_image1));

			currentFrame++;

			// Wraps the counter into 0 to 4, so after index 4 is highlighted the next tick
			// highlights index 0.
			currentFrame = (currentFrame + 5) % 5;

			super.handleMessage(msg);
		}
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			running = false;
			dialog.dismiss();
			System.out.println("cancel!!!!");
		}
	};

	public LoadingDialog(Context context, int messageId) {
		this.context = context;
		running = true;
		this.messageId = messageId;
		dialog = new Dialog(context, R.style.dialog);
		// With cancelable off, the back key does not cancel the dialog, so the listener runs only
		// if cancel() is called directly.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(cancelListener);
	}

	public void dismiss() {
		running = false;
		dialog.dismiss();
	}

	public void show() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.progressdialog, null);
		dialog.setContentView(layout);
		progressImage1 = (ImageView) dialog.findViewById(R.id.mprogress_imageview1);
		progressImage2 = (ImageView) dialog.findViewById(R.id.mprogress_imageview2);
		progressImage3 = (ImageView) dialog.findViewById(R.id.mprogress_imageview3);
		progressImage4 = (ImageView) dialog.findViewById(R.id.mprogress_imageview4);
		progressImage5 = (ImageView) dialog.findViewById(R.id.mprogress_imageview5);
		
		loadingText = (TextView) layout.findViewById(R.id.loadingtext);
		loadingText.setText(messageId);
		// The array must be built before the thread starts, since the handler reads it on the
		// first tick.
		progressImages = new ImageView[] { progressImage1, progressImage2, progressImage3, progressImage4, progressImage5 };

		// Advances the animation frame every 300 ms until dismissed
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits 200 ms before the first frame, so the first highlight comes about 200
					// ms after show().
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while (running) {
					frameHandler.sendEmptyMessage(0);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				running = true;

			}
		}).start();

		dialog.show();
	}

	public boolean isShowing() {
		if (dialog.isShowing()) {
			return true;
		}
		return false;
	}
}
