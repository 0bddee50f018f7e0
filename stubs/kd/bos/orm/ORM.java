/*
 * Stand-in for the host business platform: the in-memory store, one table per entity, rows keyed by id.
 * A row holds a referenced record by its id and an entry field as a list of rows.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return NEXT_ID.incrementAndGet();
    }

    public static synchronized Map<Long, Map<String, Object>> table(DynamicObjectType type) {
        return TABLES.computeIfAbsent(type.getTableName(), name -> new LinkedHashMap<>());
    }

    public static List<Map<String, Object>> query(DynamicObjectType type, QFilter[] filters) {
        return table(type).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList());
    }

    /**
     * Builds a record from a row: the id and the given fields (all when null). References and entries
     * are followed only when deep, and a referenced record is read without its own references.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject read(DynamicObjectType type, Map<String, Object> row, Collection<String> fields, boolean deep) {
        DynamicObject record = new DynamicObject(type);
        row.forEach((name, value) -> {
            String kind = type.getFieldType(name);
            boolean linked = kind.startsWith("ref:") || "entries".equals(kind);
            if (fields != null && !fields.contains(name) && !"id".equals(name) || linked && !deep) {
                return;
            }
            if ("entries".equals(kind)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                    rows.add(read(rows.getDynamicObjectType(), entryRow, null, true));
                }
                record.set(name, rows);
            } else {
                record.set(name, value);
            }
        });
        return record;
    }

    /** The stored record with that id, or a record holding just the id when none is stored. */
    public static DynamicObject reference(String entityName, Object pk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, Object> row = table(type).get(Long.valueOf(pk.toString()));
        return row == null ? new DynamicObject(type, pk) : read(type, row, null, false);
    }

    /** Writes the fields the record holds; an update of an id that is not stored writes nothing. */
    public static void write(DynamicObject record, boolean insert) {
        Long pk = (Long) record.getPkValue();
        Map<Long, Map<String, Object>> table = table(record.getDynamicObjectType());
        if (insert) {
            table.computeIfAbsent(pk, id -> new LinkedHashMap<>());
        }
        if (table.containsKey(pk)) {
            table.get(pk).putAll(toRow(record));
        }
    }

    private static Map<String, Object> toRow(DynamicObject record) {
        Map<String, Object> row = new LinkedHashMap<>();
        record.heldValues().forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(entryRow -> rows.add(toRow(entryRow)));
                value = rows;
            }
            row.put(name, value);
        });
        return row;
    }
}
