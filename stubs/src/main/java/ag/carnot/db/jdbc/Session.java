// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

import ag.carnot.config.Parameters;
import ag.carnot.db.FetchPredicate;
import ag.carnot.db.Persistent;
import ag.carnot.db.PersistentVector;
import ag.carnot.db.QueryDescriptor;
import ag.carnot.db.QueryExtension;
import ag.carnot.db.ResultIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * A database session holding one connection. It maps no classes to tables, so every
 * object-mapping operation throws UnsupportedOperationException; SQL is run on getConnection().
 */
public class Session
{
   public static final TypeDescriptorRegistryProvider DEFAULT_TYPE_DESCRIPTOR_REGISTRY_PROVIDER =
         new TypeDescriptorRegistryProvider()
         {
         };

   private final String name;
   private DBDescriptor dbDescriptor;
   private Connection connection;

   public Session(String name)
   {
      this.name = name;
   }

   public Session(String name, Parameters params, DBDescriptor dbDescriptor,
         TypeDescriptorRegistryProvider tdRegistryProvider,
         DmlManagerRegistryProvider dmlManagerRegistryProvider)
   {
      this(name);
      this.dbDescriptor = dbDescriptor;
   }

   /**
    * Takes one connection from the data source and keeps it until disconnect().
    */
   public void connect(DataSource dataSource)
   {
      try
      {
         connection = dataSource.getConnection();
      }
      catch (SQLException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Closes the connection; null when not connected.
    */
   public void disconnect() throws SQLException
   {
      if (connection != null)
      {
         connection.close();
         connection = null;
      }
   }

   public Connection getConnection()
   {
      return connection;
   }

   public DBDescriptor getDBDescriptor()
   {
      return dbDescriptor;
   }

   public boolean isReadOnly()
   {
      return true;
   }

   /**
    * This session caches no objects.
    */
   public boolean existsInCache(Class persistentClass, Object key)
   {
      return false;
   }

   public PersistentVector createPersistentVector()
   {
      throw noMapping();
   }

   public boolean exists(Class persistentClass, QueryExtension query)
   {
      throw noMapping();
   }

   public Persistent fetchLink(Persistent persistent, String linkName)
   {
      throw noMapping();
   }

   public Persistent findByOID(Class persistentClass, long oid)
   {
      throw noMapping();
   }

   public Persistent findFirst(Class persistentClass, QueryExtension query)
   {
      throw noMapping();
   }

   public Persistent findFirst(Class persistentClass, QueryExtension query, int timeout)
   {
      throw noMapping();
   }

   public long getCount(Class persistentClass)
   {
      throw noMapping();
   }

   public long getCount(Class persistentClass, QueryExtension query)
   {
      throw noMapping();
   }

   public long getCount(Class persistentClass, QueryExtension query, boolean skipDuplicates)
   {
      throw noMapping();
   }

   public long getCount(Class persistentClass, QueryExtension query, int timeout)
   {
      throw noMapping();
   }

   public long getCount(Class persistentClass, QueryExtension query,
         FetchPredicate fetchPredicate, int timeout)
   {
      throw noMapping();
   }

   public ResultIterator getIterator(Class persistentClass)
   {
      throw noMapping();
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query)
   {
      throw noMapping();
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize,
         int skipCount)
   {
      throw noMapping();
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize,
         int skipCount, int timeout)
   {
      throw noMapping();
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize,
         int skipCount, FetchPredicate fetchPredicate, boolean updatable, int timeout)
   {
      throw noMapping();
   }

   public Vector getVector(Class persistentClass)
   {
      throw noMapping();
   }

   public Vector getVector(Class persistentClass, QueryExtension query)
   {
      throw noMapping();
   }

   public boolean isSynchronized(Persistent persistent)
   {
      throw noMapping();
   }

   public void setSynchronized(Persistent persistent)
   {
      throw noMapping();
   }

   public ResultSet executeQuery(QueryDescriptor queryDescr, int timeout)
   {
      throw noMapping();
   }

   private UnsupportedOperationException noMapping()
   {
      return new UnsupportedOperationException("Session " + name + " maps no classes to tables");
   }

   /**
    * Supplies the type descriptors of a session.
    */
   public interface TypeDescriptorRegistryProvider
   {
   }

   /**
    * Supplies the registry of mapped classes of a session.
    */
   public interface DmlManagerRegistryProvider
   {
      DmlManagerRegistry getDmlManagerRegistry(String sessionName, SqlUtils sqlUtils,
            DBDescriptor dbDescriptor, TypeDescriptorRegistry tdRegistry);
   }
}
