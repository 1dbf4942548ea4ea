// Stand-in for the metadata service (MDS): an HTTP server on localhost that keeps the role bindings it is
// sent (in memory, or in PostgreSQL with the CC_CONTROL_PLANE_MDS_DB access rule provider) and answers
// every call of the V1 and V2 RBAC APIs from them and from the request. Users log in against the LDAP
// server or the password list of its config, or with the admin bearer token.
package io.confluent.security.test.utils;

import static io.confluent.testing.ldap.client.ExampleComLdapCrud.GROUPS_DN;
import static io.confluent.testing.ldap.client.ExampleComLdapCrud.USERS_DN;
import static io.confluent.testing.ldap.client.ExampleComLdapCrud.userDn;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.BindingStore.Binding;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MdsServer {
  public static final String SUPER_USERS = "super.users";
  public static final String LDAP_PORT = "ldap.port";
  public static final String ADMIN_TOKEN = "admin.token";
  public static final String ACCESS_RULE_PROVIDERS = "confluent.authorizer.access.rule.providers";
  public static final String DB_URL = "confluent.metadata.server.db.url";
  public static final String DB_USER = "confluent.metadata.server.db.user";
  public static final String DB_PASSWORD = "confluent.metadata.server.db.password";
  /** The principal that the admin bearer token logs in as. */
  static final String ADMIN = "User:admin";

  private static final Set<String> EVERY_OPERATION = Set.of();
  /** The roles this MDS knows, each with the operations it allows. */
  private static final Map<String, Set<String>> ROLES = Map.ofEntries(
      Map.entry("DeveloperRead", Set.of("Read", "Describe")),
      Map.entry("DeveloperWrite", Set.of("Write", "Describe")),
      Map.entry("DeveloperManage", Set.of("Create", "Delete", "Alter", "Describe", "AlterConfigs", "DescribeConfigs")),
      Map.entry("ResourceOwner", EVERY_OPERATION),
      Map.entry("SystemAdmin", EVERY_OPERATION),
      Map.entry("ClusterAdmin", EVERY_OPERATION),
      Map.entry("UserAdmin", EVERY_OPERATION),
      Map.entry("Operator", EVERY_OPERATION),
      Map.entry("SecurityAdmin", EVERY_OPERATION),
      Map.entry("CCloudRoleBindingAdmin", EVERY_OPERATION),
      Map.entry("OrganizationAdmin", EVERY_OPERATION),
      Map.entry("EnvironmentAdmin", EVERY_OPERATION),
      Map.entry("CloudClusterAdmin", EVERY_OPERATION));

  static {
    // Answers go out at once, not held back until the client acknowledges the headers.
    System.setProperty("sun.net.httpserver.nodelay", "true");
  }

  private interface Route {
    Object answer(Map<String, String> query, byte[] body) throws Exception;
  }

  private final ObjectMapper json = new ObjectMapper();
  private final Map<String, Route> routes = new HashMap<>();
  private final Map<String, String> settings;
  private final Map<String, String> passwords;
  private final Set<String> superUsers;
  private final LDAPConnectionPool ldap;
  private final BindingStore store;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final HttpServer http;

  /** Starts the MDS on the given port of localhost (0: a free one). */
  MdsServer(Map<String, String> settings, Map<String, String> passwords, int port) throws Exception {
    this.settings = settings;
    this.passwords = passwords;
    this.superUsers = Set.of(settings.getOrDefault(SUPER_USERS, "").split(","));
    this.ldap = settings.containsKey(LDAP_PORT)
        ? new LDAPConnectionPool(new LDAPConnection("localhost", Integer.parseInt(settings.get(LDAP_PORT))), 4)
        : null;
    this.store = settings.getOrDefault(ACCESS_RULE_PROVIDERS, "").contains("CC_CONTROL_PLANE_MDS_DB")
        ? new DbBindingStore(settings.get(DB_URL), settings.get(DB_USER), settings.get(DB_PASSWORD))
        : new BindingStore.InMemory();
    addRoutes();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(executor);
    // Routes are chosen by path alone and the HTTP method is never checked, so a DELETE is
    // answered like a POST or GET. Unlike the real MDS, no route removes a role binding, and paths
    // carry principal and role as query parameters rather than path segments.
    http.createContext("/", this::handle);
    http.start();
  }

  /** Runs the MDS on its own: {@code <admin_token> [port]}, port 8090 by default, until it is stopped. */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: MdsServer <admin_token> [port]");
      System.exit(1);
    }
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
    new MdsServer(Map.of(ADMIN_TOKEN, args[0], SUPER_USERS, ADMIN), Map.of(), port);
    System.out.println("MDS stand-in listening on localhost:" + port);
  }

  int port() {
    return http.getAddress().getPort();
  }

  void stop() {
    http.stop(0);
    executor.shutdownNow();
    if (ldap != null) {
      ldap.close();
    }
  }

  private void addRoutes() {
    routes.put("/roleNames", (q, body) -> new TreeSet<>(ROLES.keySet()));
    // Any logged-in principal may add role bindings here. The real MDS first checks that the
    // caller holds a role, such as UserAdmin or SecurityAdmin, that lets it manage bindings at
    // that scope.
    routes.put("/principals/roles", (q, body) -> add(q, scope(body), null));
    routes.put("/principals/roles/resources", (q, body) -> {
      ResourcesRequest request = json.readValue(body, ResourcesRequest.class);
      return add(q, request.scope().scope(), request.resourcePatterns());
    });
    routes.put("/lookup/users-groups", (q, body) -> usersAndGroups(q.get("type")));
    // The lookup routes answer for whatever principal the query names, whoever is logged in. The
    // real MDS limits what a caller may see of other principals' bindings.
    routes.put("/lookup/roleNames", (q, body) -> bindingsOf(q.get("principal"), atScope(scope(body)))
        .map(Binding::role).collect(Collectors.toCollection(TreeSet::new)));
    routes.put("/lookup/visibility", (q, body) -> visibility(q.get("principal"),
        json.readValue(body, new TypeReference<List<VisibilityRequest>>() { })));
    routes.put("/lookup/principals", (q, body) -> principals(q.get("role"), atScope(scope(body))));
    routes.put("/lookup/principals/resource", (q, body) -> principals(q.get("role"), atScope(scope(body))
        .and(b -> b.pattern() != null && b.pattern().matches(q.get("resourceType"), q.get("resourceName")))));
    routes.put("/lookup/resources", (q, body) -> {
      Map<String, List<ResourcePattern>> patternsByRole = new LinkedHashMap<>();
      bindingsOf(q.get("principal"), atScope(scope(body))).forEach(b -> {
        List<ResourcePattern> patterns = patternsByRole.computeIfAbsent(b.role(), role -> new ArrayList<>());
        if (b.pattern() != null) {
          patterns.add(b.pattern());
        }
      });
      return patternsByRole;
    });
    routes.put("/lookup/guidelines", (q, body) -> patterns(q.get("principal"), q.get("resourceType"),
        atScope(scope(body)).and(b -> allows(b.role(), q.get("operation")))));
    routes.put("/lookup/rolebindings/clusters", (q, body) -> bindingsOf(q.get("principal"),
        holdsCluster(ClusterType.valueOf(q.get("clusterType"))))
        .collect(Collectors.groupingBy(Binding::scope, LinkedHashMap::new, Collectors.toList())).values());
    routes.put("/lookup/rolebindings", (q, body) -> bindingsOf(q.get("principal"), atScope(scope(body)))
        .collect(Collectors.toList()));
    routes.put("/lookup/managed/clusters", (q, body) -> bindingsOf(q.get("principal"),
        holdsCluster(ClusterType.valueOf(q.get("clusterType"))).and(b -> b.pattern() == null))
        .map(Binding::scope).distinct().collect(Collectors.toList()));
    routes.put("/lookup/managed/resources", (q, body) -> patterns(q.get("principal"), q.get("resourceType"),
        atScope(scope(body))));
    routes.put("/authorize", (q, body) -> authorize(json.readValue(body, AuthorizeRequest.class)));
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] answer;
    try {
      Route route = routes.get(exchange.getRequestURI().getPath());
      if (authenticate(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
        status = 401;
        answer = json.writeValueAsBytes("Unauthorized");
      } else if (route == null) {
        status = 404;
        answer = json.writeValueAsBytes("Not found");
      } else {
        answer = json.writeValueAsBytes(
            route.answer(query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes()));
      }
    } catch (IllegalArgumentException | IOException e) {
      status = 400;
      answer = json.writeValueAsBytes(String.valueOf(e.getMessage()));
    } catch (Exception e) {
      status = 500;
      answer = json.writeValueAsBytes(String.valueOf(e));
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  /** The principal that an Authorization header logs in as, or null when it does not log in. */
  private String authenticate(String authorization) {
    if (authorization == null) {
      return null;
    }
    if (authorization.startsWith("Bearer ")) {
      return authorization.substring(7).equals(settings.get(ADMIN_TOKEN)) ? ADMIN : null;
    }
    String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
        StandardCharsets.UTF_8).split(":", 2);
    if (!passwords.isEmpty()) {
      return credentials[1].equals(passwords.get(credentials[0])) ? "User:" + credentials[0] : null;
    }
    if (ldap == null) {
      return null;
    }
    try {
      ldap.bindAndRevertAuthentication(userDn(credentials[0]), credentials[1]);
      return "User:" + credentials[0];
    } catch (LDAPException e) {
      return null;
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
          URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
    }
    return query;
  }

  private Scope scope(byte[] body) throws IOException {
    return json.readValue(body, MdsScope.class).scope();
  }

  private Object add(Map<String, String> q, Scope scope, List<ResourcePattern> patterns) throws Exception {
    String role = q.get("role");
    if (!ROLES.containsKey(role)) {
      throw new IllegalArgumentException("Unknown role " + role);
    }
    for (ResourcePattern pattern : patterns == null ? Collections.<ResourcePattern>singletonList(null) : patterns) {
      store.add(new Binding(q.get("principal"), role, scope, pattern));
    }
    return null;
  }

  private static boolean allows(String role, String operation) {
    Set<String> operations = ROLES.get(role);
    return operations.isEmpty() || operations.contains(operation);
  }

  private static Predicate<Binding> atScope(Scope scope) {
    return b -> b.scope().equals(scope);
  }

  private static Predicate<Binding> holdsCluster(ClusterType clusterType) {
    return b -> clusterType == ClusterType.NOT_SPECIFIED || b.scope().clusters().containsKey(clusterType.value());
  }

  /** The bindings that apply to a principal: its own and, for a user, those of its LDAP groups. */
  private Stream<Binding> bindingsOf(String principal, Predicate<Binding> filter) throws Exception {
    List<String> principals = new ArrayList<>(List.of(principal));
    if (ldap != null && principal.startsWith("User:")) {
      SearchResultEntry user = ldap.getEntry(userDn(principal.substring("User:".length())), "memberOf");
      String[] groups = user == null ? null : user.getAttributeValues("memberOf");
      for (String group : groups == null ? new String[0] : groups) {
        principals.add("Group:" + new DN(group).getRDN().getAttributeValues()[0]);
      }
    }
    return store.byPrincipals(principals).stream().filter(filter);
  }

  private List<ResourcePattern> patterns(String principal, String resourceType, Predicate<Binding> filter)
      throws Exception {
    return bindingsOf(principal, filter.and(b -> b.pattern() != null && b.pattern().resourceType().equals(resourceType)))
        .map(Binding::pattern).distinct().collect(Collectors.toList());
  }

  private List<String> principals(String role, Predicate<Binding> filter) throws Exception {
    return store.byRole(role).stream().filter(filter).map(Binding::principal).distinct().collect(Collectors.toList());
  }

  private List<String> usersAndGroups(String type) throws LDAPException {
    List<String> principals = new ArrayList<>();
    if (type == null || type.equals("user")) {
      ldap.search(USERS_DN, SearchScope.ONE, "(uid=*)", "uid").getSearchEntries()
          .forEach(user -> principals.add("User:" + user.getAttributeValue("uid")));
    }
    if (type == null || type.equals("group")) {
      ldap.search(GROUPS_DN, SearchScope.ONE, "(cn=*)", "cn").getSearchEntries()
          .forEach(group -> principals.add("Group:" + group.getAttributeValue("cn")));
    }
    return principals;
  }

  /** For each request, the cluster ids in it on which the principal holds any binding. */
  private List<List<String>> visibility(String principal, List<VisibilityRequest> requests) throws Exception {
    List<Binding> bindings = bindingsOf(principal, b -> true).collect(Collectors.toList());
    List<List<String>> visible = new ArrayList<>();
    for (VisibilityRequest request : requests) {
      Map<String, ClusterType> ids = new LinkedHashMap<>();
      ids.put(request.kafkaId(), ClusterType.KAFKA_CLUSTER);
      addIds(ids, request.connectIds(), ClusterType.CONNECT_CLUSTER);
      addIds(ids, request.srIds(), ClusterType.SCHEMA_REGISTRY_CLUSTER);
      addIds(ids, request.ksqlIds(), ClusterType.KSQL_CLUSTER);
      visible.add(ids.entrySet().stream()
          .filter(id -> id.getKey() != null && bindings.stream()
              .anyMatch(b -> id.getKey().equals(b.scope().clusters().get(id.getValue().value()))))
          .map(Map.Entry::getKey).collect(Collectors.toList()));
    }
    return visible;
  }

  private static void addIds(Map<String, ClusterType> ids, List<String> clusterIds, ClusterType clusterType) {
    if (clusterIds != null) {
      clusterIds.forEach(id -> ids.put(id, clusterType));
    }
  }

  /** ALLOWED where the principal is a super user or holds, at the action's scope or above it, a role allowing the operation. */
  private List<String> authorize(AuthorizeRequest request) throws Exception {
    if (superUsers.contains(request.principal())) {
      return Collections.nCopies(request.actions().size(), "ALLOWED");
    }
    List<Binding> bindings = bindingsOf(request.principal(), b -> true).collect(Collectors.toList());
    List<String> answers = new ArrayList<>();
    for (Action action : request.actions()) {
      boolean allowed = bindings.stream().anyMatch(b ->
          action.scope().extendsScope(b.scope()) && allows(b.role(), action.operation().name())
              && (b.pattern() == null || b.pattern().matches(action.resourceType().name(), action.resourceName())));
      answers.add(allowed ? "ALLOWED" : "DENIED");
    }
    return answers;
  }
}
