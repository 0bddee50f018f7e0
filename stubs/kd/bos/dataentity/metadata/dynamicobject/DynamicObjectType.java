/*
 * Stand-in for the host business platform: an entity's field types, read from the schema. A field the
 * schema doesn't list is text. The schema line "<entity>=<other>" makes the entity read the other's records;
 * an entry field's rows are typed as "<entity>.<field>".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class DynamicObjectType {

    private final String name;
    private final String tableName;
    private final Map<String, String> fieldTypes = new HashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name, Properties schema) {
        this.name = name;
        this.tableName = name.contains(".") ? name : schema.getProperty(name, name);
        String prefix = tableName + ".";
        for (String key : schema.stringPropertyNames()) {
            String field = key.startsWith(prefix) ? key.substring(prefix.length()) : ".";
            if (!field.contains(".")) {
                fieldTypes.put(field, schema.getProperty(key));
                if ("entries".equals(schema.getProperty(key))) {
                    entryTypes.put(field, new DynamicObjectType(prefix + field, schema));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldType(String field) {
        return fieldTypes.getOrDefault(field, "text");
    }

    public DynamicObjectType getEntryType(String field) {
        return entryTypes.get(field);
    }

    public Object convert(String field, Object value) {
        String type = getFieldType(field);
        if ("decimal".equals(type)) {
            return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        }
        if (value == null || "entries".equals(type) || "date".equals(type)) {
            return value;
        }
        if ("id".equals(field)) {
            return Long.valueOf(value.toString());
        }
        if ("boolean".equals(type)) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type.startsWith("ref:")) {
            return value instanceof DynamicObject ? value : ORM.reference(type.substring(4), value);
        }
        return value.toString();
    }
}
