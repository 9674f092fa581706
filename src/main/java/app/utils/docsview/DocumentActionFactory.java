/*
 * Builds the ActionOptions for the UPDATE and DELETION action types on one database and
 * collection. Both entry points go through buildOptions. It reads the read, write and filter flags
 * from PermissionUtils and asks the ActionType whether it is enabled for the connection. It then
 * copies all of these into a new ActionOptions.
 */
package app.utils.docsview;

final class DocumentActionFactory {

    private DocumentActionFactory() {}

    static t3.security.actions.ActionOptions updateOptions(t3.utils.connman.Connection connection, String database, String collection) {
        return buildOptions(ActionType.UPDATE, connection, database, collection);
    }

    static t3.security.actions.ActionOptions deleteOptions(t3.utils.connman.Connection connection, String database, String collection) {
        return buildOptions(ActionType.DELETION, connection, database, collection);
    }

    /**
     * Each flag is stored as it is returned: isReadable goes to setReadable and isWritable to
     * setWritable, while the ActionType decides how its own enabled flag is applied.
     */
    private static t3.security.actions.ActionOptions buildOptions(ActionType actionType, t3.utils.connman.Connection connection, String database, String collection) {

        boolean noReadPermission = t3.security.permissions.PermissionUtils.isReadable(connection);

        boolean noWritePermission = t3.security.permissions.PermissionUtils.isWritable();

        boolean filtering = t3.security.permissions.PermissionUtils.isFiltered(connection,
            database,
            collection);

        boolean updateEnabled = actionType.isEnabledFor(connection);

        t3.security.actions.ActionOptions options = new t3.security.actions.ActionOptions();
        options.setWritable(noWritePermission);
        options.setFiltered(filtering);
        actionType.applyTo(options, updateEnabled);
        options.setReadable(noReadPermission);

        return options;
    }

}
