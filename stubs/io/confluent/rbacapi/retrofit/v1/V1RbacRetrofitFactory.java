// Stand-in for the MDS client factory: a Retrofit client of the MDS at host:port that logs in with HTTP basic auth.
package io.confluent.rbacapi.retrofit.v1;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class V1RbacRetrofitFactory {
  public static V1RbacRestApi build(String host, int port, String user, String password) {
    return create(host, port, Credentials.basic(user, password), V1RbacRestApi.class);
  }

  /** A client of the given API that sends the given Authorization header with every call. */
  public static <T> T create(String host, int port, String authorization, Class<T> api) {
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("Authorization", authorization).build()))
        .build();
    return new Retrofit.Builder()
        .baseUrl("http://" + host + ":" + port + "/")
        .client(client)
        .addConverterFactory(JacksonConverterFactory.create())
        .build()
        .create(api);
  }
}
