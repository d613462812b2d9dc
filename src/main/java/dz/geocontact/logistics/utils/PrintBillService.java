/*
 * Builds a sales receipt from the extras of the starting Intent plus stored rows and prints it on
 * the device printer. onCreate makes the PrinterManager that onHandleIntent later draws with.
 * onHandleIntent lays out the page with a vertical cursor, ret, that grows by each value
 * drawTextEx or drawLine returns, then prints and broadcasts printPage's result. Product lines
 * arrive as records split on "_-_", with fields split on five spaces. A second delivery block is
 * added only when produitL's first record is non-empty.
 */
package dz.geocontact.logistics.utils;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

import com.activeandroid.query.Select;

import dz.geocontact.logistics.database.Entreprises;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.util.GeoContactUtil;

import java.text.DecimalFormat;
import java.util.List;

public class PrintBillService extends IntentService {

    /**
     * Set in onCreate; onHandleIntent uses it without a null check, so the service must be created
     * before any intent is handled, which the IntentService lifecycle ensures.
     */
    private PrinterManager printer;

    public PrintBillService() {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time, so two receipts never draw on the printer at once.
        super("bill");
    }

    // 创建服务
    @Override
    public void onCreate() {
        super.onCreate();
        printer = new PrinterManager();


    }

    // 销毁服务
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 启动服务
    @Override
    protected void onHandleIntent(Intent intent) {
        // Page width in dots; 384 is also the right-hand x of every rule and of the last column
        // line.
        int w = 384;

       // None of these extras is checked; a missing produit, produitL, TotalLi or creance makes
       // the split or Double.parseDouble calls below throw.
       String produitListe=intent.getStringExtra("produit");
        String date=intent.getStringExtra("date");
        String client=intent.getStringExtra("client");
        String numLivraison=intent.getStringExtra("numLivraison");
        String produitL=intent.getStringExtra("produitL");
        String TotalLi=intent.getStringExtra("TotalLi");
        String creance=intent.getStringExtra("creance");


        // Each pass overwrites OrderID, so it ends as the id of the last OrderProduct returned, or
        // 0 when the table is empty.
        long OrderID=0;
        List<OrderProduct> orderProducts = new Select().all().from(OrderProduct.class).execute();

        for (int i = 0; i < orderProducts.size(); i++) {
            OrderID = orderProducts.get(i).getId();
        }

        // As with OrderID, the last Entreprises row wins; with no rows, the header prints an empty
        // name and "TEL : " alone.
        String nameEntreprise="";
        String telEntreprise="";
        List<Entreprises> entreprise = new Select().from(Entreprises.class).execute();

        for (int i = 0; i < entreprise.size(); i++) {
            nameEntreprise=entreprise.get(i).getRs().toString();
            telEntreprise=entreprise.get(i).getTel().toString();

        }
        printer.setupPage(w, -1);
        // Vertical cursor in dots. Each call whose result is added moves the next block down;
        // calls whose result is not added share the current row.
        int ret = 0;
        //--------------------- ENTETE--------
        ret+=printer.drawTextEx(nameEntreprise, 50,10 , 340, -1,
                "arial", 45, 0, 0, 0);
        // Drawn at y 10, not at ret, but its return value is still added, so it only pushes the
        // cursor down as a gap.
        ret+=printer.drawTextEx("  ", 80, 10, 370, -1,
                "arial", 20, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        ret+=printer.drawTextEx("TEL : "+telEntreprise, 80, ret, 330, -1,
                "arial", 30, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        Log.i("debug", "ret:"+ret);
        ret+=printer.drawTextEx("  ", 80, ret, 370, -1,
                "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        ret+=printer.drawLine(0, ret, 384, ret,3);
        Log.i("debug", "ret:"+ret);
        ret+= printer.drawTextEx("  ", 80,10 , 370, -1,
                "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        //--------------------Infos Client---------
        ret+= printer.drawTextEx("Vendeur : "+GeoContactUtil.getAccountName(), 0,ret , 370, -1,
                "arial", 25, 0, 0, 0);
        ret+= printer.drawTextEx("Client : "+client, 0,ret , 200, -1,
                "arial", 25, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        ret+= printer.drawTextEx("Commune : ", 0, ret, 380, -1,
                "arial", 25, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        ret+=printer.drawLine(0, ret, 384, ret,3);
        Log.i("debug", "ret:"+ret);
        ret+=printer.drawTextEx(" ", 0, ret, 380, -1,
                "arial", 14, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        //--------- ref facture_Date------------
        printer.drawTextEx("Date : "+date, 0, ret, 209, -1,
                "arial", 20, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
       ret+= printer.drawTextEx("Commande N° : "+OrderID, 210, ret, 381, -1,
                "arial", 20, 0, 0, 0);
        Log.i("debug", "ret:"+ret);
        //-----------------------Facture Entetes-----------------
        Log.i("debug", "ret:"+ret);
        ret+= printer.drawTextEx("  ", 80, 10, 370, -1,
                "arial", 10, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        // Top of the header box. The vertical lines at x 0, 215, 290 and 384 run from here down to
        // last once the header row is drawn.
        int first = ret;
        ret += printer.drawLine(0, ret, 384, ret, 3);
        Log.i("debug", "ret:" + ret);
        // Only the P.U cell adds to ret, so all three titles sit on one row and the cursor moves
        // once.
        printer.drawTextEx("   Désignation", 0, ret, 200, -1,
                "arial", 20, 0, 0, 0);
        printer.drawTextEx(" Qté   ", 230, ret, 70, -1,
                "arial", 20, 0, 0, 0);
        ret += printer.drawTextEx("   P.U       ", 290, ret, 100, -1,
                "arial", 20, 0, 0, 0);
        Log.i("debug", "ret:" + ret);


        ret += printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);
        int last=ret;
        printer.drawLine(0, last, 0, first, 2);
        printer.drawLine(215, last, 215, first, 2);
        printer.drawLine(290, last, 290, first, 2);
        printer.drawLine(384, last, 384, first, 2);
        int rowsTop=last;

        double TotalTTC=0;
        double TotalTVA=0;
        // Each record is "name     quantity     unit price     VAT percent"; fields 1 to 3 must
        // parse as doubles or the loop throws.
        String[] values = produitListe.split("_-_");
        for (int k = 0; k < values.length; k++) {
        // The row advances by the tallest of its three cells, so a name that wraps in the 200-dot
        // column does not overlap the next row.
        int nameHeight=printer.drawTextEx(""+values[k].split("     ")[0], 5, ret, 200,-1,
                "arial", 20,0, 0, 0);
        int quantityHeight=printer.drawTextEx(" "+new DecimalFormat("0.00").format(Double.parseDouble(values[k].split("     ")[1].toString())), 230, ret, 70,-1,
                "arial", 20, 0, 0, 0);
        int priceHeight=printer.drawTextEx( " "+FormatageSI.getFormatPrix(Double.parseDouble(values[k].split("     ")[2].toString())), 290, ret, 100,-1,
                "arial", 20, 0, 0, 0);
            ret += Math.max(Math.max(nameHeight,quantityHeight),priceHeight);
            double qte=Double.parseDouble(values[k].split("     ")[1].toString());
            double total=Double.parseDouble(values[k].split("     ")[2].toString());
            // VAT arrives as a percent. For "Eau     2     50     19": qte 2, price 50, tva 0.19,
            // so TotalTTC grows by 100 + 19 = 119.
            double tva=(Double.parseDouble(values[k].split("     ")[3].toString()))/100;
            TotalTVA+=qte*total;
            TotalTTC+= (qte*total)+(tva*qte*total);
            Log.i("debug", "ret:" + ret);
        }
        // Closes the row area with column lines from rowsTop down to the cursor after the last
        // row, so the box height follows how many rows wrapped.
        printer.drawLine(0, ret, 0, rowsTop, 2);
        printer.drawLine(215, ret, 215, rowsTop, 2);
        printer.drawLine(290, ret, 290, rowsTop, 2);
        printer.drawLine(384, ret, 384, rowsTop, 2);
        ret+=printer.drawLine(0, ret, 384, ret, 2);
        Log.i("debug", "ret:" + ret);
        printer.drawTextEx("Montant a payé : ", 0, ret, 370, -1,
                "arial", 25, 0, 0, 0);
        ret+=printer.drawTextEx(""+FormatageSI.getFormatPrix(TotalTTC), 210, ret, 300, -1,
                "arial", 25, 0, 0, 0);

        Log.i("debug", "ret:" + ret);
        // creance is parsed again in each branch. Positive and negative both print "Crédit totale"
        // at size 25, and exactly 0 prints "Balance" at size 20.
        if(Double.parseDouble(creance)>0){
            ret+=printer.drawTextEx("Crédit totale : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0, ret, 381, -1,
                    "arial", 25, 0, 0, 0);
        }else if(Double.parseDouble(creance)<0){
            ret+=printer.drawTextEx("Crédit totale : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0, ret, 381, -1,
                    "arial", 25, 0, 0, 0);}
        else{
            ret+=printer.drawTextEx("Balance : "+FormatageSI.getFormatPrix(Double.parseDouble(creance)), 0,ret , 381, -1,
                    "arial", 20, 0, 0, 0);
        }
        ret+=printer.drawTextEx("____________", 70, ret, 380, -1,
                "arial", 25, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        //=========================Sous facture(Livraison)============================================================
if(!produitL.split("_-_")[0].isEmpty()) {

    // Reached only when the first "_-_" record of produitL is non-empty; an empty produitL splits
    // to one empty string and skips this block. The seller and TEL share a row, as do client and
    // commune.
    printer.drawTextEx("Vendeur : "+GeoContactUtil.getAccountName(), 0, ret, 300, -1,
            "arial", 18, 0, 0, 0);
    ret += printer.drawTextEx("TEL : ", 190, ret, 200, -1,
            "arial", 18, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    printer.drawTextEx("Client : " + client, 0, ret, 300, -1,
            "arial", 18, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    ret += printer.drawTextEx("Commune : ", 190, ret, 200, -1,
            "arial", 18, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    ret += printer.drawTextEx("  ", 80, 10, 370, -1,
            "arial", 10, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    ret += printer.drawLine(0, ret, 384, ret, 3);
    Log.i("debug", "ret:" + ret);


    printer.drawTextEx("Date : " + date, 0, ret, 250, -1,
            "arial", 18, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    // Date at x 0 and delivery number at x 190 share a row; only this call moves the cursor.
    ret += printer.drawTextEx("Livraison N° : " + numLivraison, 190, ret, 200, -1,
            "arial", 18, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    ret += printer.drawTextEx("  ", 80, 10, 370, -1,
            "arial", 10, 0, 0, 0);
    Log.i("debug", "ret:" + ret);
    //-----------------------entête Livraison-----------------
    int deliveryHeaderTop = ret;
    ret += printer.drawLine(0, ret, 384, ret, 3);
    Log.i("debug", "ret:" + ret);
    printer.drawTextEx("   Désignation", 0, ret, 200, -1,
            "arial", 20, 0, 0, 0);
    printer.drawTextEx(" Qté   ", 230, ret, 70, -1,
            "arial", 20, 0, 0, 0);
    ret += printer.drawTextEx("   Lot       ", 290, ret, 100, -1,
            "arial", 20, 0, 0, 0);
    Log.i("debug", "ret:" + ret);

    ret += printer.drawLine(0, ret, 384, ret, 2);
    Log.i("debug", "ret:" + ret);


    // This closes the delivery header box before the rows are drawn. The rows get their own column
    // lines afterwards, from deliveryRowsTop down to the final ret.
    int deliveryRowsTop = ret;
    printer.drawLine(0, deliveryRowsTop, 0, deliveryHeaderTop, 2);
    printer.drawLine(215, deliveryRowsTop, 215, deliveryHeaderTop, 2);
    printer.drawLine(290, deliveryRowsTop, 290, deliveryHeaderTop, 2);
    printer.drawLine(384, deliveryRowsTop, 384, deliveryHeaderTop, 2);

    String[] deliveryLines = produitL.split("_-_");
    for (int k = 0; k < deliveryLines.length; k++) {
        int nameHeight = printer.drawTextEx("" + deliveryLines[k].split("     ")[0], 5, ret, 200, -1,
                "arial", 20, 0, 0, 0);
        int quantityHeight = printer.drawTextEx(" " + new DecimalFormat("0.00").format(Double.parseDouble(deliveryLines[k].split("     ")[1].toString())), 230, ret, 70, -1,
                "arial", 20, 0, 0, 0);
        // The -1 limit keeps trailing empty fields. "Eau     3     " gives ["Eau", "3", ""] and
        // prints a blank lot, whereas the default split would drop the last field and index 2
        // would throw.
        int lotHeight = printer.drawTextEx(" " + deliveryLines[k].split("     ", -1)[2].toString(), 295, ret, 90, -1,
                "arial", 20, 0, 0, 0);
        ret += Math.max(Math.max(nameHeight, quantityHeight), lotHeight);

        Log.i("debug", "ret:" + ret);
    }
    //-------Bord f-----------
    printer.drawLine(0, ret, 0, deliveryRowsTop, 2);
    // Same column positions as the header box, so the row lines meet the header lines at
    // deliveryRowsTop.
    printer.drawLine(215, ret, 215, deliveryRowsTop, 2);
    printer.drawLine(290, ret, 290, deliveryRowsTop, 2);
    printer.drawLine(384, ret, 384, deliveryRowsTop, 2);
    ret += printer.drawLine(0, ret, 384, ret, 2);
    Log.i("debug", "ret:" + ret);
    ret += printer.drawTextEx("  ", 80, 10, 370, -1,
            "arial", 10, 0, 0, 0);
    Log.i("debug", "ret:" + ret);


    printer.drawTextEx("Montant a payé : ", 10, ret, 200, -1,
            "arial", 25, 0, 0, 0);

    // The delivery total comes ready-made from TotalLi; nothing is summed from the delivery rows.
    ret += printer.drawTextEx("" + FormatageSI.getFormatPrix(Double.parseDouble(TotalLi)), 220, ret, 300, -1,
            "arial", 25, 0, 0, 0);
    Log.i("debug", "ret:" + ret);

}
        // Places a blank, tiny text 100 dots below the cursor, so the page extends below the last
        // printed block.
        ret += printer.drawTextEx("       ", 5, ret+100, 300, -1,
                "arial", 3, 0, 0, 0);
        Log.i("debug", "ret:" + ret);
        // 打印并获取返回值
        ret = printer.printPage(0);
        // 广播打印结果
        Intent i = new Intent("android.prnt.message");
        // ret now holds printPage's result, not the layout cursor; it goes out as int extra "ret"
        // on action "android.prnt.message" to any registered receiver.
        i.putExtra("ret", ret);
        sendBroadcast(i);
    }

    /**
     * Pauses the calling thread for 50 ms; an interrupt is printed and then ignored, so the caller
     * carries on.
     */
    private void sleep() {
        try {
            Thread.currentThread().sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
