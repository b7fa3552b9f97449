/*
 * Stand-in for the Oracle database server together with its JDBC driver, for runs and tests where
 * no Oracle server can be had. It is no part of the product, which runs with the real ojdbc11.
 * It hands on to an H2 database opened in MODE=Oracle (an H2 URL such as
 * jdbc:h2:mem:;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/example.sql') and, on connect, makes the
 * data dictionary views that OracleShadowTableSqlGenerator reads over H2's INFORMATION_SCHEMA,
 * with Oracle's type names and NUMBER values for the tables of schema PUBLIC.
 * It must go ahead of ojdbc11 on the classpath and never through DriverManager.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OracleDriver extends org.h2.Driver {

    private static final String[] DICTIONARY_VIEWS = {
        "CREATE OR REPLACE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
            + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'",
        "CREATE OR REPLACE VIEW USER_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME, "
            + "CAST(ORDINAL_POSITION AS NUMERIC(19)) COLUMN_ID, CASE DATA_TYPE "
            + "WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER' THEN 'CHAR' "
            + "WHEN 'NUMERIC' THEN 'NUMBER' WHEN 'DECFLOAT' THEN 'NUMBER' "
            + "WHEN 'INTEGER' THEN 'NUMBER' WHEN 'SMALLINT' THEN 'NUMBER' "
            + "WHEN 'DOUBLE PRECISION' THEN 'FLOAT' "
            + "WHEN 'TIMESTAMP' THEN CASE DATETIME_PRECISION WHEN 0 THEN 'DATE' "
            + "ELSE 'TIMESTAMP(' || DATETIME_PRECISION || ')' END "
            + "WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'TIMESTAMP(' || DATETIME_PRECISION "
            + "|| ') WITH TIME ZONE' "
            + "WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' "
            + "WHEN 'BINARY VARYING' THEN 'RAW' ELSE DATA_TYPE END DATA_TYPE, "
            + "CAST(CASE WHEN DATA_TYPE IN ('CHARACTER VARYING', 'CHARACTER') "
            + "THEN CHARACTER_MAXIMUM_LENGTH END AS NUMERIC(19)) CHAR_LENGTH, "
            + "CAST(CASE WHEN DATA_TYPE IN ('NUMERIC', 'DOUBLE PRECISION') "
            + "THEN NUMERIC_PRECISION END AS NUMERIC(19)) DATA_PRECISION, "
            + "CAST(CASE WHEN DATA_TYPE = 'NUMERIC' THEN NUMERIC_SCALE "
            + "WHEN DATA_TYPE IN ('INTEGER', 'SMALLINT') THEN 0 END AS NUMERIC(19)) DATA_SCALE, "
            + "CAST(CASE WHEN DATA_TYPE = 'BINARY VARYING' THEN CHARACTER_OCTET_LENGTH END "
            + "AS NUMERIC(19)) DATA_LENGTH "
            + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'",
        "CREATE OR REPLACE VIEW USER_CONSTRAINTS AS SELECT CONSTRAINT_NAME, TABLE_NAME, "
            + "CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' "
            + "WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END CONSTRAINT_TYPE "
            + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'PUBLIC'",
        "CREATE OR REPLACE VIEW USER_CONS_COLUMNS AS SELECT CONSTRAINT_NAME, TABLE_NAME, "
            + "COLUMN_NAME, CAST(ORDINAL_POSITION AS NUMERIC(19)) POSITION "
            + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA = 'PUBLIC'"};

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        final Connection conn = super.connect(url, info);
        if (conn != null) {
            try (Statement stmt = conn.createStatement()) {
                for (final String view : DICTIONARY_VIEWS) {
                    stmt.execute(view);
                }
            }
        }
        return conn;
    }
}
