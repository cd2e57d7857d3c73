// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A user of a realm, read from table workflowuser, with the participants he holds (tables
 * user_participant and participant).
 */
public class UserBean
{
   private final long oid;
   private final Set<Long> participantOids = new HashSet<Long>();
   private final Set<String> participantIds = new HashSet<String>();

   private UserBean(long oid)
   {
      this.oid = oid;
      List<Object[]> rows = AuditTrail.query("SELECT p.oid, p.id FROM user_participant up"
            + " INNER JOIN participant p ON (p.oid = up.participant) WHERE up.workflowUser = ?", oid);
      for (Object[] row : rows)
      {
         participantOids.add(((Number) row[0]).longValue());
         participantIds.add((String) row[1]);
      }
   }

   public static UserBean findByAccount(String account, IUserRealm realm)
   {
      return new UserBean(AuditTrail.findOid("Unknown user '" + account + "'",
            "SELECT oid FROM workflowuser WHERE account = ? AND realm = ?", account, realm.getOID()));
   }

   public long getOID()
   {
      return oid;
   }

   /**
    * Whether the user holds the participant with this oid.
    */
   public boolean holdsParticipant(long participantOid)
   {
      return participantOids.contains(participantOid);
   }

   /**
    * Whether the user holds a participant with this id, or any participant when the id is null.
    */
   public boolean holdsParticipant(String participantId)
   {
      return participantId == null ? !participantIds.isEmpty() : participantIds.contains(participantId);
   }
}
