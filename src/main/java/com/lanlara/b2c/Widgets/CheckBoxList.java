/*
 * Groups checkboxes, each tagged with a key, and reports the checked ones as a comma-separated key
 * string. When a validator is given, every check change recounts the checked boxes and passes that
 * count to it.
 */
package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxList extends LinearLayout
{
  private List<CheckBox> mCheckBoxList=new ArrayList<CheckBox>();
  private Quest_ViewGenerator.Element_Validator mValidator=null;
  
  public CheckBoxList(Context c,Quest_ViewGenerator.Element_Validator Validator)
  {
    super(c);
    if(Validator !=null)
      mValidator=Validator;
  }

  private  CompoundButton.OnCheckedChangeListener mCheckListener=new CompoundButton.OnCheckedChangeListener()
  {
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
      validateCheckList();
    }
  };
 
  /**
   * Only a LinearLayout whose first child is a CheckBox is kept; any other view is silently not
   * added.
   */
  public void addViewWithKey(View view,String key)
  {
    if(view instanceof LinearLayout)
    {
      LinearLayout lyt=(LinearLayout)view;
      if(lyt.getChildAt(0) instanceof CheckBox)
      {
        CheckBox cb=(CheckBox)lyt.getChildAt(0);
        if(mValidator !=null)
          cb.setOnCheckedChangeListener(mCheckListener);
        cb.setTag(key);
        mCheckBoxList.add(cb);
        addView(view);
      }
    }
  }
  /**
   * Keys are joined in insertion order: with keys a, b, c and only a and c checked, the result is
   * "a,c"; nothing checked gives an empty string.
   */
  public String getSelectedKeys()
  {
    String keys="";
    for(int i=0;i<mCheckBoxList.size();i++)
    {
      if(mCheckBoxList.get(i).isChecked())
      {
        if(keys.length()==0)
          keys=(String)mCheckBoxList.get(i).getTag();
        else
          keys +=","+mCheckBoxList.get(i).getTag();
      }
    }
  
    return keys;
  }
 
  private void validateCheckList()
  {
    int num=0;
    for(CheckBox cb:mCheckBoxList)
    {
      if(cb.isChecked())
        num++;
    }
    // The list's own tag must already be an Integer or the cast fails; the listener is attached
    // only when a validator exists, so mValidator is set here.
    mValidator.elementValueChanged((Integer)getTag(), num);
  }
  
}
