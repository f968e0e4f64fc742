package com.fenlatro.simul.widget.java;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards made from the rows of a RecyclerView adapter. The top card follows the finger;
 * let go far enough to a side (or flung) it flies out that way, the listener hears which card went
 * and which card is now on top. A card let go too early slides back. A tap on the top card that
 * no child takes is reported as an item click. Left/right images, when turned on, show on the
 * side the top card is being dragged to.
 */
public class SwipeCardsView extends FrameLayout {

    public enum SlideType {
        LEFT, RIGHT, NONE
    }

    public interface CardsSlideListener {
        void onItemClick(View cardImageView, int index);

        void onCardShown(int index);

        void onCardSwiped(int index, SlideType type);
    }

    /** Cards laid out at once: the top one and the ones peeking out beneath it. */
    private static final int VISIBLE_CARDS = 3;
    private static final float SCALE_STEP = 0.05f;
    private static final int OFFSET_STEP_DP = 10;
    private static final long ANIMATION_MS = 250;

    private RecyclerView.Adapter adapter;
    private CardsSlideListener cardsSlideListener;
    /** Card views from the top down; cards.get(0) is the top card. */
    private final List<View> cards = new ArrayList<>();
    /** Adapter position of the top card. */
    private int topIndex;

    private boolean leftImage;
    private boolean rightImage;
    private final ImageView leftImageView;
    private final ImageView rightImageView;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            reload();
        }
    };

    public SwipeCardsView(Context context) {
        this(context, null);
    }

    public SwipeCardsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeCardsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;

        leftImageView = makeSideImage(android.R.drawable.ic_media_previous, Gravity.START | Gravity.CENTER_VERTICAL);
        rightImageView = makeSideImage(android.R.drawable.ic_media_next, Gravity.END | Gravity.CENTER_VERTICAL);
    }

    private ImageView makeSideImage(int resId, int gravity) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(resId);
        imageView.setVisibility(View.INVISIBLE);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // the side images stay above the cards: cards are always added beneath them
        addView(imageView, params);
        return imageView;
    }

    public void setLeftImage(boolean show) {
        leftImage = show;
    }

    public void setRightImage(boolean show) {
        rightImage = show;
    }

    public void setCardsSlideListener(CardsSlideListener listener) {
        cardsSlideListener = listener;
    }

    /**
     * Shows the adapter's rows as cards from the first one; a new adapter replaces the old one
     * and all its cards.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(dataObserver);
        }
        this.adapter = adapter;
        topIndex = 0;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        reload();
    }

    /** The card on top, or null when no card is left. */
    public View getTopView() {
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** Adapter position of the card on top. */
    public int getTopIndex() {
        return topIndex;
    }

    private void reload() {
        for (View card : cards) {
            card.animate().cancel();
            removeView(card);
        }
        cards.clear();
        fillCards();
        if (!cards.isEmpty() && cardsSlideListener != null) {
            cardsSlideListener.onCardShown(topIndex);
        }
    }

    /** Adds cards beneath the stack until VISIBLE_CARDS are shown or the rows run out. */
    @SuppressWarnings("unchecked")
    private void fillCards() {
        if (adapter == null) {
            return;
        }
        while (cards.size() < VISIBLE_CARDS && topIndex + cards.size() < adapter.getItemCount()) {
            int position = topIndex + cards.size();
            RecyclerView.ViewHolder holder = adapter.createViewHolder(this, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            View card = holder.itemView;
            ViewGroup.LayoutParams params = card.getLayoutParams();
            LayoutParams cardParams = params instanceof LayoutParams ? (LayoutParams) params
                    : new LayoutParams(params != null ? params : generateDefaultLayoutParams());
            if (cardParams.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                cardParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            }
            // beneath every card already shown (index 0 is drawn first, so lowest)
            addView(card, 0, cardParams);
            cards.add(card);
            placeCard(card, cards.size() - 1, false);
        }
    }

    /** Scales and offsets the cards under the top one so they peek out below it. */
    private void layoutStack(boolean animate) {
        for (int i = 0; i < cards.size(); i++) {
            placeCard(cards.get(i), i, animate);
        }
    }

    /** Puts a card where the given depth in the stack shows it (0 is the top). */
    private void placeCard(View card, int depth, boolean animate) {
        float offset = OFFSET_STEP_DP * getResources().getDisplayMetrics().density * depth;
        float scale = 1f - SCALE_STEP * depth;
        if (animate) {
            card.animate().scaleX(scale).scaleY(scale).translationX(0).translationY(offset).rotation(0)
                    .setDuration(ANIMATION_MS).start();
        } else {
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationX(0);
            card.setTranslationY(offset);
            card.setRotation(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (cards.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // a child keeps taps; a drag past the slop is the stack's
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = getTopView();
        if (top == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(dx / Math.max(getWidth(), 1) * 15f);
                    showSideImage(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event);
                if (dragging) {
                    release(event.getX() - downX);
                } else if (cardsSlideListener != null) {
                    cardsSlideListener.onItemClick(top, topIndex);
                }
                stopTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(0);
                }
                stopTracking();
                return true;
            default:
                return true;
        }
    }

    private void startTracking(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    private void stopTracking() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void showSideImage(float dx) {
        float alpha = Math.min(1f, Math.abs(dx) / Math.max(getWidth() / 4f, 1f));
        leftImageView.setVisibility(leftImage && dx < 0 ? View.VISIBLE : View.INVISIBLE);
        leftImageView.setAlpha(alpha);
        rightImageView.setVisibility(rightImage && dx > 0 ? View.VISIBLE : View.INVISIBLE);
        rightImageView.setAlpha(alpha);
    }

    /** A quarter of the width, or a sideways fling, takes the card out; anything less puts it back. */
    private void release(float dx) {
        leftImageView.setVisibility(View.INVISIBLE);
        rightImageView.setVisibility(View.INVISIBLE);
        float velocityX = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
        }
        if (Math.abs(dx) > getWidth() / 4f || (Math.abs(velocityX) > minFlingVelocity && Math.signum(velocityX) == Math.signum(dx))) {
            swipeOut(dx < 0 ? SlideType.LEFT : SlideType.RIGHT);
        } else {
            layoutStack(true);
        }
    }

    /** Takes the top card out to the given side, as a swipe would. */
    public void slideCardOut(SlideType type) {
        if (!cards.isEmpty() && type != SlideType.NONE) {
            swipeOut(type);
        }
    }

    private void swipeOut(SlideType type) {
        final View card = cards.remove(0);
        int index = topIndex;
        topIndex++;
        float distance = getWidth() + card.getWidth();
        card.animate().translationX(type == SlideType.LEFT ? -distance : distance)
                .setDuration(ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(card);
                    }
                }).start();
        if (cardsSlideListener != null) {
            cardsSlideListener.onCardSwiped(index, type);
        }
        fillCards();
        layoutStack(true);
        if (!cards.isEmpty() && cardsSlideListener != null) {
            cardsSlideListener.onCardShown(topIndex);
        }
    }
}
