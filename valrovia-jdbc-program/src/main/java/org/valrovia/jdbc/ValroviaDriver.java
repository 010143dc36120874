/*
 * Runs a manual check of the driver. It loads org.valrovia.jdbc.Driver by reflection, connects
 * with form-style credential properties, wraps the connection in ValroviaMeta and prints the
 * catalog result. Each checked exception is caught and its stack trace printed, so main does not
 * throw them.
 */
package org.valrovia.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.Meta;
import org.valrovia.jdbc.connection.ValroviaConnection;
import org.valrovia.jdbc.meta.ValroviaMeta;

public class ValroviaDriver {
    public static void main(String[] args) {

        try {
            // Driver is the class in this same package, so it needs no import; the cast fails at
            // run time if the loaded class is not that type.
            Driver driver = (Driver)Class.forName("org.valrovia.jdbc.Driver").newInstance();
            Properties prop = new Properties();

            // These keys match Cons.PROP_CLIENT_ID through PROP_SCOPE, and the last two values
            // match PROP_GRANT_TYPE_VALUE and PROP_SCOPE_VALUE.
            prop.put("client_id", "YOUR_CLIENT_ID");
            prop.put("client_secret", "YOUR_CLIENT_SECRET");
            prop.put("username", "admin");
            prop.put("password", "YOUR_PASSWORD");
            prop.put("grant_type", "password");
            prop.put("scope", "js_api");
            // The JDBC URL is "jdbc:valrovia:" followed by the token endpoint without its scheme,
            // because PROP_GET_TOKEN_URL starts at "//".
            String URL = String.format("%s%s", "jdbc:valrovia:", Cons.PROP_GET_TOKEN_URL);


            Connection connection = driver.connect(URL, prop);


            // The cast requires connect to return a ValroviaConnection.
            ValroviaMeta meta = new ValroviaMeta((ValroviaConnection) connection);

            // The null is passed as the Avatica connection handle argument.
            Meta.MetaResultSet resultSet = meta.getCatalogs(null);
            System.out.println(resultSet.toString());



        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
