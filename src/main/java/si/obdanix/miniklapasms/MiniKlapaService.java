/*
 * IntentService whose no-argument constructor names its worker thread "MiniKlapa"; onHandleIntent
 * reads the intent's "url" string extra.
 */
package si.obdanix.miniklapasms;

import android.app.IntentService;
import android.content.Intent;

public class MiniKlapaService extends IntentService {
	
	public MiniKlapaService(String name) {
		super(name);
		
	}
	
	public MiniKlapaService() {
		super(TAG);
	}
	
	private static final String TAG = "MiniKlapa";

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
	}

}
