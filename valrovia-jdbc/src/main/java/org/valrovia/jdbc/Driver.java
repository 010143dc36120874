/*
 * Registers this driver with DriverManager when the class loads and supplies what Avatica's
 * UnregisteredDriver needs: the URL prefix, version details from a properties resource, the
 * factory class for the JDBC version in use, and a ValroviaMeta bound to each connection. If
 * registration fails, class loading fails with it.
 */
package org.valrovia.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.DriverVersion;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.UnregisteredDriver;
import org.valrovia.jdbc.connection.ValroviaConnection;
import org.valrovia.jdbc.connection.ValroviaJdbcFactory;
import org.valrovia.jdbc.meta.ValroviaMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Driver extends UnregisteredDriver {
    /**
     * Avatica's acceptsURL matches connection URLs against this prefix, so only URLs starting with
     * it reach this driver.
     */
    public static final String CONNECT_STRING_PREFIX = "jdbc:valrovia:";
    public static final Logger logger = LoggerFactory.getLogger(ValroviaConnection.class);
    /**
     * getValroviaClientPropNames returns this same set instance to every caller.
     */
    private static final Set<String> VALROVIA_CLIENT_PROP_NAMES = new HashSet<>(Arrays.asList("username", "password","scope","grant_type"));

    static {
        try {
            logger.info("Registering driver");
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            logger.error(
                    "Error occurred while registering JDBC driver "
                            + Driver.class.getName()
                            + ": "
                            + e.toString());
            System.out.println(
                    "Error occurred while registering JDBC driver "
                            + Driver.class.getName() + ": " + e.toString());
            throw new RuntimeException("Error occurred while registering JDBC driver "
                    + Driver.class.getName() + ": " + e.toString());
        }
    }

    @Override
    protected String getConnectStringPrefix() {
        return CONNECT_STRING_PREFIX;
    }

    @Override
    protected DriverVersion createDriverVersion() {
        // DriverVersion.load reads the named properties resource next to Driver on the classpath.
        // The string arguments are fallbacks used when the resource or its keys are absent.
        return DriverVersion.load(
                Driver.class,
                "org-apache-kylin-jdbc.properties",
                "Kylin JDBC Driver",
                "unknown version",
                "Kylin",
                "unknown version");
    }

    @Override
    protected String getFactoryClassName(JdbcVersion jdbcVersion) {
        // JDBC_30 is refused and JDBC_40 maps to Version40. Any other version, for example
        // JDBC_41, falls through to Version41.
        switch (jdbcVersion) {
            case JDBC_30:
                throw new UnsupportedOperationException();
            case JDBC_40:
                return ValroviaJdbcFactory.Version40.class.getName();
            default:
                return ValroviaJdbcFactory.Version41.class.getName();
        }
    }

    @Override
    public Meta createMeta(AvaticaConnection connection) {
        // The connection must be a ValroviaConnection; any other type throws ClassCastException
        // here.
        return new ValroviaMeta((ValroviaConnection) connection);
    }

    public static Set<String> getValroviaClientPropNames() {
        return VALROVIA_CLIENT_PROP_NAMES;
    }

}
