/*
 * Indexes role binding templates three ways: a list in insertion order, a map from grantable to
 * role to grantees, and a map from grantee to role to grantables. addToMappings updates all three
 * while holding the object lock.
 */
package io.confluent.rbacperf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RoleBindingStore {
    // map role bindings to users makes it easy to query
    private List<RoleBindingTemplate> allRoleBindingTemplates = new ArrayList<>();
    private Map<RoleBindingTemplate.Grantable, Map<World.Role, List<RoleBindingTemplate.Grantee>>> rolesOnGrantable = new HashMap<>();
    private Map<RoleBindingTemplate.Grantee, Map<World.Role, List<RoleBindingTemplate.Grantable>>> rolesForGrantee = new HashMap<>();

    /**
     * Adding the same template twice records it twice in every index, because nothing
     * deduplicates. Map keys use equals and hashCode, which the shown cluster, bucket and user
     * bucket classes don't override, so a lookup matches only the same object.
     */
    synchronized void addToMappings(RoleBindingTemplate roleBindingTemplate) {
        World.Role role = roleBindingTemplate.getRole();
        RoleBindingTemplate.Grantable resource = roleBindingTemplate.getGrantable();

        allRoleBindingTemplates.add(roleBindingTemplate);

        rolesOnGrantable.computeIfAbsent(resource, k -> new HashMap<>());
        rolesOnGrantable.get(resource).computeIfAbsent(role, k -> new ArrayList<>());
        RoleBindingTemplate.Grantee principal = roleBindingTemplate.getGrantee();
        rolesOnGrantable.get(resource).get(role).add(principal);

        rolesForGrantee.computeIfAbsent(principal, k -> new HashMap<>());
        rolesForGrantee.get(principal).computeIfAbsent(role, k -> new ArrayList<>());
        rolesForGrantee.get(principal).get(role).add(resource);
    }

    /**
     * Returns null, not an empty map, for a grantee with no recorded bindings.
     */
    Map<World.Role, List<RoleBindingTemplate.Grantable>> getRoleBindingsForPrincipal(RoleBindingTemplate.Grantee grantee) {
        return rolesForGrantee.get(grantee);
    }

    Map<World.Role, List<RoleBindingTemplate.Grantee>> getRoleBindingsOnResource(RoleBindingTemplate.Grantable grantable) {
        return rolesOnGrantable.get(grantable);
    }

    @Override
    public String toString() {
        return allRoleBindingTemplates.stream().map(RoleBindingTemplate::toString)
                .collect(Collectors.joining("\n"));
    }

    List<RoleBindingTemplate> getAllRoleBindingTemplates() {
        return allRoleBindingTemplates;
    }
}
