// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user of a realm, read from table workflowuser, with the participants he holds (tables
 * user_participant and participant).
 */
public class UserBean
{
   private final long oid;
   private final Set<Long> participantOids = new HashSet<Long>();
   /**
    * Model oid to the ids of the participants of that model the user holds.
    */
   private final Map<Long, Set<String>> participantIds = new HashMap<Long, Set<String>>();

   private UserBean(long oid)
   {
      this.oid = oid;
      List<Object[]> rows = AuditTrail.query("SELECT p.oid, p.model, p.id FROM user_participant up"
            + " INNER JOIN participant p ON (p.oid = up.participant) WHERE up.workflowUser = ?", oid);
      for (Object[] row : rows)
      {
         participantOids.add(((Number) row[0]).longValue());
         Long model = ((Number) row[1]).longValue();
         if (!participantIds.containsKey(model))
         {
            participantIds.put(model, new HashSet<String>());
         }
         participantIds.get(model).add((String) row[2]);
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
    * Whether the user holds the participant with this id in the model, or any participant of the
    * model when the id is null.
    */
   public boolean holdsParticipant(long modelOid, String participantId)
   {
      Set<String> ids = participantIds.get(modelOid);
      return ids != null && (participantId == null || ids.contains(participantId));
   }
}
