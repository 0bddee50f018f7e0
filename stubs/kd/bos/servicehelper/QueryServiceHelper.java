/* Stand-in for the host business platform: existence checks on the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.query(EntityMetadataCache.getDataEntityType(entityName), filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.table(EntityMetadataCache.getDataEntityType(entityName)).containsKey(Long.valueOf(pk.toString()));
    }
}
