// Stand-in for the LDAP test server: UnboundID's in-memory directory under dc=example,dc=com.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFException;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;

import java.net.InetAddress;

public class LdapServer {
  /** The port that the on-prem suites name in the MDS config. */
  public static final int DEFAULT_PORT = 8389;

  private final InMemoryDirectoryServer server;

  private LdapServer(InMemoryDirectoryServer server) {
    this.server = server;
  }

  /** A directory holding only dc=example,dc=com and its empty users and groups branches; not started. */
  public static LdapServer defaultServerNoUsers() throws LDAPException, LDIFException {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ExampleComLdapCrud.BASE_DN);
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), DEFAULT_PORT, null));
    // The standard schema, with a group class whose members are optional, so that a group may be
    // created before its users are added; group members are indexed for the MDS's lookups.
    config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("cn=schema",
        new Attribute("objectClasses", "( 1.3.6.1.4.1.32473.1.1 NAME '" + ExampleComLdapCrud.GROUP_CLASS
            + "' SUP top STRUCTURAL MUST cn MAY member )")))));
    config.setEqualityIndexAttributes("member");
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: " + ExampleComLdapCrud.BASE_DN, "objectClass: domain", "dc: example");
    server.add("dn: " + ExampleComLdapCrud.USERS_DN, "objectClass: organizationalUnit", "ou: users");
    server.add("dn: " + ExampleComLdapCrud.GROUPS_DN, "objectClass: organizationalUnit", "ou: groups");
    return new LdapServer(server);
  }

  public LdapServer start() throws LDAPException {
    server.startListening();
    return this;
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }
}
