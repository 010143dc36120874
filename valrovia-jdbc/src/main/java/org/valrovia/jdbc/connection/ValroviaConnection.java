/*
 * The connection URL is split after the driver prefix, with one leading "//" dropped: everything
 * before the first slash becomes the base URL, and the rest becomes the project. For example,
 * "//api.example/tenant/x" gives "api.example" and "tenant/x", while a remainder with no slash
 * gives an empty project. The constructor then asks the factory for a remote client, connects, and
 * loads the project's metadata. Any IOException surfaces as a SQLException, so a failed sign-in
 * means no connection object is returned.
 */
package org.valrovia.jdbc.connection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.AvaticaFactory;
import org.apache.calcite.avatica.UnregisteredDriver;
import org.valrovia.jdbc.Driver;
import org.valrovia.jdbc.client.IRemoteClient;
import org.valrovia.jdbc.meta.ValroviaMeta;

/**
 * A connection to jdbc:valrovia://HOST[:PORT]/PROJECT. Opening it signs in and reads the project's
 * metadata once; closing it closes its remote client.
 */
public class ValroviaConnection extends AvaticaConnection implements ValroviaConnectionInfo {
    private final String baseUrl;
    private final String project;
    private final IRemoteClient remoteClient;
    private ValroviaMeta.ValroviaMetaProject metaProject;

    protected ValroviaConnection(UnregisteredDriver driver, AvaticaFactory factory, String url,
                                 Properties info) throws SQLException {
        super(driver, factory, url, info);
        String hostAndProject = url.substring(Driver.CONNECT_STRING_PREFIX.length()).replaceFirst("^//", "");
        int slash = hostAndProject.indexOf('/');
        this.baseUrl = slash < 0 ? hostAndProject : hostAndProject.substring(0, slash);
        this.project = slash < 0 ? "" : hostAndProject.substring(slash + 1);
        // The factory passed in must be a RemoteClientFactory, or this cast throws
        // ClassCastException. The client receives this object before the constructor ends, when
        // baseUrl and project are set but metaProject is still null.
        this.remoteClient = ((RemoteClientFactory) factory).newRemoteClient(this);
        try {
            remoteClient.connect();
            // Metadata is read only after connect() succeeds, since connect comes first on the
            // same client.
            setMetaProject(remoteClient.retrieveMetaData(project));
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Properties getConnectionProperties() {
        return info;
    }

    @Override
    public void setMetaProject(ValroviaMeta.ValroviaMetaProject metaProject) {
        this.metaProject = metaProject;
    }

    public ValroviaMeta.ValroviaMetaProject getMetaProject() {
        return metaProject;
    }

    public IRemoteClient getRemoteClient() {
        return remoteClient;
    }

    @Override
    public void close() throws SQLException {
        // Avatica's side closes first. If the remote client then fails to close, the connection is
        // already closed and the error still reaches the caller.
        super.close();
        try {
            remoteClient.close();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
