/*
 * Declares adding one role binding for a grantee on a grantable, plus a binding count.
 */
package io.confluent.rbacperf;

import java.io.IOException;

public interface MdsPopulator {
    void addRole(RoleBindingTemplate.Grantee grantee, World.Role role, RoleBindingTemplate.Grantable grantable) throws IOException;

    int getRoleBindingCount();
}
