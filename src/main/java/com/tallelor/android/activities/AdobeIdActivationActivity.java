package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallelor.android.util.Log;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.NativeCalls;

/**
 * Activates the device with an Adobe ID. With "ISWIZARD" it was opened because a protected book
 * needs activation, and says so.
 */
public class AdobeIdActivationActivity extends Activity {
	private EditText adobeId;
	private EditText adobePass;
	private TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adobe_activation);
		adobeId = (EditText) findViewById(R.id.adobe_id);
		adobePass = (EditText) findViewById(R.id.adobe_pass);
		status = (TextView) findViewById(R.id.activation_status);
		if (getIntent().getBooleanExtra("ISWIZARD", false))
			status.setText(R.string.activate_before_try_to_import_drm);
		findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activation server answers; its answer is shown and no id is kept here.
				String result = NativeCalls.getNativeCalls().activate(adobeId.getText().toString(), adobePass.getText().toString());
				Log.d(AdobeIdActivationActivity.this, "activate:" + result);
				status.setText(result);
			}
		});
	}
}
