/*
 * Appends image-processing segments to an image URL as a query. A null URL returns null, and URLs
 * containing the video-frame path are returned unchanged. A zero width, height or blur radius
 * leaves that segment out.
 */
package app.util;

public class ImageUrlBuilder {

        public static String buildImageUrl(String origin, int width, int height, boolean forceAspectRatio, int canvasWidth, int blurRadius, int blurSigma) {
            if (origin == null) {
                return null;
            }

            // 视频截帧地址不做处理
            if (origin.contains("vframe/jpg/offset")) {
                return origin;
            }


            StringBuilder sb = new StringBuilder(origin);
            // For example, "a.jpg" with width 200, height 0 and blur 0 yields
            // "a.jpg?imageView2/1/w/200|imageslim".
            sb.append("?imageView2/1");
            if (width != 0) sb.append("/w/").append(width);

            if (height != 0) sb.append("/h/").append(height);

            if (blurRadius != 0) {
                sb.append("|imageMogr2/blur/");
                sb.append(blurRadius);
                sb.append('x');
                sb.append(blurSigma);
            }
            sb.append("|imageslim");

            com.orhanobut.logger.Logger.d(sb.toString());

            return sb.toString();
        }

}
