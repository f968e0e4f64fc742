/*
 * Keeps login-account data in a private SharedPreferences file named login_account, which is
 * opened lazily through the app context on first use. Typed writes go through put, and reads go
 * through getValue, which picks the getter by the runtime type of the default, so a key must be
 * read with a default of the same type it was written with. Lists of User and the single stored
 * user are turned into JSON strings with fastjson and parsed back, and a blank string means
 * nothing is stored. Every write ends in apply, so it is committed asynchronously.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.util.log.Logger2
import com.alibaba.fastjson.JSON
import com.qiniu.android.utils.StringUtils
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.User

object LoginAccountPrefs {
    /**
     * Created on first access through SimulApp's context, so that context must exist before any
     * method here runs.
     */
    val preferences: SharedPreferences by lazy {
        SimulApp.getAppContext().getSharedPreferences("login_account", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun <T : Any> put(key: String, value: T) {
        // The runtime type of value picks the editor setter; a Double has no setter of its own, so
        // 1.5 is stored as the Long from doubleToRawLongBits and only getDouble turns it back into
        // 1.5.
        preferences.edit().run {
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Double -> putLong(key, java.lang.Double.doubleToRawLongBits(value))
                is Boolean -> putBoolean(key, value)
                is String -> putString(key, value)
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
        }.apply()
    }

    @JvmStatic
    fun remove(vararg keys: String) {
        Logger2.log("清除了$keys")
        // A call with no keys, remove(), wipes every entry in login_account; remove("a", "b")
        // removes just those two, each in its own apply.
        if (keys.isNotEmpty()) {
            for (key in keys) {
                preferences.edit().remove(key).apply()
            }
        } else {
            preferences.edit().clear().apply()
        }
    }

    @JvmStatic
    fun getBoolean(key: String, default: Boolean = false): Boolean {
        // The Boolean branch of getValue always yields a primitive, so !! only unwraps the
        // nullable return type.
        return getValue(key, default)!!
    }

    @JvmStatic
    fun getDouble(key: String, default: Double): Double {
        return java.lang.Double.longBitsToDouble(
            preferences.getLong(
                key,
                java.lang.Double.doubleToLongBits(default)
            )
        )
    }

    @JvmStatic
    fun getString(key: String, default: String = ""): String {
        return getValue(key, default)!!
    }

    @JvmStatic
    fun putUsers(key: String, users: List<User>) {
        put(key, JSON.toJSONString(users))
    }

    @JvmStatic
    fun getUsers(key: String): MutableList<User> {
        val objectList = getString(key, "")
        return if (StringUtils.isBlank(objectList)) {
            mutableListOf()
        } else {
            JSON.parseArray(objectList, User::class.java) as MutableList<User>
        }
    }

    /**
     * The same stored user as getUser/setUser, for callers that read or assign it as a property.
     */
    var user: User?
        @JvmName("user") get() = getUser()
        @JvmName("user") set(value) = setUser(value)

    /**
     * A null user deletes user_info outright, so getUser then reads the blank default and returns
     * null.
     */
    fun setUser(user: User?) {
        if (user == null) {
            remove("user_info")
        } else {
            put("user_info", JSON.toJSONString(user))
        }
    }

    @JvmStatic
    fun getUser(): User? {
        val userInfo = getString("user_info", "")
        return if (userInfo.isBlank()) {
            null
        } else {
            JSON.parseObject(userInfo, User::class.java)
        }
    }

    /**
     * SP中获取数据
     *
     * @param key 键
     */
    fun <T> getValue(key: String, defaultValue: T): T? {
        val sp = preferences
        // SharedPreferences throws ClassCastException when a key written as Int is read with a
        // Long default, because the default's type picks the getter.
        return when (defaultValue) {
            is Int -> sp.getInt(key, defaultValue) as T
            is Long -> sp.getLong(key, defaultValue) as T
            is Float -> sp.getFloat(key, defaultValue) as T
            is Double -> getDouble(key, defaultValue) as T
            is String -> sp.getString(key, defaultValue) as T
            is Boolean -> sp.getBoolean(key, defaultValue) as T
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }
    }


    @JvmStatic
    fun isCurrentLogin(uid: String): Boolean {
        // The result is true only when uid equals the stored string exactly, with case counted.
        val currentLogin = getString("current_login", "")
        return currentLogin == uid
    }
}
