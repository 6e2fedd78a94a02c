/*
 * Typed builder over ParameterMap for role and server fields, each stored under its own string
 * key. The self-referential type T lets every setter return the concrete subclass, so calls can be
 * chained. Each getter reads back the value stored under the same key as its setter.
 */
package com.tortetro.anysdklib.params;

/**
 * For example, a subclass declared as X extends RoleParam<X> gets X back from
 * roleName(...).serverId(...), so X's own methods stay reachable in the chain.
 */
class RoleParam<T extends RoleParam> extends ParameterMap<T> {
    private static final String ROLE_NAME = "ROLE_NAME";
    private static final String ROLE_ID = "ROLE_ID";
    private static final String SERVER_ID = "SERVER_ID";
    private static final String SERVER_NAME = "SERVER_NAME";
    private static final String EXTRA = "EXTRA";

    /**
     * This unchecked cast matches the real type only when the subclass passes itself as T.
     */
    public T roleName(String roleName) {
        param(ROLE_NAME, roleName);
        return (T) this;
    }

    public String roleName() {
        return param(ROLE_NAME);
    }

    public T roleId(String roleId) {
        param(ROLE_ID, roleId);
        return (T) this;
    }

    public String roleId() {
        return param(ROLE_ID);
    }

    public T serverId(String serverId) {
        param(SERVER_ID, serverId);
        return (T) this;
    }

    public String serverId() {
        return param(SERVER_ID);
    }

    public T serverName(String serverName) {
        param(SERVER_NAME, serverName);
        return (T) this;
    }

    public String serverName() {
        return param(SERVER_NAME);
    }

    public T extra(String extra) {
        param(EXTRA, extra);
        return (T) this;
    }

    public String extra() {
        return param(EXTRA);
    }
}
