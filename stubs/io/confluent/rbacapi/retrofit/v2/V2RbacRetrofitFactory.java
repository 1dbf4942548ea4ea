// Stand-in for the MDS client factory: a Retrofit client of the MDS at host:port, logging in with
// HTTP basic auth or with a bearer token.
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

import okhttp3.Credentials;

public class V2RbacRetrofitFactory {
  public static V2RbacRestApi build(String host, int port, String user, String password) {
    return V1RbacRetrofitFactory.create(host, port, Credentials.basic(user, password), V2RbacRestApi.class);
  }

  public static V2RbacRestApi buildWithToken(String host, int port, String bearerToken) {
    return V1RbacRetrofitFactory.create(host, port, "Bearer " + bearerToken, V2RbacRestApi.class);
  }
}
