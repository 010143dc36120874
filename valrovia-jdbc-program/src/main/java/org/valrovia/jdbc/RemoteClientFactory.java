package org.valrovia.jdbc;

import org.valrovia.jdbc.client.IRemoteClient;

/**
 * Factory for remote clients.
 */

public interface RemoteClientFactory {
    /**
     * Creates a remote client configured from the given connection info.
     */
    IRemoteClient newRemoteClient(ValroviaConnectionInfo info);
}
