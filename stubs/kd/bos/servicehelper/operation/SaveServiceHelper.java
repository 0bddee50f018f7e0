/* Stand-in for the host business platform: writes records to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Writes only the fields the record holds, to a record already stored. */
    public static void update(DynamicObject record) {
        ORM.write(record, false);
    }

    /** Inserts each record not stored yet and updates the others. */
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            ORM.write(record, true);
        }
    }
}
