/*
 * Shows an activity's moments as a vertical paged list driven by the listener of a
 * ViewPagerLayoutManager. onCreate reads the activity and an optional starting moment from the
 * arguments and registers for EventBus events. getViewModelList routes loaded pages to
 * showMoments, simul results to onMomentSaved and errors to showError, and onViewCreated builds
 * the list and requests the first page. Selecting a page records a view, may fetch the next page
 * and starts a video page. The players under the shared "list" tag are released when the fragment
 * pauses, resumes, stops, hides, is destroyed or loses the user hint. A like tap raises counts
 * locally in itemListener, and a moment that arrives at messageHandler has its count submitted;
 * the loading flag blocks further submissions until a result or an error comes back.
 */
package app.activity.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dueeeke.videoplayer.player.VideoView;
import com.dueeeke.videoplayer.player.VideoViewManager;
import com.fenlatro.simul.R;
import com.fenlatro.simul.model.ActivityDetail;
import com.fenlatro.simul.model.ArtistProfile;
import com.fenlatro.simul.model.FeelingPreview;
import com.fenlatro.simul.model.Moment;
import com.fenlatro.simul.model.Msg;
import com.fenlatro.simul.model.St;
import com.fenlatro.simul.model.User;
import com.fenlatro.simul.view.activity.ActivityDetailActivity;
import com.fenlatro.simul.view.signin.SignInActivity;
import com.fenlatro.simul.widget.ViewPagerLayoutManager;
import com.squareup.picasso.Picasso;

import app.base.BaseAndroidXFragment;
import app.core.viewmodel.EventViewModel;
import app.event.MomentDeleteEvent;
import app.event.MomentPlayEvent;
import app.event.MomentUpdateEvent;
import app.share.dialog.ArtistDetailFragment;
import app.share.dialog.CommentDialogFragment;
import app.share.dialog.FeelingPreviewDialog;
import app.share.dialog.MomentActionDialog;
import app.share.dialog.MomentUsersDialog;
import app.share.dialog.ShareDialogFragment;
import app.storage.LoginAccountPrefs;
import app.storage.SimulDataPrefs;
import app.util.DimenUtils;
import app.util.ImageUrlKt;
import app.util.NavigationRouter;
import app.util.NetworkUtil;
import app.viewmodel.MomentViewModel;
import app.viewmodel.ShareViewModel;
import app.widget.OnViewPagerListener;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.Nullable;

public class MomentListFragment extends BaseAndroidXFragment{
    public RecyclerView recyclerView;
    public ViewPagerLayoutManager layoutManager;
    public MomentAdapter adapter;
    /**
     * Set when messageHandler submits a simul count and cleared by onMomentSaved or showError.
     * While it is true, new messages submit nothing.
     */
    public boolean loading = false;
    /**
     * Index of the last page handled by onPageSelected. onInitComplete resets it to 0, so
     * selecting page 0 again skips the per-page work.
     */
    public int currentPosition = 0;
    public ActivityDetail activityDetail;
    public ShareViewModel feelingViewModel;
    public MomentViewModel momentViewModel;
    /**
     * Optional moment supplied by the caller. It is put at the front of the first non-empty page,
     * and entries with the same feeling id are filtered out of loaded pages.
     */
    public Moment moment;
    /**
     * The moment whose simul count is waiting for a server answer. onMomentSaved broadcasts it
     * when the answer arrives.
     */
    private Moment simulMoment;
    public TextView emptyText;
    public ImageView coverImage;
    /**
     * Set when a page load is requested and cleared when its result or error arrives. While it is
     * set, page changes do not request the next page again.
     */
    public boolean listLoaded = false;
    /**
     * Mirrors the value passed to setUserVisibleHint. Videos only start while it is true.
     */
    public boolean visibleToUser = false;

    public static MomentListFragment newInstance(ActivityDetail activity, Moment moment) {
        MomentListFragment fragment = new MomentListFragment();
        Bundle args = new Bundle();
        args.putParcelable("activity_detail", activity);
        args.putParcelable("moment", moment);
        fragment.setArguments(args);
        return fragment;
    }

    /***
     * 显示Moment列表
     */
    private void showMoments(List<Moment> activityMoments) {
        // Clearing the flag here lets the next page selection request a further page, once the
        // view model reports one.
        listLoaded = false;
        // An empty page hides the list and shows the empty text over the cover only while the
        // list is still empty.
        if (activityMoments.size() > 0) {
            emptyText.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // 过滤掉音频内容

            for (Iterator<Moment> it = activityMoments.iterator(); it.hasNext(); ) {
                Moment moment = it.next();
                if (moment.getFeeling() != null && moment.getFeeling().getFeeling() != null) {
                    if ("AUDIO".equals(moment.getFeeling().getFeeling().getType())) {
                        it.remove();
                        Logger.d(moment);
                    } else if (this.moment != null && this.moment.getFeeling() != null) {

                        // 移除与传入Moment相同的内容
                        if (moment.getFeeling().getFeeling().getId().equals(this.moment.getFeeling().getFeeling().getId())) {
                            it.remove();
                            Logger.d(moment);
                        }
                    }

                }

            }
            // Only when the adapter is still empty is the passed-in moment put at index 0.
            // Continuing the example, [B] becomes [moment, B], and later pages are appended
            // without it.
            if (adapter.getItemCount() == 0 && this.moment != null) {
                activityMoments.add(0, this.moment);
            }

            adapter.addMoments(activityMoments);
            Logger.d(activityMoments);
        } else if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 同感提交成功后的处理
     */
    private void onMomentSaved(Msg message) {
        // Resetting the click state and clearing loading let the next message to messageHandler
        // submit again.
        adapter.resetClickState();
        loading = false;
        // simulMoment is null when a recreated fragment gets the last result again from the
        // retained view model.
        if (simulMoment != null) {
            // This fragment is registered too, so the event also reaches its own
            // momentUpdateEvent, which refreshes the item in the adapter.
            EventBus.getDefault().post(new MomentUpdateEvent(1, simulMoment, null));
        }
    }

    /***
     * 显示错误信息
     */
    private void showError(Exception error) {
        // Clearing both flags after a failure allows a new page request and a new simul
        // submission. The adapter's click state is reset and the error text is shown in a toast.
        listLoaded = false;
        Toast.makeText(getContext2(), error.getMessage(), Toast.LENGTH_SHORT).show();
        adapter.resetClickState();
        loading = false;
    }
    /**
     * Delivered on the main thread because it changes the adapter. It removes the deleted moment
     * from this list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void momentDeleteEvent(MomentDeleteEvent event) {
        Logger.d("接收到Moment删除事件");
        adapter.removeMoment(event.getMoment());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void momentUpdateEvent(MomentUpdateEvent event) {
        Logger.d("接收到Moment更新事件");
        // Replaces the matching moment in the adapter, including the update this fragment posts
        // itself from onMomentSaved.
        adapter.updateMoment(event.getMoment());
    }
    @Override
    @SuppressLint("CheckResult")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate until the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            moment = getArguments().getParcelable("moment");
            activityDetail = getArguments().getParcelable("activity_detail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_moment_list, container, false);
    }

    @Override
    @Nullable
    public List<EventViewModel> getViewModelList() {
        List<EventViewModel> viewModelList = new ArrayList<>();

        // 分享反馈
        feelingViewModel = getViewModel(ShareViewModel.class);
        // Results of the share view model are only logged. The recordShare calls made from the
        // page listener need no answer on this screen.
        feelingViewModel.getShareMsg().observe(this, message -> {
            Logger.d(message.getMsg());
        });
        feelingViewModel.getError().observe(this, error -> {
            Logger.d(error.getMessage());
        });
        viewModelList.add(feelingViewModel);
        // Moment列表与同感提交
        momentViewModel = getViewModel(MomentViewModel.class);

        // The three observers carry list pages, simul results and errors to showMoments,
        // onMomentSaved and showError, which keep listLoaded and loading consistent.
        momentViewModel.getActivityMoments().observe(this, activityMoments -> this.showMoments(activityMoments));
        momentViewModel.getFeelingResult().observe(this, message -> this.onMomentSaved(message));
        momentViewModel.getErrors().observe(this, error -> this.showError(error));
        viewModelList.add(momentViewModel);

        return viewModelList;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases whatever player is registered under the "list" tag. Every page uses this tag,
        // so one call covers the whole list.
        VideoViewManager.instance().releaseByTag("list");

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d("onHiddenChanged: " + hidden);
        if (hidden) {
            VideoViewManager.instance().releaseByTag("list");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoViewManager.instance().releaseByTag("list");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releasing on resume as well means that no list video is playing when the fragment comes
        // back. Playback starts again only through page selection or a media tap.
        VideoViewManager.instance().releaseByTag("list");

    }

    @Override
    public void onStop() {
        super.onStop();
        VideoViewManager.instance().releaseByTag("list");
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coverImage = view.findViewById(R.id.bg_image);
        coverImage.setVisibility(View.VISIBLE);
        // The cover is a backdrop sized to the full screen. Without an activity or a cover URL it
        // stays visible but loads nothing.
        if (activityDetail.getActivity() != null && !TextUtils.isEmpty(activityDetail.getActivity().getCoverUrl())) {
            String size = DimenUtils.getScreenWidth() + "x" + DimenUtils.getScreenHeight();
            String url = ImageUrlKt.buildThumbnailUrl(activityDetail.getActivity().getCoverUrl(), size, size, "50x20");
            Picasso.get().load(url).into(coverImage);
        }
        emptyText = view.findViewById(R.id.empty_text);
        recyclerView = view.findViewById(R.id.recycler_view);
        // The listener set below on this layout manager gets init, release and selection callbacks
        // for the pages.
        layoutManager = new ViewPagerLayoutManager(getContext2(), OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports taps through itemListener and receives messageHandler, which submits
        // simul counts.
        adapter = new MomentAdapter(getActivity(), itemListener);
        adapter.setHandler(messageHandler);
        recyclerView.setAdapter(adapter);
        layoutManager.setOnViewPagerListener(new OnViewPagerListener() {

            @Override
            public void onInitComplete() {
                Logger.d("onInitComplete");
                // The first page counts as current, so a later onPageSelected(0) does no per-page
                // work.
                currentPosition = 0;
                Moment moment = adapter.getMoment(0);
                if (moment != null) {
                    // 记录浏览
                    feelingViewModel.recordShare(moment.getFeeling().getFeeling().getId(), moment.getType(), "VIEW", null, null);

                    if ("VIDEO".equals(moment.getFeeling().getFeeling().getType())) {
                        // The holder is null when page 0 is not laid out yet, and then nothing
                        // plays.
                        VideoViewHolder viewHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                        if (viewHolder != null) {
                            if (isVisible()) {
                                VideoViewManager.instance().add(viewHolder.videoView, "list");
                                if (visibleToUser) {
                                    viewHolder.videoView.start();
                                    EventBus.getDefault().post(new MomentPlayEvent(0, null));
                                }

                            }
                        }
                    }
                }

            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
                Logger.d("onPageRelease--->position:" + position + ", isNext:" + isNext);
                Moment moment = adapter.getMoment(position);
                // 释放视频播放器
                if (moment != null && "VIDEO".equals(moment.getFeeling().getFeeling().getType())) {
                    // Leaving a video page releases every player under "list", not only the one on
                    // this page.
                    VideoViewHolder viewHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null && viewHolder.videoView != null) {
                        VideoViewManager.instance().releaseByTag("list");
                    }
                }
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                Logger.d("onPageSelected--->position:" + position + ", isBottom:" + isBottom);
                // At the bottom a toast is shown. Otherwise the next page is requested when the
                // view model reports hasNextPage == 1 and no load is pending.
                if (isBottom) {
                    Toast.makeText(getContext2(), "就这么多啦", Toast.LENGTH_SHORT).show();
                } else {
                    if (momentViewModel.getActivityPage().getHasNextPage() == 1 && !listLoaded) {
                        momentViewModel.loadActivityMoments(true, activityDetail.getActivity().getId());
                        // Set right after the request, so several page changes before the result
                        // arrives send only one request.
                        listLoaded = true;
                    }
                }
                // Per-page work runs only when the page really changed. It shows the activity
                // header, records a view and reveals the info and tag layouts of the holder that
                // matches the feeling type.
                if (currentPosition != position) {
                    currentPosition = position;
                    ((ActivityDetailActivity) getActivity()).setHeaderVisible(true);

                    Moment moment = adapter.getMoment(position);
                    if (moment != null) {
                        // 记录浏览
                        feelingViewModel.recordShare(moment.getFeeling().getFeeling().getId(), moment.getType(), "VIEW", null, null);
                        if ("TEXT".equals(moment.getFeeling().getFeeling().getType())) {
                            PhotoViewHolder viewHolder = (PhotoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            viewHolder.infoLayout.setVisibility(View.VISIBLE);
                            viewHolder.tagLayout.setVisibility(View.VISIBLE);
                        } else if ("IMAGE".equals(moment.getFeeling().getFeeling().getType())) {
                            ViewPagerMomentViewHolder viewHolder = (ViewPagerMomentViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            viewHolder.infoLayout.setVisibility(View.VISIBLE);
                            viewHolder.tagLayout.setVisibility(View.VISIBLE);
                        } else if ("VIDEO".equals(moment.getFeeling().getFeeling().getType())) {
                            VideoViewHolder viewHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            viewHolder.infoLayout.setVisibility(View.VISIBLE);
                            viewHolder.tagLayout.setVisibility(View.VISIBLE);
                            // A video that is already playing is left alone. Otherwise it is
                            // registered under "list", and it starts only when visibleToUser is
                            // true.
                            if (!viewHolder.videoView.isPlaying()) {
                                VideoViewManager.instance().add(viewHolder.videoView, "list");
                                if (visibleToUser) {
                                    viewHolder.videoView.start();
                                    EventBus.getDefault().post(new MomentPlayEvent(0, null));
                                }
                            }
                        }
                    }
                }

            }
        });
        // 加载Feeling列表
        momentViewModel.loadActivityMoments(false, activityDetail.getActivity().getId());
        // The first request is flagged as well, so a selection made before it returns does not
        // fetch another page.
        listLoaded = true;

    }


    // 列表项事件处理器
    public MomentAdapter.MomentListener itemListener = new MomentAdapter.MomentListener() {

        @Override
        public void onUserClick(User user) {
            // Each action that needs an account checks the stored login for the current user id,
            // and starts SignInActivity when the check fails.
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                NavigationRouter.openProfile(getActivity(), user.getType() + "", user.getId(), user.getEntityId());
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }
        @Override
        public void onArtistClick(ArtistProfile artist) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                ArtistDetailFragment.newInstance(artist).show(getChildFragmentManager(), "artist_detail");
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }

        @Override
        public void onActivityClick(Moment moment) {
            // FEELING moments open a preview dialog, POST moments open the detail screen of their
            // activity, and other types do nothing.
            if ("FEELING".equals(moment.getType())) {
                // 活动-心情
                FeelingPreviewDialog.newInstance(moment.getFeeling()).show(getChildFragmentManager(), "activity_preview");
            } else if ("POST".equals(moment.getType())) {
                // 帖子-打开活动详情
                ActivityDetailActivity.start(getContext2(), moment.getPost().getActivity().getId(), null);
            }
        }

        @Override
        public void onLikeClick(int position, Moment moment) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                // 获取当前用户最大同感数
                int maxSimulVal = Integer.parseInt(SimulDataPrefs.getString("user.privilege.maxSimulVal", "0"));

                if ("FEELING".equals(moment.getType())) {
                    FeelingPreview feeling = moment.getFeeling();
                    if (feeling != null) {
                        Logger.d(feeling.getSimul().getCurSimulVal());
                        // Example: with a limit of 3 and curSimulVal 2, the tap raises the value
                        // to 3 and refreshes the item. The next tap fails this check.
                        if (feeling.getSimul().getCurSimulVal() < maxSimulVal) {
                            feeling.getSimul().setCurSimulVal(feeling.getSimul().getCurSimulVal() + 1);
                            // On the user's first simul the flag is set, the user is put at the
                            // front of the simul users and simulCount goes up by one. A missing St
                            // is created as St(1).
                            if (feeling.getSimul().isSimul() == 0) {
                                feeling.getSimul().setSimul(1);
                                if (feeling.getSimulUsers() == null) {
                                    feeling.setSimulUsers(new ArrayList<>());
                                }
                                feeling.getSimulUsers().add(0, LoginAccountPrefs.getUser());
                                if (feeling.getSt() != null) {
                                    feeling.getSt().setSimulCount(feeling.getSt().getSimulCount() + 1);
                                } else {
                                    feeling.setSt(new St(1));
                                }
                            }
                            // Every accepted tap adds one to totalSimulVal.
                            if (feeling.getSt() != null) {
                                Logger.d("totalSimulVal: " + feeling.getSt().getTotalSimulVal());
                                feeling.getSt().setTotalSimulVal(feeling.getSt().getTotalSimulVal() + 1);
                            } else {
                                feeling.setSt(new St(1));
                            }
                            // Passing the moment as a payload asks RecyclerView for a partial
                            // rebind of just this item.
                            adapter.notifyItemChanged(position, moment);
                        } else {
                            if (!NetworkUtil.isNetworkAvailable()) {
                                Toast toast = Toast.makeText(getContext2(), "已对此累计同感" + maxSimulVal + "次了哦\n目前已达到您的上限", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                }
            }else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }

        @Override
        public void onCommentClick(int position, Moment moment) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                CommentDialogFragment.newInstance(moment, position, "").show(getChildFragmentManager(), "comment");
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }

        @Override
        public void onMediaClick(Moment moment, int position) {
            // The holder is looked up by layout position. A video holder starts its player when
            // stopped, and each tap toggles the info and tag layouts together with the activity
            // header.
            BaseViewHolder holder = (BaseViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder viewHolder = (VideoViewHolder) holder;
                VideoView videoView = viewHolder.videoView;
                if (videoView != null && !videoView.isPlaying()) {
                    VideoViewManager.instance().add(videoView, "list");
                    videoView.start();
                }
            }
            if (!holder.tagLayout.isShown()) {
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.tagLayout.setVisibility(View.VISIBLE);
                ((ActivityDetailActivity) getActivity()).setHeaderVisible(true);

            } else {
                holder.infoLayout.setVisibility(View.INVISIBLE);
                holder.tagLayout.setVisibility(View.GONE);
                ((ActivityDetailActivity) getActivity()).setHeaderVisible(false);
            }
        }

        @Override
        public void onImageClick(Moment moment, int position) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                // Opens the action dialog for this moment with source "moment", under the tag
                // "more_opt".
                MomentActionDialog.create(moment, position, "moment").show(getChildFragmentManager(), "more_opt");
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }

        @Override
        public void onShareClick(Moment moment) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                ShareDialogFragment.newInstance(moment).show(getChildFragmentManager(), "share");
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }

        @Override
        public void onSimulUserClick(Moment moment) {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser().getId())) {
                MomentUsersDialog.newInstance(moment).show(getChildFragmentManager(), "simul_users");
            } else {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        }


    };
    // 消息事件处理器
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj carries the moment. A FEELING moment that has a feeling submits its current
            // simul value with its activity and feeling ids, unless a submission is pending. A
            // pending submission drops the message without a reset, and any other message only
            // resets the adapter's click state.
            Moment moment = (Moment) msg.obj;
            if (moment != null && "FEELING".equals(moment.getType())) {

                FeelingPreview feeling = moment.getFeeling();
                if (feeling != null && !loading) {
                    Logger.d("CurSimulVal:" + feeling.getSimul().getCurSimulVal());
                    // 处理同感事件
                    momentViewModel.updateFeeling(
                            feeling.getSimul().getCurSimulVal(),
                            feeling.getActivity().getId(),
                            feeling.getFeeling().getId(),
                            moment.getType()
                    );
                    // Kept so that onMomentSaved can broadcast this moment once the server
                    // answers.
                    simulMoment = moment;
                    loading = true;
                }
            } else {
                adapter.resetClickState();
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Losing visibility releases the list's players. Gaining it starts nothing directly;
        // playback waits for the next page selection or tap.
        visibleToUser = isVisibleToUser;
        Logger.d("isVisible " + visibleToUser);
        if (!visibleToUser) {
            VideoViewManager.instance().releaseByTag("list");
        }
    }
}
