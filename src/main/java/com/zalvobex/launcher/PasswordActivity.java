/*
 * Encodes the typed password with PasswordCrypto.encrypt and hands the result to
 * DeviceManagerActivity.checkPassword. A match finishes the screen with RESULT_OK; a miss clears
 * the field, shows a toast and keeps the screen open.
 */
package com.zalvobex.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvobex.launcher.util.PasswordCrypto;
import com.pep.platform.R;

/**
 * Asks for the admin password; the result is RESULT_OK only when it is right
 */
public class PasswordActivity extends Activity {
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_layout);

		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		Button confirmButton = (Button) findViewById(R.id.passwordConfirmBtn);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String typed = passwordEdit.getText().toString();
				// Only the encoded form is compared, so the stored password must be encoded the
				// same way.
				if (DeviceManagerActivity.checkPassword(PasswordCrypto.encrypt(typed, ""))) {
					// Set before finish so the caller receives RESULT_OK; a wrong entry never sets
					// a result and so reports RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
				} else {
					passwordEdit.setText("");
					Toast.makeText(PasswordActivity.this, R.string.password_err_wrong,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
