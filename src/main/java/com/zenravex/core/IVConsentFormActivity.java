/*
 * Asks the player for consent to record the session. Consent and Refuse store the answer, which
 * LoadSessionData reads in later sessions; Refuse also aborts the running recording without upload
 * and tells the server. Close stores no answer, so the form opens again next session.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class IVConsentFormActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consent_form);

		// The extras that LoadSessionData puts.
		Bundle extras = getIntent().getExtras();
		String developer = extras.getString("developer");
		String project = extras.getString("project");
		String device = extras.getString("device");
		String session = extras.getString("session");
		String privacyPolicy = extras.getString("privacyPolicy");

		((TextView)findViewById(R.id.Paragraph2)).setText(R.string.paragraph_2);
		((TextView)findViewById(R.id.Paragraph3)).setText(R.string.paragraph_3);
		((TextView)findViewById(R.id.PrivacyButton)).setText(R.string.privacy_button_text);

		findViewById(R.id.ConsentButton).setOnClickListener(view -> {
			IVUtility.PrefsSetBoolean("ZenraVexGivenConsent", true);
			finish();
		});

		findViewById(R.id.RefuseButton).setOnClickListener(view -> {
			IVUtility.PrefsSetBoolean("ZenraVexGivenConsent", false);
			IVRecorder recorder = ZenraVex.getInstance().recorderInstance;
			if (recorder != null)
				recorder.AbortRecordingForNonConsent();
			// The request blocks on the network, so it leaves the UI thread.
			new Thread(() -> WebRequests.RejectRecording(developer, project, device, session)).start();
			finish();
		});

		findViewById(R.id.PrivacyButton).setOnClickListener(view -> {
			if (privacyPolicy != null)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy)));
		});

		findViewById(R.id.CloseButton).setOnClickListener(view -> finish());
	}
}
