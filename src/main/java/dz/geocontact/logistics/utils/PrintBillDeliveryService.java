/*
 * Prints a delivery slip on the device printer using string extras from the incoming intent. The
 * company name and phone come from the Entreprises table. The slip is drawn top to bottom: header,
 * seller and client, dates and numbers, a three-column product table, the totals and blank feed
 * lines. The running value ret acts as the vertical cursor, and each drawTextEx or drawLine return
 * value added to it moves the drawing point down. After printPage, its return value is broadcast
 * as the "ret" extra on "android.prnt.message".
 */
package dz.geocontact.logistics.utils;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

import com.activeandroid.query.Select;

import dz.geocontact.logistics.database.Entreprises;
import dz.geocontact.util.GeoContactUtil;

import java.text.DecimalFormat;
import java.util.List;

public class PrintBillDeliveryService extends IntentService {

    private PrinterManager printer;

    public PrintBillDeliveryService() {
        super("bill");
    }

    @Override
    public void onCreate() {


        super.onCreate();
        // The printer is created once per service instance, before any intent is handled, and is
        // shared by every later onHandleIntent call.
        printer = new PrinterManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Starts at the top of the page; from here on, ret holds the y coordinate for the next
        // element.
        int ret = 0x00;
        String date = intent.getStringExtra("date");
        String client = intent.getStringExtra("client");
        String orderID = intent.getStringExtra("orderID");

        String numLivraison = intent.getStringExtra("numLivraison");

        String produitL = intent.getStringExtra("produitL");

        String total = intent.getStringExtra("total");
        String cb = intent.getStringExtra("cb");

        String nameEntreprise = "";
        String telEntreprise = "";
        // The loop keeps overwriting both values, so the last Entreprises row wins; with no rows,
        // both print as empty text.
        List<Entreprises> entreprise = new Select().from(Entreprises.class).execute();
        for (int i = 0; i < entreprise.size(); i++) {
            nameEntreprise = entreprise.get(i).getRs().toString();
            telEntreprise = entreprise.get(i).getTel().toString();

        }


        // The page width of 384 matches the 0 to 384 span of every full-width line and column
        // border drawn below.
        printer.setupPage(384, -1);
        // title
        ret += printer.drawTextEx(nameEntreprise, 14, 10, 370, -1, "arial", 40, 0, 0, 0);
        // This is a blank spacer drawn at a fixed top of 10; its returned height only pushes ret
        // further down.
        ret += printer.drawTextEx("  ", 80, 10, 370, -1, "arial", 20, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        ret += printer.drawTextEx("TEL : " + telEntreprise, 50, ret, 350, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        ret += printer.drawTextEx("  ", 80, 10, 370, -1, "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);
        ret += printer.drawTextEx("  ", 80, 10, 370, -1, "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        ret += printer.drawTextEx("Vendeur : " + GeoContactUtil.getAccountName(), 0, ret,
                300, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        // The height returned here is not added, so "Client" and "Commune" (drawn at x 190) share
        // one line, and only the Commune height advances ret.
        printer.drawTextEx("Client : " + client, 0, ret, 300, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret += printer.drawTextEx("Commune : ", 190, ret, 200, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);

        // Like the client line, the date shares its row with "Livraison N°" on the right, and only
        // the right-hand text advances ret.
        printer.drawTextEx("Date : " + date, 0, ret, 250, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret += printer.drawTextEx("Livraison N° : " + numLivraison, 190, ret, 200, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret += printer.drawTextEx("Commande N° : " + orderID, 190, ret, 200, -1, "arial", 18, 0, 0, 0);
        Log.i("debug", "ret:" + ret);


        Log.i("debug", "ret:" + ret);
        ret += printer.drawTextEx("  ", 80, 10, 370, -1, "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        // The header top is saved so the vertical column borders can be drawn after the header
        // height is known.
        int headerTop = ret;
        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);

        printer.drawTextEx("   Désignation", 0, ret, 200, -1, "arial", 20, 0, 0, 0);

        printer.drawTextEx(" Qté   ", 230, ret, 70, -1, "arial", 20, 0, 0, 0);

        ret += printer.drawTextEx("   Lot       ", 290, ret, 100, -1, "arial", 20, 0, 0, 0);

        Log.i("debug", "ret:" + ret);
        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);
        // These are the column borders at x 0, 215, 290 and 384, drawn from the header top down to
        // the current ret, so they match the header's real height.
        printer.drawLine(0, ret, 0, headerTop, 2);
        printer.drawLine(215, ret, 215, headerTop, 2);
        printer.drawLine(290, ret, 290, headerTop, 2);
        printer.drawLine(384, ret, 384, headerTop, 2);

        // each product line is "designation     quantity     lot", lines joined by "_-_"
        String[] deliveryLines = produitL.split("_-_");
        // The top of the product rows is kept so that one set of vertical borders can span every
        // row after the loop.
        int rowsTop = ret;
        for (int j = 0; j < deliveryLines.length; j++) {

            int nameHeight = printer.drawTextEx("" + deliveryLines[j].split("     ")[0], 5, ret, 200, -1, "arial", 20, 0, 0, 0);

            // The second field is parsed as a double and printed with two decimals, so "3" prints
            // as "3.00"; a non-numeric field throws NumberFormatException.
            int quantityHeight = printer.drawTextEx(" " + new DecimalFormat("0.00").format(Double.parseDouble(deliveryLines[j].split("     ")[1].toString())), 230, ret, 70, -1, "arial", 20, 0, 0, 0);


            // The limit -1 keeps trailing empty fields, so "Eau     3     " splits into three
            // parts with an empty lot. Without it, index 2 would be out of bounds.
            int lotHeight = printer.drawTextEx(" " + deliveryLines[j].split("     ", -1)[2].toString(), 295, ret, 90, -1, "arial", 20, 0, 0, 0);


            // The row advances by its tallest cell, so text that wraps in any column does not
            // overlap the next row. For example, heights of 24, 48 and 24 move ret by 48.
            int rowHeight = Math.max(Math.max(nameHeight, quantityHeight), lotHeight);
            ret = ret + rowHeight;
            Log.i("debug", "ret:" + ret);
        }
        printer.drawLine(0, ret, 0, rowsTop, 2);
        printer.drawLine(215, ret, 215, rowsTop, 2);
        printer.drawLine(290, ret, 290, rowsTop, 2);
        printer.drawLine(384, ret, 384, rowsTop, 2);

        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);

        // Total due and total credit are printed below the table in a larger size-25 font across
        // almost the full width.
        ret = ret + printer.drawTextEx("Montant a payé : " + total, 0, ret, 380, -1, "arial",
                25, 0, 0, 0);

        Log.i("debug", "ret:" + ret);

        ret = ret + printer.drawTextEx("Crédit totale : " + cb, 0, ret, 380, -1, "arial",
                25, 0, 0, 0);

        Log.i("debug", "ret:" + ret);

        // Three blank lines add feed space after the totals before the page is printed.
        ret = ret + printer.drawTextEx("       ", 5, ret, 300, -1, "arial",
                25, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret = ret + printer.drawTextEx("       ", 5, ret, 300, -1, "arial",
                25, 0, 0, 0);
        Log.i("debug", "ret:" + ret);

        ret = ret + printer.drawTextEx("       ", 5, ret, 300, -1, "arial",
                25, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        // ret is replaced by printPage's result, so the broadcast carries the print return value
        // rather than the page height.
        ret = printer.printPage(0);

        Intent printIntent = new Intent("android.prnt.message");
        printIntent.putExtra("ret", ret);
        this.sendBroadcast(printIntent);
    }


    /**
     * Pauses the calling thread for 50 ms; an interruption is printed and the method returns.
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
