/*
 * Lets the user obtain missing dictionary, sound and morphology bases, either by copying files
 * onto external storage by hand (offline path, a chain of instruction screens) or by downloading
 * them (online path). init wires the views and fills parallel URL/id tables plus the offline
 * instructions. Choosing the online path runs setlens, which measures the parts through a new
 * StreamingBase; downloadOtaView, setChekedButton and setChekedText then keep sizeTotal, sizeLoad
 * and the storage radio buttons consistent. Confirmation dialog 0 starts the download, and
 * StreamingBase reports back through the static UpdateHandler, which reaches the activity via the
 * static loadBase. modeView records the visible screen and drives the back key and the offline
 * buttons. setResult returns 2 on back from the start screen, 3 after a finished download and 4
 * when offline files are found.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrivo.ui.ThemeActivity;

import java.io.File;
import java.util.ArrayList;

public class LoadBase extends ThemeActivity {

    private WidgetTitle title;
    private LayoutInflater factory;

    private LinearLayout layoutMainLoadBase;
    private LinearLayout layoutOtaLoadBase;
    private LinearLayout layoutBaseOnline;
    private LinearLayout layoutBaseOffline;

    private Button mOfflineBack;
    private Button mOfflineForward;
    private Button mOnlineBack;
    private Button mOnlineForward;
    private Button mOkLoad;
    private Button mStopLoad;

    private ProgressBar mProgressBar;
    private TextView mProgressTextTop;

    private TextView mTitleBase;
    private TextView mOfflineText;
    private TextView mTextOtaBottom;
    private TextView textOkLoad;

    private CheckBox mCheckSound;
    private CheckBox mCheckDict;
    private CheckBox mCheckMorph;

    private RadioGroup radioGroupMain;
    private RadioGroup radioGroupOnline;

    private RadioButton mSpaceExternal;
    private RadioButton mSpaceInternal;
    private AlertDialog mLoadDialog;

    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;

    private String adressVisitAll;
    private String adressVisitBase;
    private String adressVisitSound;
    private String adressVisitMorph;

    private String[] allId;

    private View mDialogLoadBase;
    private String errorMessage;
    private String fileNotFound;
    private String brandName;

    /**
     * Static and replaced by every setlens call; onStop and the back key in MODE_ONLINE_END stop
     * whichever instance is current.
     */
    private static StreamingBase stream;

    /**
     * True only while downloadOtaView ticks the default checkboxes, so the checkbox listeners
     * don't add the same sizes to sizeTotal a second time.
     */
    private boolean initSetup;
    private int temp_use_storage; // 1 - external, 2 - internal
    /**
     * Index into lenDict/lenSound/lenMorph for the chosen storage, 1 for external and 2 for
     * internal; it stays 0 until setChekedText first runs.
     */
    private int mCheckedSpace;

    // handles download events: 0 - stopped, 1 - finished, 2 - error, 3 - refresh view
    static Handler UpdateHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Runs on the thread that created the handler and acts on the static loadBase, which init
	    // sets.
	    switch (msg.what) {
	    case 3: {
		loadBase.downloadOtaView(true);
		break;
	    }
	    case StreamingBase.LOAD_STOP: {
		loadBase.stopLoad();
		break;
	    }
	    case StreamingBase.LOAD_ERROR: {
		loadBase.stopLoad();
		// stopLoad goes first so the screen is rebuilt, then the message is stored, because
		// onCreateDialog case 2 reads errorMessage when it builds the dialog.
		loadBase.errorMessage = msg.getData().getString("Error");
		loadBase.showDialog(2);
		break;
	    }
	    case StreamingBase.LOAD_OK: {
		// Saves the storage type and active flags for the downloaded groups, then finishes with
		// result 3.
		loadBase.goActivityStart(3);
		break;
	    }
	    }
	    super.handleMessage(msg);
	}
    };
    /**
     * The current instance, set at the start of init; every branch of UpdateHandler reaches the
     * activity through it.
     */
    private static LoadBase loadBase;
    /**
     * Two parts for each of three groups; urlAllBase, allId and the skipped indices all use slots
     * 0-1 for the dictionary, 2-3 for sound and 4-5 for morphology.
     */
    public static final int COUNT_BASE = 6;
    private static final String PREF = "LoadBase";
    // view modes
    private static final int MODE_START = 1;
    private static final int MODE_OFFLINE_INFO1 = 2;
    private static final int MODE_OFFLINE_INFO2 = 3;
    private static final int MODE_OFFLINE_INFO3 = 4;
    private static final int MODE_ONLINE_START = 5;
    private static final int MODE_ONLINE_END = 6;

    /**
     * Whether the user wants the sound or morphology group; downloadOtaView resets both and the
     * checkbox listeners update them.
     */
    private boolean hasSound = false;
    private boolean hasMorph = false;

    private String[] dictId = new String[2];
    private String[] soundDictId = new String[2];
    private String[] morphId = new String[2];
    /**
     * Part sizes parsed from string resources and handed to getLenBase when a group is measured.
     */
    private int[] lenDictPart = new int[2];
    private int[] lenSoundPart = new int[2];
    private int[] lenMorphPart = new int[2];
    private String topText;
    private ArrayList<Integer> skipped = new ArrayList<Integer>();

    private static final int	SUMMARY_PART_BASE	= 2;
    private static final int	SUMMARY_PART_SOUND	= 2;
    private static final int	SUMMARY_PART_MORPH	= 2;
    private String[] urlAllBase = new String[COUNT_BASE];

    private int modeView = MODE_START;
    private long[] aviableExternalSpace;
    private long[] aviableInternalSpace;

    /**
     * Index 0 is summed into sizeTotal; indices 1 and 2 are the per-storage amounts (external,
     * internal) summed into sizeLoad. The arrays stay all zero for a group that setlens does not
     * measure.
     */
    private long[] lenDict = new long[3];
    private long[] lenSound = new long[3];
    private long[] lenMorph = new long[3];

    /**
     * sizeLoad counts the bytes reported for the chosen storage; free-space checks only require
     * sizeTotal - sizeLoad, and the progress bar starts its secondary progress at
     * sizeLoad/sizeTotal.
     */
    private long sizeTotal = 0;
    private long sizeLoad = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.load_base_main);
	init();
	// The one-time notice that the bases come over the Internet, until it is accepted ticked.
	Mobile.show(this);
    }

    private void init() {
	// Must come first: the static UpdateHandler and WidgetTitle below both go through loadBase.
	loadBase = this;

	brandName = Utils.getBrand(this);
	title = new WidgetTitle(loadBase);
	title.setTitleText(brandName.equals("Merriam-Webster") ? R.string.shdd_default_title : R.string.app_name);
	allId = new String[COUNT_BASE];
	layoutMainLoadBase = (LinearLayout) findViewById(R.id.load_base_main);
	layoutOtaLoadBase = (LinearLayout) findViewById(R.id.load_base_online_ota);
	layoutBaseOnline = (LinearLayout) findViewById(R.id.load_base_download);
	layoutBaseOffline = (LinearLayout) findViewById(R.id.load_base_offline);
	mOkLoad = (Button) findViewById(R.id.Ok_Load);
	mOfflineBack = (Button) findViewById(R.id.load_base_offline_back);
	mOfflineForward = (Button) findViewById(R.id.load_base_offline_forward);
	mOnlineBack = (Button) findViewById(R.id.load_base_online_back);
	mOnlineForward = (Button) findViewById(R.id.load_base_online_forward);
	mTitleBase = (TextView) findViewById(R.id.load_base_text);
	mOfflineText = (TextView) findViewById(R.id.load_base_text_offline);
	mTextOtaBottom = (TextView) findViewById(R.id.load_base_online_text_ota_bottom);

	mSpaceExternal = (RadioButton) findViewById(R.id.onlineButtonExternal);
	mSpaceInternal = (RadioButton) findViewById(R.id.onlineButtonInternal);

	// Choosing a storage re-enables forward and recomputes sizeLoad for it (2 internal, 1
	// external).
	mSpaceInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    mOnlineForward.setEnabled(true);
		    setChekedText(2);
		}
	    }

	});

	mSpaceExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    mOnlineForward.setEnabled(true);
		    setChekedText(1);
		}
	    }

	});

	// parseInt throws NumberFormatException at startup if one of these resources is not a plain
	// integer.
	lenDictPart[0] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size1));
	lenDictPart[1] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size2));

	lenSoundPart[0] = Integer.parseInt(getString(R.string.shdd_id_sound_size1));
	lenSoundPart[1] = Integer.parseInt(getString(R.string.shdd_id_sound_size2));

	lenMorphPart[0] = Integer.parseInt(getString(R.string.shdd_morph_size1));
	lenMorphPart[1] = Integer.parseInt(getString(R.string.shdd_morph_size2));

	mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	mProgressTextTop = (TextView) findViewById(R.id.load_base_progress_text_top);
	mStopLoad = (Button) findViewById(R.id.Stop_Load);

	radioGroupMain = (RadioGroup) findViewById(R.id.RadioGroupMain);
	radioGroupOnline = (RadioGroup) findViewById(R.id.RadioGroupOnline);

	mCheckSound = (CheckBox) findViewById(R.id.CheckSound);
	mCheckDict = (CheckBox) findViewById(R.id.CheckDict);
	mCheckMorph = (CheckBox) findViewById(R.id.CheckMorph);

	mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	layoutOtaLoadBase.setVisibility(View.GONE);
	layoutBaseOnline.setVisibility(View.GONE);
	layoutBaseOffline.setVisibility(View.GONE);

	urlAllBase[0] = getString(R.string.shdd_url_dictonary1);
	urlAllBase[1] = getString(R.string.shdd_url_dictonary2);

	dictId[0] = getString(R.string.shdd_id_dictonary_part1);
	dictId[1] = getString(R.string.shdd_id_dictonary_part2);
	// Collects the expected file path of each listed part for the file-not-found dialog 4.
	String tempFileNotFound = "";
	adressVisitMorph = "";
	adressVisitSound = "";
	adressVisitBase = "";
	// One scratch array reused for each group's two part sizes.
	int[] baseLen = new int[SUMMARY_PART_BASE];
	baseLen[0] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size1));
	baseLen[1] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size2));
	// Parts whose id is empty are left out of both the URL list and the path list. A part of
	// 2621440 bytes is listed as its URL followed by "(2.5 Mb)".
	if (!ClientState.isDictionaryEnabled()) {
	    for (int i = 0; i < SUMMARY_PART_BASE; i++) {
		if (dictId[i].compareTo("") != 0) {
		    adressVisitBase += urlAllBase[i] + " (" + getSizeName(baseLen[i]) + ")\n\n";
		    tempFileNotFound += "\n/sdcard/" + brandName + "/" + dictId[i] + ".prc";
		}
	    }
	    topText = getString(R.string.shdd_not_base) + getString(R.string.shdd_not_base_next);
	} else {
	    topText = getString(R.string.shdd_not_base_next);
	}
	mTitleBase.setText(topText);

	// sound address and id
	urlAllBase[2] = getString(R.string.shdd_url_sound1);
	urlAllBase[3] = getString(R.string.shdd_url_sound2);
	soundDictId[0] = getString(R.string.shdd_id_sound_part1);
	soundDictId[1] = getString(R.string.shdd_id_sound_part2);
	baseLen[0] = Integer.parseInt(getString(R.string.shdd_id_sound_size1));
	baseLen[1] = Integer.parseInt(getString(R.string.shdd_id_sound_size2));
	if (ClientState.isSoundEnabled() && (!ClientState.isSoundBaseActive())) {
	    for (int i = 0; i < SUMMARY_PART_SOUND; i++) {
		if (soundDictId[i].compareTo("") != 0) {
		    // The offset places sound part 0 at urlAllBase[2] and part 1 at urlAllBase[3].
		    adressVisitSound += urlAllBase[i + SUMMARY_PART_BASE] + " (" + getSizeName(baseLen[i]) + ")\n\n";
		    tempFileNotFound += "\n/sdcard/" + brandName + "/" + soundDictId[i] + ".prc";
		}
	    }
	}

	// morph address and id
	urlAllBase[4] = getString(R.string.shdd_morph_url1);
	urlAllBase[5] = getString(R.string.shdd_morph_url2);
	morphId[0] = getString(R.string.shdd_morph_id1);
	morphId[1] = getString(R.string.shdd_morph_id2);
	baseLen[0] = Integer.parseInt(getString(R.string.shdd_morph_size1));
	baseLen[1] = Integer.parseInt(getString(R.string.shdd_morph_size2));
	if (ClientState.isMorphologyEnabled() && (!ClientState.isMorphologyActive())) {
	    for (int i = 0; i < SUMMARY_PART_MORPH; i++) {
		if (morphId[i].compareTo("") != 0) {
		    // The offset of both counts places morphology parts at urlAllBase[4] and [5].
		    adressVisitMorph += urlAllBase[i + SUMMARY_PART_BASE + SUMMARY_PART_SOUND] + " ("
			    + getSizeName(baseLen[i]) + ")\n\n";
		    tempFileNotFound += "\n/sdcard/" + brandName + "/" + morphId[i] + ".prc";
		}
	    }
	}
	// set dialog text
	adressVisitAll = getString(R.string.shdd_not_base_offline_info1);
	// A section is added only for a group that listed at least one part, so nothing is said about
	// groups already installed.
	if (adressVisitBase.compareTo("") != 0) {
	    adressVisitAll += getString(R.string.shdd_not_base_check_dict, "\n" + adressVisitBase);
	}
	if (adressVisitSound.compareTo("") != 0) {
	    adressVisitAll += getString(R.string.shdd_not_base_check_sound, "\n" + adressVisitSound);
	}
	if (adressVisitMorph.compareTo("") != 0) {
	    adressVisitAll += getString(R.string.shdd_not_base_check_morph, "\n" + adressVisitMorph);
	}
	// collect all ids
	allId[0] = dictId[0];
	allId[1] = dictId[1];
	allId[2] = soundDictId[0];
	allId[3] = soundDictId[1];
	allId[4] = morphId[0];
	allId[5] = morphId[1];
	fileNotFound = getString(R.string.shdd_not_base_file_on_sdcard_not_found, tempFileNotFound);

	// This checkbox gets no listener, so its tick never changes sizeTotal; downloadOtaView always
	// counts the dictionary when it is not enabled.
	if (ClientState.isDictionaryEnabled()) {
	    mCheckDict.setVisibility(View.GONE);
	}
	if (!ClientState.isSoundEnabled() || ClientState.isSoundBaseActive()) {
	    mCheckSound.setVisibility(View.GONE);
	} else {
	    mCheckSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if (!initSetup) {
			hasSound = isChecked;
			// Unticking sound subtracts lenSound[0] from sizeTotal and ticking adds it back, so
			// the total follows the current choice.
			int summ = isChecked ? 1 : -1;
			sizeTotal += summ * lenSound[0];
			// Order matters: setChekedButton overwrites sizeLoad with each storage's sum in turn.
			// setChekedText then recomputes it for the chosen storage and groups.
			setChekedButton(true);
			setChekedText(mCheckedSpace);
		    }

		}
	    });
	}

	if (!ClientState.isMorphologyEnabled() || ClientState.isMorphologyActive()) {
	    mCheckMorph.setVisibility(View.GONE);
	} else {
	    mCheckMorph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if (!initSetup) {
			hasMorph = isChecked;
			int summ = isChecked ? 1 : -1;
			sizeTotal += summ * lenMorph[0];
			setChekedButton(true);
			setChekedText(mCheckedSpace);
		    }

		}
	    });
	}
	mOkLoad.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		checkedLoadMain();
	    }
	});

	mOfflineBack.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		// Back walks the offline screens in reverse: INFO1 returns to the main screen, INFO2 to
		// INFO1, and INFO3 to INFO2 through askToCopyFiles, which sets the mode itself.
		switch (modeView) {
		case MODE_OFFLINE_INFO1: {
		    backInMain();
		    modeView = MODE_START;
		    break;
		}
		case MODE_OFFLINE_INFO2: {
		    refreshOfflineLayout();
		    mOfflineText.setText(adressVisitAll);
		    modeView = MODE_OFFLINE_INFO1;
		    break;
		}
		case MODE_OFFLINE_INFO3: {
		    refreshOfflineLayout();
		    askToCopyFiles();
		    break;
		}
		default:
		    break;
		}

	    }

	});

	mOfflineForward.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// Forward moves INFO1 to INFO2 and INFO2 to INFO3; on INFO3 it checks the copied files.
		switch (modeView) {
		case MODE_OFFLINE_INFO1: {
		    refreshOfflineLayout();
		    askToCopyFiles();

		    break;
		}
		case MODE_OFFLINE_INFO2: {
		    refreshOfflineLayout();
		    mOfflineText.setText(getString(R.string.shdd_not_base_offline_info3));
		    modeView = MODE_OFFLINE_INFO3;
		    break;
		}
		case MODE_OFFLINE_INFO3: {
		    // Without mounted external storage dialog 3 is shown; with it, finding the dictionary
		    // files ends the activity with result 4, otherwise dialog 4 lists the expected paths.
		    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (CheckedFile()) {
			    goActivityStart(4);
			} else {
			    showDialog(4);
			}
		    } else {
			showDialog(3);
		    }
		    break;
		}
		default:
		    break;
		}
	    }
	});

	mOnlineBack.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		layoutOtaLoadBase.setVisibility(View.GONE);
		layoutMainLoadBase.setVisibility(View.VISIBLE);
		modeView = MODE_START;
	    }
	});

	// Reads the chosen storage and opens the confirmation dialog.
	mOnlineForward.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		checkedLoadOnline();
	    }
	});

    }

    private void refreshOfflineLayout() {
	layoutBaseOffline.setVisibility(View.GONE);
	layoutBaseOffline.setVisibility(View.VISIBLE);
    }

    /**
     * True only when external storage is mounted and the base folder for storage 1 exists or
     * mkdirs creates it; shared and every other state give false.
     */
    private boolean checkSdCard() {
	boolean checkMemorySd = true;
	String mStatus = Environment.getExternalStorageState();
	if (mStatus.equals(Environment.MEDIA_MOUNTED)) {
	    File fileDirBase = new File(StartThread.getDicPath(getApplicationContext(), 1));
	    if (!fileDirBase.exists()) {
		checkMemorySd = fileDirBase.mkdirs();
	    }
	} else if (mStatus.equals(Environment.MEDIA_SHARED)) {
	    checkMemorySd = false;
	} else {
	    checkMemorySd = false;
	}
	return checkMemorySd;
    }

    private void setSettings() {
	layoutMainLoadBase.setBackgroundColor(android.graphics.Color.GRAY);
    }

    /**
     * Only result 3 writes state: sound and morphology are marked active on the chosen storage
     * only if they were wanted, and the dictionary only if it was not already enabled. Any other
     * code just returns an empty intent and finishes.
     */
    public void goActivityStart(int CodeResult) {
	Intent data = new Intent();
	if (CodeResult == 3) {
	    if (hasSound) {
		ClientState.setSoundStorageType(temp_use_storage);
		ClientState.setSoundActive(hasSound);
	    }
	    if (hasMorph) {
		ClientState.setMorphologyStorageType(temp_use_storage);
		ClientState.setMorphologyActive(hasMorph);
	    }
	    if (!ClientState.isDictionaryEnabled()) {
		ClientState.setDictionaryStorageType(temp_use_storage);
		ClientState.setDictionaryEnabled(true);
	    }
	}
	setResult(CodeResult, data);
	finish();
    }

    /**
     * Example: sizeFull 10485760 and sizeHads 2621440 give a percent of 0.25, so secondary
     * progress 25.
     */
    private void setStartValues(int sizeFull, int sizeHads) {
	mProgressTextTop.setText(getString(R.string.shdd_not_base_text_progress_top1) + " " + getSizeName(sizeFull) + " "
		+ getString(R.string.shdd_not_base_text_progress_top2) + " " + getSizeName(sizeHads));
	float percent = (float) sizeHads / sizeFull;
	mProgressBar.setSecondaryProgress((int) (100 * percent));
    }

    /**
     * Reachable only after setlens has created stream, since dialog 0 is opened from the storage
     * screen that setlens shows.
     */
    private void download() {
	mStopLoad.requestFocus();
	layoutOtaLoadBase.setVisibility(View.GONE);
	layoutBaseOnline.setVisibility(View.VISIBLE);
	modeView = MODE_ONLINE_END;
	// Indices of parts that must not be fetched: already installed, or unchecked by the user. The
	// numbers follow the urlAllBase layout, and a former download's list is dropped first.
	skipped.clear();
	if (ClientState.isDictionaryEnabled()) {
	    skipped.add(new Integer(0));
	    skipped.add(new Integer(1));
	}
	if (ClientState.isSoundBaseActive() || (!hasSound)) {
	    skipped.add(new Integer(2));
	    skipped.add(new Integer(3));
	}
	if (ClientState.isMorphologyActive() || (!hasMorph)) {
	    skipped.add(new Integer(4));
	    skipped.add(new Integer(5));
	}
	// The int casts affect only the displayed text and bar; startDownload receives the long
	// values.
	setStartValues((int) sizeTotal, (int) sizeLoad);
	stream.startDownload(temp_use_storage, sizeTotal, sizeLoad, allId, urlAllBase, skipped);
    }

    /**
     * setlens(true) builds a new StreamingBase, remeasures the parts and shows the storage screen
     * again, so a stopped or failed download lands on the storage choice with fresh sizes.
     */
    private void stopLoad() {
	layoutBaseOnline.setVisibility(View.GONE);
	layoutMainLoadBase.setVisibility(View.VISIBLE);
	setlens(true);
    }

    private void backInMain() {
	layoutBaseOffline.setVisibility(View.GONE);
	layoutMainLoadBase.setVisibility(View.VISIBLE);
    }

    /**
     * With neither option selected the switch matches nothing and the screen stays as it is.
     */
    private void checkedLoadMain() {
	int radioButtonId = radioGroupMain.getCheckedRadioButtonId();

	switch (radioButtonId) {
	case R.id.ButtonPC: {
	    if (!checkSdCard()) {
		showDialog(3);
	    } else {
		downloadPcView();
	    }
	    break;
	}
	case R.id.ButtonOTA: {
	    setlens(true);
	    break;
	}
	}

    }

    /**
     * Only groups still missing are measured; the others keep their previous arrays. setChekedText
     * then uses mCheckedSpace, which the radio listeners fired inside downloadOtaView may already
     * have changed.
     */
    private void setlens(boolean show) {
	mSpaceExternal.setEnabled(true);
	mSpaceInternal.setEnabled(true);
	stream = new StreamingBase(this, mProgressTextTop, mProgressBar, mStopLoad);

	if (!ClientState.isDictionaryEnabled()) {
	    lenDict = stream.getLenBase(dictId, SUMMARY_PART_BASE, lenDictPart);
	}
	if (!ClientState.isSoundBaseActive()) {
	    lenSound = stream.getLenBase(soundDictId, SUMMARY_PART_SOUND, lenSoundPart);
	}
	if (!ClientState.isMorphologyActive()) {
	    lenMorph = stream.getLenBase(morphId, SUMMARY_PART_MORPH, lenMorphPart);
	}
	downloadOtaView(show);
	setChekedText(mCheckedSpace);
    }

    /**
     * temp_use_storage must be set before dialog 0, because download and goActivityStart read it.
     * With no radio selected the method returns without a dialog.
     */
    private void checkedLoadOnline() {
	int radioButtonId = radioGroupOnline.getCheckedRadioButtonId();
	switch (radioButtonId) {
	case R.id.onlineButtonInternal: {
	    temp_use_storage = 2;
	    break;
	}
	case R.id.onlineButtonExternal: {
	    temp_use_storage = 1;
	    break;
	}
	case -1: {
	    return;
	}
	}
	showDialog(0);
    }

    /**
     * The OK button drops dialogs 2 and 0 so both are rebuilt next time; this also makes dialog 0
     * recheck the network after a "no connection" error built here.
     */
    private Dialog getErrDialog(String mStringResource) {
	mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
	textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
	textOkLoad.setText(mStringResource);

	mLoadDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.shdd_not_base_error_dialog_title).setView(mDialogLoadBase)
		.setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {

			removeDialog(2);
			removeDialog(0);

		    }
		}).create();
	return mLoadDialog;
    }

    /**
     * factory is set here before any branch, and getErrDialog relies on it. A built dialog is
     * reused until removeDialog, which is why each button removes its own id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog result = null;
	factory = LayoutInflater.from(this);
	switch (id) {

	// online
	case 0: {

	    mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
	    textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
	    // With no active network the confirmation is replaced by the connection error dialog.
	    mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    if (mNetworkInfo == null) {
		return getErrDialog(getString(R.string.shdd_not_base_error_connection));
	    }
	    String typeConnection = "";
	    // Network types not listed leave typeConnection empty, so only the size text is shown.
	    switch (mNetworkInfo.getType()) {
	    case ConnectivityManager.TYPE_MOBILE:
	    case ConnectivityManager.TYPE_MOBILE_DUN:
	    case ConnectivityManager.TYPE_MOBILE_HIPRI:
	    case ConnectivityManager.TYPE_MOBILE_MMS:
	    case ConnectivityManager.TYPE_MOBILE_SUPL:
		typeConnection = getString(R.string.shdd_not_base_using_mobile);
		break;
	    case ConnectivityManager.TYPE_WIFI:
		typeConnection = getString(R.string.shdd_not_base_using_wifi, getString(R.string.type_wifi));
		break;
	    case ConnectivityManager.TYPE_WIMAX:
		typeConnection = getString(R.string.shdd_not_base_using_wifi, getString(R.string.type_WiMax));
		break;
	    case 15:
		typeConnection = getString(R.string.shdd_not_base_using_wifi, getString(R.string.type_UsbNet));
		break;
	    }
	    textOkLoad.setText(typeConnection
		    + getString(R.string.shdd_not_base_text_ota_bottom, getSizeName(sizeTotal),
			    getSizeName(sizeLoad)));

	    mLoadDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
		    .setTitle(R.string.shdd_not_base_dialog_title).setView(mDialogLoadBase)
		    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			    // The dialog is removed after starting, so the next confirmation re-reads the
			    // network type and sizes.
			    download();
			    removeDialog(0);

			}
		    }).setNegativeButton(R.string.shdd_not_base_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			    removeDialog(0);

			}
		    }).create();

	    result = mLoadDialog;
	    break;
	}
	// download error
	case 2: {
	    result = getErrDialog(errorMessage);
	    break;
	}
	// no sdcard
	case 3: {

	    mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
	    textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
	    textOkLoad.setText(R.string.shdd_not_base_sdcard_not_found);

	    mLoadDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.shdd_not_base_error_dialog_title).setView(mDialogLoadBase)
		    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			    removeDialog(3);

			}
		    }).create();

	    result = mLoadDialog;
	    break;
	}
	// any file not found
	case 4: {

	    mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
	    textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
	    textOkLoad.setText(fileNotFound);

	    mLoadDialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.shdd_not_base_error_dialog_title).setView(mDialogLoadBase)
		    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // Also leaves the offline screens and returns to the main choice.
			    removeDialog(4);
			    modeView = MODE_START;
			    backInMain();
			}
		    }).create();
	    result = mLoadDialog;
	    break;
	}
	}
	return result;
    }

    /**
     * The offline path works with storage 1, the external base folder that checkSdCard and
     * CheckedFile use.
     */
    private void downloadPcView() {
	temp_use_storage = 1;
	mOfflineBack.requestFocus();
	layoutMainLoadBase.setVisibility(View.GONE);
	layoutBaseOffline.setVisibility(View.VISIBLE);
	mOfflineText.setText(adressVisitAll);
	modeView = MODE_OFFLINE_INFO1;
    }

    /**
     * Iteration 1 tests external and 2 internal, each overwriting sizeLoad with that storage's
     * sum; the value left behind is the internal one, so callers follow with setChekedText.
     * Example: sizeTotal 30 MB and lenDict[2] 10 MB need 20 MB, so 15 MB free internally disables
     * internal and checks external if it is enabled.
     */
    private void setChekedButton(boolean showToast) {
	mOnlineForward.setEnabled(true);

	for (int i = 1; i < 3; i++) {
	    sizeLoad = lenDict[i] + (hasSound ? lenSound[i] : 0) + (hasMorph ? lenMorph[i] : 0);
	    if (i == 1) {
		// External is offered only if its free space covers what is still missing and checkSdCard
		// succeeds, which may also create the folder.
		if (aviableExternalSpace[0] >= sizeTotal - sizeLoad && checkSdCard()) {
		    mSpaceExternal.setEnabled(true);
		} else {
		    if (mSpaceExternal.isChecked() && showToast) {
			Utils.showToast(this, getString(R.string.shdd_not_base_toast_memmory_low));
		    }
		    mSpaceExternal.setChecked(false);
		    mSpaceExternal.setEnabled(false);
		}
	    }
	    if (i == 2) {
		if (aviableInternalSpace[0] < sizeTotal - sizeLoad) {

		    if (mSpaceInternal.isChecked() && showToast) {
			Utils.showToast(this, getString(R.string.shdd_not_base_toast_memmory_low));
		    }
		    mSpaceInternal.setChecked(false);
		    mSpaceInternal.setEnabled(false);
		    // With both storages unusable the forward button is disabled, so no download can
		    // start.
		    if (!mSpaceExternal.isEnabled()) {
			mOnlineForward.setEnabled(false);
		    } else {
			mSpaceExternal.setChecked(true);
		    }
		} else {
		    mSpaceInternal.setEnabled(true);
		    if (mSpaceExternal.isEnabled()) {
			if (!mSpaceInternal.isChecked()) {
			    // Both calls fire their radio listeners in this order, running setChekedText with
			    // 2 and then 1.
			    mSpaceInternal.setChecked(true);
			    mSpaceExternal.setChecked(true);
			}
		    } else {
			mSpaceInternal.setChecked(true);
		    }
		}
	    }

	}
    }

    /**
     * The dictionary counts only while not enabled, sound and morphology only while ticked. Equal
     * totals mean nothing is left to fetch; for example, no groups ticked and the dictionary
     * enabled give 0 == 0 and disable forward.
     */
    private void setChekedText(int i) {
	mCheckedSpace = i;
	sizeLoad = 0;
	if (!ClientState.isDictionaryEnabled()) {
	    sizeLoad = lenDict[mCheckedSpace];
	}
	if (hasSound) {
	    sizeLoad += lenSound[i];
	}
	if (hasMorph) {
	    sizeLoad += lenMorph[i];
	}

	if (sizeTotal == sizeLoad) {
	    mOnlineForward.setEnabled(false);
	}
	mTextOtaBottom.setText("\n"
		+ getString(R.string.shdd_not_base_text_ota_bottom, getSizeName(sizeTotal), getSizeName(sizeLoad))
		+ getString(R.string.shdd_not_base_text_choose));
    }

    private void downloadOtaView(boolean show) {

	// Index 0 of each free-space array is compared with the needed bytes; indices 0 and 1 are the
	// two figures shown in the radio labels.
	aviableExternalSpace = stream.getAviableSpace(1);
	aviableInternalSpace = stream.getAviableSpace(2);
	initSetup = true;
	hasSound = false;
	hasMorph = false;
	sizeTotal = 0;
	// Each missing group is ticked by default and its index-0 size added, rebuilding sizeTotal
	// from zero.
	if (ClientState.isSoundEnabled() && (!ClientState.isSoundBaseActive())) {
	    mCheckSound.setChecked(true);
	    hasSound = true;
	    sizeTotal += lenSound[0];
	    mCheckSound.setText(getString(R.string.shdd_not_base_check_sound, " ("
		    + getSizeName(lenSound[0]) + ")"));
	}
	if (ClientState.isMorphologyEnabled() && (!ClientState.isMorphologyActive())) {
	    mCheckMorph.setChecked(true);
	    hasMorph = true;
	    sizeTotal += lenMorph[0];
	    mCheckMorph.setText(getString(R.string.shdd_not_base_check_morph, " ("
		    + getSizeName(lenMorph[0]) + ")"));
	}
	if (!ClientState.isDictionaryEnabled()) {
	    sizeTotal += lenDict[0];
	    mCheckDict.setText(getString(R.string.shdd_not_base_check_dict, " ("
		    + getSizeName(lenDict[0]) + ")"));
	}
	mSpaceExternal.setText(getString(R.string.shdd_not_base_online_external,
		getSizeName(aviableExternalSpace[0]), getSizeName(aviableExternalSpace[1])));
	mSpaceInternal.setText(getString(R.string.shdd_not_base_online_internal,
		getSizeName(aviableInternalSpace[0]), getSizeName(aviableInternalSpace[1])));
	// External is preselected, then setChekedButton(false) adjusts the radios against free space
	// without showing toasts.
	mSpaceExternal.setChecked(true);
	setChekedButton(false);
	if (show) {
	    layoutMainLoadBase.setVisibility(View.GONE);
	    layoutOtaLoadBase.setVisibility(View.VISIBLE);
	}
	modeView = MODE_ONLINE_START;
	initSetup = false;
    }

    /**
     * Only the dictionary part ids are looked for, in the storage 1 folder.
     */
    private boolean CheckedFile() {
	return StartThread.checkFile(dictId, StartThread.getDicPath(this, 1));
    }

    /**
     * Uses binary units and truncates to one decimal: 1572864 gives "1.5 Mb" and 1536 gives "1.5
     * Kb". Below 1024 the double is printed as is, so 1000 gives "1000.0 b" and any negative value
     * ends up on this branch.
     */
    public static String getSizeName(double size) {

	String sVal = "";
	String szDimension = "";
	double floor;
	double divider = 1048576;

	floor = Math.floor(size / divider);
	if (floor > 0) {
	    szDimension = " Mb";
	    sVal = Double.toString(Math.floor((size / 1024 / 1024) * 10) / 10);
	} else {
	    floor = Math.floor(size / 1024);
	    if (floor > 0) {
		szDimension = " Kb";
		sVal = Double.toString(Math.floor((size / 1024) * 10) / 10);
	    } else {
		return size + " b";
	    }
	}
	return sVal + szDimension;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is always consumed. In MODE_ONLINE_END only the stream is stopped and the mode reset;
	// the layout is not changed here.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    switch (modeView) {
	    case MODE_START: {
		goActivityStart(2);
		break;
	    }
	    case MODE_OFFLINE_INFO1: {
		backInMain();
		modeView = MODE_START;
		break;
	    }
	    case MODE_OFFLINE_INFO2: {
		mOfflineText.setText(adressVisitAll);
		modeView = MODE_OFFLINE_INFO1;
		break;
	    }
	    case MODE_OFFLINE_INFO3: {
		askToCopyFiles();
		break;
	    }
	    case MODE_ONLINE_START: {
		layoutOtaLoadBase.setVisibility(View.GONE);
		layoutMainLoadBase.setVisibility(View.VISIBLE);
		modeView = MODE_START;
		break;

	    }
	    case MODE_ONLINE_END: {
		if (stream != null) {
		    stream.stopDownload();
		}
		modeView = MODE_START;
		break;
	    }
	    }
	    return true;

	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }

    private void askToCopyFiles() {
	// The text differs when external storage is shared, for example with a connected computer, and
	// this step always leaves the mode at INFO2.
	if (Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
	    mOfflineText.setText(getString(R.string.shdd_not_base_offline_info2_1, brandName));
	} else {
	    mOfflineText.setText(getString(R.string.shdd_not_base_offline_info2, brandName));
	}
	modeView = MODE_OFFLINE_INFO2;
    }

    /**
     * Stops any running download when the activity leaves the screen and hides the notice dialog
     * shown in onCreate.
     */
    protected void onStop() {
	super.onStop();
	if (stream != null) {
	    stream.stopDownload();
	}
	Mobile.hideDialog();
    }
}
