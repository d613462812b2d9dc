/*
 * Stores one payment as an ActiveAndroid row in table Payment, with _id as the local key and
 * save() and delete() from Model. value is a primitive double, so an unset amount reads as 0
 * rather than null.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A payment taken from a client. Rows are only pushed to the server, then deleted.
 */
@Table(name = "Payment", id = "_id")
public class Payment extends Model {

    /**
     * clientID is boxed, so it stays null until setClientID is called.
     */
    @Column(name = "clientID")
    private Long clientID;
    @Column(name = "note")
    private String note;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "value")
    private double value;

    public Long getClientID() {
        return clientID;
    }

    public void setClientID(Long clientID) {
        this.clientID = clientID;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
