/*
 * Stand-in for the host platform's query filter: one "property operator value" condition with
 * further conditions chained by and/or. The data services turn it into SQL (see
 * BusinessDataServiceHelper); it serializes to a Base64 string for task records.
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPR = Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|not in|in|not like|like)\\s*(.+?)\\s*", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }


    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    /**
     * Parses "prop op value [and prop op value ...]"; a value is a quoted text, a number, a
     * parenthesised list of those, or ? taken from params.
     */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int paramIndex = 0;
        // Conditions are split on "and" only; an "or", brackets around conditions or a function
        // call is not understood and either throws or ends up inside a value, whereas the
        // platform's parser accepts such expressions.
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            Matcher m = EXPR.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + part);
            }
            String raw = m.group(3);
            Object value;
            if ("?".equals(raw)) {
                value = params[paramIndex++];
            } else if (raw.startsWith("(") && raw.endsWith(")")) {
                List<Object> list = new ArrayList<>();
                for (String item : raw.substring(1, raw.length() - 1).split(",")) {
                    list.add(literal(item.trim()));
                }
                value = list;
            } else {
                value = literal(raw);
            }
            QFilter filter = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static Object literal(String raw) {
        if (raw.startsWith("'") && raw.endsWith("'")) {
            return raw.substring(1, raw.length() - 1).replace("''", "'");
        }
        return raw.contains(".") ? new BigDecimal(raw) : Long.valueOf(raw);
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> sb.append(" ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(")"));
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
