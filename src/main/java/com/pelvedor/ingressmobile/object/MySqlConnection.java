/*
 * Wraps one JDBC connection to a MySQL server, opened in the constructor, and reports failures as
 * strings instead of throwing. connectError is empty after a successful connect. executeUpdate
 * returns an empty string or an error message. query flattens a whole result set into one
 * delimited string. Each of these calls resets the shared queryResult field and blocks the calling
 * thread during network I/O.
 */
package com.pelvedor.ingressmobile.object;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class MySqlConnection {

    private final String host;
    private final String username;
    private final String password;

    private Connection connection;
    /**
     * Reset to empty at the start of every query or executeUpdate.
     */
    private String queryResult;
    /**
     * An empty string means the constructor's connect succeeded.
     */
    private String connectError;

    public MySqlConnection(String host, String username, String password) {

        this.connection = null;
        this.queryResult = "";
        this.connectError = "";

        this.host = host;
        this.username = username;
        this.password = password;

        this.connectError = connect();
    }

    /**
     * The field is cleared only after close succeeds, so isConnected reports false only after a
     * clean close.
     */
    public void disconnect()
    {
        if( this.connection != null)
        {
            try
            {
                this.connection.close();
                this.connection = null;
                Log.e("close connection", "Database Connection Terminated");
            }
            catch (Exception e)
            { /* ignore close errors */ }
        }
    }

    public String getConnectError() {
        return connectError;
    }

    /**
     * Returns an empty string on success, or else a non-empty error message; it also sets the
     * connection field on success.
     */
    public String connect()
    {
        String connectError = "";

        try
        {
            // Lifting StrictMode checks for the calling thread allows the blocking network connect
            // even when called from the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String source = "jdbc:mysql://" + this.host;
            Log.d("source - " + source, "username - " + this.username + ", password - ***");
            // Loading the driver class registers it with DriverManager; if the library is absent,
            // a ClassNotFoundException is caught below.
            Class.forName("com.mysql.jdbc.Driver");
            this.connection = DriverManager.getConnection(source, this.username, this.password);

            return connectError;
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();

            // A null message is replaced with fixed text so that a failure never returns the empty
            // success value.
            connectError = e.getMessage() == null ? "Class no found exception" : e.getMessage();
            Log.d("ClassNotFoundException", connectError);

            return connectError;
        }
        catch (SQLException e)
        {
            e.printStackTrace();

            connectError = e.getMessage() == null ? "SQLException" : e.getMessage();
            Log.d("SQLException", e.getMessage());

            return connectError;
        }
    }

    public String executeUpdate(String statement)
    {
        this.queryResult = "";

        // create a java statement
        if (this.connection != null)
        {
            Statement stmt = null;
            try
            {
                stmt = this.connection.createStatement();
            }
            catch (SQLException e)
            {
                e.printStackTrace();

                Log.d("statement SQLException", e.getMessage());

                // A failure to create the statement returns its message at once, without touching
                // queryResult.
                return e.getMessage() == null ? "SQLException" : e.getMessage();
            }

            // perform an update on database; a failure returns its message
            try
            {
                // The affected-row count is discarded; success leaves queryResult empty.
                stmt.executeUpdate( statement );
            }
            catch (SQLException e)
            {
                e.printStackTrace();

                Log.d("result SQLException", e.getMessage());
                this.queryResult = e.getMessage() == null ? "SQLException" : e.getMessage();
            }
            finally
            {
                try { stmt.close(); } catch (SQLException e) { /* ignore close errors */ }
            }
        }
        else
        {
            // With no connection, nothing is run and an empty string is returned.
            Log.d("null connection", "failed");
        }

        return this.queryResult;
    }

    /**
     * Only checks that the field is non-null and does not contact the server.
     */
    public Boolean isConnected()
    {
        Boolean bIsConnected = false;

        if (this.connection == null)
        {
            bIsConnected = false;
        }
        else
        {
            bIsConnected = true;
        }

        return bIsConnected;
    }

    // Get query result in string format. Column value is separated by '><'.
    // Row is separated by '|||'.
    public String query(String statement)
    {
        // Example with three columns: rows ("a", null, "c") and ("d", "e", "f") yield
        // "a><><c|||d><e><f", because the column separator is added before each value is checked.
        this.queryResult = "";

        // create a java statement
        if (this.connection != null)
        {
            Statement stmt = null;
            try
            {
                stmt = this.connection.createStatement();
            }
            catch (SQLException e)
            {
                e.printStackTrace();

                Log.d("statement SQLException", e.getMessage());

                // Unlike executeUpdate, a statement failure here returns an empty string.
                return this.queryResult;
            }

            // perform a query on database
            // get the result set
            ResultSet result = null;
            try
            {
                result = stmt.executeQuery( statement );

                // An empty result set returns an empty string.
                if (!result.next())
                    return this.queryResult;

                ResultSetMetaData metaData = result.getMetaData();

                // Moves back to the first row after the next() probe, so that row is included in
                // the output.
                result.first();

                while( !result.isAfterLast() )
                {
                    // merge row
                    if (!this.queryResult.isEmpty())
                        this.queryResult += "|||";

                    // JDBC column indexes start at 1, so the loop runs from 1 through the column
                    // count.
                    for (int i=1; i<metaData.getColumnCount() + 1; i++)
                    {
                        if (i > 1)
                            this.queryResult += "><";

                        if (result.getString(i) == null)
                        {
                            // a null column adds nothing
                        }
                        else if (result.getString(i).isEmpty())
                        {
                            continue;
                        }
                        else
                        {
                            this.queryResult += result.getString(i);
                        }
                    }

                    result.next();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();

                // On failure, whatever text was built before the error is returned.
                Log.d("result SQLException", e.getMessage());
            }
            finally
            {
                // Closing the statement also closes its result set.
                try { stmt.close(); } catch (SQLException e) { /* ignore close errors */ }
            }
        }
        else
        {
            Log.d("null connection", "failed");
        }

        return this.queryResult;
    }
}
