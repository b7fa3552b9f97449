/*
 * Command-line entry point. It parses flag/value pairs into Parameters, opens the output file as
 * UTF-8, picks a generator by -dbtype, and writes the script for one table or for all tables.
 * Invalid arguments end the run with an IllegalArgumentException that carries the usage text.
 */
package de.braretix.util.sql;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.IOUtils;

/**
 * Runs the shadow table sql generator.
 */
@ParametersAreNonnullByDefault
public class ShadowTableSqlGeneratorApp {

    private static final String POSTGRESQL_OPT = "postgresql"; //$NON-NLS-1$

    private static final String ORACLE_OPT = "oracle"; //$NON-NLS-1$

    private static final class Parameters {

        /**
         * Defaults used for any flag not given; only -filename has no default.
         */
        String _dbtype = POSTGRESQL_OPT;
        String _dbUrl = "jdbc:postgresql://localhost/toro_test"; //$NON-NLS-1$
        String _dbUser = "toro"; //$NON-NLS-1$
        String _dbPwd = "toro"; //$NON-NLS-1$
        /**
         * Null selects the all-tables script.
         */
        String _tableName = null;
        String _fileName = null;

    }

    @ParametersAreNonnullByDefault
    private static class ShadowTableSqlGeneratorAppException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ShadowTableSqlGeneratorAppException(final Throwable t) {
            super(t);
        }
    }

    public static void main(final String[] args) {
        final Parameters params = readParameters(args);

        PrintStream out = null;
        try {
            // false truncates an existing file; true turns on autoflush on each println.
            out = new PrintStream(new FileOutputStream(params._fileName, false),
                true,
                "UTF-8"); //$NON-NLS-1$
            // checkArguments has already limited the type to the two known values, so any value
            // other than postgresql here means Oracle.
            final AbstractShadowTableSqlGenerator gen =
                POSTGRESQL_OPT.equals(params._dbtype)
                ? new PostgresShadowTableSqlGenerator(
                    params._dbUrl,
                    params._dbUser,
                    params._dbPwd) : new OracleShadowTableSqlGenerator(params._dbUrl,
                    params._dbUser,
                    params._dbPwd);
            if (params._tableName != null) {
                gen.generateScriptForTable(params._tableName, out);
            }
            else {
                gen.generateScriptForAllTables(out);
            }
            out.flush();
        }
        catch (final FileNotFoundException e) {
            throw new ShadowTableSqlGeneratorAppException(e);
        }
        catch (final UnsupportedEncodingException e) {
            throw new ShadowTableSqlGeneratorAppException(e);
        }
        finally {
            // Commons IO closeQuietly accepts null, which covers the case where opening the file
            // failed.
            IOUtils.closeQuietly(out);
        }
    }

    @Nonnull
    private static Parameters readParameters(final String[] args) {
        checkArgumentLength(args);

        final Parameters params = new Parameters();

        // Each recognized flag takes the following element as its value, so i advances twice per
        // pair.
        int i = 0;
        while (i < args.length) {
            final String currentArg = args[i++];
            if (currentArg.equals("-dbtype")) { //$NON-NLS-1$
                params._dbtype =
                    args[i++].toLowerCase(AbstractShadowTableSqlGenerator.LOCALE);
            }
            else if (currentArg.equals("-dburl")) { //$NON-NLS-1$
                params._dbUrl = args[i++];
            }
            else if (currentArg.equals("-dbuser")) { //$NON-NLS-1$
                params._dbUser = args[i++];
            }
            else if (currentArg.equals("-dbpwd")) { //$NON-NLS-1$
                params._dbPwd = args[i++];
            }
            else if (currentArg.equals("-table")) { //$NON-NLS-1$
                // Upper-cased here; the PostgreSQL generator lower-cases it again through
                // normalizeTableName.
                params._tableName =
                    args[i++].toUpperCase(AbstractShadowTableSqlGenerator.LOCALE);
            }
            else if (currentArg.equals("-filename")) { //$NON-NLS-1$
                params._fileName = args[i++];
            }
            else {
                throw new IllegalArgumentException("unknown parameter "
                    + currentArg);
            }
        }

        // Validation runs after parsing, so an unknown flag is reported before any missing value.
        checkArguments(params);

        return params;
    }

    private static void checkArgumentLength(final String[] args) {
        // An odd count means some flag lacks its value. An even count can still misalign flags and
        // values, which then surfaces as an unknown parameter.
        if (args.length % 2 == 1) {
            printUsage();
        }
    }

    private static void checkArguments(final Parameters params) {
        if (!POSTGRESQL_OPT.equals(params._dbtype)
            && !ORACLE_OPT.equals(params._dbtype))
        {
            printUsage();
        }

        // The connection fields start with non-null defaults, so a missing -filename is what
        // normally triggers this check.
        if (params._fileName == null
            || params._dbUser == null
            || params._dbPwd == null
            || params._dbUrl == null)
        {
            printUsage();
        }
    }

    /**
     * Always throws, and the message is the usage text, so each call acts as a validation failure.
     */
    private static void printUsage() {
        throw new IllegalArgumentException( //
                "required parameters:   -dbtype <postgresql|oracle>\n" //$NON-NLS-1$
                    + "  -dburl <url>\n" //$NON-NLS-1$
                    + "  -dbuser <username>\n" //$NON-NLS-1$
                    + "  -dbpwd <password>\n" //$NON-NLS-1$
                    + "  -filename <filename>\n" //$NON-NLS-1$
                    + "optional parameters:\n" //$NON-NLS-1$
                    + "  -table <tablename>\n"); //$NON-NLS-1$
    }
}
