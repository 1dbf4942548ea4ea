// Stand-in for the MDS's V1 RBAC REST API, as a Retrofit interface served by the MDS stand-in (MdsServer).
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface V1RbacRestApi {
  @POST("principals/roles")
  Call<Void> addClusterRoleForPrincipal(@Query("principal") String principal, @Query("role") String role,
      @Body MdsScope scope);

  @POST("principals/roles/resources")
  Call<Void> addRoleResourcesForPrincipal(@Query("principal") String principal, @Query("role") String role,
      @Body ResourcesRequest request);

  @GET("roleNames")
  Call<List<String>> getRoleNames();

  @POST("lookup/users-groups")
  Call<List<String>> getUserGroupList(@Body MdsScope scope, @Query("type") String type);

  @POST("lookup/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Query("principal") String principal, @Body MdsScope scope);

  @POST("lookup/visibility")
  Call<List<List<String>>> getVisibilityForPrincipal(@Query("principal") String principal,
      @Body List<VisibilityRequest> requests);

  @POST("lookup/principals")
  Call<List<String>> getPrincipalsWithRole(@Query("role") String role, @Body MdsScope scope);

  @POST("lookup/principals/resource")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Query("role") String role,
      @Query("resourceType") String resourceType, @Query("resourceName") String resourceName, @Body MdsScope scope);

  @POST("lookup/resources")
  Call<Map<String, List<ResourcePattern>>> getResourcesForPrincipal(@Query("principal") String principal,
      @Body MdsScope scope);

  @POST("lookup/guidelines")
  Call<List<ResourcePattern>> getGuidelines(@Query("resourceType") String resourceType,
      @Query("principal") String principal, @Query("operation") String operation, @Body MdsScope scope);

  @GET("lookup/rolebindings/clusters")
  Call<List<List<Map<String, Object>>>> rolebindingsForKnownClusters(@Query("principal") String principal,
      @Query("clusterType") ClusterType clusterType);

  @POST("lookup/rolebindings")
  Call<List<Map<String, Object>>> rolebindingsForPrincipalInScope(@Query("principal") String principal,
      @Body MdsScope scope);

  @GET("lookup/managed/clusters")
  Call<List<Scope>> getManagedClustersForPrincipal(@Query("principal") KafkaPrincipal principal,
      @Query("clusterType") ClusterType clusterType);

  @POST("lookup/managed/resources")
  Call<List<ResourcePattern>> getManagedResourcesForPrincipal(@Query("principal") KafkaPrincipal principal,
      @Query("resourceType") String resourceType, @Body MdsScope scope);
}
