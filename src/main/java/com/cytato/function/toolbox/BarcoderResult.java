/*
 * Shows a scanned code's type, content and formatted time, read from the launching intent's extras
 * under the keys type, content and time.
 */
package com.cytato.function.toolbox;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cytato.function.R;
import com.cytato.function.tools.Utils;

public class BarcoderResult extends SherlockActivity {
	private TextView tv_type;
	private TextView tv_content;
	private TextView tv_time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toolboxs_barcoder_result);
		Bundle bundle = this.getIntent().getExtras();

		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_time = (TextView) findViewById(R.id.tv_time);

		String type = bundle.getString("type");
		String content = bundle.getString("content");
		String time = Utils.transferToDate(bundle.getLong("time"));

		if (content.indexOf("http") == -1) {
			content = "http://www.baidu.com/?q=" + content;
		}

		tv_type.setText(type);
		tv_content.setText(content);
		tv_time.setText(time);
	}
}
