/*
 * Runnable that addSpinnerFull passes to runOnUiThreadAndWait. The constructor only stores the
 * arguments. run builds the spinner in a row from owner.addRow, makes items from the parallel
 * arrays, selects the 1-based selection and attaches a SpinnerSelectListener, which later reads
 * dependent and enabledFlags from this builder. It ends by registering the spinner and writing
 * owner.lastHeight.
 */
package app.core;

import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import waon.app.App;

/**
 * 依存フィールドの表示を切り替えるスピナーを追加するタスク
 */

class SpinnerBuilder implements Runnable {
	final DisplayScreen owner;
	final int width, height;
	final String[] displays, items, descriptions;
	final int selection, dependent;
	final boolean[] enabledFlags;
	final int minWidth;
	final int id;

	// 依存スピナーの表示タスク
	SpinnerBuilder(DisplayScreen owner, int width, int height, String[] displays, String[] items, String[] descriptions, int selection,
			int dependent, boolean[] enabledFlags, int minWidth, int id) {
		this.owner = owner;
		this.width = width;
		this.height = height;
		this.displays = displays;
		this.items = items;
		this.descriptions = descriptions;
		this.selection = selection;
		this.dependent = dependent;
		this.enabledFlags = enabledFlags;
		this.minWidth = minWidth;
		this.id = id;
	}

	// スピナーの表示タスク
	public void run() {
		ViewGroup row = owner.addRow(width, height);

		// スピナー作成
		Spinner spinner = new Spinner(App.getContext());

		// 表示テキストと値からスピナー項目を作成
		List<DisplayScreen.SpinnerItem> spinnerList = new ArrayList<DisplayScreen.SpinnerItem>();
		for (int i = 0; i < displays.length; i++) {
			String description = (descriptions != null) ? descriptions[i] : null;
			// displays, items and, when not null, descriptions are read by the same index, so
			// items or descriptions shorter than displays throw.
			spinnerList.add(owner.new SpinnerItem(displays[i], items[i], description));
		}
		spinner.setAdapter(owner.new SpinnerAdapter(App.getContext(), spinnerList));
		// selection is 1-based: 1 selects the first item.
		spinner.setSelection(selection-1);// 1が最初
		spinner.setOnItemSelectedListener(new SpinnerSelectListener(this, spinner));

		// The spinner has a fixed width of minWidth dp in pixels.
		final ViewGroup.LayoutParams spinnerParams = new ViewGroup.LayoutParams((int) (minWidth * owner.metrics.density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		row.addView(spinner, spinnerParams);

		// Both run on the UI thread inside runOnUiThreadAndWait, so lastHeight is ready when
		// addSpinnerFull returns it.
		owner.lastHeight = owner.registerView(id, spinner, width, height);
	}
}
