/*
 * Holds static helpers and process-wide caches shared by screens and tasks: one lazily built
 * Apache HTTP client, the latest captcha bitmap with a flag marking a blank placeholder, the phone
 * contact list, and one interstitial ad with limited reload retries. It also formats today's date,
 * maps Error values to localized messages, and pulls the error text out of a server HTML page. All
 * of this state lives in static fields, so it lasts as long as the process and is shared by every
 * caller without locking.
 */
package si.obdanix.miniklapasms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MiniKlapa{
    protected MiniKlapa(){
    }
    
    
    /**
     * Both values are in milliseconds: 3000 ms to connect and 3000 ms of socket silence while
     * reading. MiniKlapaTask reports either timeout as TIMEOUT_ERROR.
     */
    private static final int CONN_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 3000;
    private static DefaultHttpClient httpClient = null;
    
    
    /**
     * Builds the client on first use and returns the same instance until resetDefaultHttpClient
     * clears it. Reusing one DefaultHttpClient also keeps its cookie store across requests such as
     * the captcha fetch and the login.
     */
    public static DefaultHttpClient dobiDefaultHttpClient(){
        if(httpClient == null){
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
            httpClient = new DefaultHttpClient(httpParameters);   
        }
        return httpClient;
    }
    
    /**
     * MiniKlapaTask calls this after any request exception, so the next request starts with a new
     * client, new connections and an empty cookie store.
     */
    public static void resetDefaultHttpClient(){
        httpClient = null;
    }
    
    private static Bitmap captcha = null;
    private static boolean praznaCaptcha = false;
    /**
     * Width and height of the blank placeholder, 300 by 100 pixels.
     */
    private static final int[] resolucijaSlike = {300,100};
    
    /**
     * A non-null image becomes the cached captcha and clears the blank flag. With null, the cache
     * is returned unchanged, or, if it is empty, it is filled with a new 300x100 ARGB_8888 bitmap
     * flagged as blank. For example, a failed decode in MiniKlapaTask passes null and gets back
     * the previous image.
     */
    public static Bitmap initCaptcha(Bitmap image){
        if(image != null){
            captcha = image;
            praznaCaptcha = false;
        }
        
        if(captcha==null){
            captcha = Bitmap.createBitmap(resolucijaSlike[0], resolucijaSlike[1], Bitmap.Config.ARGB_8888);
            praznaCaptcha = true;
        }
        return captcha;
    }
    
    public static boolean dobiPraznaCaptcha(){
        return praznaCaptcha;
    }
    
    private static final String timeZoneString = "Europe/Ljubljana";
    private static final String dateFormat = "yyyy-MM-dd";
    
    /**
     * Formats the date in Europe/Ljubljana time as yyyy-MM-dd. It is computed on each call, so a
     * process alive across midnight gets the new day.
     */
    public static String dobiDanes(){
        TimeZone tz = TimeZone.getTimeZone(timeZoneString);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(tz);
        return sdf.format(new Date());
    }
    
    /**
     * EXCEPTION_ERROR, TIMEOUT_ERROR and INIT_TIMEOUT_ERROR each have their own string; NO_ERROR
     * and UNEXPECTED_ERROR fall through to the unexpected-error text.
     */
    public static String izpisSporocilaNapake(Error napaka, Context c){
        String tekst;
        switch (napaka){
        case EXCEPTION_ERROR:
            tekst = c.getString(R.string.error_exception);
            break;
        case TIMEOUT_ERROR:
            tekst = c.getString(R.string.error_timeout);
            break;
        case INIT_TIMEOUT_ERROR:
            tekst = c.getString(R.string.error_init_timeout);
            break;    
        default:
            tekst = c.getString(R.string.error_unexpected);
        
        }        
        return tekst;        
    }
    
    private static final String klapaCharset = "cp1252";
    
    /**
     * Returns "" when the page has no <div class="error">. Otherwise it takes the text after the
     * first such tag up to the next '<' and trims it, so <div class="error"> Napaka </div> gives
     * "Napaka". The chars are then encoded as cp1252 and those bytes decoded as UTF-8. If cp1252
     * is unsupported, the trimmed text is returned unchanged.
     */
    public static String dobiNapako(String rez){
        String napaka = "";
        if(rez.contains("<div class=\"error\">")){
            String tmp = rez.substring(rez.indexOf("<div class=\"error\">")+"<div class=\"error\">".length());
            napaka = tmp.substring(0,tmp.indexOf("<")).trim();
            try {
                byte[] bytes = napaka.getBytes(klapaCharset);
                napaka = new String(bytes,"UTF-8");
            } catch (UnsupportedEncodingException e) {
               
            }            
        }
        return napaka;
    }
    
    
    /**
     * Filled once from the contacts provider; later calls return this same list and ignore their
     * arguments, so contacts added afterwards appear only in a new process.
     */
    private static ArrayList<ContactMap> mPeopleList = null;
    /**
     * Queries every contact and, for each one with HAS_PHONE_NUMBER above 0, queries its phone
     * rows. Every number becomes its own ContactMap, so a contact with two numbers gives two
     * entries.
     */
    public static ArrayList<ContactMap> dobiKontakte(ContentResolver cr, HashMap<String,String> tipi ) {       
        if(mPeopleList == null){
           mPeopleList = new ArrayList<ContactMap>();
           Cursor people = cr.query(Contacts.CONTENT_URI, null, null, null, null);

           while (people.moveToNext()) {
              String contactName = people.getString(people.getColumnIndex(PhoneLookup.DISPLAY_NAME));
              String contactId = people.getString(people.getColumnIndex(BaseColumns._ID));
              String hasPhone = people.getString(people.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER));
              
              if(Integer.parseInt(hasPhone)>0){
                 Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
                 while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));

                    String numberType = phones.getString(phones.getColumnIndex(Phone.TYPE));
                    
                    
                    
                    ContactMap namePhoneType = new ContactMap();
                    namePhoneType.put(Tag.IME.name() ,  contactName);
                    namePhoneType.put(Tag.TELEFONSKA.name(), phoneNumber);
                    // tipi 0, 1 in 2 so znani, vse ostalo steje kot tip 3
                    if(numberType==null){
                        namePhoneType.put(Tag.TIP.name(), "("+tipi.get("3")+")");
                    }else if(numberType.equals("0") || numberType.equals("1") || numberType.equals("2")){
                        namePhoneType.put(Tag.TIP.name(), "("+tipi.get(numberType)+")");
                    }else{
                        namePhoneType.put(Tag.TIP.name(), "("+tipi.get("3")+")");
                    }
                    
                    mPeopleList.add(namePhoneType);
                 }
                 phones.close();
              }
           }
           people.close();              
       }   
       return mPeopleList;
    }
    
    public static final String countryCode="386";
    public static final String GSM_TAG = "gsm";
    public static final String SPLOSNI_POGOJI_TAG = "splosniPogoji";
    public static final String DAN_KODE_TAG = "danes";
    public static final String ST_SPOROCIL_TAG = "stSporocilInt";
    public static final String KODA_TAG = "koda";   

    /**
     * CaptchaActivity sets this false in onPause and true in onResume; while it is false, a failed
     * ad load schedules no retry.
     */
    private static boolean showAds = true;
    
    public static void setShowAds(boolean show){
        showAds = show;
    }
    
    private static InterstitialAd interstitialAd = null;
    private static final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private static final int ad_timeout = 5000;
    /**
     * Counts scheduled reloads starting from 1. Retries are allowed while it is at most
     * maxAdRetries, and nothing here resets it, so at most five retries happen per process.
     */
    private static int noAdRetries = 1;
    private static final int maxAdRetries = 5;
    
    /**
     * Returns the cached interstitial, creating it and starting a load when there is none or when
     * reset is true. A failed load posts, 5000 ms later, a call with reset true that discards the
     * failed ad and builds and loads a new one.
     */
    public static InterstitialAd initInterstitialAd(final Context context, boolean reset){
        if(reset){
            interstitialAd = null;
        }
        
        if(interstitialAd==null){
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            
            interstitialAd.setAdListener(new AdListener() {
               public void onAdFailedToLoad(int errorCode) {
                   super.onAdFailedToLoad(errorCode);
                   if (noAdRetries <= maxAdRetries && showAds) {
                       final Handler handler = new Handler();
                       handler.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               initInterstitialAd(context, true);
                           }
                       }, ad_timeout);
                       noAdRetries++;
                   }
               }
           });
            
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest); 
        }
         
        return interstitialAd;
    }

    
}
