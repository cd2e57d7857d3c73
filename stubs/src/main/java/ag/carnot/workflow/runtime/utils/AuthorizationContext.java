// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.utils;

/**
 * What a permission is asked for: for an activity instance its performers (0 for none). Each
 * setter replaces all of it. The other values the setters take do not enter the rule of
 * Authorization2.
 */
public class AuthorizationContext
{
   private long performerOid;
   private long userPerformerOid;

   /**
    * The rule of Authorization2 is the same for every service method, so the method named here
    * does not enter it.
    */
   public static AuthorizationContext create(Class service, String methodName, Class[] parameterTypes)
   {
      return new AuthorizationContext();
   }

   public void setModel(long modelOid)
   {
      set(0, 0);
   }

   public void setProcessData(long scopeProcessInstanceOid, long processDefinitionOid, long modelOid)
   {
      set(0, 0);
   }

   public void setData(long processInstanceOid, long modelOid, long dataOid)
   {
      set(0, 0);
   }

   public void setActivityData(long processInstanceOid, long activityOid, long modelOid,
         long performerOid, long userPerformerOid, long departmentOid)
   {
      set(performerOid, userPerformerOid);
   }

   public void setActivityDataWithScopePi(long scopeProcessInstanceOid, long activityOid,
         long modelOid, long performerOid, long userPerformerOid, long departmentOid)
   {
      set(performerOid, userPerformerOid);
   }

   private void set(long performerOid, long userPerformerOid)
   {
      this.performerOid = performerOid;
      this.userPerformerOid = userPerformerOid;
   }

   long getPerformerOid()
   {
      return performerOid;
   }

   long getUserPerformerOid()
   {
      return userPerformerOid;
   }
}
