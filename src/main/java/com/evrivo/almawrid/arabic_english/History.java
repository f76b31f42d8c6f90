package com.evrivo.almawrid.arabic_english;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * History screen: the translated words, newest first. A tap opens the word's article again.
 */
public class History extends BaseActivity {

	/**
	 * Told when a list of words changes.
	 */
	public interface ChangeListener {
		void onHistoryChange(List<? extends WordItem> list);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.histiry_activity);
		launcher = ((EvriVoApplication) getApplication()).getLauncherIfNotOpened(this);
		if (launcher == null) {
			finish();
			return;
		}
		((TextView) findViewById(android.R.id.title)).setText(R.string.shdd_history);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (launcher != null)
			showHistory();
	}

	private void showHistory() {
		HistorySimple history = launcher.getHistory();
		ArrayList<String> words = new ArrayList<String>();
		for (int i = 0; i < history.getSize(); i++)
			words.add(history.getWord(i).getWord());
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item_hystory, R.id.text, words));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Utils.runTranslateItem(this, launcher.getHistory().getWord(position));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Clear_History) {
			launcher.getHistory().clear();
			launcher.saveHistoryToXml();
			showHistory();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
