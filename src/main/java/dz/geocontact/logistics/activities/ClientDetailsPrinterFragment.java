/*
 * Client details fragment like ClientDetailsFragment, with a print button added. Tapping the
 * button opens a confirmation dialog; confirming calls doprintwork, which turns the client's
 * payment, order and delivery histories from JSON into delimited strings. doprintwork then starts
 * PrintHistoSevice with those strings, the client reference and the formatted inverted balance as
 * extras. A print needs onCreateView to have run first, because it fills clientRef and cridCLNT,
 * which doprintwork reads.
 */
package dz.geocontact.logistics.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.utils.DeliveryDTO;
import dz.geocontact.logistics.utils.OrderDTO;
import dz.geocontact.logistics.utils.PaymentDTO;
import dz.geocontact.logistics.utils.PrintHistoSevice;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.newui.util.FormatageSI;
import dz.geocontact.pro.database.Entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientDetailsPrinterFragment extends Fragment {
    public static final String CLIENT = "CLIENT";

    public static final String ENTITY = "ENTITY";
    private TextView clientRef, clientCridit, category, entityName;
    private Client cl;
    private ListView listViewEntity;
    /**
     * Inverted credit balance, set in onCreateView and read by doprintwork for the cc extra; it is
     * 0 until onCreateView runs.
     */
    private double cridCLNT = 0;
    private Button buttonIMP;
    /**
     * Client id copied from cl in onCreateView.
     */
    private long idC = 0;

    public ClientDetailsPrinterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_client_details, container, false);

        buttonIMP=(Button)rootView.findViewById(R.id.buttonIMP);
        clientRef = (TextView) rootView.findViewById(R.id.clientRef);
        clientCridit = (TextView) rootView.findViewById(R.id.clientCredit);
        category = (TextView) rootView.findViewById(R.id.clientCategory);
        entityName = (TextView) rootView.findViewById(R.id.entity_name);
        //Récuperer le client de l'Intent et l'entité associé à cette activité
        Bundle extra = getActivity().getIntent().getExtras();
        cl = (Client) extra.getSerializable(CLIENT);
        Entity entity = (Entity) extra.getSerializable(ENTITY);
        if (entity != null) {
            entityName.setText(entity.getTypeName());
        }
        // The listener is attached before clientRef gets its text, but it reads clientRef only
        // when the user confirms, after onCreateView has filled it.
        buttonIMP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Voulez vous imprimer ?");

                builder.setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the reference as shown in clientRef, which is cl.getRef() set
                        // below.
                        doprintwork(clientRef.getText().toString());
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();

            }
        });
        idC = cl.getId();

        //Ref et crédit du client (affiché avec le signe inversé)
        clientRef.setText(cl.getRef());
        clientCridit.setText(String.format("%.2f", cl.getCreditBalance() * -1));
        // Same value as the text shown above, kept as a double for the FormatageSI.getFormatPrix
        // call in doprintwork.
        cridCLNT = cl.getCreditBalance() * -1;

        if (cl.getClientCategory() != null)
            category.setText(cl.getClientCategory());

        //Récuperer les entités associées au client Par id
        try {
            TextView listTitle = (TextView) rootView.findViewById(R.id.list_title);
            JSONArray entities = new JSONArray(cl.getEntities());
            // Stays null until the first uuid is read, so an empty array, like an array whose
            // uuids match nothing, ends in the notice branch.
            List<Entity> listEntity = null;
            for (int i = 0; i < entities.length(); i++) {
                if (listEntity == null) {
                    listEntity = new ArrayList<>();
                }
                List<Entity> found = new Select().from(Entity.class).where("uuid = ?", entities.get(i)).execute();
                listEntity.addAll(found);
            }
            //Si une entité est associé au client activer l'arrayAdapter
            if (listEntity != null && listEntity.size() != 0) {
                listTitle.setVisibility(View.VISIBLE);
                listViewEntity = (ListView) rootView.findViewById(R.id.list_entities_client);
                final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, listEntity);
                listViewEntity.setAdapter(adapter);
                listViewEntity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //Lorsqu'on clique sur chaque entité de l'Arrayadapter relancer le mode VUE de l'entité
                        Intent intent = new Intent(getActivity(), EntityActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("ENTITY_UUID", ((Entity) adapter.getItem(position)).getUuid());
                        bundle.putInt("MODE", EntityActivity.MODE_VIEW);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }

                });

            } else {
                listTitle.setVisibility(View.VISIBLE);
                listTitle.setText("Pas de POIs reliés a ce client");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Reads the Client again from the activity's intent under CLIENT instead of using cl. Each
     * history is parsed on its own, so one unparsable history leaves only its own string empty
     * while the others are still sent.
     */
    private void doprintwork(String client) {
        List<PaymentDTO> payments = new ArrayList<PaymentDTO>();
        Intent intent = getActivity().getIntent();
        Client intentClient = (Client) intent.getSerializableExtra("CLIENT");
        try {
            // If the payment history is not a JSON array, payments stays the empty list created
            // above and payement stays an empty string.
            JSONArray jsonArray = new JSONArray(intentClient.getPaymentHistory());
            payments = PaymentDTO.getPayments(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payement = "";
        for (int i=0; i<payments.size(); i++) {
            // Each entry is the date in pattern "yyyy/MM/dd   HH:mm" (HH is the 24-hour hour),
            // then "-_-_-", the value and a closing "-__-". A non-empty result therefore always
            // ends with "-__-".
            payement+=new SimpleDateFormat("yyyy/MM/dd   HH:mm").format(payments.get(i).getDateCreated())+"-_-_-"+payments.get(i).getValue()+"-__-";
            // Stops after index 9, so at most the first ten entries in list order are sent; e.g.
            // 14 payments give ten entries and four are dropped.
            if(i==9){
                break;
            }
        }
        List<OrderDTO> orders = new ArrayList<OrderDTO>();
        try {
            JSONArray jsonArray = new JSONArray(intentClient.getOrderHistory());
            orders = OrderDTO.getOrders(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String order = "";
        for (int i=0; i<orders.size(); i++) {
            // Orders use the same date pattern, separators and ten-entry cap as payments, but take
            // getTotal instead of getValue.
            order+=new SimpleDateFormat("yyyy/MM/dd   HH:mm").format(orders.get(i).getDateCreated())+"-_-_-"+orders.get(i).getTotal()+"-__-";
            if(i==9){
                break;
            }
        }
        String delivery = "";
        List<DeliveryDTO> deliveries = new ArrayList<DeliveryDTO>();
        try {
            JSONArray jsonArray = new JSONArray(intentClient.getDeliveryHistory());
            deliveries = DeliveryDTO.getDeliveries(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i=0; i<deliveries.size(); i++) {
            // Deliveries are built like orders, also from getTotal, and are likewise cut off after
            // the tenth entry.
            delivery+=new SimpleDateFormat("yyyy/MM/dd   HH:mm").format(deliveries.get(i).getDateCreated())+"-_-_-"+deliveries.get(i).getTotal()+"-__-";
            if(i==9){
                break;
            }
        }
        // The service gets five string extras: client, payement, order, delivery and cc; an empty
        // history string means no entries or an unparsable history for that section.
        Intent intentService = new Intent(getActivity(), PrintHistoSevice.class);
        intentService.putExtra("client", client);
        intentService.putExtra("payement", payement);
        intentService.putExtra("order", order);
        intentService.putExtra("delivery", delivery);
        intentService.putExtra("cc", FormatageSI.getFormatPrix(cridCLNT));
        getActivity().startService(intentService);
    }

}
