// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans;

/**
 * A user realm of a partition, read from table wfuser_realm.
 */
public class UserRealmBean implements IUserRealm
{
   private final long oid;

   private UserRealmBean(long oid)
   {
      this.oid = oid;
   }

   public static IUserRealm findById(String id, short partitionOid)
   {
      return new UserRealmBean(AuditTrail.findOid("Unknown realm '" + id + "'",
            "SELECT oid FROM wfuser_realm WHERE id = ? AND partition = ?", id, partitionOid));
   }

   public long getOID()
   {
      return oid;
   }
}
