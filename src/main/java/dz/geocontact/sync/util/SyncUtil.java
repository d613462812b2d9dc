/*
 * Mutable holder for one sync result: row ids to delete, row values to fetch, and a timestamp.
 * Every field starts null, since the constructor sets nothing, and the setters store the passed
 * list reference itself.
 */
package dz.geocontact.sync.util;

import android.content.ContentValues;

import java.util.List;

public class SyncUtil {

    private List<Long> toDelete;

    private List<ContentValues> toGet;

    private Long timestamp;

    public SyncUtil() {

    }

    public List<Long> getToDelete() {
        return toDelete;
    }

    public void setToDelete(List<Long> toDelete) {
        this.toDelete = toDelete;
    }

    public List<ContentValues> getToGet() {
        return toGet;
    }

    public void setToGet(List<ContentValues> toGet) {
        this.toGet = toGet;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
