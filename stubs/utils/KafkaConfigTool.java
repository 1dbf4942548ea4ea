// Stand-in for the test config tool: builds the MDS stand-in's config for the on-prem (LDAP) and cloud suites.
package utils;

import io.confluent.security.test.utils.MdsServer;
import io.confluent.security.test.utils.RbacClusters;

import java.util.List;

public class KafkaConfigTool {
  /** Users log in against the LDAP server on ldapPort; the broker user is a super user. */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser) {
    RbacClusters.Config config = new RbacClusters.Config();
    config.overrideMetadataBrokerConfig(MdsServer.LDAP_PORT, String.valueOf(ldapPort));
    config.overrideMetadataBrokerConfig(MdsServer.SUPER_USERS, "User:" + brokerUser);
    return config;
  }

  /** Exactly these users and the broker user may log in, each with its own name as password; the broker user is a super user. */
  public static RbacClusters.Config cloudHashTopic(String brokerUser, List<String> users) {
    RbacClusters.Config config = new RbacClusters.Config();
    users.forEach(user -> config.passwords.put(user, user));
    config.passwords.put(brokerUser, brokerUser);
    config.overrideMetadataBrokerConfig(MdsServer.SUPER_USERS, "User:" + brokerUser);
    return config;
  }

  public static void applyCloudDbConfig(RbacClusters.Config config, PostgresDbTestBed db) {
    config.overrideMetadataBrokerConfig(MdsServer.DB_URL, db.getDbUrl());
    config.overrideMetadataBrokerConfig(MdsServer.DB_USER, db.getDbUser());
    config.overrideMetadataBrokerConfig(MdsServer.DB_PASSWORD, db.getDbPassword());
  }
}
