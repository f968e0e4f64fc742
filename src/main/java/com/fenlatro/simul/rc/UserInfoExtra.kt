/*
 * Pairs an optional model-package User and Group, not the User defined here.
 */
package com.fenlatro.simul.rc

data class UserInfoExtra(var user: com.fenlatro.simul.model.User?, var group: com.fenlatro.simul.model.Group?) {
}
