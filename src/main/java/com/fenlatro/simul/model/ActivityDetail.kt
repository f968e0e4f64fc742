/*
 * Holds one activity's detail, with its related users, hosts, tags, tickets, artists and groups,
 * and makes it Parcelable by hand so it can travel in a Parcel. writeToParcel writes every field
 * in one fixed order. Each nullable object goes out as an int flag of 1 or 0, followed by its own
 * writeToParcel output when present. Each nullable list goes out as a flag, then its size, then
 * each element. CREATOR.createFromParcel reads the same sequence back and gets nested creators
 * through creatorOf by reflection, so adding, removing or reordering a field means changing both
 * methods in step.
 */
package com.fenlatro.simul.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Every constructor parameter has a default, so callers can build an instance from any subset of
 * fields; the two Boolean flags at the end are also written to and read from the parcel.
 */
data class ActivityDetail(
        var activity: Activity? = null,
        //部分用户信息
        var followUsers: List<User>? = null,
        var participateUsers: List<User>? = null,
        /**
         * 主办方
         */
        var hosts: List<HostItem>? = null,
        /**
         * 状态
         */
        var st: St? = null,
        var followed: Int = 0,
        var tags: ArrayList<Tag>? = null,
        /**
         * 场地
         */
        var venue: Venue? = null,
        var shareSuit: ShareSuit? = null,
        val canObtainCoupon: String? = null,
        val hostUsers: List<User>? = null,
        //票档
        var tickets: ArrayList<Ticket>? = null,
        var seriesInstance: ActivityItem? = null,
        var distance: Double = 0.0,//距离当前位置
        var rcmdReasonMsg: String? = null,//推荐理由
        //艺人列表
        var artists: ArrayList<ArtistProfile>? = null,
        var groups: ArrayList<GroupInfo>? = null,
        //上传配置
        var upLoadAccessConfigVo: PublishConfigParam? = null,
        val price: Price? = null,//总体票的价格区间
        val toolTip: ToolTip? = null,

        var isSelectCity: Boolean = false,
        var isShow: Boolean = false
) : Parcelable{
    /**
     * Passes nulls, zero and 0.0 positionally for the first twenty parameters, so this argument
     * list must follow the primary constructor's order exactly; only the two flags get real
     * values.
     */
    constructor(isSelectCity: Boolean, isShow: Boolean) : this(
            null, null, null, null, null, 0, null, null, null, null, null, null, null, 0.0, null, null, null,
            null, null, null, isSelectCity, isShow) {
        this.isSelectCity = isSelectCity
        this.isShow = isShow
    }

    /**
     * Returns 0, meaning the flattened form holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null activity writes only the int 0, while a present one writes 1 followed by the
        // activity's own fields; createFromParcel relies on that leading int to know whether
        // anything follows.
        val activityNotNull = activity != null
        parcel.writeInt(if (activityNotNull) 1 else 0)
        if (activityNotNull) {
            activity!!.writeToParcel(parcel, 0)
        }
        // List layout example: two follow users write 1, then 2, then user one's fields, then user
        // two's fields. A null list writes just 0. An empty list writes 1 and 0 and reads back as
        // an empty list, not as null.
        val followUserNotNull = followUsers != null
        parcel.writeInt(if (followUserNotNull) 1 else 0)
        if (followUserNotNull) {
            parcel.writeInt(followUsers!!.size)
            for (user in followUsers!!) {
                user.writeToParcel(parcel, 0)
            }
        }
        val participateUserNotNull = participateUsers != null
        parcel.writeInt(if (participateUserNotNull) 1 else 0)
        if (participateUserNotNull) {
            parcel.writeInt(participateUsers!!.size)
            for (user in participateUsers!!) {
                user.writeToParcel(parcel, 0)
            }
        }
        val hostsNotNull = hosts != null
        parcel.writeInt(if (hostsNotNull) 1 else 0)
        if (hostsNotNull) {
            parcel.writeInt(hosts!!.size)
            for (hostItem in hosts!!) {
                hostItem.writeToParcel(parcel, 0)
            }
        }
        val statusNotNull = st != null
        parcel.writeInt(if (statusNotNull) 1 else 0)
        if (statusNotNull) {
            st!!.writeToParcel(parcel, 0)
        }
        // followed is a non-null Int, so it is written bare with no presence flag, and the reader
        // takes exactly one int at this point.
        parcel.writeInt(followed)
        val tagNotNull = tags != null
        parcel.writeInt(if (tagNotNull) 1 else 0)
        if (tagNotNull) {
            parcel.writeInt(tags!!.size)
            for (tag in tags!!) {
                tag.writeToParcel(parcel, 0)
            }
        }
        //venue
        val venueNotNull = venue != null
        parcel.writeInt(if (venueNotNull) 1 else 0)
        if (venueNotNull) {
            venue!!.writeToParcel(parcel, 0)
        }
        //shareSuit
        val shareSuitNotNull = shareSuit != null
        parcel.writeInt(if (shareSuitNotNull) 1 else 0)
        if (shareSuitNotNull) {
            shareSuit!!.writeToParcel(parcel, 0)
        }
        // canObtainCoupon
        parcel.writeString(canObtainCoupon)
        // hostUsers
        val hostUsersNotNull = hostUsers != null
        parcel.writeInt(if (hostUsersNotNull) 1 else 0)
        if (hostUsersNotNull) {
            parcel.writeInt(hostUsers!!.size)
            // hostUsers is a val, so after the null check it is smart-cast and can be iterated
            // without the !! used on the var lists.
            for (user in hostUsers) {
                user.writeToParcel(parcel, 0)
            }
        }
        //tickets
        val ticketsNotNull = tickets != null
        parcel.writeInt(if (ticketsNotNull) 1 else 0)
        if (ticketsNotNull) {
            parcel.writeInt(tickets!!.size)
            for (ticket in tickets!!) {
                ticket.writeToParcel(parcel, 0)
            }
        }
        // seriesInstance
        val seriesNotNull = seriesInstance != null
        parcel.writeInt(if (seriesNotNull) 1 else 0)
        if (seriesNotNull) {
            seriesInstance!!.writeToParcel(parcel, 0)
        }
        // distance is written as a raw double with no flag, matching the single readDouble on the
        // reading side.
        parcel.writeDouble(distance)
        // writeString accepts null and readString returns it, so this string and canObtainCoupon
        // need no separate presence flag.
        parcel.writeString(rcmdReasonMsg)
        // artists
        val artistsNotNull = artists != null
        parcel.writeInt(if (artistsNotNull) 1 else 0)
        if (artistsNotNull) {
            parcel.writeInt(artists!!.size)
            for (artist in artists!!) {
                artist.writeToParcel(parcel, 0)
            }
        }
        // groups
        val groupsNotNull = groups != null
        parcel.writeInt(if (groupsNotNull) 1 else 0)
        if (groupsNotNull) {
            parcel.writeInt(groups!!.size)
            for (group in groups!!) {
                group.writeToParcel(parcel, 0)
            }
        }
        // upLoadAccessConfigVo
        val uploadNotNull = upLoadAccessConfigVo != null
        parcel.writeInt(if (uploadNotNull) 1 else 0)
        if (uploadNotNull) {
            upLoadAccessConfigVo!!.writeToParcel(parcel, 0)
        }
        //price
        val priceNotNull = price != null
        parcel.writeInt(if (priceNotNull) 1 else 0)
        if (priceNotNull) {
            price!!.writeToParcel(parcel, 0)
        }
        //toolTip
        val toolTipNotNull = toolTip != null
        parcel.writeInt(if (toolTipNotNull) 1 else 0)
        if (toolTipNotNull) {
            toolTip!!.writeToParcel(parcel, 0)
        }
        // Booleans are stored as ints 1 or 0 and are restored with a != 0 test.
        parcel.writeInt(if (isSelectCity) 1 else 0)
        parcel.writeInt(if (isShow) 1 else 0)
    }
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ActivityDetail> {
            // Reads must mirror writeToParcel one for one. A single extra or missing read shifts
            // every later value, so fields land in the wrong properties or the read runs past the
            // data.
            override fun createFromParcel(parcel: Parcel): ActivityDetail {
                // Each read asks creatorOf for the nested type's CREATOR through a reflective
                // field lookup, and that lookup is repeated for every element read in the loops
                // below.
                val activity = if (parcel.readInt() != 0) creatorOf<Activity>().createFromParcel(parcel) else null
                // followUsers
                val followUserNotNull = parcel.readInt() != 0
                val followUsers: ArrayList<User>?
                if (followUserNotNull) {
                    val size = parcel.readInt()
                    followUsers = ArrayList(size)
                    // Counting from size down to 1 runs the body exactly size times; i is not
                    // used. With size 0 the loop does nothing and the preallocated list stays
                    // empty.
                    for (i in size downTo 1) {
                        val user = creatorOf<User>().createFromParcel(parcel)
                        followUsers.add(user)
                    }
                } else {
                    followUsers = null
                }
                //ArrayList<User>
                val participateNotNull = parcel.readInt() != 0
                val participateUsers: ArrayList<User>?
                if (participateNotNull) {
                    val size = parcel.readInt()
                    participateUsers = ArrayList(size)
                    for (i in size downTo 1) {
                        val user = creatorOf<User>().createFromParcel(parcel)
                        participateUsers.add(user)
                    }
                } else {
                    participateUsers = null
                }
                // hosts列表
                val hostsNotNull = parcel.readInt() != 0
                val hostItems: ArrayList<HostItem>?
                if (hostsNotNull) {
                    val size = parcel.readInt()
                    hostItems = ArrayList(size)
                    for (i in size downTo 1) {
                        val item = creatorOf<HostItem>().createFromParcel(parcel)
                        hostItems.add(item)
                    }
                } else {
                    hostItems = null
                }
                // 状态
                val status = if (parcel.readInt() != 0) creatorOf<St>().createFromParcel(parcel) else null
                //followed
                val followed = parcel.readInt()
                // tags
                val tagNotNull = parcel.readInt() != 0
                val tags: ArrayList<Tag>?
                if (tagNotNull) {
                    val size = parcel.readInt()
                    tags = ArrayList(size)
                    for (i in size downTo 1) {
                        val tag = creatorOf<Tag>().createFromParcel(parcel)
                        tags.add(tag)
                    }
                } else {
                    tags = null
                }
                // venue
                val venue = if (parcel.readInt() != 0) creatorOf<Venue>().createFromParcel(parcel) else null
                // shareSuit
                val shareSuit = if (parcel.readInt() != 0) creatorOf<ShareSuit>().createFromParcel(parcel) else null
                // canObtainCoupon
                val canObtainCoupon = parcel.readString()
                // hostUsers
                val hostUserNotNull = parcel.readInt() != 0
                val hostUsers: ArrayList<User>?
                if (hostUserNotNull) {
                    val size = parcel.readInt()
                    hostUsers = ArrayList(size)
                    for (i in size downTo 1) {
                        val user = creatorOf<User>().createFromParcel(parcel)
                        hostUsers.add(user)
                    }
                } else {
                    hostUsers = null
                }
                // 解析 tickets
                val ticketsNotNull = parcel.readInt() != 0
                val tickets: ArrayList<Ticket>?
                if (ticketsNotNull) {
                    val size = parcel.readInt()
                    tickets = ArrayList(size)
                    for (i in size downTo 1) {
                        val ticket = creatorOf<Ticket>().createFromParcel(parcel)
                        tickets.add(ticket)
                    }
                } else {
                    tickets = null
                }
                // seriesInstance
                val seriesInstance = if (parcel.readInt() != 0) creatorOf<ActivityItem>().createFromParcel(parcel) else null
                // Read between seriesInstance and rcmdReasonMsg because writeToParcel writes
                // distance at that same point.
                val disance = parcel.readDouble()
                val rcmdReasonMsg = parcel.readString()
                //artists
                val artistsNotNull = parcel.readInt() != 0
                val artists: ArrayList<ArtistProfile>?
                if (artistsNotNull) {
                    val size = parcel.readInt()
                    artists = ArrayList(size)
                    for (i in size downTo 1) {
                        val artistProfile = creatorOf<ArtistProfile>().createFromParcel(parcel)
                        artists.add(artistProfile)
                    }
                } else {
                    artists = null
                }
                //groups
                val groupNotNull = parcel.readInt() != 0
                val groups: ArrayList<GroupInfo>?
                if (groupNotNull) {
                    val size = parcel.readInt()
                    groups = ArrayList(size)
                    for (i in size downTo 1) {
                        val group = creatorOf<GroupInfo>().createFromParcel(parcel)
                        groups.add(group)
                    }
                } else {
                    groups = null
                }
                //upLoadAccessConfigVo
                val params = if (parcel.readInt() != 0) creatorOf<PublishConfigParam>().createFromParcel(parcel) else null
                // price
                val price = if (parcel.readInt() != 0) creatorOf<Price>().createFromParcel(parcel) else null
                // tooltip
                val tooltip = if (parcel.readInt() != 0) creatorOf<ToolTip>().createFromParcel(parcel) else null
                // These two flags are the last values written, so they are the last values read.
                val isSelectCity = parcel.readInt() != 0
                val isShow = parcel.readInt() != 0
                // The arguments are positional and must follow the primary constructor's parameter
                // order. For example, disance must sit after seriesInstance and before
                // rcmdReasonMsg, or values go into the wrong properties or fail to compile where
                // types differ.
                return ActivityDetail(
                        activity, followUsers, participateUsers, hostItems, status, followed, tags,
                        venue, shareSuit, canObtainCoupon, hostUsers, tickets, seriesInstance, disance,
                        rcmdReasonMsg, artists, groups, params, price, tooltip, isSelectCity, isShow)
            }
            // Returns an array of length i with every slot null, for callers that read arrays of
            // this type.
            override fun newArray(i: Int): Array<ActivityDetail?> {
                return arrayOfNulls(i)
            }
        }
    }

}

/**
 * The CREATOR of a @Parcelize class. The plugin adds that static field to the class file only, so
 * Kotlin source can't name it as X.CREATOR and reads it by reflection.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> creatorOf(): Parcelable.Creator<T> =
        T::class.java.getField("CREATOR").get(null) as Parcelable.Creator<T>
