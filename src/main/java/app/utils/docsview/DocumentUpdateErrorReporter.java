/*
 * Builds an error report for a failed document update made from the Add/Update dialog.
 * buildErrorReport fills a fixed context message and key/value entries for the database,
 * collection, document id, attempted JSON, command and feature flag, then adds details from the
 * error. Missing values become empty strings rather than nulls, so each of these keys is present.
 * The one exception is json_attempted, which is left out when the JSON is empty.
 */
package app.utils.docsview;

import com.google.common.base.Strings;
import com.mongodb.MongoCommandException;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

final class DocumentUpdateErrorReporter {

    private static final String UPDATE_CONTEXT_MESSAGE =
        "User works in the \u201cDocuments\u201d tab inside Examplio\u2019s Collection Viewer and was updating a document via the Add/Update dialog.";
    /**
     * Attempted JSON is cut to this many characters, with "..." appended, before it is stored.
     */
    private static final int MAX_JSON_LENGTH = 400;

    private final String database;
    private final String collection;
    private final t3.utils.NodeVisitor valueFormatter;
    private final boolean accessManagerEnabled;

    DocumentUpdateErrorReporter(String database, String collection, t3.utils.NodeVisitor valueFormatter, boolean accessManagerEnabled) {
        this.database = database;
        this.collection = collection;
        this.valueFormatter = valueFormatter;
        this.accessManagerEnabled = accessManagerEnabled;
    }

    /**
     * root, json and error may each be null: they yield an empty document id, no json_attempted
     * entry, or no error entries.
     */
    t3.utils.gui.reporting.ErrorReport buildErrorReport(DocumentRoot root, String json, Throwable error) {
        t3.utils.gui.reporting.ErrorReport report = new t3.utils.gui.reporting.ErrorReport();
        report.setContext(UPDATE_CONTEXT_MESSAGE);
        report.put("database", Strings.nullToEmpty(database));
        report.put("collection", Strings.nullToEmpty(collection));
        report.put("document_id", Strings.nullToEmpty(documentId(root)));
        String truncated = truncateJson(json);
        if (!truncated.isEmpty()) {
            report.put("json_attempted", truncated);
        }
        report.put("command", "update");
        report.put("feature_flag_access_manager", accessManagerEnabled ? "enabled" : "disabled");
        addErrorDetails(report, error);
        return report;
    }

    /**
     * Prefers the formatted keyed child, then its raw value's toString, then the root's own key.
     * For example, a keyed child that the formatter renders as empty but whose value is 42 yields
     * "42".
     */
    private String documentId(DocumentRoot root) {
        if (root == null) {
            return "";
        }

        String result = "";
        DocumentNode node = root.getKeyedChild();

        if (node != null) {
            if (valueFormatter != null) {
                result = valueFormatter.format(node);
            }
            if (Strings.isNullOrEmpty(result) && node.getValue() != null) {
                result = node.getValue().toString();
            }
        }

        return Strings.isNullOrEmpty(result) ? root.getKey() : result;
    }

    private static String truncateJson(String json) {
        String text = Strings.nullToEmpty(json);
        // For example, 450 characters of JSON become the first 400 followed by "...", 403
        // characters in all.
        if (text.length() > MAX_JSON_LENGTH) {
            return text.substring(0, MAX_JSON_LENGTH) + "...";
        }
        return text;
    }

    private static void addErrorDetails(t3.utils.gui.reporting.ErrorReport report, Throwable error) {
        // Server command failures contribute their code, code name, message and the full server
        // response as JSON; if the response is missing, the exception message is stored instead.
        if (error instanceof MongoCommandException) {
            MongoCommandException mongoError = (MongoCommandException) error;
            report.put("error_code", Integer.toString(mongoError.getErrorCode()));
            report.put("error_code_name", StringUtils.defaultString(mongoError.getErrorCodeName()));
            report.put("error_message", StringUtils.defaultString(mongoError.getErrorMessage()));
            BsonDocument response = mongoError.getResponse();
            if (response != null) {
                report.put("server_response", Strings.nullToEmpty(response.toJson()));
            } else {
                report.put("server_response", Strings.nullToEmpty(mongoError.getMessage()));
            }
        } else if (error != null) {
            report.put("server_response", Strings.nullToEmpty(t3.utils.ExceptionFormatter.format("", error)));
        }
    }
}
