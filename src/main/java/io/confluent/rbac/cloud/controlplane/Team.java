package io.confluent.rbac.cloud.controlplane;

import static io.confluent.rbac.cloud.controlplane.CloudRbacModel.BROKER_USER;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel.Role;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Model Team's structure and users in the team. A team can have only one role, see
 * CloudRbacModel.Role.
 * 
 */
public class Team {
  private final String name;
  private final Role role;
  Team parent;

  /**
   * The scope of this team.
   */
  private final Scope scope;

  /**
   * A sibling scope used to check scope violations.
   */
  private final Scope errorScope;
  private final int depthInOrgTree;
  private final List<Team> children = new ArrayList<>();
  private final UserBucket userBucket;
  
  /**
   * The user bucket is created last because its user names read this team's name and parent
   * through getName.
   */
  Team(String name, Team parent, Scope scope, Scope errorScope, Role role, int noOfUsers) {
    this.name = name;
    if (parent != null) {
      this.parent = parent;
      // Registering with the parent builds the tree walked by getAllUsers and
      // getAllSubtreeScopesWithRole.
      this.parent.children.add(this);
    }
    this.scope = scope;
    this.errorScope = errorScope;
    this.role = role;
    this.depthInOrgTree = parent == null ? 0 : parent.depthInOrgTree + 1;
    this.userBucket = new UserBucket(role, noOfUsers, this);
  }

  @Override
  public String toString() {
    return String.format(
        "Name: %s\n" + "Parent: %s\n" + "Depth/level: %d\n" + "number of children: %d\n" + "user bucket: %s\nscope :%s",
        getName(), parent == null ? "null" : parent.getName(), this.depthInOrgTree,
        this.children.size(), userBucket, scope);
  }

  /**
   * Full path name, e.g. "Root_Dummy-Org00_Dummy-Env01" for an environment team.
   */
  public String getName() {
    if (this.parent == null) {
      return name;
    }
    return String.format("%s_%s", parent.getName(), name);
  }
  
  /**
   * Returns the live list, which each child's constructor appends to.
   */
  List<Team> getChildren() {
    return children;
  }
  
  public List<String> getUsers() {
    return this.userBucket.getUsers();
  }

  /**
   * Return all scopes (or error scopes) of teams in this subtree that have the given role.
   */
  public List<Scope> getAllSubtreeScopesWithRole(Role role, boolean errorScope) {
    // Depth-first, so scopes come back in stack order, not level order.
    List<Scope> scopes = new ArrayList<>();
    List<Team> stack = new ArrayList<>();
    stack.add(this);
    while (!stack.isEmpty()) {
      Team localTeam = stack.remove(stack.size()-1);
      if (localTeam.role == role) {
        if (errorScope) {
          scopes.add(localTeam.errorScope);
        } else {
          scopes.add(localTeam.scope);
        }
      }
      stack.addAll(localTeam.getChildren());
    }
    return scopes;
  }

  UserBucket getUserBucket() {
    return this.userBucket;
  }
  
  public Scope getScope() {
    return this.scope;
  }

  public Role getRole() {
    return role;
  }

  /**
   * The users of a team with one role. User names are derived from the team name and the role,
   * except a single root-level CCloudRoleBindingAdmin, which is the broker user.
   *
   */
  public static class UserBucket {

    private final Role role;
    private final String name;
    private final Team parent;
    private final List<String> users;

    UserBucket(Role role, int numUsers, Team parentTeam) {
      this.role = role;
      this.name = role.toString();
      this.parent = parentTeam;
      // Only a count of exactly one maps to BROKER_USER; two or more get generated names like any
      // other role.
      if (role == Role.CCloudRoleBindingAdmin && numUsers == 1) {
        this.users =
            IntStream.range(0, numUsers).mapToObj(i -> BROKER_USER).collect(Collectors.toList());
      } else {
        String fullName = getName();
        // Example: the first OrganizationAdmin of Org00 is
        // "Root_Dummy-Org00_OrganizationAdmin_user000"; %03d pads the index.
        this.users = IntStream.range(0, numUsers).mapToObj(i -> String.format("%s_user%03d", fullName, i))
            .collect(Collectors.toList());
      }
    }

    public Role getRole() {
      return role;
    }

    public List<String> getUsers() {
      return users;
    }

    public String getName() {
      return String.format("%s_%s", parent.getName(), name);
    }

    @Override
    public String toString() {
      return String.format("%s: %s", getName(), users);
    }
  }
}
