/*
 * Gives access to a connection's project, base URL and properties, and lets the caller set its
 * metadata project.
 */
package org.valrovia.jdbc.connection;

import java.util.Properties;

import org.valrovia.jdbc.meta.ValroviaMeta;

public interface ValroviaConnectionInfo {
    String getProject();

    String getBaseUrl();

    Properties getConnectionProperties();
    void setMetaProject(ValroviaMeta.ValroviaMetaProject metaProject);
}
