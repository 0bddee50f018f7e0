/* Stand-in for the host business platform: loads records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        Map<String, Object> row = ORM.table(type).get(Long.valueOf(pk.toString()));
        return row == null ? null : ORM.read(type, row, null, true);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** Each record holds its id and the selected fields, entries included. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // Names are matched whole against top-level fields in this stub, so a dotted entry field
        // such as entry.qty selects nothing, while the platform loads that entry field.
        Set<String> fields = Arrays.stream(selectProperties.split(",")).map(String::trim).collect(Collectors.toSet());
        return ORM.query(type, filters).stream().map(row -> ORM.read(type, row, fields, true)).toArray(DynamicObject[]::new);
    }
}
