/*
 * This one factory creates all of the driver's JDBC objects and the remote client that each
 * connection uses. Version40 and Version41 differ only in the JDBC version numbers they report.
 * Statements, prepared statements and database metadata are thin subclasses of Avatica's own
 * classes, and result sets are plain AvaticaResultSet objects. newConnection forwards the
 * AvaticaFactory it is given, not this object, and ValroviaConnection later casts that argument to
 * RemoteClientFactory to obtain its client through newRemoteClient.
 */
package org.valrovia.jdbc.connection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.AvaticaDatabaseMetaData;
import org.apache.calcite.avatica.AvaticaFactory;
import org.apache.calcite.avatica.AvaticaPreparedStatement;
import org.apache.calcite.avatica.AvaticaResultSet;
import org.apache.calcite.avatica.AvaticaResultSetMetaData;
import org.apache.calcite.avatica.AvaticaSpecificDatabaseMetaData;
import org.apache.calcite.avatica.AvaticaStatement;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.UnregisteredDriver;
import org.valrovia.jdbc.client.IRemoteClient;
import org.valrovia.jdbc.client.ValroviaClient;

/**
 * Makes the driver's JDBC objects and its remote clients.
 */
public class ValroviaJdbcFactory implements JdbcFactory {

    /** JDBC 4.0. */
    public static class Version40 extends ValroviaJdbcFactory {
        /**
         * Reports JDBC 4.0 through getJdbcMajorVersion and getJdbcMinorVersion.
         */
        public Version40() {
            super(4, 0);
        }
    }

    /** JDBC 4.1 and later. */
    public static class Version41 extends ValroviaJdbcFactory {
        /**
         * Reports JDBC 4.1. Apart from the version numbers, nothing else differs from Version40.
         */
        public Version41() {
            super(4, 1);
        }
    }

    private final int major;
    private final int minor;

    /**
     * The version numbers are kept as given and only read back by the two getters.
     */
    protected ValroviaJdbcFactory(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int getJdbcMajorVersion() {
        return major;
    }

    @Override
    public int getJdbcMinorVersion() {
        return minor;
    }

    @Override
    public AvaticaConnection newConnection(UnregisteredDriver driver, AvaticaFactory factory, String url,
                                           Properties info) throws SQLException {
        // The factory argument, not this, reaches ValroviaConnection, so it must be the one that
        // can make remote clients.
        return new ValroviaConnection(driver, factory, url, info);
    }

    @Override
    public AvaticaStatement newStatement(AvaticaConnection connection, Meta.StatementHandle h,
                                         int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        return new ValroviaStatement(connection, h, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public AvaticaPreparedStatement newPreparedStatement(AvaticaConnection connection, Meta.StatementHandle h,
                                                         Meta.Signature signature, int resultSetType,
                                                         int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new ValroviaPreparedStatement(connection, h, signature, resultSetType, resultSetConcurrency,
                resultSetHoldability);
    }

    @Override
    public AvaticaResultSet newResultSet(AvaticaStatement statement, QueryState state, Meta.Signature signature,
                                         TimeZone timeZone, Meta.Frame firstFrame) throws SQLException {
        // The metadata comes from newResultSetMetaData, so overriding that method also changes the
        // metadata of every result set made here.
        return new AvaticaResultSet(statement, state, signature, newResultSetMetaData(statement, signature),
                timeZone, firstFrame);
    }

    @Override
    public AvaticaSpecificDatabaseMetaData newDatabaseMetaData(AvaticaConnection connection) {
        return new ValroviaDatabaseMetaData(connection);
    }

    @Override
    public ResultSetMetaData newResultSetMetaData(AvaticaStatement statement, Meta.Signature signature) {
        // No query object is passed, so column details come only from the signature.
        return new AvaticaResultSetMetaData(statement, null, signature);
    }

    @Override
    public IRemoteClient newRemoteClient(ValroviaConnectionInfo connectionInfo) {
        // Each call makes a new client, so every connection owns its own and closes it in
        // ValroviaConnection.close.
        return new ValroviaClient(connectionInfo);
    }

    /**
     * This adds no behaviour. It only forwards to AvaticaStatement's protected constructor so that
     * the factory can create statements.
     */
    private static class ValroviaStatement extends AvaticaStatement {
        ValroviaStatement(AvaticaConnection connection, Meta.StatementHandle h, int resultSetType,
                          int resultSetConcurrency, int resultSetHoldability) {
            super(connection, h, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
    }

    /**
     * Only forwards to AvaticaPreparedStatement's protected constructor, which can throw
     * SQLException, so the exception is passed on to newPreparedStatement.
     */
    private static class ValroviaPreparedStatement extends AvaticaPreparedStatement {
        ValroviaPreparedStatement(AvaticaConnection connection, Meta.StatementHandle h, Meta.Signature signature,
                                  int resultSetType, int resultSetConcurrency, int resultSetHoldability)
                throws SQLException {
            super(connection, h, signature, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
    }

    /**
     * Only forwards to AvaticaDatabaseMetaData's protected constructor, so all metadata calls keep
     * Avatica's behaviour.
     */
    private static class ValroviaDatabaseMetaData extends AvaticaDatabaseMetaData {
        ValroviaDatabaseMetaData(AvaticaConnection connection) {
            super(connection);
        }
    }
}
