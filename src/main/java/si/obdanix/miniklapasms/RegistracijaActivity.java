/*
 * Collects a nine-digit local mobile number and consent to the terms of use, converts the number
 * to international form and posts it to the registration address through a MiniKlapaTask. The task
 * calls back into update(), which either shows an error dialog or, through pravilno(), saves the
 * number and consent in the default shared preferences and returns the number as the activity
 * result. Across configuration changes, the running task is handed on through
 * onRetainNonConfigurationInstance, and the messages and number travel in the saved bundle.
 * onSaveInstanceState drops both dialogs, and onResume rebuilds them from progressMsg and
 * dialogMsg.
 */
package si.obdanix.miniklapasms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistracijaActivity extends Activity implements TaskObserver {
	private static final boolean DEBUG = false;
	private final String TAG = RegistracijaActivity.class.getSimpleName();
	
	private SharedPreferences sharedPreferences;
	private EditText      svojGSMVnos;
	private CheckBox      pogojiUporabe;
	
	private MiniKlapaTask  task           = null;
	
	private ProgressDialog progressDialog = null;
	private String         progressMsg    = "";
	
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog         alert         = null;
	/**
	 * A non-empty value means a message dialog is pending. OK and cancel both reset it to "" so
	 * that onResume does not show it again.
	 */
	private volatile String     dialogMsg = "";
	
	/**
	 * The number in international form. It is kept in the saved bundle so that pravilno() still
	 * has it if the reply arrives after a rotation.
	 */
	private String gsmFinal = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registracija);
		
		final TextView pogojiUporabeLink = (TextView) findViewById(R.id.pogojiUporabeLink);
		pogojiUporabeLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		svojGSMVnos   = (EditText) findViewById(R.id.svojGSMVnos);
		pogojiUporabe = (CheckBox) findViewById(R.id.pogojiUporabe);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		
		dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
   	        public void onClick(DialogInterface dialog, int id) {
   	        	dialogMsg = "";
   	             dialog.cancel();
   	        }
        });
        
        alert = null;
		
		if (savedInstanceState != null) {
			progressMsg = savedInstanceState.getString(Tag.PROGRESS_MSG.name());
			dialogMsg   = savedInstanceState.getString(Tag.DIALOG_MSG.name());
			
			this.gsmFinal = savedInstanceState.getString(Tag.GSM.name());
			
			// The task kept by onRetainNonConfigurationInstance survives the restart, and this new
			// instance must register itself so that the result reaches it.
			task = (MiniKlapaTask) getLastNonConfigurationInstance();
			if (task != null)
				task.registerObserver(this);
		} else {
			String gsm = sharedPreferences.getString(MiniKlapa.GSM_TAG, "");
			if (gsm != null && gsm.length() > 0) {
				// The stored number is in international form. Replacing its first three characters
				// with "0" gives back the local form, so a stored "xyz41234567" shows as
				// "041234567".
				gsm = "0" + gsm.substring(3);
				
				svojGSMVnos.setText(gsm);
				
				boolean splosniPogoji = sharedPreferences.getBoolean(MiniKlapa.SPLOSNI_POGOJI_TAG, false);
				pogojiUporabe.setChecked(splosniPogoji);
			}
		}
		
	}
	
	/**
	 * Button handler. It checks the format first, then consent, then connectivity, and only then
	 * starts a request.
	 */
	public void potrdiGSM(View view) {
		// preveri GSM
		String gsm = svojGSMVnos.getText().toString();
		
		// "041234567" passes this check, while "41234567" (eight characters) or "04123456a" get
		// the incorrect-number dialog.
		if ((gsm.length() == 9) && TextUtils.isDigitsOnly(gsm)) {
			// preveri ali je polje za pogoje uporabe potrjeno
			if (!pogojiUporabe.isChecked()) {
				skrijProgress();
				dialogMsg = getString(R.string.check_tos);
				prikaziDialog();
				
			} else {
				// pretvori GSM v mednarodni zapis
				gsmFinal = MiniKlapa.countryCode + gsm.substring(1);
				
				// preveri ali imas odprto povezavo
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			    if (networkInfo != null && networkInfo.isConnected()) {
			    	progressMsg = getString(R.string.registering_your_gsm);
			    	prikaziProgress();
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(UrlParam.MSISDN.getParam(), gsmFinal));
					
					task = new MiniKlapaTask(params);
					task.registerObserver(this);
					// Arguments are the address, the HTTP method tag and a request tag. update()
					// matches that request tag through getKaj() to recognise this reply.
					task.execute(Url.REGISTER.getUrl(), Tag.POST.name(), Tag.PRIDOBI_KODO.name());
			    } else {
		       		skrijProgress();
					Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
			    }
			}
		} else {
			skrijProgress();
			dialogMsg = getString(R.string.incorrect_gsm);
			prikaziDialog();
		}
	}
	
	/**
	 * Success path: persists consent and number, hides the progress dialog and returns the number
	 * to the caller under the Tag.GSM key.
	 */
	private void pravilno() {
		// v nastavitve shrani, da je uporabnik sprejel pogoje uporabe in njegov GSM
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(MiniKlapa.SPLOSNI_POGOJI_TAG, true);
		editor.putString(MiniKlapa.GSM_TAG, gsmFinal);
		editor.apply();
		
		skrijProgress();
		
		Intent intent = new Intent();
		intent.putExtra(Tag.GSM.name(), gsmFinal);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	private void napaka(String napaka) {
		skrijProgress();
		
		dialogMsg = napaka;
		prikaziDialog();
	}
	
	/**
	 * Turns a task error code into text via MiniKlapa and shows it.
	 */
	private void izpisNapake(Error napaka) {
		skrijProgress();
		
		dialogMsg = MiniKlapa.izpisSporocilaNapake(napaka, getApplicationContext());
		prikaziDialog();
	}
	
	/**
	 * Dismisses any previous alert and builds a fresh one from dialogMsg, so only one message is
	 * on screen. The cancel listener clears dialogMsg when the dialog is closed with back as well
	 * as with OK.
	 */
	private void prikaziDialog() {
		if (dialogBuilder != null) {
			if (alert != null)
				alert.dismiss();
			dialogBuilder.setMessage(dialogMsg);
			alert = dialogBuilder.create();
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialogMsg = "";
				}
			});
			
			if (!alert.isShowing())
				alert.show();
		}		
	}
	
	private void skrijProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();		
	}
	
	private void prikaziProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage(progressMsg);
			if (!progressDialog.isShowing())
				progressDialog.show();
		}		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the task lets the recreated activity pick it up in onCreate instead of
		// starting a second request.
		return task;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(Tag.PROGRESS_MSG.name(), progressMsg);
		outState.putString(Tag.DIALOG_MSG.name(), dialogMsg);
		
		outState.putString(Tag.GSM.name(), gsmFinal);
		
		// Both dialogs are bound to this instance. Nulling progressDialog and dialogBuilder tells
		// onResume to rebuild them for the current one.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (alert != null && alert.isShowing())
			alert.dismiss();
		dialogBuilder = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MiniKlapa.setShowAds(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MiniKlapa.setShowAds(true);
		
		// Registers again on every resume so that results go to the visible instance.
		if (task != null)
			task.registerObserver(this);
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.app_name));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
		
		// Progress is shown only while the request is still running. A finished or absent task
		// leaves it hidden.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) 
			prikaziProgress();
		else
			skrijProgress();
		
		if (dialogBuilder == null) {
			dialogBuilder = new AlertDialog.Builder(this);
	        dialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	   	        public void onClick(DialogInterface dialog, int id) {
	   	        	dialogMsg = "";
	   	            dialog.cancel();
	   	        }
	        });
	        
	        alert = null;
		}
		
		// Shows again a message that was pending before the pause or rotation.
		if (!dialogMsg.equals(""))
			prikaziDialog();
	}
	
	@Override
	public void update() {
		// Error codes take priority. A reply to the registration request that contains the error
		// div is treated as a server-side rejection, and any other reply counts as success.
		// Replies with other request tags are ignored.
		String kaj  = task.getKaj();
		String rez  = task.getRez();
		Error error = task.getError();
		
		if (error != Error.NO_ERROR) {
			izpisNapake(error);
			// sicer preveri
		} else if (kaj != null && kaj.equals(Tag.PRIDOBI_KODO.name())) {
			// je napaka?
			if (rez.contains("<div class=\"error\">")) {
				// izpisi napako
				napaka(MiniKlapa.dobiNapako(rez));
			} else {
				pravilno();
			}
		}
	}
}
