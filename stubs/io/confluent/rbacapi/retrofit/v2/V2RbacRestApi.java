// Stand-in for the MDS's V2 RBAC REST API, as a Retrofit interface served by the MDS stand-in (MdsServer).
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface V2RbacRestApi {
  /** One answer per action, in order: ALLOWED or DENIED. */
  @POST("authorize")
  Call<List<String>> authorize(@Body AuthorizeRequest request);

  @GET("roleNames")
  Call<List<String>> getRoleNames();

  @POST("principals/roles")
  Call<Void> addClusterRoleForPrincipal(@Query("principal") String principal, @Query("role") String role,
      @Body MdsScope scope);

  @POST("lookup/principals")
  Call<List<String>> getPrincipalsWithRole(@Query("role") String role, @Body MdsScope scope);
}
