/*
 * Prints a client history slip and then broadcasts printPage's result. The slip has a seller and
 * client header, the total credit passed in as text, and three two-column tables of date and
 * amount for payments, orders and deliveries. onHandleIntent reads the extras client, cc,
 * payement, order and delivery, and lays everything out top-down by adding each draw call's return
 * value to the running y position ret. All three tables follow one pattern: record the header top,
 * draw the header between two rules, close it with borders, then draw the rows and close them with
 * borders from the rows' top to the last row.
 */
package dz.geocontact.logistics.utils;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

import dz.geocontact.util.GeoContactUtil;

import java.text.DecimalFormat;

public class PrintHistoSevice extends IntentService  {

	/**
	 * Created in onCreate, before the first intent reaches onHandleIntent.
	 */
	private PrinterManager printer;

	public PrintHistoSevice() {
		// The string names the IntentService worker thread; PrintCommandeLivraisonService and
		// PrintPaimentService pass "bill" too.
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

		String client = intent.getStringExtra("client");
		String cc = intent.getStringExtra("cc");
		String payement = intent.getStringExtra("payement");
		String order = intent.getStringExtra("order");
		String delivery = intent.getStringExtra("delivery");
	
		int ret;
		printer.setupPage(384, -1);
		
		printer.drawTextEx("Vendeur : " + GeoContactUtil.getAccountName(), 0, 10, 300, -1,
				"arial", 18, 0, 0, 0);
		
		// Vendeur and TEL both sit at y 10; ret takes TEL's height, and the +10 below makes it
		// that row's bottom.
		ret =  printer.drawTextEx("TEL : ", 190, 10, 200, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		ret = 10 + ret;
		printer.drawTextEx("Client : " + client, 0, ret, 300, -1,
				"arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawTextEx("Commune : ", 190, ret, 200, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		// cc is printed exactly as passed, with no parsing or price formatting.
		ret = ret + printer.drawTextEx("Crédit totale : "+cc, 0, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);		

		ret = ret + printer.drawTextEx("Les derniers 10 paiement : ", 0, ret, 380, -1,
				"arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);		
		
		Log.i("debug", "ret:" + ret);
		// paymentHeaderTop marks the header top. The vertical borders at x 0, 215 and 384 are drawn
		// once the header bottom is known.
		int paymentHeaderTop = ret;
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		printer.drawTextEx("   Date heure ", 0, ret, 200, -1,
				"arial", 20, 0, 0, 0);

		Log.i("debug", "ret:" + ret);
		
		// Only the amount header's height advances ret, so that cell sets the header row's height.
		ret = ret +printer.drawTextEx(" Versement   ", 230, ret, 180, -1,
				"arial", 20, 0, 0, 0);
		
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		printer.drawLine(0, ret, 0, paymentHeaderTop , 2);
		printer.drawLine(215, ret, 215, paymentHeaderTop, 2);	


		printer.drawLine(384, ret, 384, paymentHeaderTop, 2);
		
		int paymentRowsTop = ret;

		// Records are separated by "-__-" and fields by "-_-_-": date and time, then an amount
		// shown with two decimals. Every record given is printed. An empty string prints an empty
		// table.
		String[] paymentLines = payement.isEmpty() ? new String[0] : payement.split("-__-");
			
			// Each record's second field must parse as a double and is shown with DecimalFormat
			// "0.00"; for example, 1500 prints as 1500.00.
			for (int j = 0; j < paymentLines.length ; j++){
		
				int dateHeight =  printer.drawTextEx("" + paymentLines[j].split("-_-_-")[0], 5, ret, 200, -1,
						"arial", 20, 0, 0, 0);
				
				
				int amountHeight =  printer.drawTextEx(" "
						+ new DecimalFormat("0.00").format(Double.parseDouble(paymentLines[j].split("-_-_-")[1]
								.toString())), 230, ret, 130, -1,
								"arial", 20, 0, 0, 0);

				

				
				// Advancing by the taller cell keeps a wrapped date from running into the next
				// row.
				ret =  ret + Math.max(dateHeight, amountHeight);

				Log.i("debug", "ret:" + ret);

				

				
		
			}

		
// Drawn after the loop because the rows' bottom is only known then; with no records these borders
// have zero length.
printer.drawLine(0, ret, 0, paymentRowsTop , 2);
printer.drawLine(215, ret, 215, paymentRowsTop, 2);	
printer.drawLine(384, ret, 384, paymentRowsTop, 2);

ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);

		
		
		// A blank line of size 20 separates the payment table from the orders title.
		ret = ret + printer.drawTextEx(" ", 0, ret, 380, -1,
				"arial", 20, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		ret = ret + printer.drawTextEx("Les derniers 10 commandes : ", 0, ret, 380, -1,
				"arial", 20, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		int orderHeaderTop = ret;
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		printer.drawTextEx("   Date heure ", 0, ret, 200, -1,
				"arial", 20, 0, 0, 0);
		
		Log.i("debug", "ret:" + ret);

		// The order table reuses the payment table's column headers, and its rows are read the
		// same way.
		ret = ret +printer.drawTextEx(" Versement   ", 230, ret, 180, -1,
				"arial", 20, 0, 0, 0);
		
		Log.i("debug", "ret:" + ret);
		
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		
		

		
		printer.drawLine(0, ret, 0, orderHeaderTop , 2);
		printer.drawLine(215, ret, 215, orderHeaderTop, 2);	
		printer.drawLine(384, ret, 384, orderHeaderTop, 2);

		int orderRowsTop = ret;
		
		
		// Orders use the payment record format: "-__-" between records and "-_-_-" between date
		// and amount, and an empty extra gives no rows.
		String[] orderLines = order.isEmpty() ? new String[0] : order.split("-__-");
			
			for (int j = 0; j < orderLines.length ; j++){
		
				int dateHeight =  printer.drawTextEx("" + orderLines[j].split("-_-_-")[0], 5, ret, 200, -1,
						"arial", 20, 0, 0, 0);
				
				
				int amountHeight =  printer.drawTextEx(" "
						+ new DecimalFormat("0.00").format(Double.parseDouble(orderLines[j].split("-_-_-")[1]
								.toString())), 230, ret, 130, -1,
								"arial", 20, 0, 0, 0);

		
				// The taller of the two cells sets this row's height.
				ret += Math.max(dateHeight, amountHeight);
		

				Log.i("debug", "ret:" + ret);

				

				
		
			}

			
printer.drawLine(0, ret, 0, orderRowsTop , 2);
printer.drawLine(215, ret, 215, orderRowsTop, 2);	
printer.drawLine(384, ret, 384, orderRowsTop, 2);

// The bottom rule closes the order table; its return value moves ret below it.
ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);

				ret = ret + printer.drawTextEx(" ", 0, ret, 380, -1,
					"arial", 20, 0, 0, 0);
				Log.i("debug", "ret:" + ret);

				// The deliveries block repeats the table pattern a third time with its own top
				// markers.
				ret = ret + printer.drawTextEx("Les derniers 10 Livraisons : ", 0, ret, 380, -1,
						"arial", 20, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				int deliveryHeaderTop = ret;
				ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				
				printer.drawTextEx("   Date heure ", 0, ret, 200, -1,
						"arial", 20, 0, 0, 0);
				
				Log.i("debug", "ret:" + ret);

				ret = ret +printer.drawTextEx(" Versement   ", 230, ret, 180, -1,
						"arial", 20, 0, 0, 0);
				
				Log.i("debug", "ret:" + ret);
				
				ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				
				
				
				
				printer.drawLine(0, ret, 0, deliveryHeaderTop , 2);
				printer.drawLine(215, ret, 215, deliveryHeaderTop, 2);	
				printer.drawLine(384, ret, 384, deliveryHeaderTop, 2);

				int deliveryRowsTop = ret;
				
				
				// Delivery records use the same format, and their second field also prints as a
				// two-decimal amount.
				String[] deliveryLines = delivery.isEmpty() ? new String[0] : delivery.split("-__-");
					
					for (int j = 0; j < deliveryLines.length ; j++){
				
						int dateHeight =  printer.drawTextEx("" + deliveryLines[j].split("-_-_-")[0], 5, ret, 200, -1,
								"arial", 20, 0, 0, 0);
						
						
						int amountHeight =  printer.drawTextEx(" "
								+ new DecimalFormat("0.00").format(Double.parseDouble(deliveryLines[j].split("-_-_-")[1]
										.toString())), 230, ret, 130, -1,
										"arial", 20, 0, 0, 0);

				
						ret += Math.max(dateHeight, amountHeight);
				

						Log.i("debug", "ret:" + ret);

						

						
				
					}

					
		// These borders span from deliveryRowsTop to the last delivery row.
		printer.drawLine(0, ret, 0, deliveryRowsTop , 2);
		printer.drawLine(215, ret, 215, deliveryRowsTop, 2);	
		printer.drawLine(384, ret, 384, deliveryRowsTop, 2);

		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);

		
			

				
		// A blank text placed 100 below the last table leaves empty space at the end of the slip
		// before printing.
		ret =  ret + printer.drawTextEx("       ", 5, ret+100, 300, -1, "arial", 25, 0, 0, 0);
		Log.i("debug", "ret:" + ret);

		// printPage's return value replaces the y position and becomes the status carried by the
		// broadcast.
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
