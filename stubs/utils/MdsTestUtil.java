// Stand-in for the MDS test utilities: where the MDS stand-in is reached.
package utils;

import io.confluent.security.test.utils.RbacClusters;

public class MdsTestUtil {
  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "localhost";

  public static int lookupActualMdsPort(RbacClusters rbacClusters) {
    return rbacClusters.mdsPort();
  }
}
