package zero.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.handlers.RowHandler;

import zero.core.context.GlobalContext;

/**
 * Runs SQL on a data source named in the configuration, through the Data API:
 * <pre>/config/db/&lt;name&gt; = {"url": "jdbc:...", "driver": "...", "user": "...", "password": "..."}</pre>
 * (only "url" is required). The managers that one thread creates for one name share one
 * connection, so a transaction begun on one of them covers the statements of the others.
 */
public class Manager {
    private static final ThreadLocal<Map<String, Data>> connections = ThreadLocal.withInitial(HashMap::new);

    private final Data data;

    private Manager(Data data) {
        this.data = data;
    }

    public static Manager create(String name) {
        Map<String, Data> open = connections.get();
        Data data = open.get(name);
        try {
            if (data == null || data.getConnection().isClosed()) {
                Map<String, Object> config = GlobalContext.zget("/config/db/" + name);
                if (config == null || config.get("url") == null) {
                    throw new IllegalStateException("No data source \"" + name + "\": /config/db/" + name + "#url is not set");
                }
                if (config.get("driver") != null) {
                    Class.forName((String) config.get("driver"));
                }
                Connection connection = DriverManager.getConnection((String) config.get("url"),
                        (String) config.get("user"), (String) config.get("password"));
                data = DataFactory.getData(connection);
                open.put(name, data);
            }
        } catch (SQLException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot connect to data source \"" + name + "\"", e);
        }
        return new Manager(data);
    }

    /** the database product name, e.g. "Apache Derby" */
    public String getVendor() {
        try {
            return data.getConnection().getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public int update(String sql, Object... params) {
        return data.update(sql, params);
    }

    public <T> T[] queryArray(String sql, Class<T> type, Object... params) {
        return data.queryArray(sql, type, params);
    }

    public <T> T queryFirst(String sql, Class<T> type, Object... params) {
        return data.queryFirst(sql, type, params);
    }

    public <T> T queryFirst(String sql, RowHandler<T> handler, Object... params) {
        return data.queryFirst(sql, handler, params);
    }

    /** the statements of this thread's managers of this data source run in one transaction until commitTransaction */
    public void beginTransaction() {
        data.setAutoCommit(false);
    }

    public void commitTransaction() {
        data.commit();
        data.setAutoCommit(true);
    }
}
