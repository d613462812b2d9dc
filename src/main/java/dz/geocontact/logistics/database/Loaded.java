/*
 * Persists one load record as a row of the Loaded table through ActiveAndroid: its id, reference,
 * date, note, lot data, name, status and entities. The annotations spell column names as literals,
 * while the constants above name the same columns for queries. The accessors do no conversion, and
 * the lot data is kept as one text value.
 */
package dz.geocontact.logistics.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Loaded",id="_id")
public class Loaded extends Model {
    public static final String TABLE_NAME="Loaded";
    /**
     * Differs in case from the loadID column, but SQLite matches identifiers case-insensitively,
     * so queries using it still reach that column.
     */
    public static final String LOAD_ID="LoadID";
    public static final String ENTITIES="entities";
    public static final String REF_LOAD="refLoad";
    public static final String LOADED_DATE="loadedDate";
    public static final String NOTE="note";
    public static final String LOAD_LOT="loadLot";
    public static final String NAME="name";
    /**
     * Uppercase, while the column is status; the case does not matter to SQLite.
     */
    public static final String STATUS="STATUS";

    /**
     * Unique, so there is at most one row for each non-null loadID.
     */
    @Column(name = "loadID",unique = true)
    private Long loadID;
    @Column(name = "refLoad" )
    private String refLoad;
    /**
     * ActiveAndroid converts java.util.Date through its date serializer when it saves and loads
     * this column.
     */
    @Column(name = "loadedDate" )
    private Date loadedDate;
    @Column(name = "note" )
    private String note;
    /**
     * Column loadLot, the one LOAD_LOT names, backs the loadLotJson field; the text is stored as
     * given and is never parsed here.
     */
    @Column(name = "loadLot" )
    private String loadLotJson;

    @Column(name = "name" )
    private String name;

    /**
     * Field statut is stored in column status.
     */
    @Column(name = "status" )
    private String statut;

    @Column(name = "entities" )
    private String entities;


    public Date getLoadedDate() {
        return loadedDate;
    }

    public void setLoadedDate(Date loadedDate) {
        this.loadedDate = loadedDate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getRefLoad() {
        return refLoad;
    }

    public void setRefLoad(String refLoad) {
        this.refLoad = refLoad;
    }

    public Long getLoadID() {
        return loadID;
    }

    public void setLoadID(Long loadID) {
        this.loadID = loadID;
    }

    public String getLoadLotJson() {
        return loadLotJson;
    }

    public void setLoadLotJson(String loadLotJson) {
        this.loadLotJson = loadLotJson;
    }

    public String getStatut() {
        return statut;
    }

    public void setStatut(String statut) {
        this.statut = statut;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntities() {
        return entities;
    }

    public void setEntities(String entities) {
        this.entities = entities;
    }
}
