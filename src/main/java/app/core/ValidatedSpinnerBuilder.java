/*
 * Runnable that addValidatedSpinner passes to runOnUiThreadAndWait. It builds a spinner like
 * SpinnerBuilder, but attaches an EditTypeListener, which reads switchFlags and dependent from
 * this builder to change earlier EditTexts. Before adding anything, run throws App.ExitSignal when
 * the flag count differs from dependent.
 */
package app.core;

import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import waon.app.App;

/**
 * 依存EditTextの入力タイプを切り替えるスピナーを追加するタスク
 */
class ValidatedSpinnerBuilder implements Runnable {
	final DisplayScreen owner;
	final boolean[] switchFlags;
	final int dependent, width, height;

	final int selection, minWidth;
	final String[] displays, items, descriptions;
	final int id;

	// 依存スピナーの表示タスク
	ValidatedSpinnerBuilder(DisplayScreen owner, boolean[] switchFlags, int dependent, int width, int height, String[] displays,
			String[] items, String[] descriptions, int selection, int minWidth, int id) {
		this.owner = owner;
		this.switchFlags = switchFlags;
		this.dependent = dependent;
		this.width = width;
		this.height = height;

		this.displays = displays;
		this.items = items;
		this.descriptions = descriptions;
		this.selection = selection;
		this.minWidth = minWidth;
		this.id = id;
	}

	// スピナーの表示タスク
	public void run() {
		// フラグ数と依存フィールド数の一致チェック
		if (switchFlags.length != dependent)
			throw new App.ExitSignal();
		// The check above runs before addRow, so a mismatch leaves the body unchanged.
		ViewGroup row = owner.addRow(width, height);

		// スピナー作成

		Spinner spinner = new Spinner(App.getContext());

		// 表示テキストと値からスピナー項目を作成
		List<DisplayScreen.SpinnerItem> spinnerList = new ArrayList<DisplayScreen.SpinnerItem>();
		for (int i = 0; i < displays.length; i++) {
			String description = (descriptions != null) ? descriptions[i] : null;
			spinnerList.add(owner.new SpinnerItem(displays[i], items[i], description));
		}
		spinner.setAdapter(owner.new SpinnerAdapter(App.getContext(), spinnerList));
		// selection is 1-based, as in SpinnerBuilder.
		spinner.setSelection(selection - 1);// 1が最初
		spinner.setOnItemSelectedListener(new EditTypeListener(this, spinner));

		final ViewGroup.LayoutParams spinnerParams = new ViewGroup.LayoutParams((int) (minWidth * owner.metrics.density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		row.addView(spinner, spinnerParams);

		// Runs on the UI thread inside runOnUiThreadAndWait, so lastHeight is set before
		// addValidatedSpinner returns it.
		owner.lastHeight = owner.registerView(id, spinner, width, height);
	}

}
