package app.utils.export;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.utils.analysis.FieldTypeStats;

/**
 * The SQL column that a document field goes to: its name and type.
 */
public class SqlColumnMapping {
    public String name;
    public SqlType type;

    /**
     * Named like the field, of the SQL type of most of its values.
     */
    public SqlColumnMapping(DocumentNode field) {
        this(field.getName(), getWeightedTypes(field).stream().findFirst().map(Map.Entry::getKey).orElse(SqlType.TEXT));
    }

    public SqlColumnMapping(String name, SqlType type) {
        this.name = name;
        this.type = type;
    }

    public SqlTypeInfo getTypeInfo() {
        return new SqlTypeInfo(type);
    }

    /**
     * The SQL types of the field's values with the share of the values that each takes, the most
     * common first: from the field's FieldTypeStats when it was analysed, else from its own type.
     * Null values count for none.
     */
    public static List<Map.Entry<SqlType, Double>> getWeightedTypes(DocumentNode field) {
        Map<FieldType, Integer> counts = field.findAttribute(FieldTypeStats.class).map(s -> s.typeCounts).orElse(Map.of(field.getType(), 1));
        Map<SqlType, Double> weights = new EnumMap<>(SqlType.class);
        counts.forEach((type, count) -> {
            if (type != FieldType.NULL && type != FieldType.UNDEFINED) {
                weights.merge(SqlType.of(type), (double) count, Double::sum);
            }
        });
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        return weights.entrySet().stream()
                .map(e -> Map.entry(e.getKey(), e.getValue() / total))
                .sorted(Map.Entry.<SqlType, Double>comparingByValue().reversed())
                .toList();
    }

    public Map toMap() {
        Map result = new HashMap();
        result.put("name", name);
        result.put("type", type == null ? null : type.name());
        return result;
    }

    public static SqlColumnMapping fromMap(Map map) {
        String type = (String) map.get("type");
        return new SqlColumnMapping((String) map.get("name"), type == null ? null : SqlType.valueOf(type));
    }
}
