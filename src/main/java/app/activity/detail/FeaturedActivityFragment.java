/*
 * Shows one featured activity as a tappable card. newInstance puts the FeaturedActivity into the
 * arguments, onCreate reads it back, onCreateView binds the views and makes the whole card open
 * the activity's detail screen, and onViewCreated fills those views. The wide cover and the small
 * rounded logo are two thumbnails built from the same cover URL at different pixel sizes. When no
 * activity came in the arguments, every view is left as inflated.
 */
package app.activity.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlatro.simul.R;
import com.fenlatro.simul.model.FeaturedActivity;
import com.fenlatro.simul.view.activity.ActivityDetailActivity;
import com.squareup.picasso.Picasso;

import app.base.BaseAndroidXFragment;
import app.util.DateUtils;
import app.util.DensityUtils;
import app.util.ImageUrlKt;
import app.widget.transform.RoundedCornersTransform;

import com.orhanobut.logger.Logger;

public class FeaturedActivityFragment extends BaseAndroidXFragment{
    public FeaturedActivity featuredActivity;
    public ImageView coverImage, logoImage;
    public TextView reasonText, nameText, timeText;

    public static FeaturedActivityFragment newInstance(FeaturedActivity featuredActivity) {
        FeaturedActivityFragment fragment = new FeaturedActivityFragment();
        Bundle args = new Bundle();
        // The key "featured_activity" must match the one read in onCreate. Passing the activity
        // through the arguments lets the system hand it back when it recreates the fragment.
        args.putParcelable("featured_activity", featuredActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when there are no arguments, and onViewCreated then fills nothing.
            featuredActivity = getArguments().getParcelable("featured_activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured_activity, container, false);
        coverImage = view.findViewById(R.id.cover_image);
        logoImage = view.findViewById(R.id.logo_image);
        reasonText = view.findViewById(R.id.generic_reason);
        nameText = view.findViewById(R.id.name_text);
        timeText = view.findViewById(com.fenlatro.simul.R.id.time);
        // A tap anywhere on the card goes to openActivity, which opens the detail screen for the
        // id of this card's activity.
        view.setOnClickListener(this::openActivity);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (featuredActivity != null) {
            Logger.d(featuredActivity);
            // Without a cover URL both image views get resource 0, so neither one shows a picture.
            if (TextUtils.isEmpty(featuredActivity.getActivity().getCoverUrl())){
                coverImage.setImageResource(0);
                logoImage.setImageResource(0);
            } else {
                // The cover size is the pixel size of a 345x168 dp box, for example "1035x504" at
                // a density of 3. The same string is passed for both size arguments, along with
                // "20x10".
                String size = DensityUtils.dp2px(getContext2(), 345.0F) + "x" + DensityUtils.dp2px(getContext2(), 168.0F);
                String url = ImageUrlKt.buildThumbnailUrl(featuredActivity.getActivity().getCoverUrl(), size, size, "20x10");
                Picasso.get().load(url).into(coverImage);

                // The logo thumbnail uses a 108x140 dp box and no fourth argument, and Picasso
                // then clips its corners to a 6 dp radius.
                size = DensityUtils.dp2px(getContext2(), 108.0F) + "x" + DensityUtils.dp2px(getContext2(), 140.0F);
                url = ImageUrlKt.buildThumbnailUrl(featuredActivity.getActivity().getCoverUrl(), size, size, null);
                // 圆角图片
                Picasso.get().load(url)
                        .transform(new RoundedCornersTransform(DensityUtils.dp2px(getContext2(), 6.0F)))
                        .into(logoImage);
            }
            reasonText.setText(featuredActivity.getGeneralReason().getText());
            nameText.setText(featuredActivity.getActivity().getName());
            // With a venue the line reads "<city> • <date range>". Without one it shows only the
            // range between the activity's begin and end times.
            if (featuredActivity.getVenue() != null) {
                timeText.setText(featuredActivity.getVenue().getCity() + " • " + DateUtils.formatDateRange(featuredActivity.getActivity().getBeginTime(), featuredActivity.getActivity().getEndTime(), false));
            } else{
                timeText.setText(DateUtils.formatDateRange(featuredActivity.getActivity().getBeginTime(), featuredActivity.getActivity().getEndTime(), false));
            }

        }

    }

    private void openActivity(View v) {
        ActivityDetailActivity.start(getContext2(), this.featuredActivity.getActivity().getId(), null);
    }
}
