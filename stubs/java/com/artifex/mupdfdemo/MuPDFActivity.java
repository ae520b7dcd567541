// Stand-in for the MuPDF viewer's MuPDFActivity (com.artifex.mupdfdemo, not served by any
// registry). It renders nothing: it shows the name and size in bytes of the file in its
// Intent's data (a file:// Uri), or says the file is missing.
package com.artifex.mupdfdemo;

import java.io.File;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(getIntent().getData().getPath());
		TextView text = new TextView(this);
		if (file.exists()) {
			text.setText(file.getName() + "\n" + file.length() + " bytes");
		} else {
			text.setText("File not found: " + file.getPath());
		}
		setContentView(text);
	}

}
