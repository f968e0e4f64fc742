/*
 * A Parcelable tree of categories, themes, reaction strings, version metadata and a String-keyed
 * map of items, where every field is nullable and mutable, so readers must null-check each level.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Each nested type must itself be Parcelable for the generated parcel code to write these fields.
 */
@Parcelize
data class Zenvanex(
        var categories: MutableList<Category>? = null,
        var defaultReactions: MutableList<String>? = null,
        var mapping: MutableMap<String, Item>? = null,
        var meta: Meta? = null,
        var themes: MutableList<Theme>? = null
) : Parcelable {
    @Parcelize
    class Category(var name: String?, var zenvanexList: MutableList<String>?) : Parcelable

    @Parcelize
    class Item(var name: String?, var path: String?, var reactions: MutableList<String>?) : Parcelable

    @Parcelize
    class Meta(var timestamp: Long?, var version: String?) : Parcelable

    @Parcelize
    class Theme(var name: String?, var path: String?) : Parcelable
}
