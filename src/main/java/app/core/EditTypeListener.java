/*
 * Changes the input type of EditTexts placed before its spinner when the selection changes. It
 * finds the spinner in the owner's views list, then walks backwards and counts up to dependent
 * EditTexts. The k-th EditText found, counting from the nearest, is changed only when
 * switchFlags[k] is set: the email variant for the value "1", the password variant otherwise. The
 * cursor is then put back at the end of the old selection.
 */
package app.core;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * スピナーOnItemSelectedListener処理。
 * スピナーより前にあるEditTextの入力タイプを、選択項目の値で切り替えます。
 */

class EditTypeListener implements AdapterView.OnItemSelectedListener {
	final ValidatedSpinnerBuilder builder;
	final Spinner spinner;

	EditTypeListener(ValidatedSpinnerBuilder builder, Spinner spinner) {
		this.builder = builder;
		this.spinner = spinner;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
		// With no dependents, a selection changes nothing.
		if (builder.dependent > 0) {
			// 自スピナーの位置を取得
			int idx = 0;
			// Matches by identity; the spinner is in views because the builder registers it.
			while (builder.owner.views.get(idx) != spinner) {
				idx++;
			}
			idx++;

			// 自スピナーから前方へEditTextを探索
			int editCount = builder.dependent; // 残りのEditText数
			for (int i = idx - 1; i >= 0 && editCount > 0; i--) {
				if (builder.owner.views.get(i) instanceof EditText) {
					// The flag index is 0 for the nearest EditText, 1 for the next one back, and
					// so on. Example: with dependent 2 and flags {false, true}, the nearest field
					// is kept and the one before it is switched.
					if (!builder.switchFlags[builder.dependent - editCount]) {
						// フラグがないEditTextは変更しない
						editCount--;
					} else {
						editCount--;

						EditText editText = (EditText) builder.owner.views.get(i);
						// The selection is read before setInputType and put back after it at its
						// later end.
						int savedStart = editText.getSelectionStart();
						int savedEnd = editText.getSelectionEnd();
						DisplayScreen.SpinnerItem item = (DisplayScreen.SpinnerItem) spinner.getItemAtPosition(selectedPosition);
						if ("1".equals(item.value)) {// 表示
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						} else {// パスワード表示
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
						editText.setSelection(Math.max(savedStart, savedEnd));
					}
				}
			}
		} // end if
	} // end public void onItemSelected (AdapterView<?> parent, View view, int selectedPosition, long id)

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
