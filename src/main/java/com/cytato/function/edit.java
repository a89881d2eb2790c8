/*
 * Reuses new_formular's form: once its onCreate has built the views, reads the saved formula from
 * the file named by the "keywords" extra and fills the form; oldName tells the save which file to
 * replace.
 */
package com.cytato.function;

import android.os.Bundle;

import java.util.List;

/**
 * The new-formula form, filled from a saved formula's file ("keywords"). Saving runs the same
 * checks and test evaluation and replaces that file.
 */
public class edit extends new_formular {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_edit);
		oldName = getIntent().getExtras().getString("keywords");
		List<String> formular;
		try {
			formular = new FileService(this).getformular(oldName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// title, formula, x0, then x1..x3 as rows
		et_title.setText(formular.get(0));
		et_formular.setText(formular.get(1));
		et_x0.setText(formular.get(2));
		// Each name after x0 needs its own row first: entry 3 goes into row 0, entry 4 into row 1.
		for (int i = 3; i < formular.size(); i++) {
			addVar();
			listItem.get(i - 3).put("xname", formular.get(i));
		}
		listItemAdapter.notifyDataSetChanged();
	}
}
