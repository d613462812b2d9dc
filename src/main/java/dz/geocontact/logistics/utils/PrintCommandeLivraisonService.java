/*
 * Prints a combined order and delivery receipt on the device printer for each intent, then
 * broadcasts the print result. onCreate builds the PrinterManager before any intent is handled.
 * The intent's string extras supply the client, date, delivery number, ordered and delivered
 * product lists, delivery total and credit balance, and the order number comes from the local
 * OrderProduct table. Layout runs top-down: the value each draw call returns is added to the
 * running y position ret, so each block starts below the one before it. After printing,
 * printPage's result replaces ret and is sent as the "ret" extra of an "android.prnt.message"
 * broadcast.
 */
package dz.geocontact.logistics.utils;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

import com.activeandroid.query.Select;

import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.util.GeoContactUtil;

import java.text.DecimalFormat;
import java.util.List;

public class PrintCommandeLivraisonService  extends IntentService {

	/**
	 * Created in onCreate; IntentService handles its intents one at a time on its worker thread,
	 * so this one handle serves every receipt in turn.
	 */
	private PrinterManager printer;

	public PrintCommandeLivraisonService() {
		// The string names the IntentService worker thread.
		super("bill");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here so the printer handle exists before the first onHandleIntent call uses it.
		printer = new PrinterManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		/**
		 * recuperation du Commande en cours et Suuplementaire
		 */
		long OrderID = 0;

		String produitListe = intent.getStringExtra("produit");
		String date = intent.getStringExtra("date");
		String client = intent.getStringExtra("client");
		String numLivraison=intent.getStringExtra("numLivraison");
		
		String produitL = intent.getStringExtra("produitL");
		String TotalLi = intent.getStringExtra("TotalLi");
		String creance = intent.getStringExtra("creance");
			
		//recuperer le numero de Commande et produit et qte ...
		List<OrderProduct> orderProducts = new Select()
		.all()
		.from(OrderProduct.class)
		.execute();
		
		// Each pass overwrites OrderID, so the last row the query returns wins; with no rows
		// OrderID stays 0 and the receipt prints "Commande N° : 0".
		for (int i = 0; i < orderProducts.size(); i++) {
			OrderID = orderProducts.get(i).getId();
					
		}

		
		int ret;
		// The width 384 matches the rightmost x of every horizontal rule and column border drawn
		// below.
		printer.setupPage(384, -1);

		printer.drawTextEx("Vendeur : " + GeoContactUtil.getAccountName(), 0, 10, 300, -1,
				"arial", 18, 0, 0, 0);
		
		// Vendeur and TEL share the row at y 10; ret holds only TEL's returned height, and the +10
		// below turns it into that row's bottom edge.
		ret =  printer.drawTextEx("TEL : ", 190, 10, 200, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
		ret = ret + 10;
		// Client and Commune share a row; only Commune's returned height advances ret.
		printer.drawTextEx("Client : " + client, 0, ret, 300, -1,
				"arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawTextEx("Commune : ", 190, ret, 200, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		// The rule's return value is added as well, so the next text starts below the line.
		ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
		Log.i("debug", "ret:" + ret);
		printer.drawTextEx("Date : " + date, 0, ret, 250, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		ret =  ret + printer.drawTextEx("Commande N° : " + OrderID, 190, ret, 200, -1,
				 "arial", 18, 0, 0, 0);
		Log.i("debug", "ret:" + ret);

						Log.i("debug", "ret:" + ret);
						
		// This spacer is drawn at y 10, not at ret; only its returned height is added, which
		// leaves a gap before the table.
		ret =  ret + printer.drawTextEx("  ", 80, 10, 370, -1,
				 "arial", 10, 0, 0, 0);
		Log.i("debug", "ret:" + ret);
		
								// headerTop marks the top of the header row. The vertical borders are
								// drawn once its bottom is known.
								int headerTop = ret;
								// The header row has three columns, divided at x 215 and 290 by
								// the borders drawn afterwards.
								ret = ret + printer.drawLine(0, ret, 384, ret, 2);
								Log.i("debug", "ret:" + ret);
								printer.drawTextEx("   Désignation", 0, ret, 200, -1,
										"arial", 20, 0, 0, 0);
								
								printer.drawTextEx(" Qté   ", 230, ret, 70, -1,
										"arial", 20, 0, 0, 0);

								// Only the P.U cell's height advances ret, so that cell sets the
								// header row's height.
								ret =  ret + printer.drawTextEx("   P.U       ", 290, ret, 100, -1,
										"arial", 20, 0, 0, 0);
								Log.i("debug", "ret:" + ret);
								
					
												ret = ret + printer.drawLine(0, ret, 384, ret, 2);
												Log.i("debug", "ret:" + ret);
												// The vertical borders run from headerTop
												// down to the line just drawn.
												printer.drawLine(0, ret, 0, headerTop, 2);
												printer.drawLine(215, ret, 215, headerTop, 2);
												printer.drawLine(290, ret, 290, headerTop, 2);
												
												printer.drawLine(384, ret, 384, headerTop, 2);
												
					
												
												// rowsTop marks the top of the product rows for their
												// vertical borders.
												int rowsTop = ret;
		
		
											// recuperation de produit de Commande
												double TotalTTC = 0;
												double TotalTVA = 0;			
												// Ordered products are joined by "_-_" and each
												// reads "name     quantity     unit price     tax
												// percent" with five-space separators; every record
												// needs all four fields, the last three numeric, for
												// the parsing below.
												String[] values = produitListe.split("_-_");
   										    	
												
												for (int j = 0; j < values.length ; j++){
													
													// All three cells are drawn at the same ret so they
													// line up as one row.
													int nameHeight =  printer.drawTextEx("" + values[j].split("     ")[0], 5, ret, 200, -1,
															"arial", 20, 0, 0, 0);
													int quantityHeight =  printer.drawTextEx(" "
															+ new DecimalFormat("0.00").format(Double.parseDouble(values[j].split("     ")[1]
																	.toString())), 230, ret, 70, -1,
																	"arial", 20, 0, 0, 0);
													int priceHeight =  printer
															.drawTextEx(
																	" "
																			+ FormatageSI
																					.getFormatPrix(Double
																							.parseDouble(values[j]
																									.split("     ")[2]
																									.toString())), 290,
																	ret, 100, -1, "arial", 20, 0, 0, 0);

													
													// Advancing by the tallest cell keeps a wrapped
													// name, quantity or price from running into the next
													// row.
													ret +=  Math.max(Math.max(nameHeight, quantityHeight), priceHeight);
													double qte=Double.parseDouble(values[j].split("     ")[1]
														.toString());
													double total=Double.parseDouble(values[j]
															.split("     ")[2]
															.toString());
													double tva=Double.parseDouble(values[j]
															.split("     ")[3]
															.toString())/100;
													TotalTVA=TotalTVA+(qte*total);
													// Line total plus its tax: quantity 2, unit price
													// 100 and tax field 19 add 2*100 + 0.19*2*100 = 238
													// to TotalTTC.
													TotalTTC=TotalTTC+( (qte*total) + (tva*qte*total));
													
													Log.i("debug", "ret:" + ret);
												}
		
											
												// The row borders are drawn after the loop because
												// the bottom of the rows is only known once every
												// row height has been added.
												printer.drawLine(0, ret, 0, rowsTop, 2);
												printer.drawLine(215, ret, 215, rowsTop, 2);
												printer.drawLine(290, ret, 290, rowsTop, 2);
												printer.drawLine(384, ret, 384, rowsTop, 2);
												
												ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
												Log.i("debug", "ret:" + ret);
												printer.drawTextEx("Montant a payé : ", 0, ret, 370, -1,
														 "arial", 25, 0, 0, 0);
												// The label and amount share a row and the amount's
												// height advances ret; the amount is TotalTTC summed
												// from the lines above, not an intent extra.
												ret =  ret + printer.drawTextEx("" + FormatageSI.getFormatPrix(TotalTTC), 210, ret, 300, -1,
														"arial", 25, 0, 0, 0);
												Log.i("debug", "ret:" + ret);
												
												// creance must parse as a number. Positive and
												// negative balances both print "Crédit totale" at
												// size 25, and exactly zero prints "Balance" at size
												// 20.
												if(Double.parseDouble(creance)>0){
												ret=ret+printer.drawTextEx("Crédit totale : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0, ret, 381, -1,
														"arial", 25, 0, 0, 0);
												}
												else if(Double.parseDouble(creance)<0){
													ret=ret+printer.drawTextEx("Crédit totale : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0, ret, 381, -1,
															"arial", 25, 0, 0, 0);
												}
												else {
													ret=ret+printer.drawTextEx("Balance : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0, ret, 381, -1,
															"arial", 20, 0, 0, 0);
												}
												
												// The dashed line separates the order section from
												// the delivery section that follows.
												ret=ret+printer.drawTextEx("----------------------------------------------", 0, ret, 370, -1,
														"arial", 25, 0, 0, 0);
		
												Log.i("debug", "ret:" + ret);

				//Livraison
				printer.drawTextEx("Vendeur : " + GeoContactUtil.getAccountName(), 0, ret, 300, -1,
						"arial", 18, 0, 0, 0);
				
				// Unlike the first header, Vendeur here is drawn at ret, and TEL's height advances
				// ret.
				ret = ret + printer.drawTextEx("TEL : ", 190, ret, 200, -1,
						 "arial", 18, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				printer.drawTextEx("Client : " + client, 0, ret, 300, -1,
						"arial", 18, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				ret =   ret + printer.drawTextEx("Commune : ", 190, ret, 200, -1,
						 "arial", 18, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				ret =  ret + printer.drawTextEx("  ", 80, 10, 370, -1,
						 "arial", 10, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				printer.drawTextEx("Date : " + date, 0, ret, 250, -1,
						 "arial", 18, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				// The delivery header repeats the order header, with numLivraison shown in place
				// of the order number.
				ret =  ret + printer.drawTextEx("Livraison N° : " + numLivraison, 190, ret, 200, -1,
						 "arial", 18, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				ret =  ret + printer.drawTextEx("  ", 80, 10, 370, -1,
						 "arial", 10, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				int deliveryHeaderTop = ret;
				ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				printer.drawTextEx("   Désignation", 0, ret, 200, -1, "arial",
						20, 0, 0, 0);
				printer.drawTextEx(" Qté   ", 230, ret, 70, -1, "arial", 20,
						0, 0, 0);
				// The third column shows the lot where the order table shows the unit price.
				ret =  ret + printer.drawTextEx("   Lot       ", 290, ret, 100, -1, "arial",
						20, 0, 0, 0);
				
				Log.i("debug", "ret:" + ret);
				ret = ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				printer.drawLine(0, ret, 0, deliveryHeaderTop, 2);
				printer.drawLine(215, ret, 215, deliveryHeaderTop, 2);
				printer.drawLine(290, ret, 290, deliveryHeaderTop, 2);
				printer.drawLine(384, ret, 384, deliveryHeaderTop, 2);
				int deliveryRowsTop = ret;
				
				// Delivered items are "name     quantity     lot"; an empty produitL prints no rows.
				String[] deliveryLines = produitL.split("_-_");
				// The isEmpty check is needed because splitting an empty string yields one empty
				// record, and that record has no quantity field to parse.
				for (int j = 0; !produitL.isEmpty() && j < deliveryLines.length ; j++){
					
					
					int nameHeight =  printer.drawTextEx("" + deliveryLines[j].split("     ")[0], 5, ret, 200, -1,
							"arial", 20, 0, 0, 0);
					int quantityHeight =  printer.drawTextEx(" "
							+ new DecimalFormat("0.00").format(Double.parseDouble(deliveryLines[j].split("     ")[1]
									.toString())), 230, ret, 70, -1,
									"arial", 20, 0, 0, 0);
					
					// Limit -1 keeps a trailing empty lot. For example, "A     2     " splits into
					// "A", "2" and "", whereas the default split drops the last field and index 2
					// would fall outside the array.
					int lotHeight =  printer.drawTextEx(" "
							+ deliveryLines[j].split("     ", -1)[2], 290, ret, 100, -1,
									"arial", 20, 0, 0, 0);
		
					ret +=  Math.max(Math.max(nameHeight, quantityHeight), lotHeight);
					
					Log.i("debug", "ret:" + ret);
			
				}
			
				
				// With no delivered rows, ret still equals deliveryRowsTop and these borders have
				// zero length.
				printer.drawLine(0, ret, 0, deliveryRowsTop, 2);
				printer.drawLine(215, ret, 215, deliveryRowsTop, 2);
				printer.drawLine(290, ret, 290, deliveryRowsTop, 2);
				printer.drawLine(384, ret, 384, deliveryRowsTop, 2);

				
				ret =  ret + printer.drawLine(0, ret, 384, ret, 2);
				Log.i("debug", "ret:" + ret);
				
			
				
	
				
				
				ret =  ret + printer.drawTextEx("  ", 80, 10, 370, -1,
						 "arial", 10, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				// The delivery total comes from TotalLi.
				printer.drawTextEx("Montant a payé : ", 10, ret, 200, -1,
							"arial", 25, 0, 0, 0);
				
				// TotalLi must parse as a number; it is formatted with FormatageSI.getFormatPrix
				// like the order total.
				ret =  ret + printer.drawTextEx("" + FormatageSI.getFormatPrix(Double.parseDouble(TotalLi)), 220, ret, 300, -1,
						"arial", 25, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
				
				// A blank text placed 100 below the last content leaves empty space at the end of
				// the page, and its height is added before printing.
				ret =  ret + printer.drawTextEx("       ", 5, ret+100, 300, -1, "arial", 3, 0, 0, 0);
				Log.i("debug", "ret:" + ret);
 					
				// printPage's return value replaces the y position and becomes the status carried
				// by the broadcast.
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
