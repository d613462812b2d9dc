/*
 * Prints a payment receipt with the client's total credit, the amount paid and the remaining
 * credit, then broadcasts printPage's result as the "ret" extra of "android.prnt.message". The
 * extras valeur, credit and credits must each parse as a double. Each is formatted with
 * FormatageSI.getFormatPrix and drawn at x 160 beside its label, while ret tracks the next free y.
 */
package dz.geocontact.logistics.utils;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.util.GeoContactUtil;

public class PrintPaimentService  extends IntentService {

	private PrinterManager printer;

	public PrintPaimentService() {
		super("bill");
	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		printer = new PrinterManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		//recuperation de valeur , client , et dernier crédit
		String valeur = intent.getStringExtra("valeur");
		String client = intent.getStringExtra("client");
		String credit = intent.getStringExtra("credit");		
		String credits = intent.getStringExtra("credits");
	
		int ret;
		printer.setupPage(384, -1);
		
		// The spacer is drawn at y 10, and its returned height becomes the starting y of the
		// header.
		ret = printer.drawTextEx("  ", 80, 10, 370, -1,
				"arial", 10, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		printer.drawTextEx("Vendeur : " + GeoContactUtil.getAccountName(), 0, ret, 300, -1,
				"arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		// Vendeur and TEL share a row, and only TEL's height advances ret; Client and Commune
		// below work the same way.
		ret =  ret + printer.drawTextEx("TEL : ", 230, ret, 380, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		printer.drawTextEx("Client : " + client, 0, ret, 380, -1,
				"arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawTextEx("Commune : ", 230, ret, 380, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);

		ret =  ret + printer.drawTextEx("  ", 80, 10, 370, -1,
				"arial", 10, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		// The "Paiement" title, at size 25, starts the amounts section below the rule.
		ret =  ret + printer.drawTextEx("Paiement", 80, ret, 390, -1,
				 "arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		printer.drawTextEx("Crédit totale : ", 0, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		
		// Label and value share a row, and the value's height advances ret.
		ret =  ret + printer.drawTextEx(""+FormatageSI.getFormatPrix(Double.parseDouble(credit)), 160, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		
		printer.drawTextEx("Versement : ", 0, ret , 370, -1,
				 "arial", 25, 0, 0, 0);
		
		ret =  ret + printer.drawTextEx(""+FormatageSI.getFormatPrix(Double.parseDouble(valeur)), 160, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		printer.drawTextEx("Crédit restant : ", 0, ret, 370, -1,
				 "arial", 25, 0, 0, 0);
		
		ret =  ret + printer.drawTextEx(""+FormatageSI.getFormatPrix(Double.parseDouble(credits)), 160, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
	
		// A blank text placed 100 below the last amount leaves empty space at the end of the
		// receipt before printing.
		ret =  ret + printer.drawTextEx("       ", 5, ret+100, 300, -1, "arial", 3, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		// printPage's return value replaces the y position and is sent as the broadcast status.
		ret = printer.printPage(0);

		Intent resultIntent = new Intent("android.prnt.message");
		// Put the status into the Intent
		resultIntent.putExtra("ret", ret);
		// Broadcasts the Intent to receivers in this app.
		sendBroadcast(resultIntent);
		
		
	}

	/**
	 * Pauses the calling thread for 50 ms; an interrupt prints the stack trace and ends the pause
	 * early.
	 */
	private void sleep() {
		try {
			Thread.currentThread();
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
