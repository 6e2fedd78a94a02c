/*
 * Role-creation data carrying only the RoleParam fields.
 */
package com.tortetro.anysdklib.params;

public class CreateRoleParam extends RoleParam<CreateRoleParam> {
}
