// Stand-in for the test clusters of Kafka with the metadata service: here, only the MDS stand-in (MdsServer).
package io.confluent.security.test.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.awaitility.Awaitility;

public class RbacClusters {
  private final Config config;
  private MdsServer mds;

  public RbacClusters(Config config) throws Exception {
    this(config, true);
  }

  public RbacClusters(Config config, boolean startMetadataCluster) throws Exception {
    this.config = config;
    if (startMetadataCluster) {
      startMetadataCluster(Duration.ofSeconds(30));
    }
  }

  /** Starts the MDS on a free port of localhost and returns once it answers, failing after timeout. */
  public void startMetadataCluster(Duration timeout) throws Exception {
    mds = new MdsServer(config.metadataBrokerConfig, config.passwords, 0);
    URL url = new URL("http://localhost:" + mds.port() + "/roleNames");
    Awaitility.await().atMost(timeout).ignoreExceptions()
        .until(() -> ((HttpURLConnection) url.openConnection()).getResponseCode() > 0);
  }

  public int mdsPort() {
    return mds.port();
  }

  public void shutdown() {
    if (mds != null) {
      mds.stop();
    }
  }

  /** The metadata broker's settings, and the users that may log in with a password where no LDAP is named. */
  public static class Config {
    public final Map<String, String> metadataBrokerConfig = new HashMap<>();
    public final Map<String, String> passwords = new HashMap<>();

    public void overrideMetadataBrokerConfig(String key, String value) {
      metadataBrokerConfig.put(key, value);
    }
  }
}
