/*
 * Lets the user write a text, pick recipients from the phone's contacts, send it through web
 * requests made by MiniKlapaTask, and then store the sent copies in the phone's SMS store. Each
 * network step starts a new MiniKlapaTask tagged with what it does: start page, captcha, quick
 * login, login, code request or send. When the task finishes, update() reads that tag and the
 * returned page text and chooses the next step. Along the way it may show the captcha screen, open
 * registration, or wait for a code SMS caught by SmsListener. Login, captcha and code state live
 * in fields that are saved to the instance Bundle and partly to SharedPreferences. The running
 * task is handed across configuration changes so its result reaches the new instance.
 */
package si.obdanix.miniklapasms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiniKlapaSMSActivity extends Activity implements TaskObserver {
	/**
	 * Sent unchanged as the SID parameter of every send request.
	 */
	private static final String SID = "${SID}";
	private static final boolean DEBUG = false;
	private static final boolean TEST = false;
	/**
	 * Default count of messages still available, used until preferences or a server page supply
	 * one.
	 */
	private static final int SPOROCIL = 30;
	/**
	 * Default message length limit, replaced by the maxlength value from the start or quick-login
	 * page.
	 */
	private static final int MAX_ZNAKOV = 280;

	private final String TAG = MiniKlapaSMSActivity.class.getSimpleName();
	
	private MultiAutoCompleteTextView gsmVnos;
	private EditText sporociloVnos;
	private TextView stZnakovView;
	private TextView stSporocilView;
	private SharedPreferences sharedPreferences;
	private InterstitialAd interstitialAd;
	/**
	 * Contact rows for recipient suggestions, keyed by the Tag.IME, Tag.TELEFONSKA and Tag.TIP
	 * names that the adapters below map to views.
	 */
	private ArrayList<ContactMap> mPeopleList;
	
	private int sporocilNaVoljo = SPOROCIL;
	private boolean splosniPogoji;
	/**
	 * Day string saved along with the last code; the code is reused only while this equals
	 * danesString.
	 */
	private String danKode;
	private String koda;
	private String danesString;
	/**
	 * The user's own number, sent as username at login and as MSISDN when requesting a code;
	 * private posljiSMS accepts it only at 11 characters.
	 */
	private String gsm;
	private int maxStZnakov = MAX_ZNAKOV;
	private boolean prijavljen = false;
	/**
	 * Becomes true once the user presses send or a captcha or login step finishes; before that,
	 * start-up steps run without a progress dialog and do not go on to send.
	 */
	private boolean initDone = false;
	/**
	 * A captcha has been fetched but not shown yet; pressing send then opens it.
	 */
	private boolean captchaNalozena = false;
	/**
	 * Private posljiSMS does nothing until this is true; it is set by the captcha screen's result
	 * or by any successful login.
	 */
	private boolean captchaResena = false;
	/**
	 * True while a code SMS is awaited; it decides whether SmsListener is enabled and whether the
	 * progress dialog can be cancelled.
	 */
	private boolean poslusamZaSMS = false;
	private ArrayList<String> arrPrejemnikov = new ArrayList<String>();
	private SimpleAdapter mAdapter = null;
	/**
	 * Only one request is tracked; each new step replaces this task, and update() reads its
	 * result.
	 */
	private MiniKlapaTask task = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Kept and saved so the progress dialog shows the same text after recreation.
	 */
	private String progressMsg = "";
	private Builder dialogBuilder = null;
	private AlertDialog alert = null;
	/**
	 * A non-empty value means a message dialog should be on screen; onResume shows it again.
	 */
	private volatile String dialogMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mini_klapa_sms);
        
        gsmVnos = (MultiAutoCompleteTextView) findViewById(R.id.gsmVnos);
        sporociloVnos = (EditText) findViewById(R.id.sporociloVnos);
        stZnakovView = (TextView) findViewById(R.id.stZnakov);
        stSporocilView = (TextView) findViewById(R.id.stSporocil);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    	// Labels for the contact number types "0" to "3", handed to MiniKlapa.dobiKontakte for the
    	// type column.
    	final HashMap<String, String> tipi = new HashMap<String, String>();
    	tipi.put("0", getString(R.string.type_work));
    	tipi.put("1", getString(R.string.type_home));
    	tipi.put("2", getString(R.string.type_mobile));
    	tipi.put("3", getString(R.string.type_other));
    	
        // A cold start reads persisted state from preferences, while recreation reads the Bundle
        // written by onSaveInstanceState.
        if (savedInstanceState == null)
        {
        	danKode = sharedPreferences.getString(MiniKlapa.DAN_KODE_TAG, "");
        	koda = sharedPreferences.getString(MiniKlapa.KODA_TAG, "");
        	gsm = sharedPreferences.getString(MiniKlapa.GSM_TAG, "");
        	splosniPogoji = sharedPreferences.getBoolean(MiniKlapa.SPLOSNI_POGOJI_TAG, false);
        	sporocilNaVoljo = sharedPreferences.getInt(MiniKlapa.ST_SPOROCIL_TAG, sporocilNaVoljo);
        	// Computed fresh only on a cold start; after recreation the saved string is used, so
        	// the code's day check stays as it was.
        	danesString = MiniKlapa.dobiDanes();
        	
        	// Contacts load after one second and init() runs two seconds later, unless the user
        	// has already pressed send, which sets initDone and starts its own chain.
        	gsmVnos.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					mPeopleList = MiniKlapa.dobiKontakte(getContentResolver(), tipi);
			    	mAdapter = new SimpleAdapter(getApplicationContext(), mPeopleList, R.layout.custom_contact, new String[] { Tag.IME.name(), Tag.TELEFONSKA.name(), Tag.TIP.name() }, new int[] { R.id.contName, R.id.contPhone, R.id.contType });
			    	gsmVnos.setAdapter(mAdapter);
					new Handler().postDelayed(new Runnable()
			    	{
						@Override
						public void run()
						{
							if (!initDone)
							{
								init();
							}
						}
			    	}, 2000);
				}
			}, 1000);
        }
        else
        {
            captchaNalozena = savedInstanceState.getBoolean(Tag.CAPTCHA_NALOZENA.name(), false);
            captchaResena = savedInstanceState.getBoolean(Tag.CAPTCHA_RESENA.name(), false);
            prijavljen = savedInstanceState.getBoolean(Tag.PRIJAVLJEN.name(), false);
            poslusamZaSMS = savedInstanceState.getBoolean(Tag.POSLUSAM_ZA_SMS.name(), false);
            arrPrejemnikov = savedInstanceState.getStringArrayList(Tag.ARRAY_PREJEMNIKOV.name());
            maxStZnakov = savedInstanceState.getInt(Tag.MAX_ST_ZNAKOV.name(), maxStZnakov);
            sporocilNaVoljo = savedInstanceState.getInt(Tag.SPOROCIL_NA_VOLJO.name(), sporocilNaVoljo);
            progressMsg = savedInstanceState.getString(Tag.PROGRESS_MSG.name());
            dialogMsg = savedInstanceState.getString(Tag.DIALOG_MSG.name());
            initDone = savedInstanceState.getBoolean(Tag.INIT_DONE.name(), false);
            danesString = savedInstanceState.getString(Tag.DANES_STRING.name());
            koda = savedInstanceState.getString(MiniKlapa.KODA_TAG);
        	danKode = savedInstanceState.getString(MiniKlapa.DAN_KODE_TAG);
        	gsm = savedInstanceState.getString(MiniKlapa.GSM_TAG);
        	splosniPogoji = savedInstanceState.getBoolean(MiniKlapa.SPLOSNI_POGOJI_TAG, false);

        	// The task handed over by onRetainNonConfigurationInstance; it is re-registered so its
        	// update() call reaches this instance rather than the old one.
        	task = (MiniKlapaTask) getLastNonConfigurationInstance();
            if (task != null)
            {
                task.registerObserver(this);
            }
            // On recreation the contacts are loaded at once, without the start-up delay.
            if (mAdapter == null) {
	        	mPeopleList = MiniKlapa.dobiKontakte(getContentResolver(), tipi);
		    	mAdapter = new SimpleAdapter(getApplicationContext(), mPeopleList, R.layout.custom_contact, new String[] { Tag.IME.name(), Tag.TELEFONSKA.name(), Tag.TIP.name() }, new int[] { R.id.contName, R.id.contPhone, R.id.contType });
		    	gsmVnos.setAdapter(mAdapter);
            }
        }
        
        // Comma tokens let several recipients be entered in one field, matching the comma split in
        // dobiPrejemnike.
        gsmVnos.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        
        sporociloVnos.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The resource text holds a number that is replaced by the remaining count; for
				// example, with a limit of 280 and 30 characters typed it shows 250.
				String tmpTxt = getString(R.string.chars_available);
				tmpTxt = tmpTxt.replaceFirst("\\d+", String.valueOf(maxStZnakov - s.length()));
				stZnakovView.setText(tmpTxt);
			}
		});
        
        sporociloVnos.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
            	int action = event.getAction();
            	switch (action) {
                	case MotionEvent.ACTION_DOWN:
                    	v.getParent().requestDisallowInterceptTouchEvent(true);
                		break;
                	case MotionEvent.ACTION_UP:
                    	v.getParent().requestDisallowInterceptTouchEvent(false);
                		break;
                }
                // The event is passed to the field itself and then consumed, so drags scroll the
                // text instead of the parent view.
                v.onTouchEvent(event);
                return true;
            }
        });

    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelable only while a code SMS is awaited; pridobiKodo and nastaviKodo switch this
		// later.
		progressDialog.setCancelable(poslusamZaSMS);
		// Cancelling means giving up on the code SMS: the receiver is disabled and the user is
		// offered registration again.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				poslusamZaSMS = false;
				izklopiSmsModul();
				neuspesenSMS();
			}
		});
    	// Shared by prikaziDialog; OK clears dialogMsg so onResume does not show the message
    	// again.
    	dialogBuilder = new AlertDialog.Builder(MiniKlapaSMSActivity.this);
		dialogBuilder.setCancelable(true)
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialogMsg = "";
					dialog.cancel();
				}
			});
		alert = null;
		
		// The available-messages count is shown only when a code for today is stored.
		if (danesString.equals(danKode) && koda.length() > 0)
		{
			String tmpTxt = getString(R.string.msgs_available);
			tmpTxt = tmpTxt.replaceFirst("\\d+", String.valueOf(sporocilNaVoljo));
			stSporocilView.setText(tmpTxt);
		}
		
		// Get intent, action and MIME type
	    Intent shareIntent = getIntent();
	    String shareAction = shareIntent.getAction();
	    String shareType = shareIntent.getType();

	    // A plain-text share from another app fills the message field.
	    if (Intent.ACTION_SEND.equals(shareAction) && shareType != null) {
	        if ("text/plain".equals(shareType)) {
	            String sharedText = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
	            if (sharedText != null)
	            {
	            	sporociloVnos.setText(sharedText);
	            }
	        }
	    }
    }

    /**
     * Starts the first request. A stored code for today plus a known number allow a quick login;
     * otherwise the start page is fetched. The progress dialog appears only if the user already
     * pressed send.
     */
    private void init()
    {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
    	if (networkInfo != null && networkInfo.isConnected())
    	{
			// fast login
			if (danesString.equals(danKode) && koda.length() > 0 && gsm.length() > 0)
			{
				// The stored number and code serve as username and password.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
    	        params.add(new BasicNameValuePair(UrlParam.USERNAME.getParam(), gsm));
    	        params.add(new BasicNameValuePair(UrlParam.PASSWORD.getParam(), koda));
    			
    	        progressMsg = getString(R.string.quick_login);
    			if (initDone)
    	    	{
    				prikaziProgress();
    	    	}
    			task = new MiniKlapaTask(params);
                task.registerObserver(this);
                // The three strings are the URL, the HTTP method and the step tag that update()
                // later reads back through getKaj.
                task.execute(new String[] { Url.LOGIN.getUrl(), Tag.POST.name(), Tag.HITRI_LOGIN.name() });
			}
			else
			{
				progressMsg = getString(R.string.initial_access_klapa);
    			if (initDone)
    	    	{
    				prikaziProgress();
    	    	}
    			// The start page needs no parameters, so the task gets null.
    			task = new MiniKlapaTask(null);
                task.registerObserver(this);
                task.execute(new String[] { Url.START.getUrl(), Tag.GET.name(), Tag.START.name() });
			}
        }
    	else
    	{
    		skrijProgress();
    		Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Click handler for the send button. It checks the input, then resumes whichever step is
     * pending, so pressing send mid-chain continues the chain instead of restarting it.
     */
    public void posljiSMS(View view)
    {
    	dobiPrejemnike(gsmVnos.getText().toString());

    	ConnectivityManager connMgr = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
		{
			// Recipients that failed parsing were dropped, so an input of only invalid numbers
			// also ends here.
			if (arrPrejemnikov.size() <= 0)
			{
				skrijProgress();
				dialogMsg = getString(R.string.no_recipients);
				prikaziDialog();
			}
			else if (sporociloVnos.getText().toString().length() <= 0)
			{
				skrijProgress();
				dialogMsg = getString(R.string.no_message);
				prikaziDialog();
			}
			else if (arrPrejemnikov.size() > sporocilNaVoljo)
			{
				skrijProgress();
				dialogMsg = getString(R.string.sms_limit);
				prikaziDialog();
			}
			else
			{
				// From here on, step results continue automatically toward sending.
				initDone = true;
				if (prijavljen)
		    	{
		    		posljiSMS();
		    	}
		    	else if (captchaNalozena)
		    	{
		    		pokaziCaptcho();
		    	}
		    	else if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && progressDialog != null && !progressDialog.isShowing())
				{
		    		prikaziProgress();
				}
		    	else
		    	{
		    		// No usable state, so the chain restarts from the start page or quick login.
		    		skrijProgress();
					init();
		    	}
			}
		}
		else
		{
			skrijProgress();
			dialogMsg = getString(R.string.error_no_net);
			prikaziDialog();
		}
    }
	
	private void testFinished()
	{
		// Clears both fields and reports the end of a test run in a dialog.
		gsmVnos.setText("");
		sporociloVnos.setText("");
		napaka("Testiranje je bilo končano!");
	}

	/**
	 * Rebuilds arrPrejemnikov from comma-separated input, removing spaces, dashes and parentheses.
	 * Entries shorter than 9 characters are skipped. For entries like "Name <number>", only the
	 * part after the last "<" is kept, up to a following ">" if there is one. An entry is added
	 * only if it is all digits after adjustGSM, so a leading "+" survives only on 9-character
	 * numbers, and those are then rejected.
	 */
	private void dobiPrejemnike(String s)
	{
    	arrPrejemnikov.clear();
		String[] tmpArrPrejemnikov = s.split(",");
		if (tmpArrPrejemnikov.length > 0)
		{
			for (String tmpPrejemnik : tmpArrPrejemnikov)
			{
				tmpPrejemnik = tmpPrejemnik.trim().replaceAll(" ", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", ""); 
				if (tmpPrejemnik.length() >= 9)
				{
					if (tmpPrejemnik.contains("<"))
					{
						tmpPrejemnik = tmpPrejemnik.substring(tmpPrejemnik.lastIndexOf("<") + 1);
						if (tmpPrejemnik.contains(">"))
						{
							tmpPrejemnik = tmpPrejemnik.substring(0, tmpPrejemnik.indexOf(">"));
						}
					}
					tmpPrejemnik = adjustGSM(tmpPrejemnik.trim());
					if (TextUtils.isDigitsOnly(tmpPrejemnik))
					{
						arrPrejemnikov.add(tmpPrejemnik);
					}
				}
			}
		}
	}

	/**
	 * Numbers longer than 9 characters become "0" followed by their last 8 characters. For
	 * example, "38641234567" and "+38641234567" both give "041234567". Shorter numbers pass
	 * unchanged.
	 */
	private String adjustGSM(String gsm)
    {
    	if (gsm.length() > 9)
    	{
    		String rez = "0";
        	String[] gsmStrArr = gsm.split("");
        	// The loop runs over the last 8 elements, so it picks the last 8 characters whether or
        	// not split("") yields a leading empty element.
        	for (int i = gsmStrArr.length - 8; i < gsmStrArr.length; i++)
        	{
        		rez += gsmStrArr[i];
        	}
        	gsm = rez;
    	}
    	return gsm;
    }

    /**
     * Runs after the server confirmed the send. It updates the count, files the message in the
     * phone's sent box, clears the form, then shows an interstitial ad if one is loaded, or a
     * toast otherwise.
     */
    private void uspesniSms(String ostanek)
    {
    	skrijProgress();
    	nastaviOstanekSporocil(ostanek);
    	
    	if (arrPrejemnikov.size() > 0)
    	{
    		String sporocilo = sporociloVnos.getText().toString();
			// shranjevanje uspešno poslanih smsov
    		Uri threadIdUri = Uri.parse("content://mms-sms/threadID");
    		Uri.Builder builder = threadIdUri.buildUpon();
    		Iterator<String> iterator = arrPrejemnikov.iterator();
    		while (iterator.hasNext()){
    			String recipient = iterator.next();
    			builder.appendQueryParameter("recipient", recipient);
  			}
    		Uri uri = builder.build();
    		// Stays 0 if the query gives no cursor or no row.
    		long threadId = 0;
    		// query the content provider
    		Cursor cursor = getContentResolver().query(uri, new String[] {
    			"_id" }, null, null, null);
    		if (null != cursor) {
    			try {
    				if (cursor.moveToFirst()) {
    					threadId = cursor.getLong(0);
    				}
    			} finally {
    				cursor.close();
    			}
    		}

    		// storing new message
    		iterator = arrPrejemnikov.iterator();
    		while(iterator.hasNext()) {
    			String prejemnik = iterator.next();
    			ContentValues values = new ContentValues();
    			values.put("address", prejemnik);
    			values.put("body", sporocilo);
    			values.put("thread_id", threadId);
    			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    		}
    	}
    	
        arrPrejemnikov.clear();
        gsmVnos.setText("");
        sporociloVnos.setText("");
        
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
        	interstitialAd.show();
        }
        else
        {
        	Toast.makeText(this, getString(R.string.sms_sent), Toast.LENGTH_LONG).show();
        }
    	// A new ad object is prepared for the next send.
    	interstitialAd = MiniKlapa.initInterstitialAd(this, true);
    }
    
    /**
     * ostanek must be an integer string, since Integer.parseInt throws on non-numeric text. An
     * empty one, from a page without the count, leaves the count as it was. The value is
     * persisted, so the next cold start shows it from preferences.
     */
    private void nastaviOstanekSporocil(String ostanek)
    {
    	if (ostanek.length() == 0)
    	{
    		return;
    	}
    	Editor editor = sharedPreferences.edit();
		sporocilNaVoljo = Integer.parseInt(ostanek);
		editor.putInt(MiniKlapa.ST_SPOROCIL_TAG, sporocilNaVoljo);
		editor.apply();
    	String tmpTxt = getString(R.string.msgs_available).replaceFirst("\\d+", ostanek);
		stSporocilView.setText(tmpTxt);
    }
    
    private void nastaviMaxStZnakov(int st)
    {
    	// Replaces any existing filters with a single length filter. The counter text uses the new
    	// limit from the next edit onward.
    	sporociloVnos.setFilters(new InputFilter[] { new InputFilter.LengthFilter(st) });
    	maxStZnakov = st;
    }

    /**
     * Fetches a captcha image page. captchaNalozena is cleared only when the user is already
     * waiting, so a stale captcha is not opened while this one loads.
     */
    private void pridobiCaptcho()
    {
		// check to see if network connection activated
	    ConnectivityManager connMgr = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    	
		// Execute the AsyncTask
		if (networkInfo != null && networkInfo.isConnected())
		{
			progressMsg = getString(R.string.getting_captcha);  
			if (initDone)
	    	{
				captchaNalozena = false;
				prikaziProgress();
	    	}
			task = new MiniKlapaTask(null);
            task.registerObserver(this);
            task.execute(new String[] { Url.CAPTCHA.getUrl(), Tag.GET.name(), Tag.CAPTCHA.name()});
		}
		else
		{
			skrijProgress();
			Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Shows the captcha at once if the user already pressed send. Otherwise it only marks it as
     * loaded, and the send button opens it later.
     */
    private void setCaptchaNalozena()
    {
		if (initDone)
    	{
    		pokaziCaptcho();
    	}
		captchaNalozena = true;
		captchaResena = false;
		initDone = true;
    	interstitialAd = MiniKlapa.initInterstitialAd(getApplicationContext(), false);
    }
    
    private void pokaziCaptcho()
    {
    	skrijProgress();
    	Intent intent = new Intent(this, CaptchaActivity.class);
        // Request code 1 is matched in onActivityResult, which then resumes sending.
        startActivityForResult(intent, 1);
    }
    
    /**
     * Enables SmsListener and gives it this instance, then shows a cancellable progress dialog
     * until nastaviKodo is called or the user cancels.
     */
    private void pridobiKodo()
    {
    	poslusamZaSMS = true;
    	vklopiSmsModul();
    	
    	SmsListener.setKlapa(this);
    	progressMsg = getString(R.string.waiting_for_code_sms);
    	if (progressDialog != null)
    	{
    		progressDialog.setCancelable(true);
    		prikaziProgress();
    	}
    }
    
    /**
     * OK opens registration with request code 2, whose result restarts the code wait. Cancel only
     * closes this dialog.
     */
    private void neuspesenSMS()
    {
    	Builder dialogBuilderRegistracija = new AlertDialog.Builder(this);
    	dialogBuilderRegistracija.setMessage("Ste morda pri registraciji vaše GSM številke vpisali napačno številko?\nJo želite ponovno preveriti?");
    	dialogBuilderRegistracija.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			skrijProgress();
    	    	Intent intent = new Intent(getApplicationContext(), RegistracijaActivity.class);
    	    	startActivityForResult(intent, 2);
    		}
    	});

		dialogBuilderRegistracija.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertRegistracija = dialogBuilderRegistracija.create();
		if (!alertRegistracija.isShowing())
		{
			alertRegistracija.show();
		}
    }

    /**
     * Public so the code can be delivered from outside. A non-empty code is stored with today's
     * day string in preferences, the SMS wait ends, and login starts. An empty code shows an error
     * instead.
     */
    public void nastaviKodo(String koda)
    {
    	if (koda.length() > 0)
    	{
    		this.koda = koda;
        	this.danKode = this.danesString;
        	Editor editor = sharedPreferences.edit();
    		editor.putString(MiniKlapa.KODA_TAG, koda);
    		editor.putString(MiniKlapa.DAN_KODE_TAG, danKode);
    		editor.apply();
    		
    		poslusamZaSMS = false;
    		izklopiSmsModul();
    		if (progressDialog != null)
        	{
    			// The wait is over, so the dialog cannot be cancelled during login.
    			progressDialog.setCancelable(false);
        	}
    		izvediPrijavo();
    	}
    	else
    	{
    		skrijProgress();
    		dialogMsg = getString(R.string.error_code_sms);
        	prikaziDialog();
    	}
    }

    private void napaka(String napaka)
    {
		skrijProgress();
		dialogMsg = napaka;
    	prikaziDialog();
    }
    
	/**
	 * Turns an Error value into text through MiniKlapa.izpisSporocilaNapake and shows it like
	 * napaka.
	 */
	private void izpisNapake(Error napaka)
	{
		skrijProgress();
		dialogMsg = MiniKlapa.izpisSporocilaNapake(napaka, getApplicationContext());
    	prikaziDialog();
	}
	
	/**
	 * Creates a fresh dialog from the shared builder each time, in place of the one showing.
	 * dialogMsg stays set until the dialog is closed with OK or back, so onResume can show it
	 * again after recreation.
	 */
	private void prikaziDialog()
	{
		if (dialogBuilder != null)
		{
			if (alert != null)
			{
				alert.dismiss();
			}
			dialogBuilder.setMessage(dialogMsg);
	    	alert = dialogBuilder.create();
	    	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogMsg = "";
				}
			});
			if (!alert.isShowing())
			{
				alert.show();
			}
		}
	}

	/**
	 * Returns the number in the first maxlength="..." attribute, e.g. maxlength="160" gives 160.
	 * Returns the current limit when the attribute is missing or empty.
	 */
	private int dobiMaxStZnakov(String rez)
	{
		int st = maxStZnakov;
		if (rez.contains("maxlength=\""))
		{
        	rez = rez.substring(rez.indexOf("maxlength=\"") + "maxlength=\"".length());
        	rez = rez.substring(0, rez.indexOf("\""));
        	if (rez.length() > 0)
        	{
        		st = Integer.parseInt(rez);
        	}
		}
		return st;
	}
	
	/**
	 * Returns the text after the first "il: " up to the next "<", trimmed. For example, "...il:
	 * 27</b>" gives "27". It returns an empty string when the marker is missing, which
	 * nastaviOstanekSporocil treats as no change.
	 */
	private String dobiOstanekSporocil(String rez)
	{
		String ostanek = "";
		if (rez.contains("il: "))
    	{
    		rez = rez.substring(rez.indexOf("il: ") + "il: ".length());
    		ostanek = rez.substring(0, rez.indexOf("<")).trim();
    	}
		return ostanek;
	}

	/**
	 * Any successful login or open start page counts as past the captcha, so private posljiSMS
	 * passes its first check.
	 */
	private void setPrijavljen()
	{
		prijavljen = true;
		captchaResena = true;
		initDone = true;
    	interstitialAd = MiniKlapa.initInterstitialAd(getApplicationContext(), false);
	}

	/**
	 * Full login with the stored number and code. Unlike the quick login, its result always
	 * continues to posljiSMS.
	 */
	private void izvediPrijavo()
	{
	    ConnectivityManager connMgr = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
        {
			progressMsg = getString(R.string.logging_in);
			prikaziProgress();
			
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair(UrlParam.USERNAME.getParam(), gsm));
	        params.add(new BasicNameValuePair(UrlParam.PASSWORD.getParam(), koda));
	        task = new MiniKlapaTask(params);
	        task.registerObserver(this);
	        task.execute(new String[] { Url.LOGIN.getUrl(), Tag.POST.name(), Tag.LOGIN.name() });
        }
		else
		{
			skrijProgress();
			Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Advances the chain toward sending. It does nothing until captchaResena is true, and asks for
	 * registration when the number or terms acceptance is missing.
	 */
	private void posljiSMS()
    {
    	if (captchaResena)
    	{
    		String sporocilo = sporociloVnos.getText().toString();
    		// An 11-character number and accepted terms are required; otherwise registration is
    		// opened with request code 2.
    		if (gsm.length() == 11 && splosniPogoji)
    		{
    	    	// The stored code is not from today, so a new one is requested first; update()
    	    	// handles the reply as HITRO_PRIDOBI_KODO.
    	    	if (!danKode.equals(danesString))
    	    	{
    				// najprej je treba pridobiti kodo
    	    		// preveri še, če je na voljo mrežna povezava
    				ConnectivityManager connMgr = (ConnectivityManager) 
    		        		getSystemService(Context.CONNECTIVITY_SERVICE);
    		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

    		        if (networkInfo != null && networkInfo.isConnected())
    		        {
    					progressMsg = getString(R.string.getting_code);
    					prikaziProgress();
    					
    					List<NameValuePair> params = new ArrayList<NameValuePair>();
    			        params.add(new BasicNameValuePair(UrlParam.MSISDN.getParam(), gsm));
        				task = new MiniKlapaTask(params);
                        task.registerObserver(this);
                        task.execute(new String[] { Url.REGISTER.getUrl(), Tag.POST.name(), Tag.HITRO_PRIDOBI_KODO.name() });
        			}
        	       	else
        	       	{
        				skrijProgress();
        				Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
        			}
    			}
    			else if (!prijavljen)
    	    	{
    				izvediPrijavo();
    	    	}
    			else if (danesString.equals(danKode) && koda.length() > 0 && arrPrejemnikov.size() > 0 && sporocilo.length() > 0)
    	    	{
        	       	ConnectivityManager connMgr = (ConnectivityManager) 
        	    		getSystemService(Context.CONNECTIVITY_SERVICE);
        			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        			if (networkInfo != null && networkInfo.isConnected())
        	        {
        				progressMsg = getString(R.string.sending_sms);
        				prikaziProgress();

        				// Recipients are joined with a trailing comma; for example,
        				// ["041234567","031765432"] gives "041234567,031765432,".
        				String prejemniki = "";
        				for (String prejemnik : arrPrejemnikov)
        				{
        					prejemniki += prejemnik + ",";
        				}
        				
        		        List<NameValuePair> params = new ArrayList<NameValuePair>();
        		        params.add(new BasicNameValuePair(UrlParam.SID.getParam(), SID));
                    	params.add(new BasicNameValuePair(UrlParam.RECIPIENT.getParam(), prejemniki));
        		        params.add(new BasicNameValuePair(UrlParam.TEXT.getParam(), sporocilo));
        		        
        		        task = new MiniKlapaTask(params);
                        task.registerObserver(this);
        				task.execute(new String[] { Url.SEND.getUrl(), Tag.POST.name(), Tag.SEND.name() });
        	        }
    		       	else
    		       	{
    					skrijProgress();
    					Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    		else
    		{
    			skrijProgress();
    			Intent intent = new Intent(this, RegistracijaActivity.class);
    	    	startActivityForResult(intent, 2);
    		}
    	}
    }

	private void skrijProgress()
	{
	    if (progressDialog != null && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }
	}
	
	/**
	 * Updates the text even when the dialog is already showing, so one dialog follows the steps.
	 */
	private void prikaziProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.setMessage(progressMsg);
	    	if (!progressDialog.isShowing())
			{
	    		progressDialog.show();
			}
		}
	}
	
    // here we receive a callback when the started activity finishes
    // and returns some data
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_OK are handled; a cancelled captcha or registration leaves the
        // state as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1)
            {
                // Request 1 is the captcha screen. Its answer decides whether posljiSMS goes on,
                // and the consumed captcha is no longer pending.
                captchaResena = data.getBooleanExtra(Tag.CAPTCHA_RESENA.name(), false);
                captchaNalozena = false;
                posljiSMS();
            }
            else if (requestCode == 2)
            {
            	// Request 2 is registration. It supplies the number, counts the terms as accepted
            	// and starts waiting for the code SMS.
            	gsm = data.getStringExtra(Tag.GSM.name());
            	splosniPogoji = true;
                pridobiKodo();
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MiniKlapa.setShowAds(true);
        if (task != null)
        {
        	task.registerObserver(this);
        }
        
        // Keeps the enabled state of the SMS receiver in step with poslusamZaSMS. onPause does the
        // same, so the receiver stays on while the activity is in the background and a code is
        // awaited. The receiver hands the code to this instance, also after a recreation.
        if (poslusamZaSMS)
        {
        	vklopiSmsModul();
        	SmsListener.setKlapa(this);
        }
        else
        {
        	izklopiSmsModul();
        }

        // onSaveInstanceState drops the dialog, so it is rebuilt here for this activity, with the
        // same cancel handling as in onCreate.
        if (progressDialog == null)
		{
	    	progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.app_name));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(poslusamZaSMS);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					poslusamZaSMS = false;
					izklopiSmsModul();
					neuspesenSMS();
				}
			});
		}
		// The dialog is shown either while a task runs after the user pressed send and no dialog
		// is visible, or whenever a code SMS is awaited.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && (progressDialog==null || !progressDialog.isShowing()) && initDone || poslusamZaSMS)
		{
			progressDialog.setMessage(progressMsg);
	    	progressDialog.show();
		}
		else
		{
			skrijProgress();
		}
		
    	// Rebuilt after onSaveInstanceState cleared it, so dialogs attach to the current activity.
    	if (dialogBuilder == null)
		{
			dialogBuilder = new AlertDialog.Builder(MiniKlapaSMSActivity.this);
			dialogBuilder.setCancelable(true)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogMsg = "";
						dialog.cancel();
					}
				});
			alert = null;
		}
		// A message that was not closed before recreation is shown again.
		if (!dialogMsg.equals(""))
		{
			prikaziDialog();
		}
    }
    
    @Override
    protected void onPause() {
    	MiniKlapa.setShowAds(false);
    	// Same receiver toggle as in onResume, so a pending code wait keeps the receiver on in the
    	// background.
    	if (poslusamZaSMS)
        {
        	vklopiSmsModul();
        }
        else
    	{
        	izklopiSmsModul();
    	}
    	
    	super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Saves every step flag so a recreated activity resumes the chain at the same point.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Tag.CAPTCHA_NALOZENA.name(), captchaNalozena);
        outState.putBoolean(Tag.CAPTCHA_RESENA.name(), captchaResena);
        outState.putBoolean(Tag.PRIJAVLJEN.name(), prijavljen);
        outState.putBoolean(Tag.POSLUSAM_ZA_SMS.name(), poslusamZaSMS);
        outState.putStringArrayList(Tag.ARRAY_PREJEMNIKOV.name(), arrPrejemnikov);
        outState.putInt(Tag.MAX_ST_ZNAKOV.name(), maxStZnakov);
        outState.putInt(Tag.SPOROCIL_NA_VOLJO.name(), sporocilNaVoljo);
        outState.putString(Tag.PROGRESS_MSG.name(), progressMsg);
        outState.putString(Tag.DIALOG_MSG.name(), dialogMsg);
        outState.putBoolean(Tag.INIT_DONE.name(), initDone);
        outState.putString(Tag.DANES_STRING.name(), danesString);
        outState.putString(MiniKlapa.KODA_TAG, koda);
    	outState.putString(MiniKlapa.DAN_KODE_TAG, danKode);
    	outState.putString(MiniKlapa.GSM_TAG, gsm);
    	outState.putBoolean(MiniKlapa.SPLOSNI_POGOJI_TAG, splosniPogoji);

        // Dismissing here keeps the old dialog from outliving the activity; the null makes
        // onResume build a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	        progressDialog = null;
	    }
    	if (alert != null && alert.isShowing())
    	{
			alert.dismiss();
    	}
	    // The builder holds the old activity, so onResume creates a fresh one.
	    dialogBuilder = null;
    }
    
    /**
     * The running task survives the configuration change and is picked up by
     * getLastNonConfigurationInstance in onCreate.
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
		return task;
	}
    
    // update() gets called when some operation on task finishes (either successfully or with error).
	// This method just gets a retained task, and asks the task what just happened
	@Override
    public void update() {
        if (task != null) {
        	String kaj = task.getKaj();
        	String rez = task.getRez();
        	Error error = task.getError();
        	if (error != Error.NO_ERROR)
        	{
        		// Timeouts during start page, captcha or quick login get a separate start-up
        		// message; other errors are shown as they are.
        		if (error == Error.TIMEOUT_ERROR && (kaj.equals(Tag.START.name()) || kaj.equals(Tag.CAPTCHA.name()) || kaj.equals(Tag.HITRI_LOGIN.name())))
        		{
        			izpisNapake(Error.INIT_TIMEOUT_ERROR);
        		}
        		else
        		{
        			izpisNapake(error);
        		}
        	}
        	else if (kaj != null)
        	{
            	// START: the page's maxlength sets the message limit.
            	if (kaj.equals(Tag.START.name()))
            	{
                	nastaviMaxStZnakov(dobiMaxStZnakov(rez));
            		
                	// A "disabled=" on the start page means a captcha must be solved first.
                	if (rez.contains("disabled="))
                	{
                		pridobiCaptcho();
                	}
                	else
                	{
                		// A send pressed before the start-up ended goes on from the login.
                		boolean poslji = initDone;
                		setPrijavljen();
                		if (poslji)
                		{
                			posljiSMS();
                		}
                	}
            	}
            	else if (kaj.equals(Tag.CAPTCHA.name()))
            	{
            		setCaptchaNalozena();
            	}
            	else if (kaj.equals(Tag.SEND.name()))
            	{
    	        	// A page still containing "disabled=" or a captcha reference means sending was
    	        	// refused and a new captcha is needed. Success is recognised only by
    	        	// "posredovano"; any other page is an unexpected error.
    	        	if (!rez.contains("disabled=") && !rez.contains("captcha.php"))
    	        	{
    	        		if (rez.contains("posredovano"))
                		{
                			uspesniSms(dobiOstanekSporocil(rez));
                		}
    	        		else
    	        		{
    	        			izpisNapake(Error.UNEXPECTED_ERROR);
    	        		}
    	        	}
    	        	else
                	{
    	        		pridobiCaptcho();
                	}
            	}
            	else if (kaj.equals(Tag.HITRO_PRIDOBI_KODO.name()))
    			{
            		if (rez.contains("<div class=\"error\">"))
            		{
            			// MiniKlapa.dobiNapako extracts the text shown in the dialog.
            			String rezNapaka = MiniKlapa.dobiNapako(rez);
            			napaka(rezNapaka);
    				}
            		else if (rez.contains("captcha.php"))
            		{
                		pridobiCaptcho();
            		}
            		else
            		{
            			pridobiKodo();
            		}
    			}
            	else if (kaj.equals(Tag.LOGIN.name()))
            	{
    	        	// A page still holding the login form action or a captcha reference means
    	        	// login failed; then an error is shown and a new captcha is fetched.
    	        	if (!rez.contains("j_spring_security_check") && !rez.contains("captcha.php"))
    	        	{
        				nastaviOstanekSporocil(dobiOstanekSporocil(rez));
        				setPrijavljen();
        				posljiSMS();
    	        	}
                	else
                	{
                		izpisNapake(Error.UNEXPECTED_ERROR);
                		pridobiCaptcho();
                	}
            	}
            	else if (kaj.equals(Tag.HITRI_LOGIN.name()))
            	{
    	        	if (!rez.contains("j_spring_security_check") && !rez.contains("captcha.php"))
    	        	{
        				nastaviOstanekSporocil(dobiOstanekSporocil(rez));
        				nastaviMaxStZnakov(dobiMaxStZnakov(rez));
        				boolean poslji = initDone;
        				setPrijavljen();
        				if (poslji)
        				{
        					posljiSMS();
        				}
    	        	}
                	else
                	{
                		pridobiCaptcho();
                	}
            	}
            	else if (kaj.equals(Tag.TEST.name()))
            	{
            		testFinished();
            	}
        	}
        }
    }

	/**
	 * Enables the SmsListener component. DONT_KILL_APP keeps the app process running while the
	 * state changes.
	 */
	private void vklopiSmsModul() {
    	PackageManager pm = getPackageManager();
    	ComponentName componentName = new ComponentName(getApplicationContext(), SmsListener.class);
    	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * While the component is disabled, SmsListener gets no broadcasts, so no code reaches
	 * nastaviKodo.
	 */
	private void izklopiSmsModul() {
		PackageManager pm = getPackageManager();
    	ComponentName componentName = new ComponentName(getApplicationContext(), SmsListener.class);
    	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
