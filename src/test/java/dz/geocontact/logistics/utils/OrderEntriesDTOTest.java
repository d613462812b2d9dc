/*
 * Checks how OrderEntriesDTO.deliveryEntriesToString turns sale entries into delivery JSON and
 * takes the delivered quantity out of the truck's stock lots. Before each test the database holds
 * two lots of product 7, with 3 and 5 units. sold() builds an entry that lists the lots still in
 * stock, and stock() reads a lot's remaining quantity back.
 */
package dz.geocontact.logistics.utils;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import dz.geocontact.logistics.database.Warehouse;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderEntriesDTOTest
{
    @Before
    public void truckHoldsTwoLotsOfProduct7()
    {
        // ActiveAndroid is initialized before each test so the Warehouse saves below have a
        // database.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        lot(11L, "L1", 3f);
        lot(12L, "L2", 5f);
    }

    private static void lot(Long lotID, String ref, float quantity)
    {
        Warehouse lot = new Warehouse();
        lot.setLotID(lotID);
        lot.setLotRef(ref);
        lot.setProductID(7L);
        lot.setQuantity(quantity);
        lot.save();
    }

    /** The lots in stock, as the sale screens list them for a product. */
    private static OrderEntriesDTO sold(float quantity, boolean isSale)
    {
        // Product 7 at price 2.5, with the same quantity given as both the ordered and the
        // delivered amount.
        OrderEntriesDTO entry = new OrderEntriesDTO(7L, 2.5f, quantity, 0L, quantity);
        entry.setQuantityDelivered(quantity);
        entry.setIsSale(isSale);
        // Only lots with stock left are listed; the test expects them to be drawn in listed order,
        // lot 11 first.
        entry.setListLots(new Select().from(Warehouse.class).where("productID = ?", 7L).and("quantity > 0").execute());
        return entry;
    }

    private static float stock(long lotID)
    {
        return new Select().from(Warehouse.class).where("lotID = ?", lotID).executeSingle().getQuantity();
    }

    @Test
    public void saleTakesTheSoldQuantityOutOfTheLotsInOrder() throws Exception
    {
        // Selling 4 units uses up all 3 of lot 11 and takes the remaining 1 from lot 12, leaving 0
        // and 4.
        JSONArray delivered = new JSONArray(OrderEntriesDTO.deliveryEntriesToString(Arrays.asList(sold(4f, true))));

        assertEquals(1, delivered.length());
        assertEquals(7L, delivered.getJSONObject(0).getLong("productID"));
        assertEquals(4.0, delivered.getJSONObject(0).getDouble("quantity"), 0);
        assertEquals(0f, stock(11L), 0);
        assertEquals(4f, stock(12L), 0);
        // The emptied lot keeps its row at quantity 0 rather than being deleted, and only lot 12
        // still has positive stock.
        assertEquals(2, new Select().from(Warehouse.class).execute().size());
        List<Warehouse> left = new Select().from(Warehouse.class).where("productID = ?", 7L).and("quantity > 0").execute();
        assertEquals(1, left.size());
        assertEquals(Long.valueOf(12L), left.get(0).getLotID());
    }

    @Test
    public void entriesThatAreNoSaleOrDeliverNothingLeaveTheStock()
    {
        // A non-sale entry and a sale of zero units each produce nothing, giving an empty JSON
        // array and leaving both lots at 3 and 5.
        assertEquals("[]", OrderEntriesDTO.deliveryEntriesToString(Arrays.asList(sold(4f, false), sold(0f, true))));
        assertEquals(3f, stock(11L), 0);
        assertEquals(5f, stock(12L), 0);
    }
}
