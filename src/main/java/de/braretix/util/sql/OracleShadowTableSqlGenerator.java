/*
 * Oracle version of the generator. It lists tables, columns and primary keys from the connecting
 * user's own data dictionary views. It rebuilds each column's type text from the dictionary's size
 * fields, because the data_type column alone lacks lengths. It upper-cases table names and takes
 * the connection settings from its constructor, handing them back through the getters.
 */
package de.braretix.util.sql;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import oracle.jdbc.driver.OracleDriver;

/**
 * Generates an oracle script for a db suitable to use with toro.
 */
@ParametersAreNonnullByDefault
public class OracleShadowTableSqlGenerator extends AbstractShadowTableSqlGenerator {

    /**
     * Sees only tables owned by the connecting user, sorted by name.
     */
    private static final String SELECT_ALL_TABLES = //
    "select table_name from user_tables order by 1";

    /**
     * char_length sizes the character types, data_length the RAW type, and precision/scale the
     * numeric ones. Ordering by column_id keeps the table's column order.
     */
    private static final String DESCRIBE_TABLE = //
    "select column_name, data_type, char_length, data_precision, data_scale, data_length "
        + "from user_tab_columns where table_name = ? order by column_id";

    /**
     * Constraint type 'P' selects the primary key; ordering by position keeps the key's column
     * order.
     */
    private static final String DESCRIBE_PRIMARY_KEY = //
    "select cols.column_name from user_constraints cons join user_cons_columns cols on "
        + "cons.constraint_name = cols.constraint_name where cons.table_name = ? and "
        + "cons.constraint_type = 'P' order by cols.position";

    private final String _jdbcUrl;
    private final String _dbUser;
    private final String _dbPwd;

    public OracleShadowTableSqlGenerator(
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

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SELECT_ALL_TABLES);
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
        return OracleDriver.class;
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
        // Unlike the PostgreSQL version, this includes NOT NULL, so Oracle shadow rows must carry
        // a delete action.
        return "number(19, 0) NOT NULL";
    }

    @Override
    protected String normalizeTableName(final String tableName) {
        // Upper-casing matches how the Oracle dictionary stores unquoted names, which the
        // table_name filters compare exactly.
        return tableName.toUpperCase(LOCALE);
    }

    @Nonnull
    private String normalizeTypeName(final String dataType) {
        // Only the type keyword is lower-cased in the output, e.g. DATE becomes "date".
        return dataType.toLowerCase(LOCALE);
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
            rs = stmt.executeQuery();
            while (rs.next()) {
                final String columnName = rs.getString(1);
                final String dataType = rs.getString(2);
                // These dictionary columns are numeric, so getObject returns BigDecimal, or null
                // where the dictionary leaves the field empty, as for precision on unconstrained
                // NUMBER.
                final BigDecimal charLength = (BigDecimal) rs.getObject(3);
                final BigDecimal dataPrecision = (BigDecimal) rs.getObject(4);
                final BigDecimal dataScale = (BigDecimal) rs.getObject(5);
                final BigDecimal dataLength = (BigDecimal) rs.getObject(6);
                columns.add(new Column(columnName, createDatatypeString(
                    dataType,
                    charLength,
                    dataPrecision,
                    dataScale,
                    dataLength)));
            }

            // No rows means the table is not owned by this user or was named in another case. The
            // throw happens inside try, so the statement is still closed.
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

    @Nonnull
    private String createDatatypeString(
        final String dataType,
        @Nullable
        final BigDecimal charLength,
        @Nullable
        final BigDecimal dataPrecision,
        @Nullable
        final BigDecimal dataScale,
        @Nullable
        final BigDecimal dataLength)
    {
        // Example: VARCHAR2 with char_length 40 becomes "varchar2(40 char)", which always uses
        // character length semantics.
        if (ImmutableSet.of("CHAR", "VARCHAR2", "NVARCHAR2").contains(dataType)) {
            // character-based sizing is used for these types
            return normalizeTypeName(dataType) + "(" + charLength.toString()
                + " char)";
        }

        // These types are printed without any size.
        if (ImmutableSet.of("CLOB", "NCLOB", "BLOB", "DATE").contains(dataType)) {
            return normalizeTypeName(dataType);
        }

        // RAW needs its size in bytes, e.g. "raw(16)".
        if (dataType.equals("RAW")) {
            // Example: a RAW column with data_length 16 becomes "raw(16)".
            return "raw(" + dataLength.toString() + ")";
        }

        if (dataType.equals("FLOAT")) {
            return "float(" + dataPrecision.toString() + ")";
        }

        // Worked cases: precision 10 with scale 2 gives "number(10, 2)"; precision 10 with null
        // scale gives "number(10)"; null precision with scale 0 gives "number(*, 0)"; both null
        // gives "number".
        if (dataType.equals("NUMBER")) {
            if (dataPrecision == null) {
                return (dataScale != null) ? "number(*, " + dataScale.toString()
                    + ")" : "number";
            }
            else {
                return "number(" + dataPrecision.toString()
                    + ((dataScale != null) ? ", " + dataScale.toString() : "")
                    + ")";
            }
        }

        // The dictionary data_type of timestamps already carries the fractional precision, e.g.
        // TIMESTAMP(6) becomes "timestamp(6)".
        if (dataType.startsWith("TIMESTAMP")) {
            return normalizeTypeName(dataType);
        }

        // Any other type ends generation with an unchecked exception.
        throw new IllegalStateException("Unexpected data type " + dataType);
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
