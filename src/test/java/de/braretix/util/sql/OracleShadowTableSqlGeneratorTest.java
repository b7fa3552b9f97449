/*
 * Tests the Oracle path of ShadowTableSqlGeneratorApp by running it through the generate helper
 * against an H2 database in Oracle mode, loaded from stubs/example.sql through the URL's INIT
 * clause, and checking the script text it writes. The OracleDriver class under stubs builds the
 * data dictionary views that are read over this database when it connects. Each test gets a fresh
 * temporary folder for the output file.
 */
package de.braretix.util.sql;

import static de.braretix.util.sql.PostgresShadowTableSqlGeneratorTest.generate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program with -dbtype oracle against the Oracle stand-in in stubs/, on the tables of
 * stubs/example.sql.
 */
@ParametersAreNonnullByDefault
class OracleShadowTableSqlGeneratorTest {

    /**
     * With no name after mem:, H2 opens a private in-memory database for each connection, so the
     * INIT script rebuilds the same tables on every run.
     */
    private static final String URL = "jdbc:h2:mem:;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/example.sql'";

    /**
     * Expected shadow table for ORDER_ITEM: the source columns in table order, then
     * DELETE_ACTION_ID with its foreign key, then the primary key.
     */
    private static final String SH_ORDER_ITEM = "CREATE TABLE SH_ORDER_ITEM (\n"
        + "    \"ITEM_NO\" number(5, 0),\n"
        + "    \"ORDER_NO\" number(10, 0),\n"
        + "    \"NAME\" varchar2(40 char),\n"
        + "    \"CODE\" char(3 char),\n"
        + "    \"PRICE\" number(10, 2),\n"
        + "    \"QUANTITY\" number(*, 0),\n"
        + "    \"AMOUNT\" number,\n"
        + "    \"RATE\" float(53),\n"
        + "    \"ORDERED\" date,\n"
        + "    \"SHIPPED\" timestamp(6),\n"
        + "    \"CONFIRMED\" timestamp(6) with time zone,\n"
        + "    \"NOTE\" clob,\n"
        + "    \"PICTURE\" blob,\n"
        + "    \"CHECKSUM\" raw(16),\n"
        + "    DELETE_ACTION_ID number(19, 0) NOT NULL,\n"
        + "    FOREIGN KEY (DELETE_ACTION_ID) REFERENCES DELETE_ACTION (ID),\n"
        + "    PRIMARY KEY(\"ORDER_NO\", \"ITEM_NO\")\n"
        + ");\n";

    @TempDir
    Path _dir;

    @Test
    void scriptsAllTables() throws IOException {
        final String script = generate(_dir, "-dbtype", "oracle", "-dburl", URL);
        // SH_AUDIT_LOG has no primary key, so its block ends at the foreign key with no PRIMARY
        // KEY clause.
        assertTrue(script.startsWith("CREATE TABLE SH_AUDIT_LOG (\n"
            + "    \"MESSAGE\" varchar2(200 char),\n"
            + "    DELETE_ACTION_ID number(19, 0) NOT NULL,\n"
            + "    FOREIGN KEY (DELETE_ACTION_ID) REFERENCES DELETE_ACTION (ID)\n"
            + ");\n"), script);
        // The shadow name is cut to 30 characters: SH_ (3) plus CUSTOMER_ORDER_LINE_ITEM_HISTORY
        // (32) is 35, which keeps SH_CUSTOMER_ORDER_LINE_ITEM_HI.
        assertTrue(script.contains("CREATE TABLE SH_CUSTOMER_ORDER_LINE_ITEM_HI ("), script);
        // ORDER_ITEM must be the last CREATE TABLE, followed by a blank line and then the first
        // INSERT.
        assertTrue(script.contains(SH_ORDER_ITEM + "\n\nINSERT INTO SHADOW_TABLE "), script);
        assertTrue(script.contains("VALUES ('ORDER_ITEM','SH_ORDER_ITEM','f');\n"), script);
        // The footer lists each truncated name as full name ==> shadow name.
        assertTrue(script.contains(" * CUSTOMER_ORDER_LINE_ITEM_HISTORY ==> SH_CUSTOMER_ORDER_LINE_ITEM_HI\n"));
        // A table that already carries the prefix must not get a shadow table of its own.
        assertFalse(script.contains("SH_SH_"), script);
    }

    @Test
    void scriptsOneTableGivenInLowerCase() throws IOException {
        // The lower-case name still matches ORDER_ITEM. With a single table there is one blank
        // line before the INSERT and no list of truncated names.
        assertEquals(SH_ORDER_ITEM + "\n"
            + "INSERT INTO SHADOW_TABLE (TABLE_NAME,SHADOW_TABLE_NAME,DELETE_ACTION_MANDATORY) "
            + "VALUES ('ORDER_ITEM','SH_ORDER_ITEM','f');\n\n"
            + "/*\n"
            + " * TODO Please check the DELETE_ACTION_MANDATORY value for each table for correctness.\n"
            + "*/\n", generate(_dir, "-dbtype", "oracle", "-dburl", URL, "-table", "order_item"));
    }

    @Test
    void rejectsAnUnexpectedDataType() {
        // The escaped semicolon adds a second statement to INIT. The dictionary view passes
        // BOOLEAN through unchanged by its ELSE branch, and the generator rejects it.
        final IllegalStateException e = assertThrows(IllegalStateException.class, () -> generate(_dir,
            "-dbtype", "oracle", "-dburl", URL + "\\;CREATE TABLE FLAGS (F BOOLEAN)", "-table", "flags"));
        assertEquals("Unexpected data type BOOLEAN", e.getMessage());
    }
}
