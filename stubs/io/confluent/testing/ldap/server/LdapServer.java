// Stand-in for the LDAP test server: UnboundID's in-memory directory under dc=example,dc=com.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;

import java.net.InetAddress;

public class LdapServer {
  private final InMemoryDirectoryServer server;

  private LdapServer(InMemoryDirectoryServer server) {
    this.server = server;
  }

  /** A directory holding only dc=example,dc=com and its empty users and groups branches, on a free port; not started. */
  public static LdapServer defaultServerNoUsers() throws LDAPException, LDIFException {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ExampleComLdapCrud.BASE_DN);
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
    config.setSchema(null);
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
