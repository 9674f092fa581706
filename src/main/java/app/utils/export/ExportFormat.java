/*
 * Export formats, each with a display string and flags marking the JSON and the mongodump (BSON)
 * formats. No constant sets both flags.
 */
package app.utils.export;

public enum ExportFormat {
    JSON_MONGO_SHELL_SINGLELINE("JSON (single line)", true, false),
    JSON_MONGOSH("JSON: MongoDB Shell Format", true, false),
    JSON_MONGO_SHELL("JSON: Legacy Mongo Shell Format", true, false),
    JSON_MONGOEXPORT("JSON: Mongoexport Format", true, false),
    JSON_MONGOEXPORT_STRICT("JSON (strict mongoexport)", true, false),
    JSON_SIMPLE_MULTILINE("JSON: Simple Format", true, false),
    JSON_PURE_MULTILINE("JSON: Pure, without MongoDB types", true, false),
    SQL("SQL", false, false),
    CSV("CSV", false, false),
    BSON_FOLDER("mongodump folder", false, true),
    BSON_ARCHIVE("mongodump archive", false, true),
    COLLECTION("collection", false, false),
    SQL_LIVE_TABLE("SQL table", false, false);

    public final String userFriendlyString;
    public final boolean isBson;
    public final boolean isJson;

    /**
     * The argument order is isJson and then isBson, the reverse of the field declarations, so
     * constants pass the JSON flag second.
     */
    ExportFormat(final String userFriendlyString, final boolean isJson, final boolean isBson) {
        this.userFriendlyString = userFriendlyString;
        this.isBson = isBson;
        this.isJson = isJson;
    }

    @Override
    public String toString() {
        return value();
    }

    public String value() {
        return userFriendlyString;
    }
}
