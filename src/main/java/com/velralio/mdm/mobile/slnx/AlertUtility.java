package com.velralio.mdm.mobile.slnx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Builds and shows an AlertDialog. The positive button is always shown (OK when no text is given);
 * the negative button only with a text. onNegative also runs when the dialog is cancelled.
 */
public class AlertUtility {

	public AlertUtility(Context context, int title, int message, Integer icon, Integer positiveText, Integer negativeText, OnClickListener onPositive, OnClickListener onNegative) {
		this(context, title, context.getString(message), icon, positiveText, negativeText, onPositive, onNegative);
	}

	public AlertUtility(Context context, int title, String message, Integer icon, Integer positiveText, Integer negativeText, OnClickListener onPositive, final OnClickListener onNegative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (icon != null)
			builder.setIcon(icon);
		builder.setPositiveButton(positiveText != null ? positiveText : android.R.string.ok, onPositive);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, onNegative);
		if (onNegative != null) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onNegative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		}
		builder.show();
	}

	/**
	 * Plays the soft error tone for 150 ms at volume 40 on the notification stream, on its own
	 * generator, which is released once the tone has played.
	 */
	public static void playErrorTone() {
		final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40);
		toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toneGenerator.release();
			}
		}, 150);
	}
}
