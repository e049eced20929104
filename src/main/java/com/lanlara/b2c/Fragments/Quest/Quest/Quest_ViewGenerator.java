/*
 * Builds the Android view for one questionnaire element and keeps that element, its stored answer
 * and its validator in step. generateElementView picks a control from the element's type and fills
 * it from database list items or the stored value. It registers the input view back on the element
 * through setElementView and reports later user edits to element.mValidator, an Element_Validator,
 * keyed by element ID. When fullCoverage is true the controls are built read-only, and for most
 * types no change listeners are attached. Labels come from generateQuestLabel, and a recognised
 * media option wraps the element together with a media counter. Dates are shown as dd-MM-yyyy but
 * stored and reported as yyyyMMdd.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_ElementManager;
import com.lanlara.b2c.Media.Activity_MediaBrowser;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.DatePicker_Dialog;
import com.lanlara.b2c.Widgets.RadioList.RadioList;
import com.lanlara.b2c.Widgets.Signature.SignatureView;
import com.lanlara.b2c.Widgets.Signature.Signature_Dialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds only static helpers and three shared formatters, so every generated element reads and
 * writes dates and times through the same formatter instances.
 */
public class Quest_ViewGenerator
{
	/**
	 * Used for the visible date text and to parse that text back when the calendar icon is tapped,
	 * so both uses must keep this exact pattern.
	 */
	final static SimpleDateFormat mDateFormatterDisplay = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Stored and reported date form; an element's saved value must match yyyyMMdd for the DATE
	 * prefill to parse.
	 */
	final static SimpleDateFormat mDateFormatterSave = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Only parses the visible time back into hours and minutes; the TIME case builds its own HH:mm
	 * text rather than formatting with this.
	 */
	final static SimpleDateFormat mTimeFormatterDisplay = new SimpleDateFormat("HH:mm");

	
	/**
	 * Returns either the element's own vertical container or, when a media option is set, a
	 * horizontal wrapper holding that container plus the media counter, so callers cannot assume
	 * the returned view's type or children. dbConnector must be usable for the list and media
	 * queries made during the call.
	 */
	static public View generateElementView(final Context context, final Quest_ElementManager element, final ThemePack themePack, final Db_Connector dbConnector, final String quest_ref, final boolean fullCoverage)
	{
		LinearLayout v_element = new LinearLayout(context);

		v_element.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams p_element = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Left, right and bottom margins only, so stacked elements are spaced by the bottom margin
		// of the one above.
		p_element.setMargins(themePack.mElementMargin, 0, themePack.mElementMargin, themePack.mElementMargin);
		v_element.setLayoutParams(p_element);

		// Upper-casing makes the type match case-insensitive, so "CheckBox" and "CHECKBOX" take
		// the same branch; a null type throws NullPointerException here.
		switch (element.getElementType().toUpperCase())
		{
			case "RADIOBUTTONLIST":
				RadioList v_Radio = new RadioList(context, element.mValidator);
				v_Radio.initialize(themePack);
				v_Radio.setOrientation(LinearLayout.VERTICAL);
				
				// The stored value is the selected item's key, kept aside and applied only after
				// every button exists.
				String selected = null;
				if (element.getValues() != null)
					selected = element.getValues();

				// Each cursor row becomes one button in cursor order, using the item_key column as
				// the stored value and item_name as the visible text.
				Cursor c_items = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), quest_ref);

				if (c_items.moveToFirst())
				{
					do
					{
						String key = c_items.getString(c_items.getColumnIndex("item_key"));
						String name = c_items.getString(c_items.getColumnIndex("item_name"));

						v_Radio.addButton(key, name ,fullCoverage);
					}
					while (c_items.moveToNext());
				}

				// Tags in this method always hold the element ID as an Integer, and listeners cast
				// them back with (Integer) to report changes.
				v_Radio.setTag(element.getID());

				// Safe to close here because each key and name was copied out as a String inside
				// the loop.
				c_items.close();

				v_element.addView(generateQuestLabel(context, element, themePack));
				v_element.addView(v_Radio);

				// Registered before the stored selection is applied, so anything the element
				// manager does with its view already sees the finished button list.
				element.setElementView(v_Radio);

				if (selected != null)
					v_Radio.selected(selected, false);
				break;

			// A single checkbox stores "1" when ticked and "0" when not.
			case "CHECKBOX":
				LinearLayout l_CheckBox = new LinearLayout(context);
				l_CheckBox.setOrientation(LinearLayout.HORIZONTAL);
				if (fullCoverage)
					l_CheckBox.setBackgroundColor(themePack.mThemeColourVLight);
				else
					l_CheckBox.setBackgroundColor(themePack.mBackgroundWhite);

				l_CheckBox.setGravity(Gravity.CENTER_VERTICAL);

				TextView v_CheckboxLabel = new TextView(context);
				v_CheckboxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				v_CheckboxLabel.setPadding(0, 0, themePack.mElementPadding, 0);
				v_CheckboxLabel.setTypeface(themePack.mTypeFace);
				v_CheckboxLabel.setTextColor(themePack.mTextColour);
				v_CheckboxLabel.setMaxWidth(themePack.mMaxViewWidth);
				v_CheckboxLabel.setText(element.getTitle());

				final CheckBox v_Checkbox = new CheckBox(context);
				element.setElementView(v_Checkbox);

				v_Checkbox.setTypeface(themePack.mTypeFace);
				v_Checkbox.setLayoutParams(new LinearLayout.LayoutParams(themePack.mIconSize, themePack.mIconSize));
				// A transparent button drawable hides the platform tick box, so the selector
				// background, sized to an mIconSize square, is the only visible checkbox.
				v_Checkbox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
				v_Checkbox.setBackground(context.getResources().getDrawable(R.drawable.checkbox_selector));

				// Read-only mode disables the box so it shows the stored state without accepting
				// taps.
				if (fullCoverage)
					v_Checkbox.setEnabled(false);
				else
					v_Checkbox.setEnabled(true);

				// Only the exact string "1" ticks the box; null, "0", "true" or any other value
				// leave it unticked.
				if ((element.getValues() != null) && (element.getValues().equals("1")))
				{
					v_Checkbox.setChecked(true);
				}

				v_element.addView(generateQuestLabel(context, element, themePack));
				l_CheckBox.addView(v_Checkbox);
				v_element.addView(l_CheckBox);

				// Ticking is set above before this listener is attached, so restoring the stored
				// value does not report a change; the listener reports only later user toggles.
				if (!fullCoverage)
				{
					if (element.mValidator != null)
					{
						v_Checkbox.setTag(element.getID());
						v_Checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								if (isChecked)
									element.mValidator.elementValueChanged(((Integer) v_Checkbox.getTag()).intValue(), "1");
								else
									element.mValidator.elementValueChanged(((Integer) v_Checkbox.getTag()).intValue(), "0");
							}
						});
					}
				}

				if (!fullCoverage)
				{
					v_CheckboxLabel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							v_Checkbox.setChecked(!v_Checkbox.isChecked());
						}
					});
				}
				break;

			// Multi-select list: each group item gets its own box, and the stored value lists the
			// keys of the ticked items.
			case "CHECKBOXLIST":
				CheckBoxList v_MultiCheck = new CheckBoxList(context, element.mValidator);
				v_MultiCheck.setOrientation(LinearLayout.VERTICAL);

				element.setElementView(v_MultiCheck);
				Cursor c_extra_multi_items = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), quest_ref);

				// With a stored value of "a,c", split gives ["a","c"] and the rows keyed a and c
				// start ticked. Split does not trim, so "a, c" yields " c", which matches no key.
				String checkbox_multi_values_string = element.getValues();
				String[] checkbox_multi_values_array = null;

				// Stored values are a comma separated list of selected item keys
				if (checkbox_multi_values_string != null)
					checkbox_multi_values_array = checkbox_multi_values_string.split(",");

				if (c_extra_multi_items.moveToFirst())
				{
					do
					{
						LinearLayout l_CheckBoxCustom = new LinearLayout(context);
						LinearLayout.LayoutParams p_CheckBoxCustom = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						// Shifting right by one halves the margin, so an mElementMargin of 10
						// gives a top gap of 5.
						p_CheckBoxCustom.setMargins(0, themePack.mElementMargin >> 1, themePack.mElementMargin, themePack.mElementMargin);
						p_CheckBoxCustom.gravity = Gravity.CENTER_VERTICAL;
						l_CheckBoxCustom.setLayoutParams(p_CheckBoxCustom);

						l_CheckBoxCustom.setOrientation(LinearLayout.HORIZONTAL);
						if (fullCoverage)
							l_CheckBoxCustom.setBackgroundColor(themePack.mThemeColourVLight);
						else
							l_CheckBoxCustom.setBackgroundColor(themePack.mBackgroundWhite);

						l_CheckBoxCustom.setGravity(Gravity.CENTER_VERTICAL);

						TextView v_CheckBoxLabelCustom = new TextView(context);
						v_CheckBoxLabelCustom.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
						v_CheckBoxLabelCustom.setPadding(themePack.mElementPadding, 0, themePack.mElementPadding, 0);

						// Unlike the other branches, the typeface is set only when the theme
						// supplies one.
						if (themePack.mTypeFace != null)
							v_CheckBoxLabelCustom.setTypeface(themePack.mTypeFace);

						v_CheckBoxLabelCustom.setTextColor(themePack.mTextColour);
						v_CheckBoxLabelCustom.setText(c_extra_multi_items.getString(c_extra_multi_items.getColumnIndex("item_name")));

						CheckBox v_CheckBoxCustom = new CheckBox(context);
						String item_key = c_extra_multi_items.getString(c_extra_multi_items.getColumnIndex("item_key"));

						// Stops at the first stored key equal to this row's key; repeated keys in
						// the stored value change nothing.
						if (checkbox_multi_values_array != null)
						{
							for (String selected_value : checkbox_multi_values_array)
							{
								if (selected_value != null)
								{
									if (selected_value.equals(item_key))
									{
										v_CheckBoxCustom.setChecked(true);
										break;
									}
								}
							}
						}

						v_CheckBoxCustom.setLayoutParams(new LinearLayout.LayoutParams(themePack.mIconSize, themePack.mIconSize));
						v_CheckBoxCustom.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
						v_CheckBoxCustom.setBackground(context.getResources().getDrawable(R.drawable.checkbox_selector));

						// In read-only mode every box is disabled, keeping the restored ticks
						// visible but fixed.
						if (fullCoverage)
							v_CheckBoxCustom.setEnabled(false);
						else
							v_CheckBoxCustom.setEnabled(true);

						l_CheckBoxCustom.addView(v_CheckBoxCustom);
						l_CheckBoxCustom.addView(v_CheckBoxLabelCustom);

						// Registers the row with the list under its item key, so the list can tie
						// each box to its key.
						v_MultiCheck.addViewWithKey(l_CheckBoxCustom, item_key);
					}
					while (c_extra_multi_items.moveToNext());
				}

				// Closed once all rows are built, because every name and key has already been read
				// into views or local strings.
				c_extra_multi_items.close();
				v_element.addView(generateQuestLabel(context, element, themePack));
				v_MultiCheck.setTag(element.getID());
				v_element.addView(v_MultiCheck);
				break;

			// Single-line free-text entry, prefilled from the stored value or the element's
			// default.
			case "TEXTBOX":
				EditText et_entry = new EditText(context);
				if (fullCoverage)
					et_entry.setBackgroundColor(themePack.mThemeColourVLight);
				else
					et_entry.setBackgroundColor(themePack.mThemeColourLight);

				et_entry.setTextColor(themePack.mTextColour);
				et_entry.setTypeface(themePack.mTypeFace);
				et_entry.setMinimumWidth(themePack.mMinViewWidth);
				et_entry.setMaxWidth(themePack.mMaxViewWidth);
				et_entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				// Stops the keyboard from opening its full-screen extracted editor, so the themed
				// field stays in view while typing.
				et_entry.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				// Both a null format and the literal string "null" fall back to plain text here.
				if ((element.getFormatType() != null) && (!element.getFormatType().equals("null")))
				{
					int input_code = Quest_ViewGenerator.convertElementFormatTypeToInputType(element.getFormatType());
					et_entry.setInputType(input_code);
				}
				else
				{
					et_entry.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				et_entry.setSingleLine(true);
				et_entry.setEnabled(fullCoverage ? false : true);

				// A stored value, even an empty string, takes priority; the default is used only
				// when nothing is stored.
				if (element.getValues() != null)
				{
					et_entry.setText(element.getValues());
				}
				else if (element.getDefaultValue() != null)
				{
					et_entry.setText(element.getDefaultValue());
				}

				et_entry.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				element.setElementView(et_entry);

				v_element.addView(generateQuestLabel(context, element, themePack));
				v_element.addView(et_entry);

				// The watcher is attached after setText, so the prefill does not report a change;
				// each later edit reports the whole current text.
				if ((!fullCoverage) && (element.mValidator != null))
				{
					et_entry.setTag(element.getID());
					
					et_entry.addTextChangedListener(new TextWatcher()
					{
						public void afterTextChanged(Editable s)
						{
							element.mValidator.elementValueChanged(((Integer) et_entry.getTag()).intValue(), s.toString());
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{	
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{	
						}
					});
				}
				break;

			// Multi-line twin of TEXTBOX, built the same way apart from the single-line setting
			// and the format check.
			case "TEXTAREA":
				EditText et_textar = new EditText(context);
				if (fullCoverage)
					et_textar.setBackgroundColor(themePack.mThemeColourVLight);
				else
					et_textar.setBackgroundColor(themePack.mThemeColourLight);

				et_textar.setTextColor(themePack.mTextColour);
				et_textar.setTypeface(themePack.mTypeFace);
				et_textar.setMinimumWidth(themePack.mMinViewWidth);
				et_textar.setMaxWidth(themePack.mMaxViewWidth);
				et_textar.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				et_textar.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				// Only a real null is checked here; the string "null" goes to
				// convertElementFormatTypeToInputType, whose default case also yields plain text.
				if (element.getFormatType() != null)
				{
					int input_code = Quest_ViewGenerator.convertElementFormatTypeToInputType(element.getFormatType());
					et_textar.setInputType(input_code);
				}
				else
				{
					et_textar.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				et_textar.setSingleLine(false);
				et_textar.setEnabled(fullCoverage ? false : true);

				if (element.getValues() != null)
				{
					et_textar.setText(element.getValues());
				}
				else if (element.getDefaultValue() != null)
				{
					et_textar.setText(element.getDefaultValue());
				}

				et_textar.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);

				element.setElementView(et_textar);

				v_element.addView(generateQuestLabel(context, element, themePack));
				v_element.addView(et_textar);

				if ((!fullCoverage) && (element.mValidator != null))
				{
					et_textar.setTag(element.getID());

					et_textar.addTextChangedListener(new TextWatcher()
					{
						public void afterTextChanged(Editable s)
						{
							element.mValidator.elementValueChanged(((Integer) et_textar.getTag()).intValue(), s.toString());
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{	
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{	
						}
					});
				}
				break;

			// Drop-down built from the element's list group, with a placeholder row in front so
			// that no choice can be shown.
			case "DROPDOWNLIST":
				final Spinner v_Spinner = new Spinner(context);

				element.setElementView(v_Spinner);

				Cursor c_spinner_items = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), quest_ref);

				// The placeholder row has _id -1, the text "-" and an empty key. MergeCursor puts
				// it before the database rows, so rows keyed k1 and k2 land at spinner positions 1
				// and 2, with position 0 meaning no choice.
				MatrixCursor extras = new MatrixCursor(new String[] { "_id", "item_name", "item_key" });
				extras.addRow(new Object[] { -1, "-", "" });

				Cursor[] cursors = { extras, c_spinner_items };
				Cursor extendedCursor = new MergeCursor(cursors);

				// The merged cursor is not closed in this method, because the adapter and the
				// stored-value lookup below both read from it.
				DropdownCursorAdaptor spinnerCursorAdapter = new DropdownCursorAdaptor(context, extendedCursor, themePack);

				v_Spinner.setPopupBackgroundDrawable(new ColorDrawable(0xEEFFFFFF));
				v_Spinner.setGravity(Gravity.LEFT);
				v_Spinner.setAdapter(spinnerCursorAdapter);
				if (fullCoverage)
					v_Spinner.setBackgroundColor(themePack.mThemeColourVLight);
				else
					v_Spinner.setBackgroundColor(themePack.mBackgroundWhite);

				v_Spinner.setSelection(-1, false);
				v_Spinner.setTag(element.getID());
				v_Spinner.setEnabled(fullCoverage ? false  : true);

				if (!fullCoverage)
				{
					// Because this listener is attached before the stored value is selected
					// further down, the restored selection can also reach the validator. Selecting
					// the placeholder reports its empty key.
					v_Spinner.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							if (element.mValidator != null)
							{
								// The adapter's selected item is cast to Cursor, which here is
								// positioned on the chosen row, so item_key is read from that row.
								Cursor cursor = (Cursor) v_Spinner.getSelectedItem();
								String value_selected = cursor.getString(cursor.getColumnIndex("item_key"));
								element.mValidator.elementValueChanged(((Integer) v_Spinner.getTag()).intValue(), value_selected);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
				}

				v_Spinner.setPadding(0, 0, 0, 0);

				// Starts as an empty string, so with no stored value the selection search below is
				// skipped and the spinner stays where it is.
				String selected_dropdown = "";

				if (element.getValues() != null)
					selected_dropdown = element.getValues();

				v_element.addView(generateQuestLabel(context, element, themePack));
				LinearLayout l_dropdown_custom = new LinearLayout(context);
				l_dropdown_custom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				l_dropdown_custom.setOrientation(LinearLayout.HORIZONTAL);
				l_dropdown_custom.addView(v_Spinner);

				// Editable mode adds a "V" button beside the spinner that opens it and plays the
				// theme's press animation.
				if (!fullCoverage)
				{
					TextView v_spinnerLabel = new TextView(context);
					v_spinnerLabel.setBackgroundColor(themePack.mThemeColourDark);
					v_spinnerLabel.setTextColor(themePack.mTextColourLight);
					v_spinnerLabel.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);
					v_spinnerLabel.setTypeface(themePack.mTypeFace, Typeface.BOLD);
					v_spinnerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
					v_spinnerLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					v_spinnerLabel.setText("V");
					// Turns off the click sound on this label; the spinner's own performClick
					// still runs when the label is tapped.
					v_spinnerLabel.setSoundEffectsEnabled(false);

					final LinearLayout.LayoutParams p_spinnerDropLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					p_spinnerDropLabel.setMargins(themePack.mElementMargin, 0, 0, 0);
					v_spinnerLabel.setLayoutParams(p_spinnerDropLabel);

					v_spinnerLabel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens the drop-down as if the spinner itself had been tapped, then
							// animates the label from the theme's from-values to its to-values.
							v_Spinner.performClick();

							v.setAlpha(themePack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(themePack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(themePack.mAnim_Buttons.mScaleFrom);
							v.animate().scaleX(themePack.mAnim_Buttons.mScaleTo).scaleXBy(themePack.mAnim_Buttons.mScaleAmount).scaleY(themePack.mAnim_Buttons.mScaleTo)
									.scaleYBy(themePack.mAnim_Buttons.mScaleAmount).alpha(themePack.mAnim_Buttons.mAlphaTo)
									.alphaBy(themePack.mAnim_Buttons.mAlphaAmount).setDuration(themePack.mAnim_Buttons.mDuration)
									.setStartDelay(themePack.mAnim_Buttons.mStartOffset).setInterpolator(themePack.mAnim_Buttons.mInterpolator).start();
						}
					});

					l_dropdown_custom.addView(v_spinnerLabel);
				}

				l_dropdown_custom.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				v_element.addView(l_dropdown_custom);

				// Select the stored value once the list is built
				if ((selected_dropdown != null) && (selected_dropdown.length() > 0))
				{
					if (extendedCursor.moveToFirst())
					{
						do
						{
							String dropdown_key = extendedCursor.getString(extendedCursor.getColumnIndex("item_key"));
							if ((dropdown_key != null) && (dropdown_key.length() > 0) && (dropdown_key.equals(selected_dropdown)))
							{
								v_Spinner.setSelection(extendedCursor.getPosition());
								break;
							}
						}
						while (extendedCursor.moveToNext());
					}
				}
				break;

			// Date entry uses two text views: vSelectedDate shows dd-MM-yyyy to the user, and
			// vSelectedDateStore, never added to the layout, holds yyyyMMdd as the element's
			// value.
			case "DATE":
				LinearLayout l_datePicker_Inner = new LinearLayout(context);
				l_datePicker_Inner.setOrientation(LinearLayout.VERTICAL);
				l_datePicker_Inner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				l_datePicker_Inner.setGravity(Gravity.BOTTOM);

				final TextView vSelectedDate = new TextView(context);
				if (fullCoverage)
					vSelectedDate.setBackgroundColor(themePack.mThemeColourVLight);
				else
					vSelectedDate.setBackgroundColor(themePack.mThemeColourLight);

				vSelectedDate.setTextColor(themePack.mTextColour);
				vSelectedDate.setTypeface(themePack.mTypeFace);
				vSelectedDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				vSelectedDate.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				vSelectedDate.setMinimumWidth(themePack.mMinViewWidthTiny);
				vSelectedDate.setTag(element.getID());

				// Carries the same element ID tag as the visible view, but it is the store view
				// that is registered with the element below.
				final TextView vSelectedDateStore = new TextView(context);
				vSelectedDateStore.setTag(element.getID());

				// Picking a date rewrites both views from one Calendar, so display and store
				// always describe the same day, and reports the yyyyMMdd text. Clearing empties
				// both and reports an empty string.
				final DatePicker_Dialog dialog_date = new DatePicker_Dialog(context, new DatePicker_Dialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(Calendar alteredDate)
					{
						// Drops to half opacity and animates back over 680 ms so the user sees the
						// value change.
						vSelectedDate.setAlpha(0.5f);
						vSelectedDate.animate().setDuration(680).alpha(1f).alphaBy(0.5f).setInterpolator(new DecelerateInterpolator()).start();

						vSelectedDate.setText(mDateFormatterDisplay.format(alteredDate.getTime()));
						vSelectedDateStore.setText(mDateFormatterSave.format(alteredDate.getTime()));

						if (element.mValidator != null)
							element.mValidator.elementValueChanged(((Integer) vSelectedDate.getTag()).intValue(), vSelectedDateStore.getText().toString());
					}

					@Override
					public void onDateSet(TimePicker timeAltered)
					{	
					}
					
					@Override
					public void onDateClear()
					{
						vSelectedDate.setAlpha(0.5f);
						vSelectedDate.animate().setDuration(680).alpha(1f).alphaBy(0.5f).setInterpolator(new DecelerateInterpolator()).start();

						vSelectedDate.setText("");
						vSelectedDateStore.setText("");

						if (element.mValidator != null)
							element.mValidator.elementValueChanged(((Integer) vSelectedDate.getTag()).intValue(), vSelectedDateStore.getText().toString());
					}	
				}, themePack, DatePicker_Dialog.PICKER_TYPE.PICK_DATE);

				// Without this block a read-only date has no icon and no click handlers, so the
				// picker can never open.
				if (!fullCoverage)
				{
					ImageView ib_show = new ImageView(context);
					ib_show.setImageResource(R.drawable.calendar_white);
					ib_show.setBackgroundColor(themePack.mThemeColourDark);

					LinearLayout.LayoutParams datePickerButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					datePickerButtonLayoutParams.setMargins(themePack.mElementMargin, 0, 0, 0);

					ib_show.setLayoutParams(datePickerButtonLayoutParams);
					ib_show.setPadding(themePack.mElementMargin, themePack.mElementPaddingSmall, themePack.mElementMargin, themePack.mElementPaddingSmall);
					ib_show.setAdjustViewBounds(true);

					l_datePicker_Inner.addView(ib_show);
					// Tapping the date text shows the dialog with whatever calendar it already
					// holds; only the icon below resyncs it from the visible text first.
					vSelectedDate.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog_date.show();
						}
					});

					ib_show.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							v.setAlpha(themePack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(themePack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(themePack.mAnim_Buttons.mScaleFrom);
							v.animate().scaleX(themePack.mAnim_Buttons.mScaleTo).scaleXBy(themePack.mAnim_Buttons.mScaleAmount).scaleY(themePack.mAnim_Buttons.mScaleTo)
									.scaleYBy(themePack.mAnim_Buttons.mScaleAmount).alpha(themePack.mAnim_Buttons.mAlphaTo)
									.alphaBy(themePack.mAnim_Buttons.mAlphaAmount).setDuration(themePack.mAnim_Buttons.mDuration)
									.setStartDelay(themePack.mAnim_Buttons.mStartOffset).setInterpolator(themePack.mAnim_Buttons.mInterpolator).start();

							// Reparses the visible text with the display pattern so the dialog
							// opens on the shown day. If parsing fails the error is printed and
							// the dialog keeps its previous calendar; empty text opens on today.
							if (vSelectedDate.length() > 0)
							{
								Date d_current = null;
								try
								{
									d_current = mDateFormatterDisplay.parse(vSelectedDate.getText().toString());
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}

								if (d_current != null)
								{
									Calendar c_current = Calendar.getInstance();
									c_current.setTime(d_current);

									dialog_date.updateCalendar(c_current);
								}
							}
							else
							{
								Calendar currentDate = Calendar.getInstance();
								dialog_date.updateCalendar(currentDate);
							}

							dialog_date.show();
						}
					});
				}

				// Prefills from the stored yyyyMMdd value. An unparseable value is printed and
				// leaves both views empty. SimpleDateFormat is lenient by default, so an
				// out-of-range month such as 13 rolls into the next year instead of failing.
				String selected_date_string = element.getValues();
				Calendar alteredDate = null;

				Date selectedDate = null;

				if (selected_date_string != null)
				{
					try
					{
						selectedDate = mDateFormatterSave.parse(selected_date_string);
						alteredDate = Calendar.getInstance();
						alteredDate.setTime(selectedDate);

						System.out.println(selectedDate);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}

				if ((selectedDate != null) && (alteredDate != null))
				{
					// The dialog calendar and both text views are set from the same parsed
					// Calendar, keeping all three in agreement on first display.
					dialog_date.updateCalendar(alteredDate);
					vSelectedDate.setText(mDateFormatterDisplay.format(alteredDate.getTime()));
					vSelectedDateStore.setText(mDateFormatterSave.format(alteredDate.getTime()));
				}

				// The element gets the hidden store view, so anything reading the element's view
				// text receives yyyyMMdd rather than the displayed form.
				element.setElementView(vSelectedDateStore);

				LinearLayout l_date_outer = new LinearLayout(context);
				l_date_outer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				l_date_outer.setOrientation(LinearLayout.HORIZONTAL);
				l_date_outer.addView(vSelectedDate);
				l_date_outer.addView(l_datePicker_Inner);

				v_element.addView(generateQuestLabel(context, element, themePack));
				v_element.addView(l_date_outer);
				break;

			// Time entry keeps one text view for both display and storage, because the shown HH:mm
			// text is also the stored value.
			case "TIME":
				LinearLayout l_timePicker_Inner = new LinearLayout(context);
				l_timePicker_Inner.setOrientation(LinearLayout.VERTICAL);
				l_timePicker_Inner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				l_timePicker_Inner.setGravity(Gravity.BOTTOM);

				final TextView vTime = new TextView(context);
				if (fullCoverage)
					vTime.setBackgroundColor(themePack.mThemeColourVLight);
				else
					vTime.setBackgroundColor(themePack.mThemeColourLight);

				vTime.setTextColor(themePack.mTextColour);
				vTime.setTypeface(themePack.mTypeFace);
				vTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				vTime.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				vTime.setMinimumWidth(themePack.mMinViewWidthTiny);
				vTime.setTag(element.getID());

				final DatePicker_Dialog dialog_time = new DatePicker_Dialog(context, new DatePicker_Dialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(TimePicker timeAltered)
					{
						vTime.setAlpha(0.5f);
						vTime.animate().setDuration(680).alpha(1f).alphaBy(0.5f).setInterpolator(new DecelerateInterpolator()).start();

						// Zero-pads hour and minute, so 9 and 5 become "09:05" while 14 and 30
						// stay "14:30"; the leading empty string makes the whole expression string
						// concatenation.
						String time = "" + ((timeAltered.getCurrentHour() < 10) ? ("0" + timeAltered.getCurrentHour()) : timeAltered.getCurrentHour()) + ":"
								+ ((timeAltered.getCurrentMinute() < 10) ? ("0" + timeAltered.getCurrentMinute()) : timeAltered.getCurrentMinute());

						vTime.setText(time);

						if (element.mValidator != null)
							element.mValidator.elementValueChanged(((Integer) vTime.getTag()).intValue(), time);
					}

					@Override
					public void onDateSet(Calendar specifiedDate)
					{	
					}
					@Override
					public void onDateClear()
					{
						// Clearing empties the shown time and reports an empty string, matching
						// the DATE clear path.
						vTime.setAlpha(0.5f);
						vTime.animate().setDuration(680).alpha(1f).alphaBy(0.5f).setInterpolator(new DecelerateInterpolator()).start();

						vTime.setText("");

						if (element.mValidator != null)
							element.mValidator.elementValueChanged(((Integer) vTime.getTag()).intValue(), "");
					}	
				}, themePack, DatePicker_Dialog.PICKER_TYPE.PICK_TIME);

				if (!fullCoverage)
				{
					ImageView iv_show = new ImageView(context);
					iv_show.setImageResource(R.drawable.calendar_white);
					iv_show.setBackgroundColor(themePack.mThemeColourDark);

					LinearLayout.LayoutParams timePickerButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					timePickerButtonLayoutParams.setMargins(themePack.mElementMargin, 0, 0, 0);

					iv_show.setLayoutParams(timePickerButtonLayoutParams);
					iv_show.setPadding(themePack.mElementMargin, themePack.mElementPaddingSmall, themePack.mElementMargin, themePack.mElementPaddingSmall);
					iv_show.setAdjustViewBounds(true);

					l_timePicker_Inner.addView(iv_show);
					vTime.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog_time.show();
						}
					});

					iv_show.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							v.setAlpha(themePack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(themePack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(themePack.mAnim_Buttons.mScaleFrom);
							v.animate().scaleX(themePack.mAnim_Buttons.mScaleTo).scaleXBy(themePack.mAnim_Buttons.mScaleAmount).scaleY(themePack.mAnim_Buttons.mScaleTo)
									.scaleYBy(themePack.mAnim_Buttons.mScaleAmount).alpha(themePack.mAnim_Buttons.mAlphaTo)
									.alphaBy(themePack.mAnim_Buttons.mAlphaAmount).setDuration(themePack.mAnim_Buttons.mDuration)
									.setStartDelay(themePack.mAnim_Buttons.mStartOffset).setInterpolator(themePack.mAnim_Buttons.mInterpolator).start();

							// Reparses the shown HH:mm text so the picker opens on the current
							// value; a parse failure is printed and the dialog keeps its previous
							// time, and empty text opens on the present moment.
							if (vTime.length() > 0)
							{
								Date d_current = null;
								try
								{
									d_current = mTimeFormatterDisplay.parse(vTime.getText().toString());
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}

								if (d_current != null)
								{
									dialog_time.updateTime(d_current.getHours(), d_current.getMinutes());
								}
							}
							else
							{
								Calendar currentDate = Calendar.getInstance();
								dialog_time.updateCalendar(currentDate);
							}

							dialog_time.show();
						}
					});
				}

				// The stored value is shown exactly as saved, with no parsing or reformatting, so
				// it should already be in HH:mm form.
				if (element.getValues() != null)
				{
					vTime.setText(element.getValues());
				}

				element.setElementView(vTime);

				LinearLayout l_time_outer = new LinearLayout(context);
				l_time_outer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				l_time_outer.setOrientation(LinearLayout.HORIZONTAL);
				l_time_outer.addView(vTime);
				l_time_outer.addView(l_timePicker_Inner);

				v_element.addView(generateQuestLabel(context, element, themePack));
				v_element.addView(l_time_outer);
				break;

			// A media element has only a label here; its attachments come from the media option
			// wrapper further down.
			case "MEDIA":
				v_element.addView(generateQuestLabel(context, element, themePack));

				Cursor c_mediaCheck = dbConnector.getMediaForElement(element.getID());
				// When media rows already exist, the row count is reported through the int
				// overload. The String report at the end of the method happens after this one.
				if (c_mediaCheck.moveToFirst())
				{
					// Media has already been taken for this element
					if (element.mValidator != null)
					{
						element.mValidator.elementValueChanged(element.getID(), c_mediaCheck.getCount());
					}
				}
				c_mediaCheck.close();

				break;

			// The signature view is registered as the element's view and prefilled from the first
			// stored media row's media_filename.
			case "SIGNATURE":
				v_element.addView(generateQuestLabel(context, element, themePack));

				final SignatureView mSignatureView = new SignatureView(context, themePack);
				mSignatureView.setTag(element.getID());
				// A disabled view does not deliver clicks, so in read-only mode the signature
				// dialog below never opens.
				mSignatureView.setEnabled(fullCoverage ? false : true);

				element.setElementView(mSignatureView);

				Cursor cm = dbConnector.getMediaForElement(element.getID());
				if (cm.moveToFirst())
				{
					// Prefill it with the stored signature file
					mSignatureView.complete(cm.getString(cm.getColumnIndex("media_filename")));
				}

				cm.close();

				mSignatureView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The dialog is given the element ID and the ID from the view's tag, which
						// are the same value, plus the database connector for saving.
						new Signature_Dialog(context, themePack, element.getID(), ((Integer) view.getTag()).intValue(), dbConnector,
								new Signature_Dialog.Signature_Callback()
								{
									@Override
									public void signatureComplete(String filename)
									{
										// Hides the view, loads the new file, then fades it in
										// over 1000 ms after a 500 ms delay.
										mSignatureView.setAlpha(0f);
										
										mSignatureView.complete(filename);
										
										mSignatureView.animate().setDuration(1000).setStartDelay(500).alpha(1F).alphaBy(1F)
												.setInterpolator(new DecelerateInterpolator()).start();
									}

									@Override
									public void signatureCleared()
									{
									}
								}).show();
					}
				});

				v_element.addView(mSignatureView);
				break;

			// An unrecognised type leaves the container empty, without even a label, yet it still
			// goes through the media option and validator steps below.
			default:
				break;
		}

		// Check whether we've got any of the supported extra feature types being enabled
		if ((element.getMediaOptions() != null) && (element.getMediaOptions().length() > 0))
		{
			String mediaOption = element.getMediaOptions().toLowerCase();

			if ((mediaOption.equals("video")) || (mediaOption.equals("image")) || (mediaOption.equals("all")))
			{
				LinearLayout mOuterLayout = new LinearLayout(context);
				mOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mOuterLayout.setOrientation(LinearLayout.HORIZONTAL);
				mOuterLayout.setGravity(Gravity.BOTTOM);

				LinearLayout mInnerLayout = new LinearLayout(context);
				mInnerLayout.setOrientation(LinearLayout.VERTICAL);
				mInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mInnerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				mInnerLayout.setPadding(0, 0, 0, themePack.mElementMargin);

				ImageView iv_imageTaker = new ImageView(context);
				iv_imageTaker.setImageResource(R.drawable.icon_mediaoptions);
				// The icon is 60 units times the theme scale, so a scale of 2 gives a 120 by 120
				// pixel icon.
				iv_imageTaker.setLayoutParams(new LayoutParams((int) (60f * themePack.mScale), (int) (60f * themePack.mScale)));
				mInnerLayout.addView(iv_imageTaker);

				iv_imageTaker.setTag(element.getID());

				final TextView nCaption = new TextView(context);
				nCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
				nCaption.setTypeface(themePack.mTypeFace);
				nCaption.setTextColor(themePack.mTextColour);
				nCaption.setGravity(Gravity.CENTER);

				iv_imageTaker.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						view.setAlpha(themePack.mAnim_Buttons.mAlphaFrom);
						view.setScaleX(themePack.mAnim_Buttons.mScaleFrom);
						view.setScaleY(themePack.mAnim_Buttons.mScaleFrom);
						view.animate().scaleX(themePack.mAnim_Buttons.mScaleTo).scaleXBy(themePack.mAnim_Buttons.mScaleAmount).scaleY(themePack.mAnim_Buttons.mScaleTo)
								.scaleYBy(themePack.mAnim_Buttons.mScaleAmount).alpha(themePack.mAnim_Buttons.mAlphaTo)
								.alphaBy(themePack.mAnim_Buttons.mAlphaAmount).setDuration(themePack.mAnim_Buttons.mDuration)
								.setStartDelay(themePack.mAnim_Buttons.mStartOffset).setInterpolator(themePack.mAnim_Buttons.mInterpolator).start();

						// Opens the media browser for this element and quest. Each count change
						// reopens the database, updates the caption and reports to the validator
						// before closing the database again.
						Activity_MediaBrowser.launch(view.getContext(), ((Integer) view.getTag()).intValue(), quest_ref, themePack,
								new Activity_MediaBrowser.MediaBrowser_CallBack()
								{
									@Override
									public void mediaCountChanged(int count)
									{
										dbConnector.open();
										
										// A count of 1 shows "1 Media Item", 3 shows "3 Media
										// Items", and 0 or less shows "No Media" and reports 0.
										// For positive counts the validator receives the database
										// row count, not the callback's count, and gets nothing if
										// the query finds no rows.
										if (count > 0)
										{
											if (count == 1)
											{
												nCaption.setText("1 Media Item");

												Cursor cm = dbConnector.getMediaForElement(element.getID());
												if (cm.moveToFirst())
												{
													if (element.mValidator != null)
													{
														element.mValidator.elementValueChanged(element.getID(), cm.getCount());
													}
												}
												cm.close();
											}
											else
											{
												nCaption.setText(count + " Media Items");

												Cursor cm = dbConnector.getMediaForElement(element.getID());
												if (cm.moveToFirst())
												{
													if (element.mValidator != null)
													{
														element.mValidator.elementValueChanged(element.getID(), cm.getCount());
													}
												}
												cm.close();
											}
										}
										else
										{
											nCaption.setText("No Media");

											if (element.mValidator != null)
												element.mValidator.elementValueChanged(element.getID(), 0);
										}
										
										dbConnector.close();
									}
								}, fullCoverage);
					}
				});

				// The database is opened before the initial count query, because the callback
				// above closes it after each change.
				dbConnector.open();
				Cursor cursor_checkMedia = dbConnector.getMediaForElement(element.getID());

				// The caption starts from the stored media rows, using the same wording as the
				// callback above.
				if (cursor_checkMedia.moveToFirst())
				{
					// Show how many media items are attached
					if (cursor_checkMedia.getCount() == 1)
					{
						nCaption.setText("1 Media Item");
					}
					else
					{
						nCaption.setText(cursor_checkMedia.getCount() + " Media Items");
					}

				}
				else
				{
					// There is nothing at all
					nCaption.setText("No Media");
				}

				mInnerLayout.addView(nCaption);
				cursor_checkMedia.close();

				// The element container becomes the wrapper's left child, so the element and the
				// media control sit side by side.
				mOuterLayout.addView(v_element);
				mOuterLayout.addView(mInnerLayout);

				// Report the stored value to the validator
				if ((!fullCoverage) && (element.mValidator != null))
				{
					element.mValidator.elementValueChanged(element.getID(), element.getValues());
				}

				return mOuterLayout;
			}
		}

		// Reports the stored value, which may be null, once at build time so the validator knows
		// each element's starting state. Only the exact type string "SubSection" is skipped.
		if ((!fullCoverage ) && (element.mValidator != null) && (!element.getElementType().equals("SubSection")))
		{
			element.mValidator.elementValueChanged(element.getID(), element.getValues());
		}

		return v_element;
	}

	/**
	 * Returns a customised Quest label entry.
	 */
	static public View generateQuestLabel(Context context, Quest_ElementManager elementManager, ThemePack themePack)
	{
		// The title has equal minimum and maximum widths, so every label occupies the same fixed
		// column and the controls line up.
		LinearLayout.LayoutParams p_element = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView mQuestLabel = new TextView(context);
		mQuestLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
		mQuestLabel.setTextColor(themePack.mTextColour);
		mQuestLabel.setLayoutParams(p_element);
		mQuestLabel.setText(elementManager.getTitle());
		mQuestLabel.setMinimumWidth(themePack.mMinViewWidth);
		mQuestLabel.setMaxWidth(themePack.mMinViewWidth);
		mQuestLabel.setTypeface(themePack.mTypeFace);
		mQuestLabel.setPadding(0, themePack.mElementPaddingSmall, themePack.mElementPadding, themePack.mElementPaddingSmall);

		// Only the exact string "true" marks an element required; the title then narrows to
		// mMinViewWidthSmall to leave room for the marker beside it.
		if ((elementManager.getIsRequired() != null) && (elementManager.getIsRequired().equals("true")))
		{
			mQuestLabel.setMinimumWidth(themePack.mMinViewWidthSmall);
			mQuestLabel.setMaxWidth(themePack.mMinViewWidthSmall);

			LinearLayout metaLayout = new LinearLayout(context);
			final LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			TextView requiredLabel = new TextView(context);
			metaLayout.setOrientation(LinearLayout.HORIZONTAL);
			requiredLabel.setText("*required ");
			// The marker uses 80% of the small font size, so a 20 px small size gives 16 px.
			requiredLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall * 0.8f);
			requiredLabel.setTextColor(themePack.mTextColourLight);
			requiredLabel.setBackgroundColor(0xAAFF3B00);
			requiredLabel.setGravity(Gravity.TOP);
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Halving the margin by a right shift drops the marker slightly below the row top, so
			// a margin of 10 gives 5.
			marginParams.setMargins(0, themePack.mElementMargin >> 1, 0, 0);
			requiredLabel.setLayoutParams(marginParams);
			requiredLabel.setTypeface(themePack.mTypeFace, Typeface.ITALIC);

			// The marker is visible only when the element's status is 1. Otherwise it is
			// transparent but still takes its space, so showing it later does not shift the
			// layout.
			if (elementManager.getStatus() != 1)
				requiredLabel.setAlpha(0f);
			else
				requiredLabel.setAlpha(1f);

			// Hands the marker to the element manager, which can change its visibility after the
			// view is built.
			elementManager.setElementValidateLabelView(requiredLabel);

			metaLayout.setLayoutParams(metaParams);
			metaLayout.addView(mQuestLabel);
			metaLayout.addView(requiredLabel);

			return metaLayout;
		}

		return mQuestLabel;
	}

	/**
	 * Header view for a repeatable section, with an 'Add' button.
	 */
	static public View generateRepeatableView(Context context, String nLabel, ThemePack themePack)
	{
		// Builds a horizontal header with the label on the left and an "Add" box on the right; no
		// click handler is attached in this method.
		LinearLayout v_header = new LinearLayout(context);

		v_header.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams p_header = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p_header.setMargins(0, 0, 0, themePack.mElementMargin);
		p_header.gravity = Gravity.TOP;

		v_header.setLayoutParams(p_header);
		v_header.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);

		TextView content = new TextView(context);
		content.setBackgroundColor(themePack.mThemeColourLight);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
		content.setTypeface(themePack.mTypeFace);
		content.setTextColor(themePack.mTextColour);

		content.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);

		content.setText(nLabel);
		// Zero width with weight 5 lets the label take all the width the Add box does not use.
		content.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

		TextView v_Add = new TextView(context);
		v_Add.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
		v_Add.setBackgroundColor(themePack.mThemeColourDark);
		v_Add.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
		v_Add.setText("Add");
		v_Add.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		v_Add.setTypeface(themePack.mTypeFace);
		v_Add.setTextColor(themePack.mTextColourLight);

		// Matching the parent's height makes the Add box as tall as the label, even when the label
		// wraps onto several lines.
		v_Add.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		v_header.addView(content);
		v_header.addView(v_Add);

		return v_header;
	}

	/**
	 * Maps a lowercase format name to an Android input type: "uri" and "email" give text with that
	 * variation, "number" gives the phone keypad class, "decimal" gives numbers with a decimal
	 * point, and anything else gives plain text. Matching is case-sensitive, and a null argument
	 * throws NullPointerException in the switch, so callers check for null first.
	 */
	static public int convertElementFormatTypeToInputType(String format_type)
	{
		// There's some further android options if there's an actual situation that requires it
		// Consult the InputType with various flags to pick the most suitable option

		switch (format_type)
		{
			case "uri":
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;

			case "email":
				return InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;

			case "number":
				return InputType.TYPE_CLASS_PHONE;

			case "decimal":
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

			default:
				return InputType.TYPE_CLASS_TEXT;
		}
	}

	/**
	 * Callback used by every generated control. The element ID comes from the view's tag or from
	 * the element itself, the String form carries answers such as keys, text, "1"/"0", yyyyMMdd or
	 * HH:mm, and the int form carries media item counts.
	 */
	public interface Element_Validator
	{
		public void elementValueChanged(int element, String value);

		public void elementValueChanged(int element, int value);
	}
}
