/*
 * Lets the user pick a language for the texts passed in the "texts" extra. Picking "org" clears
 * the translation cache and current language and returns RESULT_OK at once. Any other code starts
 * one translation task per text. When all of them succeed, the code is saved as used and current
 * and RESULT_OK is set. If any fails, a toast is shown and no result is set. Either way the screen
 * closes, and back returns RESULT_CANCELED.
 */
package com.sybevex.android.ui.photo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.GoogleTranslateController;
import com.sybevex.android.extra.adapter.ChooseTranslationAdapter;

import java.util.ArrayList;
import java.util.List;

public class TranslateActivity extends SybevexActivity {
	private ProgressBar progress;
	private ImageButton backButton;
	private ChooseTranslationAdapter adapter;
	private ListView listView;

	/**
	 * Taken from the "texts" intent extra; translateTasks builds one task for each entry.
	 */
	private ArrayList<String> texts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.translate);

		texts = getIntent().getStringArrayListExtra("texts");

		backButton = (ImageButton) findViewById(R.id.toolbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		progress = (ProgressBar) findViewById(R.id.toolbar_progress);
		progress.setIndeterminate(true);
		// Hidden until a language other than "org" is chosen.
		progress.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.list);

		adapter = new ChooseTranslationAdapter(TranslateActivity.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String langCode = adapter.getItem(position);
				// "org" restores the original, untranslated texts
				if (langCode.equalsIgnoreCase("org")) {
					GoogleTranslateController.clearTranslationCache();
					GoogleTranslateController.setCurrentTranslationLanguageCode(null);

					setResult(RESULT_OK);
					finish();
				} else {
					progress.setVisibility(View.VISIBLE);

					// whenAll waits for every text before the continuation runs, on the UI thread, since
					// it changes views and finishes the screen.
					Task.whenAll(translateTasks(langCode)).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(final Task<Void> task) throws Exception {
							// A single failed text faults the combined task, so no translation is
							// committed and the result stays at the default RESULT_CANCELED.
							if (!task.isFaulted() && !task.isCancelled()) {
								adapter.addUsedLocale(TranslateActivity.this, langCode);
								GoogleTranslateController.setCurrentTranslationLanguageCode(langCode);
								setResult(RESULT_OK);
							} else {
								Toast.makeText(TranslateActivity.this, R.string.could_not_translate, Toast.LENGTH_SHORT).show();
							}

							progress.setVisibility(View.GONE);
							finish();

							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
				}
			}
		});
	}

	/**
	 * Builds the tasks in the order of texts. With an empty list, whenAll completes at once and
	 * counts as success.
	 */
	private List<Task<String>> translateTasks(final String langCode) {
		final List<Task<String>> tasks = new ArrayList<>();

		for (String text : texts) {
			tasks.add(GoogleTranslateController.translate(this, langCode, text));
		}

		return tasks;
	}

	@Override
	public void onBackPressed() {
		// Set explicitly so that a back press never reports RESULT_OK.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
