/*
 * Keeps general app data in a private SharedPreferences file named simul_data, which is opened
 * lazily through the app context. It uses the same typed put, getValue and remove scheme as
 * LoginAccountPrefs. Doubles are stored as raw long bits and restored by getDouble, and every
 * other read picks its getter from the type of the default. Message tags and search history are
 * kept as JSON arrays through fastjson, and a blank string reads as an empty list. Login checks
 * are handed to LoginAccountPrefs, which reads the separate login_account file.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import app.util.log.Logger2
import com.alibaba.fastjson.JSON
import com.qiniu.android.utils.StringUtils
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.MsgTag

object SimulDataPrefs {
    val preferences: SharedPreferences by lazy {
        SimulApp.getAppContext().getSharedPreferences("simul_data", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun <T : Any> put(key: String, value: T) {
        preferences.edit().run {
            // For example, put("score", 2.0) writes a Long that holds the bits of 2.0; getLong on
            // that key returns those raw bits, so only getDouble gives back 2.0.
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
        // With no keys the whole simul_data file is cleared, not just one entry.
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
        return getValue(key, default)
    }

    @JvmStatic
    fun getDouble(key: String, default: Double = 0.0): Double {
        // The default is encoded the same way, so a missing key decodes back to exactly the
        // default, for example 0.0.
        return java.lang.Double.longBitsToDouble(
            preferences.getLong(
                key,
                java.lang.Double.doubleToLongBits(default)
            )
        )
    }

    @JvmStatic
    fun getInt(key: String, default: Int = 0): Int {
        return getValue(key, default)
    }

    @JvmStatic
    fun getString(key: String, default: String = ""): String {
        return getValue(key, default)
    }

    @JvmStatic
    fun putMsgTags(key: String, messageTags: List<MsgTag>) {
        // distinct() uses MsgTag equality to drop repeats before serializing and keeps each first
        // occurrence in its original order.
        put(key, JSON.toJSONString(messageTags.distinct()))
    }

    @JvmStatic
    fun getMsgTags(key: String): MutableList<MsgTag> {
        val objectList = getString(key, "")
        // Blank or missing data gives a new empty mutable list instead of null.
        return if (StringUtils.isBlank(objectList)) {
            mutableListOf()
        } else {
            JSON.parseArray(objectList, MsgTag::class.java)
        }
    }

    @JvmStatic
    fun getSearchHistory(): MutableList<String> {
        val history = getString("search_history", "")
        return if (StringUtils.isBlank(history)) {
            mutableListOf()
        } else {
            JSON.parseArray(history, String::class.java)
        }
    }

    @JvmStatic
    fun putSearchHistory(searchHistory: List<String>) {
        // The list is stored as given, with no deduplication or length limit applied here.
        put("search_history", JSON.toJSONString(searchHistory))
    }

    /**
     * SP中获取数据
     *
     * @param key 键
     */
    fun <T> getValue(key: String, defaultValue: T): T {
        val sp = preferences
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
    fun isValidLogin(uid: String?): Boolean {
        // A null or empty uid returns false before the !! is reached, so the assertion cannot
        // throw; otherwise the uid must equal current_login in login_account.
        return if (TextUtils.isEmpty(uid)) false else LoginAccountPrefs.isCurrentLogin(uid!!)
    }


    /**
     * Gives callers a Long-typed entry point instead of the generic put.
     */
    @JvmStatic
    fun putLong(key: String, value: Long) = put(key, value)
}
