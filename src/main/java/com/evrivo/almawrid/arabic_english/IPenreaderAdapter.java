/*
 * Gives access to an input EditText, a ListView, the Dictionary and an IPlaySound player, and
 * accepts MotionEvents through dispatchEvent.
 */
package com.evrivo.almawrid.arabic_english;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

public interface IPenreaderAdapter {
    public void dispatchEvent(MotionEvent motionEvent);
    public EditText getInput();
    public Dictionary getDictionary();
    public ListView getListView();
    public IPlaySound getPlayer();
}
