/*
 * Runs one HTTP request off the UI thread and keeps its outcome for a single observer. execute
 * takes the URL, the method name (POST or GET, matched against Tag names) and a kaj label. The
 * label decides whether the body is read as text into rez or decoded as a captcha bitmap into
 * slika, and observers branch on it too. Failures are recorded in error rather than thrown. When
 * the request ends, onPostExecute notifies the registered observer on the UI thread, which then
 * reads kaj, error, rez and slika through the getters.
 */
package si.obdanix.miniklapasms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class MiniKlapaTask extends AsyncTask<String, Void, Void> implements TaskProducer{
      
    private final String TAG = MiniKlapaTask.class.getSimpleName();
    /**
     * Form fields sent with the request; null sends none.
     */
    private List<NameValuePair> params;
    private String kaj = null;
    /**
     * Response text for the text kinds; it stays "" for other kinds or when reading fails.
     */
    private String rez = "";
    private Bitmap slika = null;
    private Error error = Error.NO_ERROR;

      
    private ArrayList<TaskObserver> observers = new ArrayList<TaskObserver>();   
      
    public MiniKlapaTask(List<NameValuePair> params) {
      super();
      this.params = params;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    private static final boolean DEBUG = false;

    private static final boolean TEST = false;
    /**
     * Milliseconds the TEST kind sleeps instead of making a request, that is 30 seconds.
     */
    private static final int sleep_time = 30000;
    
    @Override
    //url,metoda,kaj
    protected Void doInBackground(String... params) {
        InputStream is=null;
        // kaj is stored before anything can fail, so onPostExecute still notifies the observer
        // when the request throws.
        setKaj(params[2]);
        if (getKaj().equals(Tag.TEST.name())) {
        	  SystemClock.sleep(sleep_time);      
        } else{
            HttpResponse response = null;
            try{
                DefaultHttpClient httpClient = MiniKlapa.dobiDefaultHttpClient();
                String url = params[0];
                String metoda = params[1];
                // POST sends the fields as a UTF-8 form body. GET appends them as a UTF-8 query
                // string, so fields a=1 and b=2 turn url into url?a=1&b=2. Any other method leaves
                // response null, which ends as UNEXPECTED_ERROR.
                if(metoda.equals(Tag.POST.name())){
                    HttpPost httpPost = new HttpPost(url);
                    if(this.params!=null){
                        httpPost.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
                    }
                    response = httpClient.execute(httpPost);
                }else if(metoda.equals(Tag.GET.name())){
                    if(this.params!=null){
                      url = url + "?"+URLEncodedUtils.format(this.params, "UTF-8");
                    }
                    HttpGet httpGet = new HttpGet(url);
                    response = httpClient.execute(httpGet);
                }
                
                HttpEntity entity=null;
                if(response!=null){
                    entity = response.getEntity(); 
                }
                
                if(entity!=null){
                    is = entity.getContent();
                }else{
                    setError(Error.UNEXPECTED_ERROR);
                }
                
            } catch (SocketTimeoutException e){
                // Timeouts and other I/O failures report TIMEOUT_ERROR, while encoding and
                // protocol failures report EXCEPTION_ERROR; every case drops the shared client.
                // These IOException subclasses must be caught ahead of IOException itself, or the
                // compiler rejects their handlers as unreachable.
                setError(Error.TIMEOUT_ERROR);
                MiniKlapa.resetDefaultHttpClient();
            } catch (ConnectTimeoutException e){
                setError(Error.TIMEOUT_ERROR);
                MiniKlapa.resetDefaultHttpClient();
            } catch (UnsupportedEncodingException e) {
                setError(Error.EXCEPTION_ERROR);
                MiniKlapa.resetDefaultHttpClient();
            } catch (ClientProtocolException e) {
                setError(Error.EXCEPTION_ERROR);
                MiniKlapa.resetDefaultHttpClient();
            } catch (IOException e) {
                setError(Error.TIMEOUT_ERROR);
                MiniKlapa.resetDefaultHttpClient();
            }
            
            
            if(getError()==Error.NO_ERROR){
                if(is!=null){
                    // For text kinds the body is read one byte at a time, and each byte becomes
                    // one char with the same value from 0 to 255. A multi-byte UTF-8 character
                    // therefore arrives as several chars; MiniKlapa.dobiNapako re-encodes error
                    // text with cp1252 and decodes it as UTF-8.
                    if(getKaj().equals(Tag.START.name()) || 
                       getKaj().equals(Tag.LOGIN2.name()) ||
                       getKaj().equals(Tag.SEND.name()) ||
                       getKaj().equals(Tag.PRIDOBI_KODO.name()) ||
                       getKaj().equals(Tag.HITRO_PRIDOBI_KODO.name()) || 
                       getKaj().equals(Tag.LOGIN.name())  || 
                       getKaj().equals(Tag.HITRI_LOGIN.name())  
                       ){
                        
                        try {                                                   
                            int c;
                            StringBuilder sb = new StringBuilder();
                            while ((c = is.read()) != -1) {
                                sb.append((char)c);
                            }
                            
                            setRez(sb.toString());
                            is.close();
                            return null;
                        } catch (Exception e) {
                            setError(Error.EXCEPTION_ERROR);
                            // closing releases the shared client's connection
                            try {
                                is.close();
                            } catch (IOException e2) {
                            }
                        }
                        
                    }else if(getKaj().equals(Tag.CAPTCHA.name()) || getKaj().equals(Tag.NEPRAVILNA_CAPTCHA.name())){

                        // The decoded image goes through initCaptcha so the shared cache is
                        // updated. If decoding yields null, slika becomes the previously cached
                        // image, or a blank placeholder if there is none.
                        setSlika(BitmapFactory.decodeStream(is));
                        setSlika(MiniKlapa.initCaptcha(getSlika()));                     
                        
                        try {
                            is.close();
                        } catch (IOException e) {
                            setError(Error.EXCEPTION_ERROR);
                        }
                        
                    }//elseif
                }//if-is!=null
            }//if-no_error 
           
        }//else-test          
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(null);
        // Runs on the UI thread after doInBackground returns, whether the request succeeded or
        // recorded an error, so error results reach the observer too.
        if(getKaj()!=null){
            notifyObservers();
        }
    }

      /**
       * Keeps at most one observer. A new non-null registration replaces the previous one, which
       * lets a recreated activity take over the callback; null is ignored.
       */
      @Override
      public void registerObserver(TaskObserver observer) {
        if(observer != null){
          observers.clear(); // podpori samo enega poslusalca naenkrat
          observers.add(observer);
        }
      }

      @Override
      public void unregisterObserver(TaskObserver observer) {
        // Removing an observer that is not registered changes nothing.
        observers.remove(observer);
      }

      @Override
      synchronized public void notifyObservers() {
        for (TaskObserver taskObserver : observers) {
          taskObserver.update();
        }
      }

      public Error getError() {
          return error;
      }

      public void setError(Error error) {
          this.error = error;
      }

      public String getKaj() {
          return kaj;
      }

      public void setKaj(String kaj) {
          this.kaj = kaj;
      }

      public String getRez() {
          return rez;
      }

      public void setRez(String rez) {
          this.rez = rez;
      }

      public Bitmap getSlika() {
          return slika;
      }

      public void setSlika(Bitmap slika) {
          this.slika = slika;
      }

}
