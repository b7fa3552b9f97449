/*
 * Reads table metadata over JDBC and prints SQL that creates a shadow copy of each table. Each
 * shadow table gets an extra delete-action column with a foreign key, and each table is then
 * registered with an INSERT into a registry table. A closing comment block lists any names that
 * had to be shortened. Subclasses supply the connection settings, the catalog queries, the type
 * text and the name case. This class fixes the order: open one connection, write the CREATE
 * statements, then the INSERTs, then the footer, and close the connection at the end. Shadow names
 * are the prefix plus the table name, cut to 30 characters.
 */
package de.braretix.util.sql;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Generates a postgresql or oracle script for a db suitable to use with toro.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractShadowTableSqlGenerator {

    /**
     * Represents a table column.
     */
    public static final class Column {

        /**
         * Column name as the catalog reports it; it is printed inside double quotes, so its case
         * is kept exactly.
         */
        private final String _name;
        /**
         * Complete SQL type text, printed verbatim after the column name, e.g. "varchar2(40 char)"
         * or "numeric(10,2)".
         */
        private final String _type;

        public Column(
            @Nonnull
            final String name,
            @Nonnull
            final String type)
        {
            _name = name;
            _type = type;
        }

        @Nonnull
        public String getName() {
            return _name;
        }

        @Nonnull
        public String getType() {
            return _type;
        }

    }

    /**
     * Follows the JVM default locale, so the upper- and lower-casing of names done with it depends
     * on that setting.
     */
    public static final Locale LOCALE = Locale.getDefault();

    /**
     * Each shadow table gets this column plus a foreign key to DELETE_ACTION(ID), built from the
     * next two constants.
     */
    private static final String DELETE_ACTION_ID_FK_COLUMN = "DELETE_ACTION_ID";

    private static final String DELETE_ACTION_ID_TABLE = "DELETE_ACTION";

    private static final String DELETE_ACTION_ID_PK_COLUMN = "ID";

    /**
     * With the 30-character limit, this leaves 27 characters of the original name before
     * truncation starts.
     */
    private static final String SHADOW_NAME_PREFIX = "SH_";

    private static final String SHADOW_TABLE_TABLE = "SHADOW_TABLE";

    private static final String SHADOW_TABLE_TABLE_NAME_COLUMN = "TABLE_NAME";

    private static final String SHADOW_TABLE_SHADOW_TABLE_NAME_COLUMN =
        "SHADOW_TABLE_NAME";

    private static final String SHADOW_TABLE_DELETE_ACTION_MANDATORY_COLUMN =
        "DELETE_ACTION_MANDATORY";

    /**
     * Written as the DELETE_ACTION_MANDATORY value in every generated INSERT; the footer asks the
     * user to review it.
     */
    private static final String FALSE = "f";

    /**
     * Maximum table/index name length is 30 characters in oracle.
     */
    private static final int TABLE_NAME_MAX_LENGTH = 30;

    /**
     * Makes two passes over the table list, so every CREATE TABLE is printed before any INSERT
     * that registers it. Checked exceptions are only printed to stderr, and whatever was already
     * written to out stays there; unchecked ones, such as a table without columns, propagate after
     * the connection is closed.
     */
    public void generateScriptForAllTables(final PrintStream out) {
        Connection conn = null;
        try {
            conn = openConnection();
            // iterTables runs its query again for each loop and for the footer, all on this one
            // connection.
            for (final String tableName : iterTables(conn)) {
                // Generate script for table in question
                if (!isShadowTable(tableName)) {
                    generateScriptForTable(tableName, conn, out);
                    out.println();
                }
            }

            // the insert statements for the shadow tables come after
            // all the shadow tables have been created.
            out.println();
            for (final String tableName : iterTables(conn)) {
                if (!isShadowTable(tableName)) {
                    generateInsertForTable(tableName, out);
                }
            }

            // Passing null makes the footer check the length of every name iterTables returns.
            generateFooter(null, conn, out);

        }
        catch (final InstantiationException e) {
            e.printStackTrace();
        }
        catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (final ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (final SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (final SQLException e) {
                    // swallow
                }
            }
        }
    }

    /**
     * Case-insensitive prefix test: "Sh_Orders" and "SH_ORDERS" both count as shadow tables and
     * are not shadowed again.
     */
    private boolean isShadowTable(final String tableName) {
        return tableName.toLowerCase(LOCALE).startsWith("sh_");
    }

    /**
     * Generates the shadow table script for the given table.
     * 
     * @param tableName the table to generate the script for
     * @param out script is written here
     */
    public void generateScriptForTable(final String tableName, final PrintStream out) {
        // Opens its own connection, unlike the private overload, and closes it in the finally
        // block.
        Connection conn = null;
        try {
            conn = openConnection();
            // The name is normalized before the catalog lookups because those queries compare
            // names exactly; Oracle dictionaries hold unquoted names in upper case, and PostgreSQL
            // catalogs hold them in lower case.
            final String normalizedTableName = normalizeTableName(tableName);
            generateScriptForTable(normalizedTableName, conn, out);
            out.println();
            generateInsertForTable(normalizedTableName, out);
            generateFooter(normalizedTableName, conn, out);
        }
        catch (final InstantiationException e) {
            e.printStackTrace();
        }
        catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (final ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (final SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (final SQLException e) {
                    // swallow
                }
            }
        }
    }

    /**
     * Generates the shadow table script for the given table.
     * 
     * @param tableName the table name to generate the script for
     * @param out script is written here
     */
    private void generateScriptForTable(
        final String tableName,
        final Connection conn,
        final PrintStream out) throws SQLException
    {
        // Both lookups run before anything is printed, so a failing lookup leaves no half-written
        // CREATE TABLE for this table.
        final List<Column> columns = describeTable(tableName, conn);
        final List<String> primaryKeyColumns = describePrimaryKey(tableName, conn);

        // write script
        out.print("CREATE TABLE ");
        out.print(generateShadowTableName(tableName));
        out.println(" (");

        for (final Column column : columns) {
            out.print("    \"");
            out.print(column.getName());
            out.print("\" ");
            out.print(column.getType());
            out.println(",");
        }

        // The delete-action column always follows the copied columns. The FOREIGN KEY clause gets
        // a trailing comma only when a PRIMARY KEY clause follows it.
        out.print("    ");
        out.print(DELETE_ACTION_ID_FK_COLUMN);
        out.print(" ");
        out.print(getDeleteActionIdType());
        out.println(",");
        out.print("    FOREIGN KEY (");
        out.print(DELETE_ACTION_ID_FK_COLUMN);
        out.print(") REFERENCES ");
        out.print(DELETE_ACTION_ID_TABLE);
        out.print(" (");
        out.print(DELETE_ACTION_ID_PK_COLUMN);
        out.print(")");
        // Runs only when the source table has a primary key; keys [A, B] print PRIMARY KEY("A",
        // "B").
        if (!primaryKeyColumns.isEmpty()) {
            out.println(",");
            out.print("    PRIMARY KEY(");
            boolean first = true;
            for (final String primaryKeyColumn : primaryKeyColumns) {
                if (!first) {
                    out.print(", ");
                }
                out.print("\"");
                out.print(primaryKeyColumn);
                out.print("\"");
                first = false;
            }
            out.print(")");
        }
        out.println();

        out.println(");");

    }

    /**
     * Writes the statement registering the shadow table of the given table.
     */
    private void generateInsertForTable(
        final String tableName,
        final PrintStream out)
    {
        // For example, on Oracle, ORDERS prints INSERT INTO SHADOW_TABLE
        // (TABLE_NAME,SHADOW_TABLE_NAME,DELETE_ACTION_MANDATORY) VALUES
        // ('ORDERS','SH_ORDERS','f');
        out.print("INSERT INTO ");
        // Only the registry table name is case-normalized; its column names are printed in upper
        // case as declared.
        out.print(normalizeTableName(SHADOW_TABLE_TABLE));
        out.print(" (");
        out.print(SHADOW_TABLE_TABLE_NAME_COLUMN);
        out.print(",");
        out.print(SHADOW_TABLE_SHADOW_TABLE_NAME_COLUMN);
        out.print(",");
        out.print(SHADOW_TABLE_DELETE_ACTION_MANDATORY_COLUMN);
        out.print(") VALUES (");
        out.print("'");
        out.print(tableName);
        out.print("','");
        out.print(generateShadowTableName(tableName));
        out.print("','");
        out.print(FALSE);
        out.println("');");
    }

    /**
     * Write an SQL comment with information to the user to check the
     * "delete action mandatory" flag.
     */
    private void generateFooter(
        @Nullable
        final String tableName,
        final Connection conn,
        final PrintStream out) throws SQLException
    {
        out.println();
        out.println("/*");
        out.print(" * TODO Please check the ");
        out.print(SHADOW_TABLE_DELETE_ACTION_MANDATORY_COLUMN);
        out.println(" value for each table for correctness.");

        final ArrayList<String> problematicTableNames = new ArrayList<String>();

        // In single-table mode only the given name is checked. With null, every name from
        // iterTables is checked.
        if (tableName != null) {
            if (!checkLength(tableName)) {
                problematicTableNames.add(tableName);
            }
        }
        if (tableName == null) {
            for (final String tblName : iterTables(conn)) {
                if (!checkLength(tblName)) {
                    problematicTableNames.add(tblName);
                }
            }
        }

        if (!problematicTableNames.isEmpty()) {
            out.println(" *");
            out.println(" * The following table names had to be truncated "
                + "because they were too long: ");
            out.println(" *");

            // Prints one line per name, pairing the original with its shortened shadow name from
            // generateShadowTableName.
            for (final String tblName : problematicTableNames) {
                out.print(" * ");
                out.print(tblName);
                out.print(" ==> ");
                out.println(generateShadowTableName(tblName));
            }
        }

        out.println("*/");
    }

    /**
     * Obtains a connection that must be closed by the caller.
     * 
     * @return Connection
     */
    @Nonnull
    private Connection openConnection()
        throws InstantiationException,
            IllegalAccessException,
            ClassNotFoundException,
            SQLException
    {
        // The caller owns the returned connection and must close it; both public entry points do
        // so in finally blocks.
        final String jdbcUrl = getJdbcUrl();

        final Properties info = new Properties();
        info.put("user", getUser());
        final String password = getPassword();
        // The password property is set only when it is non-null, so a null password reaches the
        // driver as no password at all.
        if (password != null) {
            info.put("password", password);
        }

        // The driver is created through its no-argument constructor and asked to connect directly,
        // without going through DriverManager.
        return getJdbcDriver().newInstance().connect(jdbcUrl, info);
    }

    @Nonnull
    protected String generateShadowTableName(final String tableName) {
        // Worked example: CUSTOMER_ORDER_POSITION_HISTORY has 31 characters, so with the prefix it
        // has 34; it is cut to the first 30, giving SH_CUSTOMER_ORDER_POSITION_HIS, which is then
        // normalized.
        String shadowTableName = SHADOW_NAME_PREFIX + tableName;
        if (shadowTableName.length() > TABLE_NAME_MAX_LENGTH) {
            shadowTableName = shadowTableName.substring(0, TABLE_NAME_MAX_LENGTH);
        }
        return normalizeTableName(shadowTableName);
    }

    protected boolean checkLength(final String tableName) {
        // Uses the same limit as generateShadowTableName, so false means the name is truncated: a
        // 27-character name passes (3 + 27 = 30), and a 28-character name fails.
        return tableName.length() + SHADOW_NAME_PREFIX.length() <= TABLE_NAME_MAX_LENGTH;
    }

    protected void close(
        @Nullable
        final ResultSet rs,
        @Nullable
        final Statement stmt) throws SQLException
    {
        // make sure that both are closed, even if closing the first fails;
        // the last failure is rethrown afterwards
        SQLException onClose = null;
        // Subclasses call this from finally blocks, so an exception thrown here replaces any
        // exception from their try body.
        if (rs != null) {
            try {
                rs.close();
            }
            catch (final SQLException s) {
                onClose = s;
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (final SQLException s) {
                onClose = s;
            }
        }
        if (onClose != null) {
            throw onClose;
        }
    }

    /**
     * Returns all table names.
     */
    @Nonnull
    protected abstract Iterable<String> iterTables(final Connection conn) throws SQLException;

    /**
     * openConnection instantiates this class reflectively, so it needs an accessible no-argument
     * constructor.
     */
    @Nonnull
    protected abstract Class<? extends Driver> getJdbcDriver();

    @Nonnull
    protected abstract String getJdbcUrl();

    @Nonnull
    protected abstract String getUser();

    @CheckForNull
    protected abstract String getPassword();

    /**
     * Full type text for the delete-action column, including any constraint such as NOT NULL; it
     * is printed verbatim.
     */
    @Nonnull
    protected abstract String getDeleteActionIdType();

    /**
     * Also applied to generated shadow names and the registry table name, so the output uses the
     * same case as the lookups.
     */
    @Nonnull
    protected abstract String normalizeTableName(final String tableName);

    /**
     * Must return the columns in table order, since they are printed in list order.
     */
    @Nonnull
    protected abstract List<Column> describeTable(
        final String tableName,
        final Connection conn) throws SQLException;

    @Nonnull
    protected abstract List<String> describePrimaryKey(
        final String tableName,
        final Connection conn) throws SQLException;
}
