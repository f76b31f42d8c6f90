/*
 * Activity for looking up a word in the default dictionary of the bundle that the application's
 * launcher holds, and returning the chosen entry to the caller. Each edit of the input box may
 * flip the dictionary direction through switchDirectionByText, then filters and scrolls the list
 * through listText and scrollFast. In single mode a row tap puts the word, its text URI and two
 * sound URIs in the result. In multi mode the checked rows go through FlashCardUtils into a single
 * URI instead. Sound plays on a background Player thread that posts playback back through handler.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.flash.FlashCardUtils;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.sound.SoundData;
import com.evrivo.ui.ThemeListActivity;

import java.io.File;

public class LookupCard extends ThemeListActivity implements AdapterView.OnItemClickListener, IPlaySound {

    /**
     * Menu item id of the direction-switch entry; onPrepareOptionsMenu shows its group only when
     * the dictionary has a pair.
     */
    private static final int CHANGE_DIR = Menu.FIRST;

    /**
     * Set from the "multi" intent extra in initLayout; it picks the row layout and the list's
     * choice mode, and decides whether the send button panel is shown.
     */
    private boolean multiSelect = false;
    private Button sendToFlashBtn;

    private Bundle bundle;
    private Dictionary dictionary;
    private Language lg;
    private Adp myAdapter;
    private TextView title;
    EditText lookupWindows;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; Player uses
     * it to run playback off the loader thread.
     */
    Handler handler = new Handler();
    KeyboardManager mKeyboardManager;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cards_lookup);
        init();
    }

    private void initLayout() {
        Intent intent = getIntent();
        if(intent!=null){
            multiSelect = intent.getBooleanExtra("multi", false);
        }
        sendToFlashBtn = (Button) findViewById(R.id.btn_send_to_flash);
        findViewById(R.id.multi_layout).setVisibility(multiSelect ? View.VISIBLE : View.GONE);
    }

    private void init() {
        // The result stays canceled unless onItemClick or sendSelectedCards replaces it with
        // RESULT_OK before finishing.
        setResult(RESULT_CANCELED);
        // Language of the device locale, used to pick the codes for the title and for the
        // direction name.
        lg = (Language.fromCode(getResources().getConfiguration().locale.getLanguage()));

        title = (TextView) findViewById(android.R.id.title);

        // Must run before the adapter is built, because multiSelect chooses the row layout and the
        // list mode below.
        initLayout();
        Launcher launcher = ((EvriVoApplication) getApplication()).getLauncherIfNotOpened(this);
        // Without an opened launcher and its bundle there is no dictionary to search, so control
        // goes to Start and this screen closes.
        if(launcher==null || launcher.getBundle()==null){
            startActivity(new Intent(this, Start.class));
            finish();
        } else {
            bundle = launcher.getBundle();
            lookupWindows = (EditText) findViewById(R.id.windowLookup);

            // The keyboard manager and the input box are assigned before setDictionary, so its
            // null checks pass and the input method is set for the dictionary's language;
            // myAdapter is still null here, so nothing is notified.
            mKeyboardManager = getKeyboardmanager();

            setDictionary(bundle.getDefault());

            setHideKeyboardWithScrolling(lookupWindows);

            // getDictionary reads the field on each call, so after changeDirection swaps the
            // dictionary the adapter sees the new one without being rebuilt.
            myAdapter = new Adp(this, multiSelect ? R.layout.list_item_multi_choise : R.layout.list_item_text_icon) {
                @Override
                protected IPlaySound getPlayer() {
                    return LookupCard.this;
                }

                @Override
                protected EditText getInputWindow() {
                    return lookupWindows;
                }

                @Override
                protected Dictionary getDictionary() {
                    return dictionary;
                }
            };
            this.setListAdapter(myAdapter);

            // In multi mode rows toggle checks and the button sends them; the item click listener
            // is only set in single mode, so onItemClick never fires for checkable rows.
            if (multiSelect) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                getListView().setItemsCanFocus(true);
                sendToFlashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSelectedCards();
                    }
                });
            } else {
                getListView().setOnItemClickListener(this);
            }

            lookupWindows.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Blank or whitespace-only text skips direction detection but still reaches
                    // listText, so the list still follows the cleared filter.
                    if (!s.toString().trim().equals("")) {
                        switchDirectionByText(s.toString());
                    }

                    listText(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            setTitle(dictionary.getTitle(getLanguageCode(lg)));

            lookupWindows.requestFocus();
            showKeyboard();
        }
    }

    public void switchDirectionByText(String text)
    {
        // The text is tested against language index 0 and index 1 of the dictionary; only when the
        // result for index 1 is larger is the direction flipped, silently and with the keyboard
        // kept open. The text is handed on so resetInput puts it back, which fires this watcher
        // again under the new dictionary.
        int thisLang = dictionary.testStringForLanguage(text, 0);
        int pairLang = dictionary.testStringForLanguage(text, 1);
        if (thisLang < pairLang)
            changeDirection(false, false, text);
    }

    private void showKeyboard() {
        // Shows the soft keyboard after a 300 ms delay; the null check covers a manager that was
        // never obtained.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mKeyboardManager != null)
                    mKeyboardManager.showSoftInputFromWindow(lookupWindows);
            }
        }, 300);
    }

    private void setTitle(String title) {
        this.title.setText(ClientState.getEnterToText(this, title, this.title, dictionary.getInfo(), lg.getCode()));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CHANGE_DIR, 0, R.string.shdd_direction)
                .setShortcut('0', 'd').setIcon(R.drawable.android48_dir);
        return true;
    }

    /**
     * Input method settings and the adapter are refreshed only when a different dictionary object
     * arrives; passing the current one changes nothing.
     */
    private void setDictionary(Dictionary d) {
        boolean changed = false;
        if (dictionary != d) {
            changed = true;
        }
        dictionary = d;
        if (changed) {
            if (lookupWindows != null && mKeyboardManager != null) {
                mKeyboardManager.updateInputMethodSettings(lookupWindows, dictionary.getLanguage());
            }

            if(myAdapter!=null){
                myAdapter.notifyDataSetChanged();
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 0 holds only the direction item, so it is hidden for dictionaries without a
        // reverse pair.
        menu.setGroupVisible(0, dictionary.hasPair());
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CHANGE_DIR:
                // Switching from the menu hides the keyboard, shows a toast with the new direction
                // and clears the input with an empty string.
                changeDirection(true, true, "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without a pair. Otherwise it inverts the current direction, takes that
     * dictionary from the bundle, updates title and input, and rebinds the list so rows are
     * rebuilt for the new dictionary.
     */
    private void changeDirection(boolean show, boolean hideKeyboard, String text) {

        if (dictionary.hasPair()) {
            if (hideKeyboard) {
                mKeyboardManager.hideSoftInputFromWindow(lookupWindows);
            }
            Direction dir = dictionary.getDirection().getInvertedDirection();

            setDictionary(bundle.get(dir));

            int defCode = getLanguageCode(lg);

            setTitle(dictionary.getTitle(defCode));

            if (show) {
                Utils.showToast(this, getString(R.string.shdd_direction_message) + " " + dictionary.getDirectionName(defCode), R.drawable.android48_dir);
            }

            resetInput(text);

            resetList();
        }
    }

    private void resetInput(String text) {
        lookupWindows.setText(text);
        // Puts the cursor after the last character so typing continues at the end.
        lookupWindows.setSelection(lookupWindows.getText().length());
    }

    /**
     * Sets the same adapter on the ListView again, which resets the list's scroll and view state,
     * then forces a redraw.
     */
    private synchronized void resetList() {
        Adp adapter = (Adp) getListAdapter();
        getListView().setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private int getLanguageCode(Language lg) {
        return Utils.getLanguageCode(this, lg.getCode());
    }

    /**
     * setFilterState returns true when the filter actually changed, and only then are rows
     * redrawn; the word's index then becomes the selected list position. Engine exceptions are
     * logged and leave the position unchanged.
     */
    private void scrollFast(String word) {
        if (dictionary.setFilterState(word)) {
            myAdapter.notifyDataSetChanged();
        }

        try {
            int index = dictionary.getWordIndex(word);

            getListView().setSelection(index);
        } catch (sldExceptionResource e) {
            e.printStackTrace();
        } catch (sldExceptionInternal e) {
            e.printStackTrace();
        }
    }

    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // Builds three URIs for the tapped entry: the word's sound, its text, and the sound tied
        // to its article.
        WordItem item = (WordItem) myAdapter.getItem(position);

        Uri soundUri = Start.createSoundUri(item.getDictId(), item.getSoundId(), item.getWord());
        Uri textUri = Start.createWordUri(item, true);
        Uri translatedSoundUri = Start.createSoundUri(item.getDictId(), item.getSoundIdForArticle(), item.getWord());

        Intent intent = new Intent();
        intent.putExtra("wordExpr", item.getWord());
        intent.putExtra("soundExpr", soundUri.toString());
        intent.putExtra("wordDef", textUri.toString());
        intent.putExtra("soundDef", translatedSoundUri.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void listText(String s) {
        scrollFast(s);
    }

    private void sendSelectedCards() {
        // With nothing checked, a toast is shown and the screen stays open; otherwise the item at
        // the first array entry is passed along with all ids to build the result URI.
        long[] array = getCheckedItemsIdsFix();
        if (array.length == 0) {
            Utils.showToast(LookupCard.this, getString(R.string.flash_no_select_toast));
        } else {
            Uri uri = FlashCardUtils.getUriByCards(LookupCard.this,
                    (WordItem) getListAdapter().getItem((int) array[0]), array);
            Intent intent = new Intent();
            intent.setData(uri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * getCheckedItemPositions also keeps positions that were unchecked again, with value false, so
     * only true entries are turned into adapter ids. For example {2:true, 5:false, 7:true} gives
     * size 3 and checkedCount 2, and the array is cut down to the ids at positions 2 and 7.
     */
    private long[] getCheckedItemsIdsFix() {
        SparseBooleanArray checkItemPositions = getListView().getCheckedItemPositions();
        int checkedPositionsCount = checkItemPositions.size();
        long[] checkedIds = new long[checkedPositionsCount];
        int checkedCount = 0, i;
        for (i = 0; i < checkedPositionsCount; i++) {
            if (checkItemPositions.valueAt(i)) {
                checkedIds[checkedCount++] = getListAdapter().getItemId(checkItemPositions.keyAt(i));
            }
        }
        if (checkedCount != checkedPositionsCount) {
            long[] adjustedIdsArray = new long[checkedCount];
            System.arraycopy(checkedIds, 0, adjustedIdsArray, 0, checkedCount);
            return adjustedIdsArray;
        }
        return checkedIds;
    }

    public void playListSound(final ViewHolderList button, int dictId) {
        // A dictId of -1 means the bundle's default dictionary; any other value is looked up in
        // the bundle.
        int id = button.soundId;

        Dictionary dict;
        if (dictId == -1) {
            dict = bundle.getDefault();
        } else {
            dict = bundle.get(dictId);
        }

        // Progress is shown only when the sound is not cached yet; the same flag decides in the
        // callback whether to hide it again.
        final boolean showProgress = !dict.isSoundCached(id);

        if (showProgress) {
            setProgressBarVisibility(true);

            button.showProgress();
        }

        // Loading runs on a new thread; the runnable passed in undoes the progress display on the
        // UI thread.
        new Thread(new Player(button.text.getText().toString(), dict, id, new Runnable() {
            public void run() {
                if (showProgress) {
                    setProgressBarVisibility(false);

                    button.hideProgress();
                }
            }
        })).start();
    }

    /**
     * Loads sound bytes for one id and text while locking the dictionary, so loads from the same
     * dictionary run one after another. The hide callback runs in finally, so progress is cleared
     * whether loading worked or threw; after an exception the method returns and nothing plays.
     */
    public class Player implements Runnable {

        private Dictionary dict;
        private int id;
        private Runnable hide;
        private byte[] data;
        private String text;

        public Player(String text, Dictionary dictionary, int id, Runnable runnable) {
            dict = dictionary;
            this.id = id;
            this.hide = runnable;
            this.text = text;
        }

        public void run() {
            synchronized (dict) {
                // Default sample rate, used when the dictionary returns no SoundData for this id.
                int freq = 22050;
                try {
                    File file = dict.getSoundFile(id, text);

                    SoundData sdata = dict.getSoundData(id);
                    if (sdata != null) {
                        freq = sdata.freq;
                    }
                    data = dict.getSoundStream(id, file);

                } catch (Exception ex) {
                    return;
                } finally {
                    if (hide != null) {
                        LookupCard.this.runOnUiThread(hide);
                    }
                }
                // Final copy of the rate so the posted runnable can capture it.
                final int sampleRate = freq;
                // Playback is posted to handler, so it runs on the thread that owns it rather than
                // on this loader thread.
                getHandler().post(new Runnable() {
                    public void run() {
                        synchronized (data) {
                            try {
                                Sound.getPlayer(LookupCard.this).play(data, sampleRate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        private Handler getHandler() {
            return handler;
        }
    }
}
