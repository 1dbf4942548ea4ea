/*
 * Runs the on-prem RbacPerfBitRotTest suite under TestNG, with one shared instance set up once
 * before the tests and torn down after them. One test compares the bindings the MDS holds with the
 * populator's count. Another reruns twelve perf tests under PrintedRows.of and requires rows with
 * no failed calls. A third starts a separate LDAP-backed MDS to check that it rejects a wrong
 * password.
 */
package io.confluent.rbacperf;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacperf.smoke.RbacPerfBitRotTest;
import io.confluent.rbacperf.utils.PrintedRows;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

public class OnPremSuiteTest {
  /**
   * All test methods share this one instance, so they see the same world, clusters and populator.
   */
  private final RbacPerfBitRotTest suite = new RbacPerfBitRotTest();

  @BeforeClass
  public void setUpSuite() throws Exception {
    suite.setup();
  }

  @AfterClass
  public void tearDownSuite() {
    suite.tearDown();
  }

  @Test
  public void setupStoresTheBindingsThePopulatorCounted() throws Exception {
    // Passing false queries each user bucket's group principal, so this comparison holds only
    // while the suite binds roles to groups.
    assertEquals(DefaultMdsPopulatorModesTest.heldBindings(suite, false), suite.mdsPopulator.getRoleBindingCount());
  }

  @Test
  public void everyPerfTestAnswersEveryCall() throws Exception {
    List<PrintedRows.Row> rows = PrintedRows.of(() -> {
      suite.testBasicWorldConstruction();
      suite.testGetUserGroupList();
      suite.testGetRoleNamesForPrincipal();
      suite.testVisibilityForPrincipal();
      suite.testGetPrincipalWithRole();
      suite.testGetPrincipalsWithRoleOnResource();
      suite.testGetResourcesForPrincipal();
      suite.testGetGuidelines();
      suite.testRolebindingsForKnownClusters();
      suite.testRolebindingsForFullyQualifiedCluster();
      suite.testGetManagedClustersForPrincipal();
      suite.testGetManagedResourcesForPrincipal();
    });
    // An empty result would let the loop below pass without checking anything, so at least one row
    // is required.
    assertFalse(rows.isEmpty());
    for (PrintedRows.Row row : rows) {
      assertEquals(row.failed(), 0, row.toString());
    }
  }

  @Test
  public void wrongLdapPasswordIsRefused() throws Exception {
    // A second MDS on an LDAP server of its own, where the broker user "kafka" exists.
    LdapServer ldap = LdapServer.defaultServerNoUsers().start();
    // The broker user is created before the clusters whose configuration names it.
    new ExampleComLdapCrud(ldap.actualPort()).createUser("kafka");
    RbacClusters clusters = new RbacClusters(KafkaConfigTool.justLDAPv1(ldap.actualPort(), "kafka"));
    try {
      int port = MdsTestUtil.lookupActualMdsPort(clusters);
      // The wrong password gets 401 and the right one gets 200, which shows that the refusal comes
      // from the password check.
      assertEquals(V1RbacRetrofitFactory.build("localhost", port, "kafka", "wrong").getRoleNames().execute().code(),
          401);
      assertEquals(V1RbacRetrofitFactory.build("localhost", port, "kafka", "kafka").getRoleNames().execute().code(),
          200);
    } finally {
      // The MDS is shut down before the LDAP server that its configuration points at.
      clusters.shutdown();
      ldap.stop();
    }
  }
}
