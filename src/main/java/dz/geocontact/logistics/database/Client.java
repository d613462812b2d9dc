/*
 * Maps one client row of the Client table, through ActiveAndroid, onto a Model whose annotated
 * fields are the columns and whose inherited methods load and save it. The public string constants
 * repeat each column name so that query code can name columns without literals. The fields are
 * plain storage behind getter and setter pairs. Nothing here checks or derives a value, so the
 * credit limit, the balance and the three history texts hold exactly what a caller last set.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Row ids live in the _id column rather than ActiveAndroid's default Id column.
 */
@Table(name = "Client",id="_id")
public class Client extends Model {

    public static final String TABLE_NAME = "Client";
    public static final String REF = "ref";
    public static final String CLIENT_ID = "clientID";
    public static final String SYNCH = "synch";
    public static final String UUID = "uuid";
    public static final String ENTITIES = "entities";
    public static final String CLIENT_CAT = "clientCategory";
    public static final String CREDIT_LIMIT = "creditLimit";
    public static final String CREDIT_BALANCE = "creditBalance";
    public static final String IS_LIMITED = "isLimited";
    public static final String CAT_CLIENT = "catClient";
    public static final String PAYMENT_HISTORY = "paymentHistory";
    public static final String ORDER_HISTORY = "orderHistory";
    public static final String DELIVERY_HISTORY = "deliveryHistory";

    @Column(name = REF)
    private String ref;

    /**
     * Unique constraint: saving a second row with an equal clientID breaks it, while SQLite still
     * allows several rows whose clientID is null.
     */
    @Column(name = CLIENT_ID,unique = true )
    private Long clientID;

    @Column(name = SYNCH)
    private boolean synch;

    /**
     * Unique on its own, separately from clientID, so two rows may not share a uuid even when
     * their clientIDs differ.
     */
    @Column(name = UUID, unique = true )
    private String uuid;
    @Column(name = ENTITIES)
    private String entities;
    @Column(name = CLIENT_CAT)
    private String clientCategory;
    /**
     * Boxed Double, so an unset limit reads back as null, and code that unboxes it to double must
     * check for null first.
     */
    @Column(name = CREDIT_LIMIT)
    Double creditLimit;
    @Column(name = CREDIT_BALANCE)
    Double creditBalance;
    /**
     * Package-private, like the credit and history fields, so code in this package can reach it
     * without the accessors.
     */
    @Column(name = IS_LIMITED)
    boolean isLimited;
    @Column(name = CAT_CLIENT)
    private String catClient;

    /**
     * Each history is kept as one text value, stored and returned unchanged.
     */
    @Column(name= PAYMENT_HISTORY)
    String paymentHistory ;

    @Column(name= ORDER_HISTORY)
    String orderHistory ;

    @Column(name= DELIVERY_HISTORY)
    String deliveryHistory ;

    /**
     * Getter is named getIsLimited, not isLimited, and pairs with setIsLimited below.
     */
    public boolean getIsLimited() {
        return isLimited;
    }

    public void setIsLimited(boolean isLimited) {
        this.isLimited = isLimited;
    }


    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }


    public String getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(String client_category) {
        this.clientCategory = client_category;
    }

    public Double getCreditBalance() {
        return creditBalance;
    }

    public void setCreditBalance(Double creditBalance) {
        this.creditBalance = creditBalance;
    }

    public Double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(Double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public String getCatClient() {
        return catClient;
    }

    public void setCatClient(String cat_client) {
        this.catClient = cat_client;
    }


    public String getEntities() {
        return entities;
    }

    public void setEntities(String entities) {
        this.entities = entities;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSynch() {
        return synch;
    }

    public void setSynch(boolean synch) {
        this.synch = synch;
    }

    public Long getClientID() {
        return clientID;
    }

    public void setClientID(Long clientID) {
        this.clientID = clientID;
    }

    /**
     * Text form is the ref alone, so it is null when ref was never set, and two clients with the
     * same ref print the same.
     */
    @Override
    public String toString() {
        return ref;
    }


    public String getPaymentHistory() {
        return paymentHistory;
    }

    public void setPaymentHistory(String paymentHistory) {
        this.paymentHistory = paymentHistory;
    }

    public String getOrderHistory() {
        return orderHistory;
    }

    public void setOrderHistory(String orderHistory) {
        this.orderHistory = orderHistory;
    }

    public String getDeliveryHistory() {
        return deliveryHistory;
    }

    public void setDeliveryHistory(String deliveryHistory) {
        this.deliveryHistory = deliveryHistory;
    }
}
