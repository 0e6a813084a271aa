package si.obdanix.miniklapasms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Switched on only while MiniKlapaSMSActivity waits for the code SMS, so every SMS that arrives
 * then is taken as that SMS. The code is the last word of its text.
 */
public class SmsListener extends BroadcastReceiver {
	private static MiniKlapaSMSActivity klapa = null;

	public static void setKlapa(MiniKlapaSMSActivity activity) {
		klapa = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (klapa == null) {
			return;
		}
		StringBuilder tekst = new StringBuilder();
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			tekst.append(sms.getMessageBody());
		}
		String sporocilo = tekst.toString().trim();
		klapa.nastaviKodo(sporocilo.substring(sporocilo.lastIndexOf(' ') + 1).trim());
	}
}
