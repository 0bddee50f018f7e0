/* Stand-in for the host business platform: a condition on a stored row, values compared as text. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Supports only the =, !=, <> and in operators and throws on any other, while the platform's
 * QFilter also takes others such as > and like.
 */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> others = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        others.add(other);
        return this;
    }

    public boolean test(Map<String, Object> row) {
        String stored = text(row.get(property));
        boolean match;
        switch (compare) {
            case "=":
                match = stored.equals(text(value));
                break;
            case "!=":
            case "<>":
                match = !stored.equals(text(value));
                break;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                match = values.stream().anyMatch(one -> stored.equals(text(one)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported compare: " + compare);
        }
        return match && others.stream().allMatch(other -> other.test(row));
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
