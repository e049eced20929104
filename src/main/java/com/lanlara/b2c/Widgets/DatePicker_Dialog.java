/*
 * A modal dialog that lets the user pick either a calendar date or a 24-hour time, depending on
 * the PICKER_TYPE given at construction, and reports each choice through OnDateSetListener.
 * onCreate inflates the layout, shows only the views for the chosen mode, applies ThemePack
 * colours, fonts and padding, and wires the Save, Cancel and Now buttons. The selected date is
 * held in mCalendar, which updateCalendar may replace; the preset hour and minute come from
 * updateTime. show() re-syncs the views from that state each time the dialog opens, so callers
 * should set the date or time before calling show.
 */
package com.lanlara.b2c.Widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePicker_Dialog extends Dialog
{
	/**
	 * Shared formatter for the label under the calendar: two-digit day, two-digit month and
	 * four-digit year joined by dashes.
	 */
	static final SimpleDateFormat mDateFormatterDisplay = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Decides which half of the layout onCreate shows: the calendar with its date label, or the
	 * time picker layout.
	 */
	public enum PICKER_TYPE
	{
		PICK_DATE,
		PICK_TIME
	}

	private ThemePack mThemePack;
	private TextView  mSelectedDateText;

	private CalendarView mCalendarView;
	private TimePicker mTimePicker;
	private Calendar mCalendar;
	private Date mDate;
	private Context mContext;
	/**
	 * Self-reference so the anonymous listeners below can close this dialog.
	 */
	private Dialog mDialog = this;
	private PICKER_TYPE mType;
	private LinearLayout mTimePickerLayout;
	/**
	 * Applied to the time picker in onCreate and again in show(); both stay 0 until updateTime is
	 * called, so an unset picker shows 00:00.
	 */
	private int mPresetHour, mPresetMin;

	/**
	 * Receives every date, time and clear event; it is called without null checks, so a non-null
	 * listener is required.
	 */
	protected OnDateSetListener onDateSetListener;

	public DatePicker_Dialog(Context context, OnDateSetListener listener, ThemePack themePack, PICKER_TYPE type)
	{
		super(context, com.lanlara.b2c.R.style.AppThemeFloating);

		setCancelable(false);
		// Touching outside the dialog closes it; the back key is handled separately by
		// onBackPressed below.
		setCanceledOnTouchOutside(true);

		mThemePack = themePack;
		onDateSetListener = listener;
		mType = type;
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_datepicker);

		mCalendarView = (CalendarView) findViewById(R.id.datePicker);
		mTimePicker = (TimePicker) findViewById(R.id.timePicker);
		mTimePickerLayout = (LinearLayout)findViewById(R.id.timePickerLayout);
		mSelectedDateText = (TextView) findViewById(R.id.txtSelectedDate);
		final TextView txtSave = (TextView) findViewById(R.id.txtSave);
		final TextView txtClear = (TextView) findViewById(R.id.txtCancel);

		// A null type would throw here, so the constructor needs a real PICKER_TYPE.
		switch(mType)
		{
			case PICK_DATE:
			{
				mCalendarView.setVisibility(View.VISIBLE);
				mSelectedDateText.setVisibility(View.VISIBLE);
				mTimePickerLayout.setVisibility(View.GONE);


				// mCalendar may already hold a date from updateCalendar; only when it is absent
				// does the picker start at the current moment.
				if (mCalendar == null)
					mCalendar = Calendar.getInstance();

				if (mCalendarView != null)
					mCalendarView.setDate(mCalendar.getTimeInMillis());

				if (mSelectedDateText != null)
					mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));

				mDate = new Date();

				mSelectedDateText.setBackgroundColor(mThemePack.mThemeColourLight);
				mSelectedDateText.setTextColor(mThemePack.mTextColourLight);
				if (mThemePack.mTypeFace != null)
					mSelectedDateText.setTypeface(mThemePack.mTypeFace);
				mSelectedDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

				mCalendarView.setBackgroundColor(mThemePack.mThemeColour);
				mCalendarView.setSelectedWeekBackgroundColor(mThemePack.mThemeColour);
				mCalendarView.setWeekNumberColor(mThemePack.mTextColourLight);
				mCalendarView.setShowWeekNumber(false);
				mCalendarView.setShownWeekCount(5);
				mCalendarView.setPadding(0, 0, 0, 0);

				// The calendar is a square scaled by the theme, e.g. a scale of 1.5 gives 780 by
				// 780 pixels.
				mCalendarView.setLayoutParams(new LinearLayout.LayoutParams((int) (520 * mThemePack.mScale), (int) (520 * mThemePack.mScale)));

				mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
				{
					@Override
					public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
					{
						// CalendarView can report the already selected day again; this check makes
						// the block run only on a real change. The listener then receives the date
						// at once, the label hides and the calendar is disabled until show()
						// re-enables it.
						if ((mCalendar.get(Calendar.YEAR) != year) || (mCalendar.get(Calendar.MONTH) != month) || (mCalendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth))
						{
							mCalendar.set(Calendar.YEAR, year);
							mCalendar.set(Calendar.MONTH, month);
							mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							if (mCalendarView != null)
								mCalendarView.setDate(mCalendar.getTimeInMillis());

							if (mSelectedDateText != null)
								mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));

							onDateSetListener.onDateSet(mCalendar);
							mSelectedDateText.setVisibility(View.INVISIBLE);
							mCalendarView.setEnabled(false);
						}
					}
				});

				// Cancel button
				txtClear.setBackgroundColor(mThemePack.mThemeColour);
				txtClear.setTypeface(mThemePack.mTypeFace);
				txtClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
				txtClear.setTextColor(mThemePack.mTextColourLight);
				txtClear.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

				// Cancel empties the label, tells the listener to clear its value, then cancel()
				// closes the dialog.
				txtClear.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						mSelectedDateText.setText("");
						onDateSetListener.onDateClear();
						mDialog.cancel();
					}

				});

				// Save button
				txtSave.setBackgroundColor(mThemePack.mThemeColour);
				txtSave.setTypeface(mThemePack.mTypeFace);
				txtSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
				txtSave.setTextColor(mThemePack.mTextColourLight);
				txtSave.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

				txtSave.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Save reports mCalendar again, even if the day-change listener above
						// already reported the same date.
						onDateSetListener.onDateSet(mCalendar);
						mDialog.dismiss();
					}

				});
				break;
			}

			case PICK_TIME:
			{
		        mCalendarView.setVisibility(View.GONE);
		        mSelectedDateText.setVisibility(View.GONE);
		        mTimePickerLayout.setVisibility(View.VISIBLE);

				mTimePickerLayout.setMinimumWidth(mThemePack.mMinViewWidthSmall);
				mTimePickerLayout.setGravity(Gravity.CENTER);
				mTimePicker.setBackgroundColor(mThemePack.mThemeColour);
		        mTimePicker.setIs24HourView(true);
		        mTimePicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// Values come from updateTime; with no call they stay 0.
				mTimePicker.setCurrentHour(mPresetHour);
				mTimePicker.setCurrentMinute(mPresetMin);

		        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
				{
			    	@Override
		    		public void onTimeChanged(TimePicker view, int hour, int minute)
			    	{
			    		// Zero-pads both fields to two digits, e.g. hour 9 and minute 5 become
			    		// "09:05".
			    		mSelectedDateText.setText(((hour < 10) ? ("0"+hour) : hour) + ":" + ((minute < 10) ? ("0"+minute) : minute));
						// The listener receives the picker itself and reads the hour and minute
						// from it.
						onDateSetListener.onDateSet(mTimePicker);
			    	}
		    	});

				// Cancel button
				txtClear.setBackgroundColor(mThemePack.mThemeColour);
				txtClear.setTypeface(mThemePack.mTypeFace);
				txtClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
				txtClear.setTextColor(mThemePack.mTextColourLight);
				txtClear.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

				txtClear.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						mSelectedDateText.setText("");
						onDateSetListener.onDateClear();
						mDialog.cancel();
					}

				});

				// Save button
				txtSave.setBackgroundColor(mThemePack.mThemeColour);
				txtSave.setTypeface(mThemePack.mTypeFace);
				txtSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
				txtSave.setTextColor(mThemePack.mTextColourLight);
				txtSave.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

				txtSave.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onDateSetListener.onDateSet(mTimePicker);
						mDialog.dismiss();
					}

				});
				break;
			}
		}
		
		// The Now button is set up after the switch, so it is styled and wired in both modes.
		final TextView txtNow = (TextView) findViewById(R.id.txtNow);

		txtNow.setBackgroundColor(mThemePack.mThemeColour);
		txtNow.setTypeface(mThemePack.mTypeFace);
		txtNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
		txtNow.setTextColor(mThemePack.mTextColourLight);
		txtNow.setPadding(mThemePack.mElementPadding,
						  mThemePack.mElementPadding,
						  mThemePack.mElementPadding,
						  mThemePack.mElementPadding);

		// For two specific application package names, the three button labels are replaced with
		// French text.
		if ((mContext.getApplicationContext().getPackageName().equals("com.lanlara.b2c.clicsassist")) || (mContext.getApplicationContext().getPackageName().equals("com.lanlara.b2c.ixiassist")))
		{
			txtSave.setText("Enregistrer");
			txtClear.setText("Claire");
			txtNow.setText("Maintenant");
		}

		txtNow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mThemePack.animateButtonView(view);

				mSelectedDateText.setText("");

				// show() always creates mCalendar before the first onCreate, so this branch
				// normally runs in both modes and the listener receives the current date even in
				// time mode.
				if (mCalendar != null)
				{
					// The current time is copied into the existing object rather than replacing
					// it, so a calendar passed in through updateCalendar sees the change.
					mCalendar.setTime(Calendar.getInstance().getTime());
					updateCalendar(mCalendar);
					mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));
					onDateSetListener.onDateSet(mCalendar);
				}
				// mTimePicker is looked up in both modes, so this runs even when the picker is
				// hidden; setHour and setMinute exist only from API 23, and on older devices the
				// picker is left unchanged.
				if (mTimePicker != null)
		        {
				    Date now = new Date();
				    Calendar calendar = GregorianCalendar.getInstance(); //java.util
				    calendar.setTime(now); //java.util.Date

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
						mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
					}
		        }
				// Uses dismiss rather than cancel, unlike the Cancel button.
				mDialog.dismiss();
			}
		});
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		if (bundle == null)
			bundle = new Bundle();

		// Stores the selected calendar under the key "time"; Calendar is Serializable, so it fits
		// in the Bundle.
		bundle.putSerializable("time", getTime());

		return bundle;
	}

	protected Calendar getTime()
	{
		return mCalendar;
	}

	/**
	 * Keeps the given object itself rather than a copy; it takes effect on the next show() or
	 * onCreate.
	 */
	public void updateCalendar(Calendar calendar)
	{
		mCalendar = calendar;
	}
	/**
	 * Only stores the values; the picker is updated on the next show() or onCreate.
	 */
	public void updateTime(int hour, int min)
	{
		mPresetHour = hour;
		mPresetMin = min;
	}
	/**
	 * Dialog.show runs onCreate on the first call, when the view fields are still null, so only
	 * the mCalendar default matters then. On later calls the views exist and are reset: the
	 * animation is cleared, the scale is set back to 1, the calendar is re-enabled and the label
	 * is made visible again.
	 */
	@Override
	public void show()
	{
		if (mCalendar == null)
			mCalendar = Calendar.getInstance();

		if (mCalendarView != null)
		{
			mCalendarView.clearAnimation();
			mCalendarView.setScaleX(1.f);
			mCalendarView.setScaleY(1.f);
			mCalendarView.setEnabled(true);
			mCalendarView.setDate(mCalendar.getTimeInMillis());
		}

		if (mSelectedDateText != null)
		{
			mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));
			mSelectedDateText.setVisibility(View.VISIBLE);
		}

		if (mTimePicker != null)
		{
			mTimePicker.setCurrentHour(mPresetHour);
			mTimePicker.setCurrentMinute(mPresetMin);
		}

		super.show();
	}

	@Override
	public void onBackPressed()
	{
		// The back key always cancels the dialog, even though the constructor set it
		// non-cancelable.
		cancel();
	}

	/**
	 * The Calendar overload is called from date mode and the Now button, the TimePicker overload
	 * from time mode, and onDateClear from Cancel.
	 */
	public interface OnDateSetListener
	{
		void onDateSet(Calendar calendar);
		void onDateSet(TimePicker timePicker);
		void onDateClear();
	}
}
