/*
 * PostgreSQL version of the generator. It reads tables and primary keys from information_schema
 * and columns from pg_catalog, all limited to one schema. It takes each column's type text
 * directly from format_type, with its modifiers, and lower-cases table names. It stores the
 * connection settings from its constructor for the inherited connection logic.
 */
package de.braretix.util.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Generates a postgres script for a db suitable to use with toro.
 */
@ParametersAreNonnullByDefault
public class PostgresShadowTableSqlGenerator extends AbstractShadowTableSqlGenerator {

    /**
     * All three queries bind this schema, so tables in other schemas are never listed or
     * described.
     */
    private static final String SCHEMA = "public";

    /**
     * The 'BASE TABLE' filter leaves views out of the list.
     */
    private static final String SELECT_ALL_TABLES = //
    "select table_name from information_schema.tables where table_schema = ? and table_type = 'BASE TABLE' order by 1";

    /**
     * attnum > 0 skips system columns, and attisdropped hides dropped ones. format_type renders
     * the type with its modifiers, e.g. "character varying(40)" or "numeric(10,2)".
     */
    private static final String DESCRIBE_TABLE = //
    "select a.attname, pg_catalog.format_type(a.atttypid, a.atttypmod) from pg_catalog.pg_attribute a "
        + "join pg_catalog.pg_class c on c.oid = a.attrelid "
        + "join pg_catalog.pg_namespace n on n.oid = c.relnamespace "
        + "where a.attnum > 0 and not a.attisdropped and c.relname = ? and n.nspname = ? order by a.attnum";

    /**
     * ordinal_position keeps the columns of a composite key in key order.
     */
    private static final String DESCRIBE_PRIMARY_KEY = //
    "select column_name "
        + "from information_schema.table_constraints tc "
        + "join information_schema.key_column_usage kcu on kcu.table_schema = tc.table_schema and kcu.constraint_name = tc.constraint_name "
        + "where tc.table_name = ? and tc.table_schema = ? and tc.constraint_type = 'PRIMARY KEY' order by ordinal_position";

    private final String _dbUser;
    private final String _dbPwd;
    private final String _jdbcUrl;

    public PostgresShadowTableSqlGenerator(
        final String jdbcUrl,
        final String dbUser,
        final String dbPwd)
    {
        super();
        _jdbcUrl = jdbcUrl;
        _dbUser = dbUser;
        _dbPwd = dbPwd;
    }

    @Override
    protected Iterable<String> iterTables(final Connection conn) throws SQLException {
        final ArrayList<String> tables = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SELECT_ALL_TABLES);
            stmt.setString(1, SCHEMA);
            rs = stmt.executeQuery();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        finally {
            close(rs, stmt);
        }

        return tables;
    }

    @Override
    protected Class<? extends Driver> getJdbcDriver() {
        return org.postgresql.Driver.class;
    }

    @Override
    protected String getJdbcUrl() {
        return _jdbcUrl;
    }

    @Override
    protected String getUser() {
        return _dbUser;
    }

    @Override
    protected String getPassword() {
        return _dbPwd;
    }

    @Override
    protected String getDeleteActionIdType() {
        // Carries no NOT NULL, so the delete-action column stays nullable in PostgreSQL shadow
        // tables.
        return "BIGINT";
    }

    @Override
    protected String normalizeTableName(final String tableName) {
        // Lower case matches how PostgreSQL stores unquoted names; relname and table_name are
        // compared exactly, so the stored case must match.
        return tableName.toLowerCase(LOCALE);
    }

    @Override
    protected List<Column> describeTable(final String tableName, final Connection conn)
        throws SQLException
    {
        final ArrayList<Column> columns = new ArrayList<Column>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(DESCRIBE_TABLE);
            stmt.setString(1, tableName);
            stmt.setString(2, SCHEMA);
            rs = stmt.executeQuery();
            while (rs.next()) {
                final String columnName = rs.getString(1);
                final String dataType = rs.getString(2);
                // The formatted type text is used verbatim as the column's SQL type.
                columns.add(new Column(columnName, dataType));
            }

            // An empty result means no such table exists in the schema under this exact name; the
            // finally block still closes the statement.
            if (columns.isEmpty()) {
                throw new IllegalStateException("No columns found for table "
                    + tableName);
            }
        }
        finally {
            close(rs, stmt);
        }

        return columns;
    }

    @Override
    protected List<String> describePrimaryKey(final String tableName, final Connection conn)
        throws SQLException
    {
        final ArrayList<String> primaryKeys = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(DESCRIBE_PRIMARY_KEY);
            stmt.setString(1, tableName);
            stmt.setString(2, SCHEMA);
            rs = stmt.executeQuery();
            while (rs.next()) {
                primaryKeys.add(rs.getString(1));
            }

        }
        finally {
            close(rs, stmt);
        }

        return primaryKeys;
    }

}
