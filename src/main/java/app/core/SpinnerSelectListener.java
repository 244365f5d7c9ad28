/*
 * Shows or hides the views that follow a spinner when its selection changes. The dependent views
 * registered right after the spinner become VISIBLE or INVISIBLE according to enabledFlags of the
 * selected position. Focus links are then redone so that focus either skips those views or passes
 * through them. When they are shown, each dependent Spinner's own listener runs again, so its
 * dependents follow its current selection.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * スピナーOnItemSelectedListener処理。
 */

class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	final SpinnerBuilder builder;
	final Spinner spinner;

	SpinnerSelectListener(SpinnerBuilder builder, Spinner spinner) {
		this.builder = builder;
		this.spinner = spinner;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
		// 依存フィールドを持つ場合の処理
		if (builder.dependent > 0) {
			// 自スピナーの位置を取得
			int idx = 0;
			while (builder.owner.views.get(idx) != spinner) {
				idx++;
			}
			// idx now points at the first dependent. Example: a spinner at index 3 with dependent
			// 2 controls the views at 4 and 5; INVISIBLE keeps their space.
			idx++;

			// 依存フィールドの表示/非表示を設定
			for (int i = 0; i < builder.dependent; i++) {
				((View) builder.owner.views.get(idx + i)).setVisibility((builder.enabledFlags[selectedPosition]) ? View.VISIBLE : View.INVISIBLE);// 依存フィールド表示非表示
			}

			// 依存フィールドを表示しない場合
			if (!builder.enabledFlags[selectedPosition]) {

				// 依存フィールドの次のViewへフォーカスをつなぐ
				for (int i = idx + builder.dependent; i < builder.owner.views.size(); i++) {
					// Only views with an id are focus targets. The first one after the dependents
					// is linked up to the spinner, and the spinner down to it.
					if (builder.owner.idViews.containsValue(builder.owner.views.get(i))) {
						((View) builder.owner.views.get(i)).setNextFocusUpId(spinner.getId());
						spinner.setNextFocusDownId(((View) builder.owner.views.get(i)).getId());
						break;
					}
				}
			} else {// 依存フィールドを表示する場合、フォーカス順を再設定
				// Chains focus from the spinner through each view with an id from idx onward.
				// Linking stops right after a view with an id at a position beyond idx + dependent
				// has been linked. Example: idx 4, dependent 2: views 4, 5 and 6 are chained, and
				// the chain ends at the next view with an id at 7 or later.
				View previousView = spinner;
				for (int i = idx; i < builder.owner.views.size(); i++) {
					if (builder.owner.idViews.containsValue(builder.owner.views.get(i))) {
						previousView.setNextFocusDownId(((View) builder.owner.views.get(i)).getId());
						((View) builder.owner.views.get(i)).setNextFocusUpId(previousView.getId());
						if (i > idx + builder.dependent) {
							break;
						} else {
							previousView = (View) builder.owner.views.get(i);
						}
					}
				}
			} // end if

			// The dependent spinners' listeners are called with null parent and view, which the
			// listeners shown here do not read.
			if (builder.enabledFlags[selectedPosition]) {
				// 依存スピナーの選択処理を再実行
				for (int i = 0; i < builder.dependent; i++) {
					if (builder.owner.views.get(idx + i) instanceof Spinner) {

						Spinner dependentSpinner = (Spinner) builder.owner.views.get(idx + i);
						dependentSpinner.getOnItemSelectedListener().onItemSelected(null, null, dependentSpinner.getSelectedItemPosition(),
								0);
					}
				}
			}
		} // end if
	} // end public void onItemSelected ( AdapterView < ? > parent, View view, int selectedPosition, long id)

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
