/* Stand-in for the host business platform: one record, holding only the fields set or loaded into it. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** An entry field not held yet starts as an empty collection; a decimal field not held reads as zero. */
    public Object get(String name) {
        if (!values.containsKey(name) && "entries".equals(type.getFieldType(name))) {
            values.put(name, new DynamicObjectCollection(type.getEntryType(name)));
        }
        Object value = values.get(name);
        return value == null && "decimal".equals(type.getFieldType(name)) ? BigDecimal.ZERO : value;
    }

    /** Converts the value to the field's type: text to decimals, ids to the records they name. */
    public void set(String name, Object value) {
        values.put(name, type.convert(name, value));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The fields this object holds, which are the ones a save writes. */
    public Map<String, Object> heldValues() {
        return Collections.unmodifiableMap(values);
    }

    /** Shows a referenced record as entity#id. */
    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>(values);
        shown.replaceAll((name, value) -> value instanceof DynamicObject
                ? ((DynamicObject) value).type.getName() + "#" + ((DynamicObject) value).getPkValue() : value);
        return shown.toString();
    }
}
