/*
 * Pages through a list of Media as zoomable photos, each loaded from its thumbnail URL.
 * instantiateItem inflates an item layout, takes the PhotoView out of it and adds only that
 * PhotoView to the pager. It returns the same view as the page key, so isViewFromObject can
 * compare by identity and destroyItem can remove it directly. A tap on any photo calls the
 * optional listener, which can be null.
 */
package app.activity.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.fenlatro.simul.R;
import com.fenlatro.simul.model.Media;
import com.squareup.picasso.Picasso;

import app.util.ImageUrlKt;

import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {
    public Context context;
    public List<Media> mediaList;
    public OnPhotoClickListener clickListener;

    public MediaPagerAdapter(Context context, List<Media> mediaList, OnPhotoClickListener listener) {
        this.context = context;
        this.mediaList = mediaList;
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Media media = mediaList.get(position);
        // The inflated root only carries the PhotoView. The root is thrown away once the PhotoView
        // has been taken out of it.
        View view = LayoutInflater.from(context).inflate(R.layout.viewpager_item_moment, null);
        PhotoView photoView = view.findViewById(R.id.photo_view);
        String url = ImageUrlKt.buildThumbnailUrl(media.getThumbnailUrl(), null, null, null);
        Picasso.get().load(url).into(photoView);
        ViewGroup viewGroup = (ViewGroup) photoView.getParent();
        // A view can have only one parent, so the PhotoView must leave the inflated layout before
        // container.addView will accept it.
        viewGroup.removeAllViews();
        container.removeView(photoView);
        container.addView(photoView);
        photoView.setOnClickListener(this::onPhotoClicked);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }


    /**
     * All photos share this one handler, and the listener gets no position, so a caller cannot
     * tell which page was tapped.
     */
    private void onPhotoClicked(View v) {
        if (clickListener != null){
            clickListener.onClick();
        }
    }

    public interface OnPhotoClickListener{
        void onClick();
    }
}
