package app.storage

import com.fenlatro.simul.model.User

/**
 * The signed-in user as a session: the same stored user as LoginAccountPrefs.getUser/setUser.
 */
object UserManager {

    @JvmStatic
    fun getCurrentUser(): User? = LoginAccountPrefs.getUser()

    @JvmStatic
    fun getUser(): User? = LoginAccountPrefs.getUser()

    @JvmStatic
    fun currentUser(): User? = LoginAccountPrefs.getUser()

    @JvmStatic
    fun saveUser(user: User?) = LoginAccountPrefs.setUser(user)

    /** A value kept with the signed-in account, e.g. "current_login", the signed-in user's id. */
    @JvmStatic
    fun getString(key: String): String = LoginAccountPrefs.getString(key)
}
