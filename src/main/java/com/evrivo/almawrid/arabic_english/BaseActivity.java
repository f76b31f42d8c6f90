/*
 * Base activity that plays a list row's sound through its own handler. playListSound queues a
 * message carrying the sound id and dictionary id and remembers the row holder against that
 * message. The handler later passes both to the launcher, so launcher must be set before the
 * message is handled.
 */
package com.evrivo.almawrid.arabic_english;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.evrivo.ui.ThemeListActivity;

import java.util.WeakHashMap;

public class BaseActivity extends ThemeListActivity implements IPlaySound {

	private static final int DO_PLAY_SOUND_LIST = 0;

	protected Launcher launcher;
	private WeakHashMap<Message,ViewHolderList> attachments = new WeakHashMap<Message,ViewHolderList>();

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void playListSound(ViewHolderList item, int dictId) {
		Message m = createMessage(DO_PLAY_SOUND_LIST,item.soundId);
		m.getData().putInt("dictId", dictId);
		// The queued message keeps this weak-keyed entry alive until handleMessage removes it and
		// hands the holder to the launcher.
		attachments.put(m, item);
		// The delay runs playback in a later pass of the main looper instead of inside the caller.
		myHandler.sendMessageDelayed(m, 10);
	}
	
	Message createMessage(int what,int position){
		//have to obtain a new message every time because of sendMessageDelayed
		Message m = Message.obtain(myHandler,what);
		m.getData().putInt("position", position);
		return m;
	}
	
	private Handler myHandler = new Handler(){
		
		@Override
		public void handleMessage (Message msg){
			super.handleMessage(msg);
			int position = msg.getData().getInt("position");
			switch (msg.what) {
				case DO_PLAY_SOUND_LIST:{
					ViewHolderList viewItem = attachments.remove(msg);
					launcher.playSound(msg.getData().getInt("dictId"), position, viewItem.text.getText().toString(), viewItem);
				}
			}
		}
	};
}
