package zero.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.handlers.RowHandler;

import zero.core.context.GlobalContext;

/**
 * Runs SQL on a data source named in the configuration, through the Data API:
 * <pre>/config/db/&lt;name&gt; = {"url": "jdbc:...", "driver": "...", "user": "...", "password": "..."}</pre>
 * (only "url" is required). The managers that one thread creates for one name share one
 * connection, so a transaction begun on one of them covers the statements of the others; the
 * connections of threads that ended are closed at the next create.
 */
public class Manager {
    /** the open connections by thread and data source name */
    private static final Map<Thread, Map<String, Data>> connections = new HashMap<Thread, Map<String, Data>>();

    private final Data data;

    private Manager(Data data) {
        this.data = data;
    }

    public static Manager create(String name) {
        Map<String, Data> open;
        synchronized (connections) {
            // a connection stays with its thread; those of threads that ended are closed
            for (Iterator<Map.Entry<Thread, Map<String, Data>>> i = connections.entrySet().iterator(); i.hasNext();) {
                Map.Entry<Thread, Map<String, Data>> entry = i.next();
                if (!entry.getKey().isAlive()) {
                    for (Data ended : entry.getValue().values()) {
                        try {
                            ended.close();
                        } catch (RuntimeException e) {
                            // left to the database
                        }
                    }
                    i.remove();
                }
            }
            open = connections.computeIfAbsent(Thread.currentThread(), t -> new HashMap<String, Data>());
        }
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
