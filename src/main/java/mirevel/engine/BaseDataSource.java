package mirevel.engine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * jdbc datasource
 */
public class BaseDataSource implements DataSource {
    private final String url;
    private final String user;
    private final String password;
    private final String driverClassName;
    private Connection connection;

    public BaseDataSource( String url, String user, String password, String driverClassName ) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.driverClassName = driverClassName;
        try {
            // Loading the class lets older drivers register with DriverManager. A missing class is
            // only printed, so construction still succeeds and the error shows up later, when
            // getConnection runs.
            Class.forName( driverClassName );
        }
        catch ( ClassNotFoundException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Attempts to establish a connection with the data source that this <code>DataSource</code> object represents.
     * 
     * @return a connection to the data source
     * @exception SQLException if a database access error occurs
     */
    @Override
    public Connection getConnection() throws SQLException {
        // Every call opens a new connection. The field keeps only the one from the latest call.
        connection = DriverManager.getConnection( url, user, password );
        // Auto-commit is off, so nothing is stored until the caller commits. Closing or dropping
        // the connection without a commit loses the work.
        connection.setAutoCommit( false );
        return connection;
    }

    /**
     * Attempts to establish a connection with the data source that this <code>DataSource</code> object represents.
     * 
     * @return a connection to the data source
     * @exception SQLException if a database access error occurs
     */
    @Override
    public Connection getConnection( String username, String password ) throws SQLException {
        // This local variable shadows the field, so the field is left unchanged. The given
        // credentials replace the configured user and password, but the constructor's url is still
        // used.
        Connection connection = DriverManager.getConnection( url, username, password );
        connection.setAutoCommit( false );
        return connection;
    }

    /**
     * Retrieves the log writer for this <code>DataSource</code> object.
     * 
     * @return the log writer for this data source; null indicates that logging is not enabled
     * @exception SQLException if a database access error occurs
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    /**
     * Gets the maximum time in seconds that this data source can wait while attempting to connect to a database. A
     * value of zero means that the timeout is the default system timeout if there is one; otherwise, it means that no
     * timeout is set.
     * 
     * @see #setLoginTimeout
     * @return always 0
     * @exception SQLException if a database access error occurs
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    /**
     * Input is ignored, so getLogWriter keeps returning null.
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    /**
     * Input is ignored, so getLoginTimeout keeps returning 0.
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This returns null instead of throwing, whatever interface is asked for.
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

}
