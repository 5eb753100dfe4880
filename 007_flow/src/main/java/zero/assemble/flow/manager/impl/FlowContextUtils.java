/*
 * Turns a map of flow data into bytes with Java object serialization, and reads such a map back
 * from a JDBC Blob. A failure in either direction is rethrown as a RuntimeException that wraps the
 * cause.
 */
package zero.assemble.flow.manager.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.util.Map;

public class FlowContextUtils {

    public static byte[] serializeFlowData(Map<String, Serializable> flowData) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(flowData);
            // Flushing pushes the object stream's buffered data into the byte array before it is
            // read out.
            oos.flush();
            return baos.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException("Failed to serialize the flow data!", ex);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Serializable> deserializeFlowData(Blob data) {
        InputStream bais = null;
        try {
            bais = data.getBinaryStream();
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The cast is unchecked, so a blob that holds some other object type only fails later,
            // when its entries are used.
            return (Map<String, Serializable>) ois.readObject();
        } catch (Exception ex) {
            throw new RuntimeException("Failed to serialize the flow data!", ex);
        } finally {
            // The binary stream is closed whether reading succeeded or not, and any error while
            // closing is ignored.
            try {
                bais.close();
            } catch (Exception ex) {

            }
        }
    }

}
