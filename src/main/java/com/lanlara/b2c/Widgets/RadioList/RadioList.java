/*
 * Stacks radio rows vertically and keeps only the rows with the chosen key checked. Each row
 * created by addButton gets this list as its callback. Both taps and check go through one loop
 * that checks matching rows and unchecks the rest. initialize must run before addButton, because
 * every row reads its sizes and colours from the stored theme. Only taps, not check calls, notify
 * the optional validator.
 */
package com.lanlara.b2c.Widgets.RadioList;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

public class RadioList extends LinearLayout implements RadioInterface
	{
    private Context     				                mContext;

	private ThemePack				    				mThemePack;

    private List<RadioButton>                           mRadioButtonsList               = new ArrayList<>();

    private Quest_ViewGenerator.Element_Validator        mValidator                     = null;

    public RadioList(Context context, Quest_ViewGenerator.Element_Validator validator)
        {
		super(context);
        mContext                                        = context;

		this.setOrientation(LinearLayout.VERTICAL);

        if (validator != null)
            {
            mValidator                                  = validator;
            }


        }


    public void initialize(ThemePack themePack)
		{
        mThemePack                                                      = themePack;
		}

    // ==========================================

    public void addButton(String key, String value, boolean preSelect)
        {
        RadioButton radioButton                         = new RadioButton(mContext);
        radioButton.initialize(key, value, mThemePack, this, preSelect);
        // A preselected row is highlighted and disabled but not checked here, so check must still
        // be called for it to count as selected.
        radioButton.setEnabled(!preSelect);

        mRadioButtonsList.add(radioButton);
        this.addView(radioButton);
        }


    // ==========================================

    public void check(String buttonKey)
        {
        selectRadioButton(buttonKey);
        }


    // ==========================================

    @Override
    public void selected(String buttonKey, boolean userTouch)
        {
        selectRadioButton(buttonKey);

        if (userTouch == true)
            {
            if (mValidator != null)
                {
                // The view tag must already hold an Integer index, or the cast fails on null or on
                // another type. The validator receives that index and the value 1.
                mValidator.elementValueChanged((int) this.getTag(), 1);
                }
            }
        }


    // ==========================================

    private void selectRadioButton(String buttonKey)
        {
        // Rows with duplicate keys would all end up checked, and a null key in any row makes
        // equals throw.
        for (RadioButton radioButton: mRadioButtonsList)
            {
            if (radioButton.getKey().equals(buttonKey))
               {
               radioButton.check(true);
               }
            else
               {
               radioButton.check(false);
               }
            }
        }

    /**
     * Returns the key of the first checked row in insertion order, or null when no row is checked.
     */
    public String getSelectedRadioKey()
        {
        for (RadioButton radioButton: mRadioButtonsList)
            {
            if (radioButton.isChecked())
                {
                return radioButton.getKey();
                }
            }

        return null;

        }


    }
