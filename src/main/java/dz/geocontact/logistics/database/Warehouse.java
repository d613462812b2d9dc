/*
 * Stores a stock quantity for one lot of one product as a Warehouse row through ActiveAndroid,
 * with lot id, lot reference and product id columns behind plain accessors.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Warehouse",id="_id")
public class Warehouse extends Model {

    public static final String TABLE_NAME="Warehouse";

    public static final String QUANTITY="quantity";

    public static final String LOT_ID="lotID";

    public static final String LOT_REF="lotRef";

    public static final String PRODUCT="productID";

    /**
     * Primitive float, so an unset quantity reads as 0 rather than null.
     */
    @Column(name = "quantity")
    private float quantity;
    @Column(name = "lotID")
    private Long lotID;
    @Column(name = "lotRef")
    private String lotRef;
    @Column(name = "productID")
    private Long productID;

    public String getLotRef() {
        return lotRef;
    }

    public void setLotRef(String lotRef) {
        this.lotRef = lotRef;
    }

    public Long getLotID() {
        return lotID;
    }

    public void setLotID(Long lotID) {
        this.lotID = lotID;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
    @Override
    public String toString() {
        // Joins the lot reference and the quantity with a slash: lotRef L12 and quantity 3.5 give
        // L12/3.5. A null lotRef makes the toString call throw NullPointerException.
        return lotRef.toString()+"/"+quantity;
    }
}
