/*
 * Settings screen for the PDF viewer, holding one fragment with two checkboxes: allow viewer and
 * allow download. The viewer checkbox mirrors the local downloadpdf setting; changing it writes
 * that setting, pushes the value through FirebaseSettingsSync, and enables or disables the
 * download checkbox. When an activation code and device id exist, the fragment also listens to the
 * PdfViewer node in Firebase Realtime Database and applies remote values to the same checkboxes,
 * removing the listener in onDestroy. Static fields carry the context and the database path
 * between activity and fragment.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

public class Pdfviewerpreference extends AppCompatActivity {
	/**
	 * Filled by the fragment and used to build the database path; being static, the latest values
	 * persist across instances.
	 */
	public static String activationCode, deviceId, macAddress;
	static FirebaseDatabase database;
	static DatabaseReference settingsRef;
	/**
	 * Assigned before the fragment is committed, because the fragment reads the activation code
	 * through it.
	 */
	public static Context context;
	ActionBar actionBar;
	ThemeManager themeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Pdfviewerpreference.context = this;
		setTitle(R.string.pref_pdfviewer_pref);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTheme(AppUtils.APP_THEME_RES);
		themeHelper = new ThemeManager(this);
		ThemeManager.applyStatusBarColor(getWindow(), actionBar);
		// The fragment replaces the whole content area, so the activity sets no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PdfViewerSettingsFragment())
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for any item, so unmatched ids are also treated as handled.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		FirebaseSettingsSync.getInstance().init(this);
	}

	public static class PdfViewerSettingsFragment extends PreferenceFragment {
		CheckBoxPreference pdfViewerPref;
		CheckBoxPreference pdfDownloadPref;
		ValueEventListener pdfViewerListener;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pdfviewerpredf);
			pdfViewerPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_allowpdf_viewer));
			pdfDownloadPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_allowpdf_download));
			// downloadpdf, defaulting to AppUtils.DEFAULT_DOWNLOAD_PDF, decides both the viewer's
			// check state and whether download may be toggled.
			pdfViewerPref.setEnabled(true);
			boolean downloadpdf = AppUtils.getBooleanSetting(getActivity(), "downloadpdf",
					AppUtils.DEFAULT_DOWNLOAD_PDF);
			if (downloadpdf) {
				pdfViewerPref.setChecked(true);
				pdfDownloadPref.setEnabled(true);
			} else {
				pdfViewerPref.setChecked(false);
				pdfDownloadPref.setEnabled(false);
			}

			if (pdfViewerPref != null) {
				pdfViewerPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(Preference preference,
															  Object newValue) {
								// newValue carries the toggled state as a Boolean, unboxed by the
								// cast.
								final boolean allowPdfViewer = (boolean) newValue;

								if (allowPdfViewer) {
									AppUtils.saveBooleanSetting(getActivity(), "downloadpdf",
											AppUtils.DOWNLOAD_PDF_ON);
									pdfViewerPref.setChecked(true);
									pdfDownloadPref.setEnabled(true);
									pdfDownloadPref
											.setSummary("Enable downloading files in PDF viewer");
									FirebaseSettingsSync.getInstance().setPdfViewer("true");
								} else {
									AppUtils.saveBooleanSetting(getActivity(), "downloadpdf",
											AppUtils.DOWNLOAD_PDF_OFF);
									pdfViewerPref.setChecked(false);
									pdfDownloadPref.setEnabled(false);
									pdfDownloadPref
											.setSummary("Allow PDF viewer should be enabled");
									FirebaseSettingsSync.getInstance().setPdfViewer("false");
								}

								// Returning false stops the framework from persisting the value
								// itself; the code instead stores it under downloadpdf and sets
								// the check state by hand.
								return false;
							}
						});

			}
			activationCode = AppUtils.getStringSetting(Pdfviewerpreference.context,
					"activation_code", "");
			// Remote sync only runs when an activation code and a device id exist. The database
			// path is activationCode / deviceId-macAddress / Browser_Setting.
			if (activationCode != null && !activationCode.trim().isEmpty()) {
				deviceId = AppUtils.getDeviceId(context);
				macAddress = AppUtils.getWlanMacAddress();
				if (deviceId != null && !deviceId.trim().isEmpty()) {
					database = FirebaseDatabase.getInstance();
					// Path example: activation code A, device id D and MAC M give A / D-M /
					// Browser_Setting.
					settingsRef = database.getReference(activationCode)
							.child(deviceId + "-" + macAddress).child("Browser_Setting");
					// addValueEventListener fires once with the current value and again on every
					// change; the reference is kept so onDestroy can detach it.
					settingsRef.child("PdfViewer").addValueEventListener(
							pdfViewerListener = new ValueEventListener() {

								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {

									String pdfViewer = dataSnapshot.getValue(String.class);
									// A missing node yields null and leaves the local state; any
									// value other than "true" counts as off. Setting the check
									// state in code does not fire the change listener, so nothing
									// is saved or pushed back.
									if (pdfViewer != null) {
										if (pdfViewer.equals("true")) {
											pdfViewerPref.setChecked(true);
											pdfDownloadPref.setEnabled(true);

										} else {
											pdfViewerPref.setChecked(false);
											pdfDownloadPref.setEnabled(false);
										}
									}
								}

								@Override
								public void onCancelled(DatabaseError firebaseError) {

								}
							});
				}
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The listener is non-null only when the remote branch ran, so settingsRef has been
			// assigned by then.
			if (pdfViewerListener != null)
				settingsRef.child("PdfViewer").removeEventListener(pdfViewerListener);
		}
	}
}
