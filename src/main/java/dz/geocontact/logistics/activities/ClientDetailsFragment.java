/*
 * Fragment form of the client details screen that also lists the entities linked to the client.
 * onCreateView reads the Client and an optional Entity from the host activity's intent extras and
 * fills the same layout as ClientDetailsActivity. It then parses the client's entities field as a
 * JSON array of uuids, loads each matching Entity with an ActiveAndroid Select, and shows them in
 * a list whose rows open EntityActivity in view mode. When nothing matches, the list title shows a
 * notice instead.
 */
package dz.geocontact.logistics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import dz.geocontact.R;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.newui.entity.EntityActivity;
import dz.geocontact.pro.database.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientDetailsFragment extends Fragment {
    public static final String CLIENT = "CLIENT";

    public static final String ENTITY = "ENTITY";
    private TextView clientRef, clientCridit, category, entityName;
    private Client cl;
    private ListView listViewEntity;

    public ClientDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_client_details, container, false);

        clientRef = (TextView) rootView.findViewById(R.id.clientRef);
        clientCridit = (TextView) rootView.findViewById(R.id.clientCredit);
        category = (TextView) rootView.findViewById(R.id.clientCategory);
        entityName = (TextView) rootView.findViewById(R.id.entity_name);
        //Récuperer le client de l'Intent et l'entité associé à cette activité
        Bundle extra = getActivity().getIntent().getExtras();
        // The host activity must have been started with a Client under CLIENT; otherwise the calls
        // on extra or cl below throw.
        cl = (Client) extra.getSerializable(CLIENT);
        Entity entity = (Entity) extra.getSerializable(ENTITY);
        if (entity != null) {
            entityName.setText(entity.getTypeName());
        }

        //Ref et crédit du client (affiché avec le signe inversé)
        clientRef.setText(cl.getRef());
        clientCridit.setText(String.format("%.2f", cl.getCreditBalance() * -1));
        if (cl.getClientCategory() != null)
            category.setText(cl.getClientCategory());

        //Récuperer les entités associées au client Par id
        try {
            TextView listTitle = (TextView) rootView.findViewById(R.id.list_title);
            // cl.getEntities() must be JSON array text such as ["a1","b2"]; if it does not parse,
            // the JSONException skips this whole section and the list title keeps its layout
            // state.
            JSONArray entities = new JSONArray(cl.getEntities());
            // Stays null until the loop runs once, so both an empty array and an array with no
            // matching rows reach the else branch below.
            List<Entity> listEntity = null;
            for (int i = 0; i < entities.length(); i++) {
                if (listEntity == null) {
                    listEntity = new ArrayList<>();
                }
                // Runs one query per uuid; a uuid with no row adds nothing, and a uuid repeated in
                // the array adds its entities again.
                List<Entity> found = new Select().from(Entity.class).where("uuid = ?", entities.get(i)).execute();
                listEntity.addAll(found);
            }
            //Si une entité est associé au client activer l'arrayAdapter
            if (listEntity != null && listEntity.size() != 0) {
                listTitle.setVisibility(View.VISIBLE);
                listViewEntity = (ListView) rootView.findViewById(R.id.list_entities_client);
                // Each row shows the Entity's toString() through simple_list_item_1, in the order
                // the queries above returned them.
                final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, listEntity);
                listViewEntity.setAdapter(adapter);
                listViewEntity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //Lorsqu'on clique sur chaque entité de l'Arrayadapter relancer le mode VUE de l'entité
                        Intent intent = new Intent(getActivity(), EntityActivity.class);

                        Bundle bundle = new Bundle();
                        // EntityActivity receives the tapped entity's uuid under ENTITY_UUID and
                        // MODE_VIEW under MODE; position indexes the same list the adapter was
                        // built from.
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


}
