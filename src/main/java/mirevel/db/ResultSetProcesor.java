/*
 * Callback given a whole ResultSet that may throw SQL or I/O errors.
 */
package mirevel.db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetProcesor {

    public void processResultSet(ResultSet rs) throws SQLException, IOException;

}
