/*
 * Tests ShadowTableSqlGeneratorApp against a live PostgreSQL database. Before each test the public
 * schema is dropped and rebuilt with a fixed set of tables and one view. The program then runs
 * through generate, which adds a -filename in a temporary folder and reads the written file back.
 * One test also runs the generated script against the database, showing that it executes and
 * registers each shadow table. The Oracle test reuses generate as well.
 */
package de.braretix.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program against the PostgreSQL database toro_test on localhost (scripts/test.sh).
 */
@ParametersAreNonnullByDefault
class PostgresShadowTableSqlGeneratorTest {

    /**
     * Columns keep their declared order b, a, c. The primary key keeps its key order c, a, not the
     * column order.
     */
    private static final String SH_ORDERS = "CREATE TABLE sh_orders (\n"
        + "    \"b\" integer,\n"
        + "    \"a\" character varying(10),\n"
        + "    \"c\" numeric(10,2),\n"
        + "    DELETE_ACTION_ID BIGINT,\n"
        + "    FOREIGN KEY (DELETE_ACTION_ID) REFERENCES DELETE_ACTION (ID),\n"
        + "    PRIMARY KEY(\"c\", \"a\")\n"
        + ");\n";

    /**
     * This prefix is shared by every registration line of the expected scripts.
     */
    private static final String INSERT = "INSERT INTO shadow_table "
        + "(TABLE_NAME,SHADOW_TABLE_NAME,DELETE_ACTION_MANDATORY) VALUES ";

    private static final String FOOTER = "\n/*\n"
        + " * TODO Please check the DELETE_ACTION_MANDATORY value for each table for correctness.\n";

    @TempDir
    Path _dir;

    /**
     * Runs the program with the given arguments and a -filename in the given folder, and returns
     * what it wrote.
     */
    static String generate(final Path dir, final String... args) throws IOException {
        final Path file = dir.resolve("shadow.sql");
        // copyOf pads the array with two nulls that are filled next, so -filename always follows
        // the caller's arguments.
        final String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-filename";
        all[args.length + 1] = file.toString();
        ShadowTableSqlGeneratorApp.main(all);
        // The file is read as UTF-8. Its name is fixed, but @TempDir gives each test its own
        // folder.
        return Files.readString(file);
    }

    /**
     * The driver instance is used directly rather than through DriverManager.
     */
    private static Connection connect() throws SQLException {
        final Properties info = new Properties();
        info.put("user", "toro");
        info.put("password", "toro");
        return new org.postgresql.Driver().connect("jdbc:postgresql://localhost/toro_test", info);
    }

    @BeforeEach
    void createTables() throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // CASCADE also drops delete_action and shadow_table from an earlier test, so every
            // test starts from the same state. The view order_view and the prefixed table
            // sh_archive must not show up in any output.
            stmt.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; "
                + "CREATE TABLE orders (b INTEGER, a VARCHAR(10), c NUMERIC(10,2), PRIMARY KEY (c, a)); "
                + "CREATE TABLE notes (t TEXT); "
                + "CREATE TABLE customer_order_line_item_history (id INTEGER PRIMARY KEY); "
                + "CREATE TABLE sh_archive (id INTEGER); "
                + "CREATE VIEW order_view AS SELECT * FROM orders");
        }
    }

    @Test
    void scriptsAllTablesAndTheScriptRuns() throws IOException, SQLException {
        final String script = generate(_dir);
        // Shadow tables come out in table-name order. customer_order_line_item_history is 32
        // characters, so sh_ plus that name is 35 and is cut to 30.
        assertEquals("CREATE TABLE sh_customer_order_line_item_hi (\n"
            + "    \"id\" integer,\n"
            + "    DELETE_ACTION_ID BIGINT,\n"
            + "    FOREIGN KEY (DELETE_ACTION_ID) REFERENCES DELETE_ACTION (ID),\n"
            + "    PRIMARY KEY(\"id\")\n"
            + ");\n\n"
            + "CREATE TABLE sh_notes (\n"
            + "    \"t\" text,\n"
            + "    DELETE_ACTION_ID BIGINT,\n"
            + "    FOREIGN KEY (DELETE_ACTION_ID) REFERENCES DELETE_ACTION (ID)\n"
            + ");\n\n"
            + SH_ORDERS + "\n\n"
            + INSERT + "('customer_order_line_item_history','sh_customer_order_line_item_hi','f');\n"
            + INSERT + "('notes','sh_notes','f');\n"
            + INSERT + "('orders','sh_orders','f');\n"
            + FOOTER
            + " *\n"
            + " * The following table names had to be truncated because they were too long: \n"
            + " *\n"
            + " * customer_order_line_item_history ==> sh_customer_order_line_item_hi\n"
            + "*/\n", script);

        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // The script needs these tables to exist: its foreign keys reference delete_action(id)
            // and its inserts target shadow_table. Because shadow_table_name is VARCHAR(30), an
            // untruncated shadow name would make the insert fail.
            stmt.execute("CREATE TABLE delete_action (id BIGINT PRIMARY KEY); "
                + "CREATE TABLE shadow_table (table_name VARCHAR(63), shadow_table_name VARCHAR(30), "
                + "delete_action_mandatory BOOLEAN)");
            // All statements of the script run in one execute call, and the 'f' literals go into
            // the BOOLEAN column.
            stmt.execute(script);
            final List<String> registered = new ArrayList<String>();
            try (ResultSet rs = stmt.executeQuery("SELECT shadow_table_name FROM shadow_table ORDER BY 1")) {
                while (rs.next()) {
                    registered.add(rs.getString(1));
                }
            }
            assertEquals(List.of("sh_customer_order_line_item_hi", "sh_notes", "sh_orders"), registered);
        }
    }

    @Test
    void scriptsOneTableGivenInMixedCase() throws IOException {
        assertEquals(SH_ORDERS + "\n" + INSERT + "('orders','sh_orders','f');\n" + FOOTER + "*/\n",
            generate(_dir, "-table", "OrDeRs"));
    }

    @Test
    void rejectsBadArgumentsAndUnknownTables() {
        // Each argument set is incomplete or unsupported, and every one must be rejected with the
        // usage message.
        for (final String[] args : new String[][] {
            {"-table"}, {"-dbtype", "oracle"}, {"-dbtype", "mysql", "-filename", "shadow.sql"}})
        {
            final IllegalArgumentException e =
                assertThrows(IllegalArgumentException.class, () -> ShadowTableSqlGeneratorApp.main(args));
            assertTrue(e.getMessage().startsWith("required parameters:"), e.getMessage());
        }
        // An unrecognised flag is reported by its name.
        assertEquals("unknown parameter -user",
            assertThrows(IllegalArgumentException.class, () -> generate(_dir, "-user", "toro")).getMessage());
        // A table name that matches nothing fails when no columns are found, not at argument
        // parsing.
        assertEquals("No columns found for table nosuch",
            assertThrows(IllegalStateException.class, () -> generate(_dir, "-table", "nosuch")).getMessage());
    }
}
