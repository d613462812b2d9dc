/*
 * Runs a delivery tour against a local test server signed in as a driver. It covers the welcome
 * screen's loading, the map's stop list and arrival detection, the visit dialog and menu, NFC
 * checks at the client, and sales during a visit with their payment, stock, balance and ticket.
 * saveRound() writes the rows a validated load leaves: an entity type, one entity at LAT/LON,
 * client 7 linked to it, and a load whose only stop is that entity. Helpers press dialog buttons
 * and drain the main looper, build NFC and visit intents, and move a simulated GPS fix.
 */
package dz.geocontact.logistics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.etsy.android.grid.StaggeredGridView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.calendar.database.Event;
import dz.geocontact.logistics.database.Client;
import dz.geocontact.logistics.database.DeliveryProduct;
import dz.geocontact.logistics.database.Loaded;
import dz.geocontact.logistics.database.OrderProduct;
import dz.geocontact.logistics.database.Payment;
import dz.geocontact.logistics.database.Product;
import dz.geocontact.logistics.utils.PrintCommandeLivraisonService;
import dz.geocontact.logistics.database.Warehouse;
import dz.geocontact.logistics.utils.OrderEntriesDTO;
import dz.geocontact.newui.survey.SurveyActivity;
import dz.geocontact.pro.database.Entity;
import dz.geocontact.pro.database.Questionnaire;
import net.norlalix.data.LatLon;
import net.norlalix.plus.activities.MapActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class DeliveryRoundTest {
	/**
	 * Coordinates of the tour's stop; fixAt() moves the device fix north of it along the same
	 * longitude.
	 */
	private static final double LAT = 36.7538;
	private static final double LON = 3.0588;
	private Server server;

	@Before
	public void signIn() throws Exception {
		// Each test gets a fresh server, stopped in stop(), so tests share no server state.
		server = TestServer.start();
		TestServer.signIn(server, "driver", "driver-pass");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** No stock: the button opens the loading; once the load is validated it opens the map. */
	@Test
	public void welcomeOpensLoadingThenMap() throws Exception {
		DeliveryWelcomeActivity welcome = Robolectric.setupActivity(DeliveryWelcomeActivity.class);
		welcome.findViewById(R.id.startDeliveryLienear).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoadedActivity.class.getName(), next.getComponent().getClassName());

		LoadedActivity loading = Robolectric.buildActivity(LoadedActivity.class, next).setup().get();
		// The load list fills from the server in the background, so until() holds the test until
		// two rows show before validating.
		TestServer.until(() -> ((ListView) loading.findViewById(R.id.listView)).getCount() == 2);
		loading.findViewById(R.id.btnValidate).performClick();
		// Validating saves the two loaded lots as Warehouse rows, again asynchronously.
		TestServer.until(() -> new Select().from(Warehouse.class).execute().size() == 2);
		assertEquals(2, new Select().from(Warehouse.class).execute().size());
		assertEquals("Tournee Alger centre", new Select().from(Loaded.class).<Loaded>executeSingle().getName());

		// With stock now on the device, the same button goes to the map.
		welcome.findViewById(R.id.startDeliveryLienear).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The side list holds the tour's stops, then today's appointments; a tapped stop is in progress with
	 * a route to it; a fix within 20 m ends it and opens the visit dialog.
	 */
	@Test
	public void stopTappedAndReachedOpensVisitDialog() throws Exception {
		saveRound("[]");
		Entity other = new Entity();
		other.setUuid("e-0002");
		other.setToShow("Alimentation Nour");
		other.save();
		Event visit = new Event();
		visit.setEntityUuid("e-0002");
		visit.setBegin(new Date());
		visit.setEnd(new Date());
		visit.save();
		MapActivity map = Robolectric.setupActivity(MapActivity.class);
		// The map's first accessible content is the side list of stops.
		ListView stops = (ListView) map.accessibleContent.get(0);
		// One row is the tour stop and one is today's appointment at the other entity.
		assertEquals(2, stops.getCount());
		assertEquals("Alimentation Nour", ((TextView) stops.getAdapter().getView(1, null, stops).findViewById(R.id.event_entity)).getText());
		Dialog dialog = reachFirstStop(map);

		ListView items = dialog.findViewById(R.id.grid_view);
		assertEquals(3, items.getAdapter().getCount());
		// Reaching the stop moved its status from 1 to -1.
		assertEquals(-1, new JSONObject(new Select().from(Loaded.class).<Loaded>executeSingle().getEntities())
				.getJSONObject("e-0001").getInt("status"));
		// The questionnaire is saved only after the dialog is open, so the tile looks it up when
		// clicked.
		Questionnaire closed = new Questionnaire();
		closed.setQuestId(5L);
		closed.setName("Magasin fermé");
		closed.setJson("[]");
		closed.save();
		// The click closes the dialog and starts the survey in mode 1 with questionnaire 5.
		tile(items, 1).performClick();
		assertFalse(dialog.isShowing());
		Intent survey = shadowOf(map).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals(1, survey.getIntExtra("MODE", 0));
		assertEquals(Long.valueOf(5), ((Questionnaire) survey.getSerializableExtra("QUESTIONNAIRE")).getQuestId());
	}

	/**
	 * Back on the map the same day: an appointment whose stop is already done stays done, and one whose
	 * place is not on the device is left out.
	 */
	@Test
	public void doneAppointmentsStayDoneAndUnknownPlacesAreLeftOut() throws Exception {
		saveRound("[]");
		Loaded load = new Select().from(Loaded.class).executeSingle();
		// e-0001 is pending (0) and e-0002 is already done (-1).
		load.setEntities("{\"e-0001\":{\"order\":1,\"status\":0},\"e-0002\":{\"order\":2,\"status\":-1}}");
		load.save();
		Entity other = new Entity();
		other.setUuid("e-0002");
		other.save();
		// e-0003 has no Entity row on the device.
		for (String uuid : new String[] { "e-0002", "e-0003" }) {
			Event visit = new Event();
			visit.setEntityUuid(uuid);
			visit.setBegin(new Date());
			visit.setEnd(new Date());
			visit.save();
		}
		MapActivity map = Robolectric.setupActivity(MapActivity.class);
		ListView stops = (ListView) map.accessibleContent.get(0);
		// Of the tour stop and the two appointments, one row is shown.
		assertEquals(1, stops.getCount());
		// A tap on the first row leaves e-0002 at -1.
		stops.performItemClick(null, 0, 0);
		assertEquals(-1, new JSONObject(new Select().from(Loaded.class).<Loaded>executeSingle().getEntities())
				.getJSONObject("e-0002").getInt("status"));
	}

	/** The dialog's action opens the visit menu for the stop's client; its tiles pass the client on. */
	@Test
	public void visitMenuOpenedFromTheTourPassesTheClient() throws Exception {
		saveRound("[]");
		MapActivity map = Robolectric.setupActivity(MapActivity.class);
		Dialog dialog = reachFirstStop(map);
		// Tile 0 of the visit dialog opens the visit menu.
		tile(dialog.findViewById(R.id.grid_view), 0).performClick();
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(DeliveryMenuActivity.class.getName(), next.getComponent().getClassName());

		DeliveryMenuActivity menu = Robolectric.buildActivity(DeliveryMenuActivity.class, next).setup().get();
		StaggeredGridView grid = menu.findViewById(R.id.grid_view);
		// The screens the first four tiles open, in grid order.
		Class<?>[] screens = { SaleDeliveryActivity.class, UnsoldProductActivity.class, OrdersListActivity.class,
				PaymentWithoutPrinterActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tile(grid.getAdapter(), grid, i).performClick();
			Intent screen = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			// Every tile passes client 7 from saveRound() as CLIENT.
			assertEquals(Long.valueOf(7), ((Client) screen.getSerializableExtra("CLIENT")).getClientID());
		}
		// "Livraison" lists the client's orders
		OrderProduct order = DeliveryJobsTest.order();
		// order() saves the order for client 5; moving it to client 7 makes it the one this
		// listing should show.
		order.setClientID(7L);
		order.save();
		tile(grid.getAdapter(), grid, 2).performClick();
		OrdersListActivity orders = Robolectric.buildActivity(OrdersListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ListView) orders.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** The tour is on the map for the delivery roles only. */
	@Test
	public void tourOnlyForDeliveryRoles() throws Exception {
		saveRound("[]");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// This is the account signIn() created; its ROLES user data decides whether the map shows
		// the tour.
		Account account = accounts.getAccountsByType("gpcdz.geocontact.pro")[0];
		accounts.setUserData(account, "ROLES", "[\"ROLE_USER\"]");
		// With ROLE_USER alone the map has no accessible content; adding ROLE_AUTO_DELIVERY brings
		// the one stop list.
		assertTrue(Robolectric.setupActivity(MapActivity.class).accessibleContent.isEmpty());
		accounts.setUserData(account, "ROLES", "[\"ROLE_USER\",\"ROLE_AUTO_DELIVERY\"]");
		assertEquals(1, Robolectric.setupActivity(MapActivity.class).accessibleContent.size());
	}

	/** A limited client who owes money is sent to the payment before any sale. */
	@Test
	public void limitedClientInDebtPaysFirst() throws Exception {
		saveRound("[]");
		Client client = new Select().from(Client.class).executeSingle();
		client.setIsLimited(true);
		// A limited client owing 30 is sent by the sale screen to the payment, carrying that
		// balance, and the sale screen finishes itself.
		client.setCreditBalance(30.0);
		client.save();
		SaleDeliveryActivity sale = Robolectric.buildActivity(SaleDeliveryActivity.class, visitIntent()).setup().get();
		Intent next = shadowOf(sale).getNextStartedActivity();
		assertEquals(PaymentWithoutPrinterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(30.0, ((Client) next.getSerializableExtra("CLIENT")).getCreditBalance(), 1e-6);
		assertTrue(sale.isFinishing());
	}

	/** A type whose first field is a required NFC field: a wrong tag is refused, the client's tag accepted. */
	@Test
	public void nfcTagOfTheClientIsRequired() throws Exception {
		// NFC is made present both in the adapter shadow and as a package feature.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Field 31 is of type NFC, first in order and required; saveRound() stores AB12 as the
		// entity's value for it.
		saveRound("[{\"id\":31,\"type\":\"NFC\",\"ordre\":1,\"name\":\"Carte\",\"required\":true}]");
		ActivityController<DeliveryMenuActivity> controller = Robolectric.buildActivity(DeliveryMenuActivity.class, visitIntent()).setup();
		// A required field keeps a waiting dialog open until a tag is read.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());

		// The tag text is the entity's name, the "-_*_-" separator and a code; x9 does not match
		// AB12, so a refusal dialog appears.
		controller.newIntent(tag("Superette El Amel-_*_-x9"));
		assertFalse(waiting.isShowing());
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		// Confirming the refusal opens a new waiting dialog.
		press(refused);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());

		// ab12 matches the stored AB12 apart from case, so the waiting dialog closes and the menu
		// stays open.
		controller.newIntent(tag("Superette El Amel-_*_-ab12"));
		assertFalse(again.isShowing());
		assertFalse(controller.get().isFinishing());
	}

	/**
	 * On the handheld with a printer: over the limit the sale asks for a payment first; then the lots
	 * sold are saved as delivered, the balance grows, the lots shrink and the ticket is printed.
	 */
	@Test
	public void saleDuringVisitIsSavedAndPrinted() throws Exception {
		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("SQ27");
		saveRound("[]");
		Client client = new Select().from(Client.class).executeSingle();
		// With a 100 limit and a balance of 0, the sale's 142.8 would pass the limit, so
		// validation asks for a payment first.
		client.setCreditLimit(100.0);
		client.save();
		Product p = new Product();
		p.setProductId(1L);
		p.setName("Yaourt nature");
		p.setPrice(40f);
		// A price of 40 with TVA 19 makes each unit 40 × 1.19 = 47.6.
		p.setTva(19.0);
		p.setCategory("Laitiers");
		// An empty catalogue array gives no category price, so the base price applies.
		p.setPriceCatalogue("[]");
		p.save();
		Warehouse lot = new Warehouse();
		lot.setLotID(1L);
		lot.setLotRef("L-YAO-1");
		lot.setProductID(1L);
		lot.setQuantity(100);
		lot.save();

		DeliveryMenuActivity menu = Robolectric.buildActivity(DeliveryMenuActivity.class, visitIntent()).setup().get();
		StaggeredGridView grid = menu.findViewById(R.id.grid_view);
		// Tile 0 is the sale; on this device model it opens the printer variant.
		tile(grid.getAdapter(), grid, 0).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(SaleDeliveryPrinterActivity.class.getName(), next.getComponent().getClassName());
		SaleDeliveryPrinterActivity sale = Robolectric.buildActivity(SaleDeliveryPrinterActivity.class, next).setup().get();

		sale.findViewById(R.id.selectItem).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView products = pick.findViewById(R.id.listView);
		((CheckBox) products.getAdapter().getView(0, null, products).findViewById(R.id.productChecked)).setChecked(true);
		// Ticking the only product and validating adds one sale line.
		pick.findViewById(R.id.btnValidate).performClick();
		ListView lines = sale.findViewById(R.id.listView);
		lines.performItemClick(null, 0, 0);
		AlertDialog line = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) line.findViewById(R.id.nbQt)).setText("3");
		// Quantity 3 is taken from the first lot, confirmed in the lot list and then in the line
		// dialog.
		line.findViewById(R.id.spinner_lots).performClick();
		android.app.AlertDialog lots = ShadowAlertDialog.getLatestAlertDialog();
		lots.getListView().performItemClick(null, 0, 0);
		press(lots);
		press(line);

		// The first validation hits the credit limit: a payment of 50 is saved and no order exists
		// yet.
		sale.findViewById(R.id.btnValidate).performClick();
		AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) pay.findViewById(R.id.payment_value)).setText("50");
		press(pay);
		assertEquals(50.0, new Select().from(Payment.class).<Payment>executeSingle().getValue(), 1e-6);
		assertEquals(null, new Select().from(OrderProduct.class).executeSingle());

		// The second validation goes through: 3 × 47.6 = 142.8 for the order and the delivery,
		// balance 0 − 50 + 142.8 = 92.8, lot 100 − 3 = 97.
		sale.findViewById(R.id.btnValidate).performClick();
		OrderProduct order = new Select().from(OrderProduct.class).executeSingle();
		assertEquals("DELIVERED", order.getStatus());
		assertEquals(142.8, order.getTotal(), 1e-3);
		DeliveryProduct delivery = new Select().from(DeliveryProduct.class).executeSingle();
		assertEquals(142.8, delivery.getTotal(), 1e-3);
		assertTrue(delivery.getProducts(), delivery.getProducts().contains("\"quantity\":3"));
		assertEquals(92.8, new Select().from(Client.class).<Client>executeSingle().getCreditBalance(), 1e-3);
		assertEquals(97f, new Select().from(Warehouse.class).<Warehouse>executeSingle().getQuantity(), 1e-6);

		// Confirming the last dialog starts the print service.
		press(ShadowDialog.getLatestDialog());
		Intent print = shadowOf(sale.getApplication()).getNextStartedService();
		while (!PrintCommandeLivraisonService.class.getName().equals(print.getComponent().getClassName())) {
			print = shadowOf(sale.getApplication()).getNextStartedService(); // the plug-ins' own services first
		}
		Robolectric.buildIntentService(PrintCommandeLivraisonService.class, print).create().handleIntent();
		// The last printed page is this sale's ticket.
		List<String> ticket = PrinterManager.getPrintedPages().get(PrinterManager.getPrintedPages().size() - 1);
		assertTrue(ticket.toString(), ticket.toString().contains("Yaourt nature  3.00  40.00")
				&& ticket.toString().contains("Montant a payé :  142.80")
				&& ticket.toString().contains("Client : CL-7") && ticket.toString().contains("Crédit totale : 92.80"));
		// the delivery part prints the delivery's own number and its lines with their lots
		for (String text : new String[] { "Livraison N° : " + delivery.getId(), "Yaourt nature  3.00  [L-YAO-1/100.0]" })
			assertTrue(ticket.toString(), ticket.toString().contains(text));
	}

	/**
	 * On both visit sale screens: ticks of a cancelled product dialog are dropped, a product whose catalogue does
	 * not parse is skipped, one without the client's category price gets its base price, plus and minus take an
	 * emptied field as 0, and a typed category takes its products. On the handheld a scan adds to the selected
	 * client's sale, the sale waits for the scanned line's lots, and the ticket gets the sale's total.
	 */
	@Test
	public void visitSaleLinesFromDialogAndScanner() throws Exception {
		// The client is in category Detail while the yoghurt's catalogue prices only Gros at 35,
		// so its line keeps the base price of 40.
		saveRound("[]");
		Client client = new Select().from(Client.class).executeSingle();
		client.setClientCategory("Detail");
		client.save();
		// The second product's catalogue is an empty string that does not parse, so ticking it
		// adds no line.
		String[][] products = { { "Yaourt nature", "Laitiers", "[{\"categoryClientName\":\"Gros\",\"price\":35}]" }, { "Eau", "Boissons", "" } };
		for (int i = 0; i < 2; i++) {
			Product p = new Product();
			p.setProductId(i + 1L);
			p.setName(products[i][0]);
			p.setPrice(40f);
			p.setTva(19.0);
			p.setCategory(products[i][1]);
			p.setPriceCatalogue(products[i][2]);
			p.save();
			Warehouse lot = new Warehouse();
			lot.setLotID(i + 1L);
			lot.setLotRef("L-" + i);
			lot.setProductID(i + 1L);
			lot.setQuantity(100);
			lot.save();
		}
		// Product 1 gets a barcode, written straight into the table, for the scan step.
		Cache.openDatabase().execSQL("UPDATE ProductCRM SET barcode = '6130000000011' WHERE productId = 1");
		// The same steps run on the plain visit sale screen and on its printer variant.
		for (Class<? extends android.app.Activity> cls : java.util.Arrays.asList(SaleDeliveryActivity.class, SaleDeliveryPrinterActivity.class)) {
			android.app.Activity sale = Robolectric.buildActivity(cls, visitIntent()).setup().get();
			ListView lines = sale.findViewById(R.id.listView);
			// Both products are ticked and the dialog is cancelled; validating the reopened dialog
			// with nothing ticked adds no line.
			productDialog(sale, 0, 1).cancel();
			productDialog(sale).findViewById(R.id.btnValidate).performClick();
			assertEquals(0, lines.getAdapter().getCount());
			// Ticking both gives a single line, because the second product is skipped; the line
			// carries the base price of 40.
			productDialog(sale, 0, 1).findViewById(R.id.btnValidate).performClick();
			assertEquals(1, lines.getAdapter().getCount());
			assertEquals(40f, ((OrderEntriesDTO) lines.getAdapter().getItem(0)).getPrice(), 1e-6);
			lines.performItemClick(null, 0, 0);
			AlertDialog line = (AlertDialog) ShadowDialog.getLatestDialog();
			// For both the quantity field and the price field: emptied, minus leaves it at 0 and
			// plus gives 1.0.
			for (int[] field : new int[][] { { R.id.nbQt, R.id.btnMinus, R.id.btnPlus }, { R.id.price, R.id.btnPriceD, R.id.btnPriceI } }) {
				((EditText) line.findViewById(field[0])).setText("");
				line.findViewById(field[1]).performClick();
				line.findViewById(field[2]).performClick();
				assertEquals("1.0", ((EditText) line.findViewById(field[0])).getText().toString());
			}
			line.cancel();
			// Typing "Bo" picks the Boissons category, so the dialog offers only its one product.
			SaleJobsTest.pick(sale.findViewById(R.id.category), "Bo");
			ListView offered = productDialog(sale).findViewById(R.id.listView);
			assertEquals(1, offered.getAdapter().getCount());
			// The scanner steps run on the printer variant only.
			if (cls == SaleDeliveryActivity.class)
				continue;
			byte[] code = "6130000000011".getBytes();
			// The scan arrives as the scanner's broadcast of code bytes, their length and a type
			// byte; idling the looper delivers it.
			sale.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", code).putExtra("length", code.length).putExtra("barcodeType", (byte) 0));
			shadowOf(Looper.getMainLooper()).idle();
			// The scan puts quantity 1 on the scanned product's line.
			assertEquals(1f, ((OrderEntriesDTO) lines.getAdapter().getItem(0)).getQuantityDelivered(), 1e-6);
			// Validating before the line has lots saves no order.
			sale.findViewById(R.id.btnValidate).performClick();
			assertEquals(null, new Select().from(OrderProduct.class).executeSingle());
			lines.performItemClick(null, 0, 0);
			line = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) line.findViewById(R.id.nbQt)).setText("2");
			// Quantity 2 from the first lot gives 2 × 40 × 1.19 = 95.2.
			line.findViewById(R.id.spinner_lots).performClick();
			android.app.AlertDialog lots = ShadowAlertDialog.getLatestAlertDialog();
			lots.getListView().performItemClick(null, 0, 0);
			press(lots);
			press(line);
			sale.findViewById(R.id.btnValidate).performClick();
			assertEquals(95.2, new Select().from(OrderProduct.class).<OrderProduct>executeSingle().getTotal(), 1e-3);
			press(ShadowDialog.getLatestDialog());
			Intent print = shadowOf(sale.getApplication()).getNextStartedService();
			while (!PrintCommandeLivraisonService.class.getName().equals(print.getComponent().getClassName()))
				print = shadowOf(sale.getApplication()).getNextStartedService();
			// The print intent carries the sale total as text under TotalLi.
			assertEquals(95.2, Double.parseDouble(print.getStringExtra("TotalLi")), 1e-3);
		}
	}

	/** Opens the visit sale's product dialog and ticks the products at those positions. */
	private static Dialog productDialog(android.app.Activity sale, int... ticked) {
		// Each call opens a new product dialog and returns the latest one.
		sale.findViewById(R.id.selectItem).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView list = pick.findViewById(R.id.listView);
		// Rows are built with getView() to reach their check boxes; the caller then validates or
		// cancels.
		for (int i : ticked)
			((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.productChecked)).setChecked(true);
		return pick;
	}

	/** Presses the dialog's positive button; the dialog hands the click on through the main looper. */
	private static void press(Dialog dialog) {
		// Support and platform AlertDialog share no type with getButton, so the cast follows the
		// dialog's class, and any other dialog fails the cast.
		Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
				: ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
		ok.performClick();
		// Runs the click's posted work so its effects are visible when press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An optional NFC field: the menu asks whether to read the card, and "Non" leaves it usable. */
	@Test
	public void optionalNfcTagIsAskedFor() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		saveRound("[{\"id\":31,\"type\":\"NFC\",\"ordre\":1,\"name\":\"Carte\",\"required\":false}]");
		ActivityController<DeliveryMenuActivity> controller = Robolectric.buildActivity(DeliveryMenuActivity.class, visitIntent()).setup();
		DeliveryMenuActivity menu = controller.get();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative answer closes the question without opening a waiting dialog and without
		// closing the menu.
		question.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(question.isShowing());
		// No dialog has been shown since the question.
		assertEquals(question, ShadowDialog.getLatestDialog());
		assertFalse(menu.isFinishing());
		// the client's card read afterwards, with no waiting dialog, is accepted
		controller.newIntent(tag("Superette El Amel-_*_-ab12"));
		// Accepting the tag raises no dialog and keeps the menu open.
		assertEquals(question, ShadowDialog.getLatestDialog());
		assertFalse(menu.isFinishing());
	}

	private Intent visitIntent() {
		// The entity comes from saveRound(); the intent carries it, its id and the single saved
		// client.
		Entity entity = new Select().from(Entity.class).where("uuid = ?", "e-0001").executeSingle();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeliveryMenuActivity.class);
		i.putExtra("CLIENT", new Select().from(Client.class).<Client>executeSingle());
		i.putExtra("ENTITY", entity);
		i.putExtra("ID_ENTITY", entity.getEntityId());
		return i;
	}

	private static Intent tag(String text) {
		// An NDEF-discovered intent with one text record, the form in which the menu receives
		// tags.
		Intent i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createTextRecord("en", text)) });
		return i;
	}

	/** Taps the first stop, checks it is in progress with a route, then brings a fix 11 m from it. */
	private Dialog reachFirstStop(MapActivity map) throws Exception {
		ListView stops = (ListView) map.accessibleContent.get(0);
		// Tapping the stop sets its status to 1 and makes the stop the route's end.
		stops.performItemClick(null, 0, 0);
		assertEquals(1, new JSONObject(new Select().from(Loaded.class).<Loaded>executeSingle().getEntities())
				.getJSONObject("e-0001").getInt("status"));
		LatLon target = map.getMyApplication().getRoutingHelper().getFinalLocation();
		assertEquals(LAT, target.getLatitude(), 1e-9);

		// 0.0001° of latitude is about 11.1 m, so 0.0002° is about 22 m, outside the 20 m radius,
		// and no dialog shows yet.
		fixAt(map, LAT + 0.0002); // 22 m away
		assertEquals(null, ShadowDialog.getLatestDialog());
		// At about 11 m the stop counts as reached.
		fixAt(map, LAT + 0.0001); // 11 m away
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** A GPS fix at that latitude on the stop's meridian; the map redraws its layers as the fix comes in. */
	private static void fixAt(MapActivity map, double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(LON);
		// The fix is stamped with the current time.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Drawing into an off-screen 100 × 100 bitmap runs the map view without a screen.
		map.getMapView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	private static android.view.View tile(ListView list, int position) {
		return tile(list.getAdapter(), list, position);
	}

	private static android.view.View tile(ListAdapter adapter, android.view.ViewGroup parent, int position) {
		// The tile's crm_item_name child is the view that takes the click.
		return adapter.getView(position, null, parent).findViewById(R.id.crm_item_name);
	}

	/** The rows a validated load and the syncs leave: a stop of the tour, its type, its client, the truck's lots. */
	private static void saveRound(String typeFields) throws Exception {
		// The entity type is inserted as a raw row, with typeFields as its json list of typed
		// fields, such as the NFC one.
		ContentValues type = new ContentValues();
		type.put("typeId", 1L);
		type.put("name", "Magasin");
		type.put("json", typeFields);
		Cache.openDatabase().insert("EntityType", null, type);
		Entity e = new Entity();
		e.setUuid("e-0001");
		e.setEntityId(1L);
		e.setTypeId(1);
		e.setToShow("Superette El Amel");
		// Field 31 holds AB12, the code that NFC tags are checked against; field 32 holds 80.
		e.setJson("{\"31\":\"AB12\",\"32\":\"80\"}");
		e.setLatitude(LAT);
		e.setLongitude(LON);
		e.save();
		Client c = new Client();
		c.setClientID(7L);
		c.setUuid("c-7");
		c.setRef("CL-7");
		// The client is linked to the stop's entity by uuid, with a limit of 10000 and nothing
		// owed.
		c.setEntities("[\"e-0001\"]");
		c.setCreditLimit(10000.0);
		c.setCreditBalance(0.0);
		c.save();
		Loaded load = new Loaded();
		load.setLoadID(1L);
		load.setName("Tournee Alger centre");
		load.setLoadLotJson("[]");
		// A single stop, e-0001, first in order with status 0 before any tap.
		load.setEntities("{\"e-0001\":{\"order\":1,\"status\":0}}");
		load.save();
	}
}
