/*
 * Each call of dateTimePicKDialog builds a new dialog. It seeds a Calendar from mCurrent, inflates
 * the picker layout, and creates an AlertDialog whose title and callback text both come from
 * format.
 */
package com.bratatix.syhelper.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import com.bratatix.syhelper.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picking dialog. It opens on the given "yyyy-MM-dd" date (today when empty or unreadable),
 * shows the chosen date as its title and, on 确定, hands it back as "yyyy-MM-dd".
 */
public class DateTimePicker {

	private static final String PATTERN = "yyyy-MM-dd";

	private final Activity mActivity;
	private final String mCurrent;

	public DateTimePicker(Activity activity, String current) {
		mActivity = activity;
		mCurrent = current;
	}

	public void dateTimePicKDialog(final OnSetDateCallback callback) {
		Calendar calendar = Calendar.getInstance();
		// A parse failure is only logged and leaves the calendar at now, so a slash-separated date
		// opens on today.
		if (mCurrent != null && mCurrent.length() > 0) {
			try {
				calendar.setTime(new SimpleDateFormat(PATTERN, Locale.getDefault()).parse(mCurrent));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		View view = mActivity.getLayoutInflater().inflate(R.layout.date_time_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_time_datepicker);
		// Days after the current moment cannot be picked.
		datePicker.setMaxDate(System.currentTimeMillis());

		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(format(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)))
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// clearFocus makes the picker commit a value still being typed into its
						// fields before the fields are read.
						datePicker.clearFocus();
						if (callback != null) {
							callback.onCallback(format(datePicker.getYear(), datePicker.getMonth(),
									datePicker.getDayOfMonth()));
						}
					}
				})
				.setNegativeButton("取消", null)
				.create();

		// init runs after create so the change listener can capture the dialog and retitle it on
		// every change.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dialog.setTitle(format(year, monthOfYear, dayOfMonth));
					}
				});
		dialog.show();
	}

	/**
	 * month is 0-based, as in Calendar and DatePicker.
	 */
	private static String format(int year, int month, int day) {
		// Locale.US keeps the digits ASCII whatever the device locale; month 0 and day 7 give
		// "-01-07" after the four-digit year.
		return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
	}

	public interface OnSetDateCallback {
		void onCallback(String date);
	}
}
