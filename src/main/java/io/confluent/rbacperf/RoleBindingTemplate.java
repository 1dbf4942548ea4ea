package io.confluent.rbacperf;

import java.util.Arrays;
import java.util.List;

// holds role + grantee + grantable, the components required to create a role binding
// initially (just for now), let's assume:
// * grantee is always a user bucket
// * grantable is either a cluster or a resource bucket (only used for regular roles and not for Cluster Admin etc)
public class RoleBindingTemplate {
    private World.Role role;
    private Grantee grantee;
    private Grantable grantable; // this is a cluster or a resourcebucket. We are choosing resourcebucket to grant MOST resource roles rather than all the individual resources in the resourcebucket

    /**
     * Validation runs after the fields are set. An incompatible role throws RuntimeException, so
     * no template ever holds a role its grantable rejects.
     */
    RoleBindingTemplate(Grantee grantee, World.Role role, Grantable grantable) throws Exception {
        this.grantee = grantee;
        this.role = role;
        this.grantable = grantable;
        validateRoleCompatibilityWithGrantable(role, grantable);
    }

    // just a safeguard in case we try to grant random stuff to random things and forget to account for it
    private void validateRoleCompatibilityWithGrantable(World.Role role, Grantable grantable) {
        if (!grantable.getValidRoles().contains(role)) {
            // this should NOT happen
            throw new RuntimeException(String.format("Can't grant role %s on resource %s", role.toString(), grantable.getName()));
        }
    }

    World.Role getRole() {
        return role;
    }

    Grantable getGrantable() {
        return grantable;
    }

    Grantee getGrantee() {
        return grantee;
    }

    @Override
    public String toString() {
        // Anything that is not a Cluster is cast to ResourceBucket, so another Grantable
        // implementation would throw ClassCastException here.
        if (grantable instanceof ClusterPod.Cluster) {
            return String.format("%s == %s == %s", grantee.getName(), role.toString(), grantable.getName());
        } else {
            return String.format("%s == %s == ResourceBucket %s [Cluster %s]", grantee.getName(), role.toString(), grantable.getName(), ((ClusterPod.ResourceBucket) grantable).getCluster().getName());
        }
    }

    // This represents something we can grant a role on:
    // 1. a cluster
    // 2. cluster resources
    interface Grantable {
        String getName();
        List<World.Role> getValidRoles();

        interface ClusterResource extends Grantable {
            /**
             * Interface fields are implicitly public static final. The two role lists are
             * disjoint, so a cluster never takes a developer role and a bucket never takes an
             * admin role. Team iterates these lists to decide which bindings to create.
             */
            List<World.Role> validRoles = Arrays.asList(
                        World.Role.ClusterAdmin,
                        World.Role.UserAdmin,
                        World.Role.SecurityAdmin,
                        World.Role.SystemAdmin,
                        World.Role.Operator
                    );
            default List<World.Role> getValidRoles() {
                return validRoles;
            }
        }

        interface RegularResource extends Grantable {
            List<World.Role> validRoles = Arrays.asList(
                    World.Role.DeveloperRead,
                    World.Role.DeveloperWrite,
                    World.Role.DeveloperManage,
                    World.Role.ResourceOwner
            );
            default List<World.Role> getValidRoles() {
                return validRoles;
            }
            /**
             * Resource names are flattened across all types.
             */
            List<String> getResources();
            List<String> getResourcesOfType(String resourceType);

        }
    }

    interface Grantee {
        String getName();
        List<String> getUsers();
    }
}
