package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A delivery to a client, pushed to the server and then deleted. Its id is the delivery number.
 * date is the time the delivery was made.
 */
@Table(name = "DeliveryProduct", id = "_id")
public class DeliveryProduct extends Model {

    @Column(name = "orderUuid")
    private String orderUuid;
    @Column(name = "total")
    private float total;
    @Column(name = "clientID")
    private Long clientID;
    @Column(name = "date")
    private Date date = new Date();
    @Column(name = "products")
    private String products;
    @Column(name = "uuid")
    private String uuid;

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setClientID(Long clientID) {
        this.clientID = clientID;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
