/*
 * Builds image-processing URLs by appending slash-separated operation segments to an image URL.
 * buildMogrifyUrl always starts with an auto-orient step and adds a segment only for options that
 * are non-blank or differ from their default. It then passes the result to buildSlimUrl, which
 * chains a slim step with "|". The thumbnail helpers fix gravity to Center and forward to
 * buildMogrifyUrl.
 */
package app.util

object ImageUrlUtils {

    @JvmStatic
    fun buildMogrifyUrl(
        url: String, //原url
        thumbnail: String? = null,
        //是否去除图片中的元信息
        strip: Boolean = false,
        //剪裁锚点位置
        gravity: String? = null,
        //剪裁图片
        crop: String? = null,
        //顺时针旋转角度，默认不旋转。
        rotate: String? = null,
        //编码格式
        format: String? = null,
        //模糊类型与半径，图片模糊处理。
        blur: String? = null,
        //输出图片的打开方式
        interlace: Int = 0,
        //背景颜色
        background: String? = null,
        //图片质量
        quality: Int = 75,
        //锐化值，默认 0 即不进行锐化处理
        sharpen: Int = 0,
        sizeLimit: String? = null,
        ignoreError: Int = 0
    ): String {
        val builder = StringBuilder(url)
        // If the URL already carries a "?vframe" query, the mogrify step is chained onto it with
        // "|" instead of starting a new query with "?".
        if(url.contains("?vframe"))
            builder.append("|imageMogr2/auto-orient")
        else
            builder.append("?imageMogr2/auto-orient")
        if(!thumbnail.isNullOrBlank())
            // The value is wrapped as "!" + value + "r", so thumbnail "200x200" yields
            // "/thumbnail/!200x200r".
            builder.append("/thumbnail/").append("!$thumbnail" + "r")
        if(strip)
            builder.append("/strip")
        if(!gravity.isNullOrBlank())
            builder.append("/gravity/").append(gravity)
        if(!crop.isNullOrBlank())
            builder.append("/crop/").append(crop)
        if(!rotate.isNullOrBlank())
            builder.append("/rotate/").append(rotate)
        if(!format.isNullOrBlank())
            builder.append("/format/").append(format)
        if(!blur.isNullOrBlank())
            builder.append("/blur/").append(blur)
        if (interlace != 0)
            builder.append("/interlace/").append(interlace)
        if(!background.isNullOrBlank())
            builder.append("/background/").append(background)
        // A quality of 75 counts as the default and is left out; any other value, such as 90, adds
        // "/quality/90".
        if(quality != 75)
            builder.append("/quality/").append(quality)
        if(sharpen != 0)
            builder.append("/sharpen/").append(sharpen)
        if(!sizeLimit.isNullOrBlank())
            builder.append("/size-limit/").append(sizeLimit)
        if(ignoreError != 0)
            builder.append("/ignore-error/").append(ignoreError)
        // buildSlimUrl runs with hasOtherParam = true, so "|imageslim" is appended after the query
        // already opened above.
        return buildSlimUrl(builder.toString())
    }

    @JvmStatic
    fun buildSlimUrl(url: String, hasOtherParam: Boolean = true): String {
        val builder = StringBuilder(url)
        if(hasOtherParam)
            builder.append("|imageslim")
        else
            builder.append("?imageslim")
        return builder.toString()
    }

    @JvmStatic
    fun buildThumbnailUrl(
        url: String,
        thumbnail: String? = null,
        crop: String? = null,
        blur: String? = null
    ): String {
        // For example, buildThumbnailUrl("a.jpg", "100x100") gives
        // "a.jpg?imageMogr2/auto-orient/thumbnail/!100x100r/gravity/Center|imageslim".
        return buildMogrifyUrl(url, thumbnail = thumbnail, crop = crop, blur = blur, gravity = "Center")
    }

    @JvmStatic
    fun resize(url: String, thumbnail: String? = null, crop: String? = null): String = buildThumbnailUrl(url, thumbnail, crop)

    @JvmStatic
    fun getThumbnailUrl(url: String, thumbnail: String? = null, crop: String? = null): String = buildThumbnailUrl(url, thumbnail, crop)

    @JvmStatic
    fun format(url: String, thumbnail: String? = null, crop: String? = null): String = buildThumbnailUrl(url, thumbnail, crop)
}
