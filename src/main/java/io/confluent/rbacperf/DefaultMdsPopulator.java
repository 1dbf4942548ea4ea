/*
 * Writes RBAC role bindings to the MDS through a Retrofit client and counts how many bindings were
 * accepted. Depending on flattenGroups, a grant goes either to each user of the grantee as a User
 * principal or to the grantee as one Group principal. A cluster grant becomes one cluster-scoped
 * request. A resource bucket grant becomes one request carrying a list of resource patterns:
 * literal, one per resource, or prefixed, one per type. A refused request is raised as an
 * IOException, which ends that grant.
 */
package io.confluent.rbacperf;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.security.authorizer.ResourcePattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.resource.PatternType;

import retrofit2.Response;

public class DefaultMdsPopulator implements MdsPopulator {
  private V1RbacRestApi userAdminClient;
  private boolean flattenGroups;
  private boolean flattenResourceBuckets;
  // World.populateMds adds roles from a parallel stream, so the count is atomic.
  private final AtomicInteger roleBindingCount = new AtomicInteger();

  public DefaultMdsPopulator(
      V1RbacRestApi userAdminClient, boolean flattenGroups, boolean useLiteralResourcePatterns) {
    this.userAdminClient = userAdminClient;
    this.flattenGroups = flattenGroups;
    this.flattenResourceBuckets = useLiteralResourcePatterns;
  }

  public void addRole(
      RoleBindingTemplate.Grantee grantee, World.Role role, RoleBindingTemplate.Grantable grantable)
      throws IOException {
    if (flattenGroups) {
      // One request per user, each counted on its own; a failure partway leaves the earlier users'
      // bindings in place and counted.
      for (String user : grantee.getUsers()) {
        String principal = String.format("User:%s", user);
        addRoleToIndividualPrincipal(principal, role, grantable);
      }
    } else {
      addRoleToIndividualPrincipal("Group:" + grantee.getName(), role, grantable);
    }
  }

  @Override
  public int getRoleBindingCount() {
    return roleBindingCount.get();
  }

  private void addRoleToIndividualPrincipal(
      String principal, World.Role role, RoleBindingTemplate.Grantable grantable)
      throws IOException {
    String roleName = role.toString();
    if (grantable instanceof ClusterPod.Cluster) {
      MdsScope scope = ((ClusterPod.Cluster) grantable).getScope();
      checkSuccessful(this.userAdminClient.addClusterRoleForPrincipal(principal, roleName, scope).execute(),
          principal, roleName);
      this.roleBindingCount.incrementAndGet();
    } else {
      // Anything that is not a Cluster is cast to ResourceBucket, so any other Grantable type
      // throws ClassCastException here.
      ClusterPod.ResourceBucket resourceBucket = (ClusterPod.ResourceBucket) grantable;
      MdsScope scope = resourceBucket.getCluster().getScope();
      List<ResourcePattern> resourcePatterns = new ArrayList<>();
      for (String type : resourceBucket.getResourceTypes()) {
        // Literal mode emits one pattern per resource: 2 types with 10 resources each give 20
        // patterns and add 20 to the count.
        if (flattenResourceBuckets) {
          for (String resource : resourceBucket.getResourcesOfType(type)) {
            resourcePatterns.add(new ResourcePattern(type, resource, PatternType.LITERAL));
          }
        } else {
          // Prefixed mode emits one pattern per type, named after the bucket, so 2 types give 2
          // patterns whatever the resource count.
          resourcePatterns.add(
              new ResourcePattern(type, resourceBucket.getName(), PatternType.PREFIXED));
        }
      }
      // A bucket with no resource types, or in literal mode with no resources, sends no request
      // and counts nothing.
      if (!resourcePatterns.isEmpty()) {
        checkSuccessful(this.userAdminClient
            .addRoleResourcesForPrincipal(
                principal, roleName, new ResourcesRequest(scope, resourcePatterns))
            .execute(), principal, roleName);
        // Each pattern counts as one role binding. The count grows only once the MDS accepts the
        // request, so an IOException, a refusal included, leaves it unchanged.
        this.roleBindingCount.addAndGet(resourcePatterns.size());
      }
    }
  }

  /** A binding the MDS refuses (a non-2xx status) is thrown as an IOException. */
  private static void checkSuccessful(Response<Void> response, String principal, String roleName)
      throws IOException {
    if (!response.isSuccessful()) {
      throw new IOException(String.format("MDS refused %s for %s: HTTP %d %s", roleName, principal,
          response.code(), response.errorBody().string()));
    }
  }
}
