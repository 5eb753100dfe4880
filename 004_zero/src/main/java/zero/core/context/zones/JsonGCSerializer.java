/*
 * Converts zone values to and from JSON bytes. serialize turns the GCNullObject sentinel into
 * null, then JsonEncoder writes the value through a UTF-8 writer into a byte array. deserialize
 * decodes the bytes with Json.decode and returns null for null input. Unsupported types are logged
 * and rethrown as they are, and other checked failures are wrapped in RuntimeException.
 */
package zero.core.context.zones;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.zones.support.GCNullObject;
import zero.core.context.zones.support.JsonEncoder;
import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class JsonGCSerializer
    implements GCSerializer
{
    private static final String CLASS_NAME =
        JsonGCSerializer.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    protected final static Object NULL_OBJECT = GCNullObject.NULL_OBJECT;

    public JsonGCSerializer()
    {
    }

    public Object deserialize(byte[] data)
    {
        Object ret = null;

        // Null input, e.g. load reporting a missing key, skips decoding and yields null.
        if(data != null){
            final ByteArrayInputStream bis = new ByteArrayInputStream(data);
            try{
                ret = Json.decode(bis, true);
            }
            catch (IOException e){
                throw new RuntimeException(e);
            }
        }
        return ret;
    }
    /**
     * Also goes into the SEVERE log message for unsupported data.
     */
    public String getType() {
        return "json";
    }

    public byte[] serialize(Object value) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // UTF-8, the charset Json.decode reads.
        final OutputStreamWriter writer = new OutputStreamWriter(bos, java.nio.charset.StandardCharsets.UTF_8);

               try {
                  // Identity comparison against the shared sentinel, so only that exact instance
                  // is written as JSON null.
                  if (value == NULL_OBJECT) value = null;
                  JsonEncoder.encode(value, writer);
                  // The writer buffers, so without this flush bos could hold only part of the
                  // encoded text, or none of it, when toByteArray runs.
                  writer.flush();
              }
              catch(UnSupportedDataTypeException e) {
                  if(logger.isLoggable(Level.SEVERE))
                  {
                      LogHelper.log(logger,
                                    Level.SEVERE,
                                    CLASS_NAME,
                                    "serialize",
                                    "UNSUPPORTED_SERIALIZATION_DATA",
                                    new Object[] {getType(),
                                    value,
                                    e.getOffender().getClass(),
                                    e.getOffender()});
                  }
                  // Rethrown unwrapped after logging, so callers can still catch
                  // UnSupportedDataTypeException and call getOffender.
                  throw e;
              } catch(IllegalArgumentException e)
              {
                throw new RuntimeException(e);
              }
              catch (IOException e)
              {
                throw new RuntimeException(e);
              }
              catch (IllegalAccessException e)
              {
                throw new RuntimeException(e);
              }
              catch (IntrospectionException e)
              {
                throw new RuntimeException(e);
              }
              catch (InvocationTargetException e)
              {
                throw new RuntimeException(e);
              }
              return bos.toByteArray();
    }
}
