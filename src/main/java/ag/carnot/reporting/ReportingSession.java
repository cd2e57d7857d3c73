/*
 * A read-only adapter that fulfils the AuditTrail Session type by forwarding reads to a second,
 * fully configured Session bound to a JDBC connection the caller supplies. The constructor builds
 * that inner session with the view's default schema and a registry of default runtime DML classes.
 * It then connects the inner session through a wrapper DataSource that just hands back the given
 * connection. Queries, counts, iterators, lookups and synchronization flags pass straight through.
 * Deletes, locking, rollback, save and data-cluster assignment throw
 * UnsupportedOperationException, while flush and per-object clustering do nothing. The View is
 * also kept and returned by getView.
 */
package ag.carnot.reporting;

import ag.carnot.config.CustomParameters;
import ag.carnot.config.Parameters;
import ag.carnot.db.FetchPredicate;
import ag.carnot.db.Join;
import ag.carnot.db.Joins;
import ag.carnot.db.Persistent;
import ag.carnot.db.PersistentVector;
import ag.carnot.db.PredicateTerm;
import ag.carnot.db.QueryDescriptor;
import ag.carnot.db.QueryExtension;
import ag.carnot.db.ResultIterator;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.db.jdbc.DmlManagerRegistry;
import ag.carnot.db.jdbc.Session;
import ag.carnot.db.jdbc.TypeDescriptorRegistry;
import ag.carnot.error.ConcurrencyException;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.workflow.runtime.setup.DataClusterInstance;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Database session for the AuditTrail persistent model.
 */
public class ReportingSession extends Session
{
   /**
    * Supplies the default schema name at construction and is handed back through getView.
    */
   private final View view;
   /**
    * Inner session that receives every delegated call; the constructor connects only this inner
    * session, not the instance itself.
    */
   private final Session session;

   /**
    * Create a new ReportingSession for a given connection.
    * @param view the view to connect to.
    */
   public ReportingSession(View view, Connection connection)
   {
      // The superclass is constructed with just the session name, while the working configuration
      // lives in the inner session built below.
      super("AuditTrail");
      this.view = view;

      final Parameters params = new CustomParameters();
      // The AuditTrail.Schema parameter takes the view's default schema, so the inner session is
      // configured with that schema.
      params.setString("AuditTrail.Schema", this.view.getDefaultSchemaName());

      final DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      // Supplies a new DmlManagerRegistry with the default runtime classes registered for the
      // given descriptor, SQL utilities and type registry; the inner session receives this
      // provider and gets its registry from it.
      DmlManagerRegistryProvider dmlManagerRegistryProvider = new DmlManagerRegistryProvider()
      {
         public DmlManagerRegistry getDmlManagerRegistry(String sessionName, ag.carnot.db.jdbc.SqlUtils sqlUtils, DBDescriptor dbDescriptor, TypeDescriptorRegistry tdRegistry)
         {
            final DmlManagerRegistry dmlManagerRegistry = new DmlManagerRegistry();
            dmlManagerRegistry.registerDefaultRuntimeClasses(dbDescriptor, sqlUtils, tdRegistry);
            return dmlManagerRegistry;
         }
      };

      // Uses the standard type descriptor registry provider and the DML provider above, with the
      // descriptor of the current database.
      final Session jdbcSession = new Session("AuditTrail", params,
            dbDescriptor,
            Session.DEFAULT_TYPE_DESCRIPTOR_REGISTRY_PROVIDER,
            dmlManagerRegistryProvider);
      // Connecting through the wrapper makes the inner session use exactly the supplied connection
      // rather than opening one of its own.
      jdbcSession.connect(new ConnectionWrapper(connection));
      session = jdbcSession;
   }

   public DBDescriptor getDBDescriptor()
   {
      return session.getDBDescriptor();
   }

   public Connection getConnection()
   {
      return session.getConnection();
   }

   /**
    * Data clusters are not supported here, which matches isUsingDataClusters returning false.
    */
   public void cluster(DataClusterInstance dataCluster)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Unlike the DataClusterInstance overload, per-object clustering is a silent no-op, so callers
    * that cluster persistents do not fail.
    */
   public void cluster(Persistent persistent)
   {
      // do nothing
   }

   public PersistentVector createPersistentVector()
   {
      return session.createPersistentVector();
   }

   /**
    * Every delete variant throws, so no rows can be removed through this session.
    */
   public void delete(Class persistentClass, PredicateTerm where, boolean batch)
   {
      throw new UnsupportedOperationException();
   }

   public void delete(Class persistentClass, PredicateTerm where, Join join, boolean batch)
   {
      throw new UnsupportedOperationException();
   }

   public void delete(Class persistentClass, PredicateTerm where, Joins joins, boolean batch)
   {
      throw new UnsupportedOperationException();
   }

   public void deleteAllInstances(Class persistentClass, boolean batch)
   {
      throw new UnsupportedOperationException();
   }

   public void disconnect() throws SQLException
   {
      session.disconnect();
   }

   public boolean exists(Class persistentClass, QueryExtension query)
   {
      return session.exists(persistentClass, query);
   }

   public boolean existsInCache(Class persistentClass, Object key)
   {
      return session.existsInCache(persistentClass, key);
   }

   /**
    * Reports the inner session's flag, even though writes through this object throw.
    */
   public boolean isReadOnly()
   {
      return session.isReadOnly();
   }

   public Persistent fetchLink(Persistent persistent, String linkName)
   {
      return session.fetchLink(persistent, linkName);
   }
   
   public Persistent findByOID(Class persistentClass, long oid)
   {
      return session.findByOID(persistentClass, oid);
   }

   public Persistent findFirst(Class persistentClass, QueryExtension query, int timeout)
   {
      return session.findFirst(persistentClass, query, timeout);
   }

   public Persistent findFirst(Class persistentClass, QueryExtension query)
   {
      return session.findFirst(persistentClass, query);
   }

   public long getCount(Class persistentClass, QueryExtension query, boolean skipDuplicates)
   {
      return session.getCount(persistentClass, query, skipDuplicates);
   }

   public long getCount(Class persistentClass, QueryExtension query, FetchPredicate fetchPredicate, int timeout)
   {
      return session.getCount(persistentClass, query, fetchPredicate, timeout);
   }

   public long getCount(Class persistentClass, QueryExtension query, int timeout)
   {
      return session.getCount(persistentClass, query, timeout);
   }

   public long getCount(Class persistentClass, QueryExtension query)
   {
      return session.getCount(persistentClass, query);
   }

   public long getCount(Class persistentClass)
   {
      return session.getCount(persistentClass);
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize, int skipCount, FetchPredicate fetchPredicate, boolean updatable, int timeout)
   {
      return session.getIterator(persistentClass, query, maxSize, skipCount, fetchPredicate, updatable, timeout);
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize, int skipCount, int timeout)
   {
      return session.getIterator(persistentClass, query, maxSize, skipCount, timeout);
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query, int maxSize, int skipCount)
   {
      return session.getIterator(persistentClass, query, maxSize, skipCount);
   }

   public ResultIterator getIterator(Class persistentClass, QueryExtension query)
   {
      return session.getIterator(persistentClass, query);
   }

   public ResultIterator getIterator(Class persistentClass)
   {
      return session.getIterator(persistentClass);
   }

   public Vector getVector(Class persistentClass, QueryExtension query)
   {
      return session.getVector(persistentClass, query);
   }

   public Vector getVector(Class persistentClass)
   {
      return session.getVector(persistentClass);
   }

   public boolean isSynchronized(Persistent persistent)
   {
      return session.isSynchronized(persistent);
   }

   /**
    * Locking, rollback and save all throw, so nothing can be locked or written through this
    * session.
    */
   public void lock(Class persistentClass, long oid) throws ConcurrencyException
   {
      throw new UnsupportedOperationException();
   }

   public void rollback()
   {
      throw new UnsupportedOperationException();
   }

   public void save()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Flush does nothing, so code that flushes routinely does not fail here.
    */
   public void flush()
   {
      // do nothing
   }

   public boolean isUsingDataClusters()
   {
      return false;
   }

   public void setSynchronized(Persistent persistent)
   {
      session.setSynchronized(persistent);
   }
   
   public ResultSet executeQuery(QueryDescriptor queryDescr)
   {
      return session.executeQuery(queryDescr, 0);
   }

   public View getView()
   {
      return view;
   }

   /**
    * Minimal DataSource that hands out only the wrapped connection; every other method throws
    * UnsupportedOperationException, except getParentLogger, which throws the
    * SQLFeatureNotSupportedException that JDBC specifies for it.
    */
   private static class ConnectionWrapper implements DataSource
   {
      /**
       * Returned unchanged on every getConnection call; the wrapper never opens or closes
       * connections itself.
       */
      Connection connection;

      private ConnectionWrapper(Connection connection)
      {
         this.connection = connection;
      }

      public Connection getConnection() throws SQLException
      {
         return connection;
      }

      /**
       * Only the no-argument getConnection is supported; asking with credentials throws.
       */
      public Connection getConnection(String username, String password) throws SQLException
      {
         throw new UnsupportedOperationException();
      }

      public int getLoginTimeout() throws SQLException
      {
         throw new UnsupportedOperationException();
      }

      public PrintWriter getLogWriter() throws SQLException
      {
         throw new UnsupportedOperationException();
      }

      public void setLoginTimeout(int seconds) throws SQLException
      {
         throw new UnsupportedOperationException();
      }
      public void setLogWriter(PrintWriter printWriter) throws SQLException
      {
         throw new UnsupportedOperationException();
      }

      public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
      {
         throw new java.sql.SQLFeatureNotSupportedException();
      }

      /**
       * unwrap and isWrapperFor throw instead of reporting that nothing is wrapped.
       */
      public <T> T unwrap(Class<T> iface) throws SQLException
      {
         throw new UnsupportedOperationException();
      }

      public boolean isWrapperFor(Class<?> iface) throws SQLException
      {
         throw new UnsupportedOperationException();
      }
   }
}
