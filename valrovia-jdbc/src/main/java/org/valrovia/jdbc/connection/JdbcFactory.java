/*
 * Joins Avatica's object factory with remote-client creation in one factory type.
 */
package org.valrovia.jdbc.connection;

import org.apache.calcite.avatica.AvaticaFactory;

public interface JdbcFactory extends RemoteClientFactory, AvaticaFactory {
}
