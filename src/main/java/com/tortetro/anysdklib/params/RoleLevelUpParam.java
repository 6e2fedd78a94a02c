/*
 * Level-up data with only the role fields from RoleParam.
 */
package com.tortetro.anysdklib.params;

public class RoleLevelUpParam extends RoleParam<RoleLevelUpParam> {
}
