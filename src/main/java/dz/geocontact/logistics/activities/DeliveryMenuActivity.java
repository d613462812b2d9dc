/*
 * Shows the delivery menu for one client as a grid of four tiles (sale, unsold, delivery,
 * payment), each starting another screen with this activity's extras forwarded, and can require an
 * NFC card check first. onCreate sizes the header and menu from the screen height and builds the
 * tiles. It then loads the client's Entity and EntityType from the database and decides from the
 * type's field JSON whether a card read is required, optional or not needed. Tags come in through
 * foreground dispatch, which onResume turns on and onPause turns off, and reach onNewIntent,
 * readFromIntent and buildTagViews. buildTagViews checks the card's identifier and NFC value
 * against identifierValue and nfcValue, which onCreate sets, then either closes the waiting dialog
 * or offers a retry or exit.
 */
package dz.geocontact.logistics.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.etsy.android.grid.StaggeredGridView;

import dz.geocontact.R;
import dz.geocontact.logistics.utils.MenuItem;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.EntityType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a launching intent with CLIENT, ID_ENTITY and ENTITY extras; when CLIENT holds nothing,
 * the activity finishes at once.
 */
public class DeliveryMenuActivity extends Activity {

    LinearLayout headerLayout,menuLayout;
    private ImageView headerLogo,headerTitle;
    /**
     * Screen size in pixels. onCreate later overwrites height with the menu area's height, which
     * ItemAdapter divides by three for each tile.
     */
    int width,height;
    /**
     * Extras are read by these string values. The entity id passed to the database query is stored
     * under "ID_ENTITY", and the Entity, whose text is the card identifier, under "ENTITY".
     */
    public final static String ENTITY = "ENTITY" ;
    public final static String ID_ENTITY = "ID_ENTITY" ;
    /**
     * Only its presence is checked: a null value under this key finishes the activity.
     */
    public final static String CLIENT = "CLIENT" ;
    /****************************************** NFC ***********************************************************/

    NfcAdapter nfcAdapter;
    /**
     * Client identifier from the ENTITY extra; buildTagViews requires the first part of the card
     * text to equal it.
     */
    String identifierValue="";
    int ordreIdentifier=0;
    /**
     * One-based position of the NFC value among the entity's semicolon-separated values, taken
     * from the type's "ordre" key by getUseNFCRequired.
     */
    int ordreNFC=0;

    /**
     * nfcValue is the expected NFC field value and stays empty when the type has no NFC field;
     * nfcRequired holds NO_NFC_TYPE, NFC_REQUIRED or NFC_NOT_REQUIRED.
     */
    String nfcValue="",nfcRequired;

    /**
     * Launching extras, kept so that each tile click can copy them into the intent it starts.
     */
    private Bundle extra;

    /**
     * Brings tag intents back to this same instance through onNewIntent while foreground dispatch
     * is on.
     */
    PendingIntent pendingIntent;
    IntentFilter writeTagFilters[];
    boolean writeMode;
    /**
     * Last tag object received in onNewIntent; it is only stored here.
     */
    Tag myTag;

    /**
     * Latest waiting dialog, replaced each time showDialogProgressNFC runs and dismissed by
     * buildTagViews.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_menu);

        StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.grid_view);

        Display display = getWindowManager().getDefaultDisplay();

        extra = getIntent().getExtras() ;

        // The activity ends right away if no client was passed; all further setup runs only in the
        // else branch.
        if(extra.getSerializable(CLIENT)== null)
            finish();
        else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

            headerLayout = (LinearLayout) findViewById(R.id.headerID);
            menuLayout = (LinearLayout) findViewById(R.id.menuID);
            headerLogo = (ImageView) findViewById(R.id.headerLogo);
            headerTitle = (ImageView) findViewById(R.id.headerTitle);

            ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
            ViewGroup.LayoutParams paramsMenu = menuLayout.getLayoutParams();

            // The header gets 30% of the screen height, and the logo and title get 20% and 10% of
            // that area. For a 1920 px screen: area 576, logo 115, title 57.
            int logoArea = height * 30 / 100;
            ViewGroup.LayoutParams paramsHeaderLogo = headerLogo.getLayoutParams();
            paramsHeaderLogo.height = logoArea * 20 / 100;
            ViewGroup.LayoutParams paramsHeaderTitle = headerTitle.getLayoutParams();
            paramsHeaderTitle.height = logoArea * 10 / 100;

            params.height = height * 30 / 100;
            // height now holds the remaining 70% for the menu, 1344 in the 1920 example, so each
            // tile's minimum height is 1344 / 3 = 448.
            height = height - height * 30 / 100;
            paramsMenu.height = height;

            List<MenuItem> listItem = new ArrayList<MenuItem>();
            // Tile order matters because ItemAdapter sizes positions 0 to 3; the sale and payment
            // targets depend on getDeviceName.
            listItem.add(new MenuItem("Vente", getResources().getString(R.string.sale), getResources().getColor(R.color._500), R.drawable.ic_commande_icon, getIntentDelivery()));
            listItem.add(new MenuItem("Invendus", getResources().getString(R.string.unsold), getResources().getColor(R.color._800), R.drawable.ic_invendu_icon, new Intent(this, UnsoldProductActivity.class)));
            listItem.add(new MenuItem("Delivery", getResources().getString(R.string.delivery), getResources().getColor(R.color._600), R.drawable.ic_livraison_icon, new Intent(this, OrdersListActivity.class)));
            listItem.add(new MenuItem("Payment", getResources().getString(R.string.payments), getResources().getColor(R.color._900), R.drawable.ic_payment_icon, getIntentPaiement()));

            ItemAdapter adapter = new ItemAdapter(listItem);
            gridView.setAdapter(adapter);

            // Devices without NFC get a null adapter, and each NFC path below checks for it first.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {

                // Handles a tag intent that started the activity, before dispatch to this instance
                // is set up.
                readFromIntent(getIntent());

                // FLAG_ACTIVITY_SINGLE_TOP makes later tags arrive in onNewIntent on this instance
                // instead of starting a new one; the filter accepts tag-discovered intents in the
                // default category.
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
                writeTagFilters = new IntentFilter[]{tagDetected};
            }

            // Loads the client's entity by the ID_ENTITY extra and then its type, whose field JSON
            // decides the NFC mode and sets ordreNFC.
            Entity entity = new Select().from(Entity.class).where("entityId = ?", String.valueOf(extra.getSerializable(ID_ENTITY))).executeSingle();
            EntityType entityType = new Select().from(EntityType.class).where("typeId = ?", String.valueOf(entity.getTypeId())).executeSingle();
            nfcRequired = getUseNFCRequired(entityType);

            System.out.println("nfcRequired : "+nfcRequired);

            // NFC field value of the current POI
            if(!nfcRequired.equals("NO_NFC_TYPE"))
                try {
                    // ordreNFC counts from one: values "A;B;C" with ordre 2 give "B".
                    nfcValue = entity.getValues().split("\\;")[ordreNFC - 1];
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // identifierValue and nfcValue must both be set before a card can match, since
            // buildTagViews compares against them.
            identifierValue = extra.getSerializable(ENTITY).toString();

            Toast.makeText(this,identifierValue,Toast.LENGTH_LONG).show();

            // Required mode blocks at once with a non-cancelable waiting dialog; optional mode
            // asks first, and "Non" skips the read.
            if (nfcRequired.equals("NFC_REQUIRED")) {
                showDialogProgressNFC();
            }
            else
            if (nfcRequired.equals("NFC_NOT_REQUIRED")) {
                new AlertDialog.Builder(DeliveryMenuActivity.this)
                        .setTitle("Question")
                        .setIcon(R.drawable.ic_warning_white_24dp)
                        .setMessage("Cet POI Contient un champs de type NFC, voulez-vous lire la carte nfc ?")
                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialogProgressNFC();
                            }
                        })
                        .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .show();
            }
        }
    }

    /*********************************************NFC************************************************/

    private void readFromIntent(Intent intent) {
        if(nfcAdapter != null) {
            String action = intent.getAction();
            // Only the three NFC discovery actions are read; other intents, such as a normal
            // launch, are ignored.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // NDEF messages arrive as Parcelables and are cast one by one; a tag without NDEF
                // data leaves msgs null, which buildTagViews rejects.
                Parcelable[] rawMsgs = intent
                        .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                NdefMessage[] msgs = null;
                if (rawMsgs != null) {
                    msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                    }
                }
                buildTagViews(msgs);
            }
        }
    }

    /**
     * Reads the text of the first record of the first NDEF message, splits it into identifier and
     * NFC value, and checks both against the client.
     */
    private void buildTagViews(NdefMessage[] msgs) {
        if(nfcAdapter != null) {
            // Missing messages, records or payload end the check without any dialog change, so a
            // waiting dialog stays open.
            if (msgs == null || msgs.length == 0 || msgs[0] == null) return;
            if (msgs[0].getRecords().length == 0) return;
            String text = "";
            byte[] payload = msgs[0].getRecords()[0].getPayload();
            if (payload == null || payload.length == 0) return;
            // The first payload byte is the text record's status byte: its top bit picks UTF-16
            // over UTF-8, and a mask of its low bits gives the language code length. With payload
            // 2,'e','n','H','i' the text starts at offset 3 and reads "Hi".
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
            int languageCodeLength = payload[0] & 0063; // Get the Language Code,
            // e.g. "en"
            if (languageCodeLength + 1 <= payload.length) {
                try {
                    // Get the Text
                    text = new String(payload, languageCodeLength + 1, payload.length
                            - languageCodeLength - 1, textEncoding);


                } catch (UnsupportedEncodingException e) {
                    Log.e("UnsupportedEncoding", e.toString());
                }
            }

            // Tag text holds the identifier value and the NFC field value separated by "-_*_-"
            String[] tagParts = text.split("-_\\*_-");
            // Example: "C12-_*_-ABC" gives identifier "C12" and NFC value "ABC". Text without the
            // separator leaves the NFC value null, which never equals nfcValue, so the card is
            // rejected.
            String valueOFNFCField = tagParts.length > 1 ? tagParts[1].trim() : null;
            String valueOFIDField = tagParts.length > 0 ? tagParts[0].trim() : null;

            // Both the identifier and the NFC field value must match. "Réessayer" waits for
            // another card and "Fermer" leaves the client. A card may be read while no waiting
            // dialog was ever shown.
            if(!nfcValue.equals(valueOFNFCField) || !identifierValue.equals(valueOFIDField))
            {
                // Closes any waiting dialog before showing the error; "Réessayer" then opens a
                // fresh waiting dialog.
                if (progressDialog != null)
                    progressDialog.dismiss();
                new AlertDialog.Builder(DeliveryMenuActivity.this)
                        .setTitle("Erreur")
                        .setIcon(R.drawable.ic_warning_white_24dp)
                        .setMessage("Cette carte ne représente pas le client sélectionner !")
                        .setPositiveButton("Réessayer ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialogProgressNFC();
                            }
                        })
                        .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .show();
            }
            else
            {
                // On a match the wait simply ends and the menu can be used.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Non-cancelable, so back cannot close it; it goes away only when buildTagViews dismisses it
     * after a card is read.
     */
    private void showDialogProgressNFC()
    {
        progressDialog = new ProgressDialog(DeliveryMenuActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.drawable.ic_nfc);
        progressDialog.setTitle(getResources().getString(R.string.MessageTitleDialogNFC));
        progressDialog.setMessage(getResources().getString(R.string.MessageDialogNFC));
        progressDialog.show();
    }

    /**
     * Returns NFC_REQUIRED or NFC_NOT_REQUIRED, and sets ordreNFC from "ordre", when the first
     * field has "type" NFC with "required" true or false. It returns NO_NFC_TYPE otherwise,
     * including for an empty array or a parse failure. Example:
     * [{"type":"NFC","required":true,"ordre":3}] gives NFC_REQUIRED and ordreNFC 3.
     */
    private String getUseNFCRequired(EntityType entityTypeOfTypeID)
    {
        String nfcStatus = "NO_NFC_TYPE";
        String json = entityTypeOfTypeID.getJson();

        try {
            JSONArray jsonArray = new JSONArray(json);
            System.out.println(jsonArray.toString());
            // Only the first field of the entity type is checked
            if (jsonArray.length() > 0) {
                JSONObject entity = jsonArray.getJSONObject(0);

                if(entity.get("type").equals("NFC") && (entity.getBoolean("required") == Boolean.TRUE))
                {
                    nfcStatus = "NFC_REQUIRED";
                    ordreNFC = entity.getInt("ordre");
                }
                else
                if (entity.get("type").equals("NFC") && (entity.getBoolean("required") == Boolean.FALSE))
                {
                    ordreNFC = entity.getInt("ordre");
                    nfcStatus = "NFC_NOT_REQUIRED";
                }
                else
                    nfcStatus = "NO_NFC_TYPE";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nfcStatus;
    }

    /**
     * A device that getDeviceName reports as "Unknown SQ27" opens SaleDeliveryPrinterActivity;
     * other devices open SaleDeliveryActivity.
     */
    private Intent getIntentDelivery(){

        Intent intent ;

        if(getDeviceName().equals("Unknown SQ27"))
            intent = new Intent(this,SaleDeliveryPrinterActivity.class);
        else intent = new Intent(this,SaleDeliveryActivity.class);
        return intent ;
    }

    /**
     * Same device test as getIntentDelivery: that device opens PaymentWithPrinterActivity and
     * other devices open PaymentWithoutPrinterActivity.
     */
    private Intent getIntentPaiement(){

        Intent intent ;

        if(!getDeviceName().equals("Unknown SQ27"))
            intent = new Intent(this,PaymentWithoutPrinterActivity.class);
        else intent = new Intent(this,PaymentWithPrinterActivity.class);
        return intent ;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tag intent, which is then read and
        // checked at once.
        setIntent(intent);
        if(nfcAdapter != null) {
            readFromIntent(intent);
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            }
        }
    }

    @Override
    public void onPause() {
        // Foreground dispatch must be off once the activity leaves the foreground, so tags reach
        // this screen only while it is resumed.
        super.onPause();
        if(nfcAdapter!= null) {
            WriteModeOff();
        }
    }

    @Override
    public void onResume() {
        // Turns dispatch back on each time the activity returns to the front, pairing with
        // onPause.
        super.onResume();
        if(nfcAdapter!= null) {
            WriteModeOn();
        }
    }

    /**
     * Sends tag-discovered intents to pendingIntent while this activity is in front; writeMode
     * only records the state.
     */
    private void WriteModeOn() {
        writeMode = true;
        nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                writeTagFilters, null);
    }

    private void WriteModeOff() {
        writeMode = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Builds "Manufacturer Model", or only the model when the model already starts with the
     * manufacturer. Example: manufacturer "Unknown" and model "SQ27" give "Unknown SQ27", the name
     * that selects the printer activities.
     */
    public String getDeviceName() {String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input returns an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back leaves only after the user confirms with
        // "Oui".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.delivery_quit_client));
        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Renders the MenuItems as colored tiles and starts each item's intent on click.
     */
    class ItemAdapter extends ArrayAdapter<MenuItem> {

        List<MenuItem> items;

        ItemAdapter(List< MenuItem > items) {
            super(DeliveryMenuActivity.this, R.layout.commercial_menu_item, items);
            // Keeps its own copy of the list; setNotifyOnChange(false) means later adapter edits
            // do not refresh the grid by themselves.
            this.items = new ArrayList<MenuItem>(items);
            setNotifyOnChange(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid passes one and inflates a new row only when
            // convertView is null.
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.commercial_menu_item, parent, false);
            }

            final MenuItem item = getItem(position);

            LinearLayout linearLayoutItem = (LinearLayout) row.findViewById(R.id.crm_item_name);

            TextView text = (TextView) row.findViewById(R.id.textID);
            ImageView img = (ImageView) row.findViewById(R.id.imgID);

            linearLayoutItem.setBackgroundColor(item.color);
            text.setText(item.name);
            img.setBackgroundResource(item.icon);

            // Positions 0 to 3 each get a minimum height of a third of the menu area; an item at
            // any later position would get none.
            if (position == 0)
                linearLayoutItem.setMinimumHeight(height / 3);
            if (position == 1)
                linearLayoutItem.setMinimumHeight(height / 3);
            if (position == 2)
                linearLayoutItem.setMinimumHeight(height / 3);
            if (position == 3)
                linearLayoutItem.setMinimumHeight(height / 3);

            linearLayoutItem.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {

                   // Copies the launching extras into the target intent so the next screen works
                   // on the same client.
                   item.intent.putExtras(extra);
                   startActivity(item.intent);
               }
            });
            return row;
        }
    }
}
