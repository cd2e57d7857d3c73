/*
 * Runs reports under a simulated login set through Parameters and checks that the returned rows
 * follow the user's participants. Worklist counts depend on the user's role, model-wide reports
 * still return rows, a user without a participant gets none, and an unknown account makes the
 * query fail. The report runs use helpers from SecondHalfReportsTest, and logOut clears every
 * setting after each test.
 */
package ag.carnot.reporting.reports;

import static ag.carnot.reporting.reports.SecondHalfReportsTest.JAN_1;
import static ag.carnot.reporting.reports.SecondHalfReportsTest.DEC_31;
import static ag.carnot.reporting.reports.SecondHalfReportsTest.ORG_CELLS;
import static ag.carnot.reporting.reports.SecondHalfReportsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ag.carnot.config.Parameters;
import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.ProcessDatabaseQueryException;
import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;
import ag.carnot.reporting.example.ExampleAuditTrail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Reports run for a logged-in user keep the rows the authorization allows (see the rule of the
 * Authorization2 stand-in).
 */
public class AuthorizationTest
{
   /**
    * The four settings logIn writes plus the Current.* ones. Clearing all of them after each test
    * keeps one login from carrying over into the next.
    */
   private static final String[] SETTINGS = {"user", "Security.Partition", "Security.Realm",
         "Security.Domain", "Current.Partition", "Current.PartitionOid", "Current.Domain",
         "Current.DomainOid", "Current.User"};

   private static void logIn(String account)
   {
      // Sets the account and three security scopes, each "default".
      Parameters.instance().set("user", account);
      Parameters.instance().set("Security.Partition", "default");
      Parameters.instance().set("Security.Realm", "default");
      Parameters.instance().set("Security.Domain", "default");
   }

   @After
   public void logOut()
   {
      for (String setting : SETTINGS)
      {
         Parameters.instance().set(setting, null);
      }
   }

   /**
    * Instance 14 waits in the Manager's worklist: bob (Manager) counts it, alice (Clerk) does
    * not; the rows of completed instances stay for both.
    */
   @Test
   public void userSeesOnlyTheWorklistItemsHeMayPerform() throws Exception
   {
      logIn("bob");
      // Fields are pipe-separated. Compared with alice's row, bob's differs in three places: 1
      // instead of 0, 60 instead of 0, and a last total of 240 instead of 180.
      assertEquals("Manager|Role|null|0|1|3|60|180|240",
            run("OrganizationalWorklist", ORG_CELLS, "Manager", "%", JAN_1, DEC_31).get(0));
      logIn("alice");
      // Alice still gets exactly one row for the Manager participant.
      assertEquals(Arrays.asList("Manager|Role|null|0|0|3|0|180|180"),
            run("OrganizationalWorklist", ORG_CELLS, "Manager", "%", JAN_1, DEC_31));
   }

   /**
    * Reports whose checks name no activity instance (TransitionView asks for the model of each
    * process definition) still show their rows to a user who holds a participant.
    */
   @Test
   public void modelWideReportsShowTheirRowsToAUserWithAParticipant() throws Exception
   {
      logIn("alice");
      // Alice still gets four transition rows and five log-entry rows.
      assertEquals(4, run("Transition", new int[] {1}, "%", "%", "%", JAN_1, "2026-12-31").size());
      assertEquals(5, run("LogEntry", new int[] {0}, "%").size());
   }

   @Test
   public void userWithoutParticipantSeesNoRows() throws Exception
   {
      AuditTrailFixture.url();
      // dave is inserted only into workflowuser of a separate example database, so he holds no
      // participant there.
      String url = ExampleAuditTrail.create("noParticipant");
      try (Connection connection = DriverManager.getConnection(url);
            Statement statement = connection.createStatement())
      {
         statement.execute("INSERT INTO workflowuser (oid, realm, account, firstName, lastName,"
               + " eMail, description, validFrom, validTo) VALUES (4, 1, 'dave', 'Dave', 'Doe',"
               + " 'dave@example.com', 'Visitor', 1735689600000, 0)");
      }
      ProcessDatabaseQueryServiceEJB service = AuditTrailFixture.service(url);
      logIn("dave");
      assertEquals(Collections.emptyList(), run(service, "LogEntry", new int[] {0}, "%"));
   }

   @Test
   public void unknownUserFailsTheReport() throws Exception
   {
      logIn("nobody");
      try
      {
         run("LogEntry", new int[] {0}, "%");
         fail();
      }
      catch (ProcessDatabaseQueryException e)
      {
         // The failure message must name the account.
         assertTrue(e.getMessage(), e.getMessage().contains("Unknown user 'nobody'"));
      }
   }
}
