/*
 * Creates a zone's persistence store and serializer by reflection. getClass reads a map from the
 * global context at /config/zonePersisters or /config/zoneSerializers, looks up the zone name, and
 * loads the class named there. Stores need a public (File, String, String, boolean) constructor,
 * as GCFileStore has. Serializers need a public no-argument constructor.
 */
package zero.core.context.zones;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

import zero.core.context.GlobalContext;

public class GCPersistenceFactory {
    public static final String SERIALIZERS = "/config/zoneSerializers";
    public static final String PERSISTERS = "/config/zonePersisters";
    public static GCPersistence getStore( File zoneStore, String zonename,
      String fileSuffix, boolean allowBlindWrites )
    {  
      GCPersistence store = null;
      try{
        Class<?> cl = getClass(PERSISTERS, zonename);
        Constructor<?> ct = cl.getConstructor(File.class, String.class, String.class, boolean.class);
        store = (GCPersistence)ct.newInstance(zoneStore, zonename, fileSuffix, allowBlindWrites);
      }
      catch(Exception e){
         // Any failure ends up as a RuntimeException here: a missing class, a missing constructor,
         // or the missing-entry RuntimeException from getClass, which gets wrapped again.
         throw new RuntimeException(e);
      }
      return store;
    }

    public static GCSerializer getSerializer(String zonename) {
        GCSerializer serializer = null;
        try {
          Class<?> cl = getClass(SERIALIZERS, zonename);
          serializer = (GCSerializer)cl.newInstance();
        }
        catch(Exception e){
            throw new RuntimeException(e);
          }
        return serializer;
    }
    private static Class<?> getClass( String key, String zonename)
        throws ClassNotFoundException {
     @SuppressWarnings("unchecked")
     final Map<String, String> zonemap = (Map<String, String>)
     GlobalContext.zget(key);

                String nn = zonename;
                // Map keys have no leading slash, so "/app" and "app" both look up "app".
                if(nn.startsWith("/")){
                    nn = nn.substring(1);
                }
                final String serClass = zonemap.get(nn);
                if(serClass == null){
                  throw new RuntimeException("Zone " +
                    zonename + " Does not define "+key+"#"+nn);
                }
                Class<?> cl = Class.forName(serClass);

            return cl;
    }
}
