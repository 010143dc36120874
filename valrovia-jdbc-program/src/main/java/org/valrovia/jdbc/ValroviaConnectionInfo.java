/*
 * Lists what a connection hands a remote client: a project, a base URL, its properties, and a way
 * to attach project metadata.
 */
package org.valrovia.jdbc;

import java.util.Properties;

import org.valrovia.jdbc.meta.ValroviaMeta;

public interface ValroviaConnectionInfo {
  String getProject();
  String getBaseUrl();
  Properties getConnectionProperties();
  void setMetaProject(ValroviaMeta.ValroviaMetaProject metaProject);
}
