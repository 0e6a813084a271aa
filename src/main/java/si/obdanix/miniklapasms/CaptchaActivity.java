/*
 * Screen that shows the cached captcha image, takes the typed code and submits it, then returns
 * RESULT_OK with CAPTCHA_RESENA set to true once the server accepts the code. Each network step
 * runs in a MiniKlapaTask that calls back into update(), which branches on the task's kaj label: a
 * LOGIN2 reply decides whether the code was right or wrong, and a NEPRAVILNA_CAPTCHA reply brings
 * a fresh image. The running task, progressMsg and dialogMsg survive configuration changes. The
 * task is handed over as the non-configuration instance, the two messages go through the saved
 * Bundle, and onResume rebuilds both dialogs from them.
 */
package si.obdanix.miniklapasms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CaptchaActivity extends Activity implements TaskObserver{
    
    private ImageView captchaSlika;
    private EditText captchaVnos;

    private MiniKlapaTask task = null;
    private ProgressDialog progressDialog = null;
    /**
     * Text of the progress dialog, kept in a field so onSaveInstanceState can store it and
     * onResume can show it again after rotation.
     */
    private String progressMsg = "";

    private AlertDialog.Builder dialogBuilder = null;

    // Dialog instance to use Dialog.isShowing() method
    private AlertDialog alert = null;

    // Message in the Dialog box
    private volatile String dialogMsg = "";


    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        
        captchaSlika = (ImageView) findViewById(R.id.captchaSlika);
        captchaVnos = (EditText) findViewById(R.id.captchaVnos);
        
        //inicializiramo progres dialog
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by touch or back, so only code closes it, through
        // skrijProgress or onSaveInstanceState.
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);      
        
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogMsg = "";
                        dialog.cancel();
                    }
                });
        alert = null;
        
        // After a configuration change this restores both messages and takes over the task that
        // the previous instance returned from onRetainNonConfigurationInstance. Registering
        // replaces the old activity as the task's only observer, so the result reaches this
        // screen.
        if(savedInstanceState!= null){
            progressMsg = savedInstanceState.getString(Tag.PROGRESS_MSG.name());
            dialogMsg = savedInstanceState.getString(Tag.DIALOG_MSG.name());
            task = (MiniKlapaTask) getLastNonConfigurationInstance();
            if (task != null) {
                // task still running
                task.registerObserver(this);
            }            
         
        }//if-savedinstance!=null        
        
        // initCaptcha(null) returns the cached image, or a blank 300x100 bitmap flagged as blank
        // if none has been downloaded yet. A blank one triggers an immediate fetch of a new image,
        // and no wrong-code dialog appears because the flag is set.
        captchaSlika.setImageBitmap(MiniKlapa.initCaptcha(null));
        if(MiniKlapa.dobiPraznaCaptcha()){
            nepravilnaCaptcha();
        }
         
    }


    /**
     * Checks that the field is non-empty and that a network is connected, then POSTs the code as
     * the CODE parameter to the LOGIN2 URL. The reply arrives in update() with kaj LOGIN2. An
     * empty field only shows a dialog asking the user to copy the signs.
     */
    public void potrdiCaptcha(View view){
        String captcha = captchaVnos.getText().toString();
        if(captcha.length()>0){

            // Preverimo omrezno povezavo
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // fetch data
                progressMsg = getString(R.string.validating_captcha);
                prikaziProgress();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(UrlParam.CODE.getParam(), captcha));
                // Storing the task in the field lets onRetainNonConfigurationInstance pass this
                // request on if the screen rotates.
                task = new MiniKlapaTask(params);
                task.registerObserver(this);
                task.execute(Url.LOGIN2.getUrl(), Tag.POST.name(), Tag.LOGIN2.name());
            } else {
                // display error
                skrijProgress();
                Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
            }
            
        }else{
            skrijProgress();
            dialogMsg = getString(R.string.copy_signs_from_image); 
            prikaziDialog();
        }    

    }

    /**
     * Handles both a rejected code and the blank placeholder. The wrong-code dialog appears only
     * when the current image is a real one. In both cases a new image is requested with GET from
     * the CAPTCHA URL and arrives in update() as NEPRAVILNA_CAPTCHA.
     */
    private void nepravilnaCaptcha() {
         // Ce captcha ni bila prazna, uporabniku povemo, da je napacna, sicer tiho samo pridobimo novo
      if (!MiniKlapa.dobiPraznaCaptcha()) {
          dialogMsg = getString(R.string.wrong_captcha);
          prikaziDialog();
      }
      // Preverimo omrezno povezavo
      ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected()) {
          // fetch data
          progressMsg = getString(R.string.getting_new_captcha);
          prikaziProgress();
          task = new MiniKlapaTask(null);
          task.registerObserver(this);
          task.execute(Url.CAPTCHA.getUrl(), Tag.GET.name(), Tag.NEPRAVILNA_CAPTCHA.name());
      } else {
          // display error
          skrijProgress();
          Toast.makeText(this, getString(R.string.error_no_net), Toast.LENGTH_LONG).show();
      }   
    }

    private void pravilnaCaptcha() {
        skrijProgress();
        Intent intent = new Intent();
        intent.putExtra(Tag.CAPTCHA_RESENA.name(), true);
        setResult(Activity.RESULT_OK, intent);
        finish();
        
    }
    
    /**
     * Shows the freshly fetched image and empties the input, so the code typed for the previous
     * image is gone.
     */
    private void ponovnoPrikaziCaptcho(Bitmap captcha){
        skrijProgress();
        captchaSlika.setImageBitmap(captcha);
        captchaVnos.setText("");
    }
    
    /**
     * The text comes from MiniKlapa.izpisSporocilaNapake, so UNEXPECTED_ERROR shows the generic
     * unexpected-error message.
     */
    private void izpisNapake(Error napaka){
        skrijProgress();
        dialogMsg = MiniKlapa.izpisSporocilaNapake(napaka, getApplicationContext());
        prikaziDialog();
    }

    /**
     * Builds a new AlertDialog on every call, in place of the one showing; closing it with OK or
     * back clears dialogMsg. Between onSaveInstanceState and onResume the builder is null, so
     * nothing is shown.
     */
    private void prikaziDialog() {
        if (dialogBuilder != null) {
            if (alert != null) {
                alert.dismiss();
            }
            dialogBuilder.setMessage(dialogMsg);
            alert = dialogBuilder.create();
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialogMsg = "";
                }
            });
            if (!alert.isShowing()) {
                alert.show();
            }
        }
    }

    private void skrijProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The message is updated even when the dialog is already up, so a follow-up step, such as the
     * new-captcha fetch after a rejected code, relabels the same dialog.
     */
    private void prikaziProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(progressMsg);
            if (!progressDialog.isShowing()) {
                progressDialog.show();              
            }
        }
    }
    
    /**
     * Passes the task to the next instance after a configuration change, whether it is still
     * running or finished; onCreate picks it up with getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return task;
    }

    
    /**
     * Stores both messages, then dismisses the dialogs and drops the progress dialog and the
     * builder so nothing stays attached to the outgoing window. onResume recreates them and shows
     * whatever the saved state still calls for.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Tag.PROGRESS_MSG.name(), progressMsg);
        outState.putString(Tag.DIALOG_MSG.name(), dialogMsg);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        dialogBuilder = null;
    }

  

    /**
     * While paused, a failed ad load schedules no retry; onResume turns retries back on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MiniKlapa.setShowAds(false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MiniKlapa.setShowAds(true);
        if (task != null) {
            task.registerObserver(this);
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.app_name));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        // The progress dialog is shown again after rotation only if the request has not finished.
        // When the result arrives, the handlers called from update() hide it.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            prikaziProgress();
        } else {
            skrijProgress();
        }

        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(true)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialogMsg = "";
                            dialog.cancel();
                        }
                    });
            alert = null;
        }

        // A non-empty dialogMsg means a dialog was open or requested before the pause, so it is
        // shown again; OK or back sets it to empty.
        if (!dialogMsg.equals("")) {
            prikaziDialog();
        }

    }

    /**
     * Runs on the UI thread from the task's onPostExecute. Any error shows its message. Without an
     * error, a LOGIN2 reply that still contains "captcha.php" counts as a rejected code and leads
     * to a new image, and any other LOGIN2 reply counts as accepted. A NEPRAVILNA_CAPTCHA reply
     * displays the downloaded image.
     */
    @Override
    public void update() {
        String kaj = task.getKaj();
        Error error = task.getError();
        
        if (error != Error.NO_ERROR) {
            izpisNapake(error);
        } else {
            if (kaj != null) {
                if (kaj.equals(Tag.LOGIN2.name())) {
                    String rez = task.getRez();
                    if (rez.contains("captcha.php")) {
                        nepravilnaCaptcha();
                    } else {
                        pravilnaCaptcha();
                    }
                } else if (kaj.equals(Tag.NEPRAVILNA_CAPTCHA.name())) {
                    Bitmap slika = task.getSlika();
                    ponovnoPrikaziCaptcho(slika);
                } 
            }//if-kaj!=null
        }//if-error
    }    
}
