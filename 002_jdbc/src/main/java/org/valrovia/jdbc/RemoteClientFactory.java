package org.valrovia.jdbc;

/**
 * Factory for remote clients.
 */

public interface RemoteClientFactory {
    /**
     * Creates a remote client configured from the given connection info.
     */
    IRemoteClient newRemoteClient(ValroviaConnectionInfo info);
}
