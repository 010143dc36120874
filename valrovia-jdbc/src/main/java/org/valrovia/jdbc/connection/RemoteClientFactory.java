/*
 * Builds the remote client a connection uses from that connection's settings.
 */
package org.valrovia.jdbc.connection;

import org.valrovia.jdbc.client.IRemoteClient;

public interface RemoteClientFactory {
    IRemoteClient newRemoteClient(ValroviaConnectionInfo connectionInfo);
}
