package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.Warehouse;
import net.norlalix.plus.activities.MapActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class DeliveryRoundTest {
	private Server server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** No stock: the button opens the loading; once the load is validated it opens the map. */
	@Test
	public void welcomeOpensLoadingThenMap() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");
		DeliveryWelcomeActivity welcome = Robolectric.setupActivity(DeliveryWelcomeActivity.class);
		welcome.findViewById(R.id.startDeliveryLienear).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoadedActivity.class.getName(), next.getComponent().getClassName());

		LoadedActivity loading = Robolectric.buildActivity(LoadedActivity.class, next).setup().get();
		TestServer.until(() -> new Select().from(Loaded.class).exists());
		TestServer.until(() -> ((android.widget.ListView) loading.findViewById(R.id.listView)).getCount() == 2);
		loading.findViewById(R.id.btnValidate).performClick();
		TestServer.until(() -> new Select().from(Warehouse.class).execute().size() == 2);
		assertEquals(2, new Select().from(Warehouse.class).execute().size());
		assertEquals("Tournee Alger centre", new Select().from(Loaded.class).<Loaded>executeSingle().getName());

		welcome.findViewById(R.id.startDeliveryLienear).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
