/*
 * Persists one order as an ActiveAndroid row: each annotated field is a column of table
 * OrderProduct, and _id is the local row key, separate from the server's orderID. Rows are written
 * and removed through save() and delete(), which come from Model. The setters fill a row before
 * save(), and the getters read status, products, total, uuid and ref back after a query. The synch
 * column holds the flag given to setSynch, and the date column holds the order date given to
 * setDate.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A client's order. orderID is the server's id, unique, so a pulled order replaces the stored one.
 * products holds the JSON array read by OrderEntriesDTO.getOrderEntries.
 */
@Table(name = "OrderProduct", id = "_id")
public class OrderProduct extends Model {

    @Column(name = "orderID", unique = true)
    private Long orderID;
    @Column(name = "clientID")
    private Long clientID;
    @Column(name = "clientUuid")
    private String clientUuid;
    @Column(name = "date")
    private Date date;
    @Column(name = "note")
    private String note;
    @Column(name = "status")
    private String status;
    @Column(name = "products")
    private String products;
    /**
     * total is a boxed Float, so a row that never had setTotal called reads back as null from
     * getTotal, and unboxing that null into a float throws NullPointerException; setTotal takes a
     * primitive, so once set it cannot be null.
     */
    @Column(name = "total")
    private Float total;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "ref")
    private String ref;
    /**
     * synch is a primitive, so a new row reads as false until setSynch(true) is called.
     */
    @Column(name = "synch")
    private boolean synch;
    @Column(name = "promotional")
    private String promotional;

    public Long getClientID() {
        return clientID;
    }

    public void setClientID(Long clientID) {
        this.clientID = clientID;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public Float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setSynch(boolean synch) {
        this.synch = synch;
    }
}
