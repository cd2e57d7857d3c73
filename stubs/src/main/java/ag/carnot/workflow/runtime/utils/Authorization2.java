// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.utils;

import ag.carnot.config.Parameters;
import ag.carnot.workflow.runtime.beans.UserBean;

/**
 * Decides whether the logged-in user (setting "Current.User") may see what a context describes.
 * The rule:
 * <ul>
 * <li>with no user logged in, everything is allowed;</li>
 * <li>a user who holds a participant with id "Administrator" is allowed everything;</li>
 * <li>otherwise an activity instance with a performer is allowed when the user is its user
 * performer or holds its performer participant; anything else (an activity instance without
 * performer, a model, process or data) when the user holds any participant at all.</li>
 * </ul>
 * Models and departments do not enter the rule.
 */
public class Authorization2
{
   public static boolean hasPermission(AuthorizationContext context)
   {
      UserBean user = (UserBean) Parameters.instance().get("Current.User");
      if (user == null || user.holdsParticipant("Administrator"))
      {
         return true;
      }
      if (context.getPerformerOid() != 0 || context.getUserPerformerOid() != 0)
      {
         return user.getOID() == context.getUserPerformerOid()
               || user.holdsParticipant(context.getPerformerOid());
      }
      return user.holdsParticipant(null);
   }
}
