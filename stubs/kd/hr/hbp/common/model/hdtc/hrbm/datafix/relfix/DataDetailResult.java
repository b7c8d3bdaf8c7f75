/*
 * Stand-in for the host platform's change of one row: its id, old value and new value.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

public class DataDetailResult {

    private Object id;

    private Object oldValue;

    private Object newValue;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
