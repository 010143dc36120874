package org.valrovia.jdbc;

import org.apache.calcite.avatica.AvaticaFactory;

/**
 * Factory for JDBC objects.
 */
public interface JdbcFactory extends RemoteClientFactory,
        AvaticaFactory
{
}
