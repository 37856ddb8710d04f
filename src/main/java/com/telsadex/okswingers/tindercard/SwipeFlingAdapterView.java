/*
 * Rebuilds its child views from the adapter whenever the adapter reports a change, and otherwise
 * only lays out again the cards it already has. setAdapter and the adapter's DataSetObserver both
 * raise dataChanged and request a layout. onLayout then recreates up to MAX_VISIBLE cards and
 * attaches a new TopCardListener to the top one. A swipe ends in calls to the fling listener; the
 * stack moves on only when the adapter's data changes and a new layout runs.
 */
package com.telsadex.okswingers.tindercard;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A stack of cards, one per adapter item, the first item on top. The top card follows the finger
 * and tilts; let go past a quarter of the width it flies out to that side, and the fling listener
 * hears removeFirstObjectInAdapter and then onLeftCardExit or onRightCardExit with the item. A tap
 * is reported as an item click. The listener's onScroll gets the drag as -1 (left) to 1 (right),
 * and onAdapterAboutToEmpty the number of items left once MIN_ADAPTER_STACK or fewer remain.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {
    /**
     * At most 4 cards are created at once, however large the adapter. Items after the fourth get
     * no view until earlier ones are removed.
     */
    private static final int MAX_VISIBLE = 4;
    private static final int MIN_ADAPTER_STACK = 3;
    /**
     * Tilt in degrees, reached when the drag covers half the view's width; it is also the final
     * spin of an exiting card.
     */
    private static final float MAX_ROTATION = 15f;
    /**
     * Length of the exit animation in milliseconds.
     */
    private static final long EXIT_DURATION = 300;

    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private Adapter adapter;
    private onFlingListener flingListener;
    private OnItemClickListener itemClickListener;
    private TopCardListener topCardListener;
    private View topCard;
    /**
     * The count last passed to onAdapterAboutToEmpty, kept so that a layout with the same small
     * count does not report it twice. -1 means nothing has been reported since the count was above
     * MIN_ADAPTER_STACK.
     */
    private int lastReportedCount = -1;
    /**
     * True while onLayout adds cards; requestLayout ignores requests in that window, so building
     * the stack does not schedule another pass.
     */
    private boolean inLayout;
    /**
     * Starts true so the first layout builds the stack.
     */
    private boolean dataChanged = true;

    /**
     * A change and an invalidation are handled alike: either one forces a full rebuild on the next
     * layout.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public SwipeFlingAdapterView(Context context) {
        super(context);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first stops its changes from forcing layouts here.
        // With a null adapter no observer is registered, and onLayout returns early.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        dataChanged = true;
        requestLayout();
    }

    public void setFlingListener(onFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        // The top card is always position 0, so selecting another position is refused.
        throw new UnsupportedOperationException();
    }

    /**
     * Null before the first layout with data and whenever the adapter is empty. selectLeft and
     * selectRight on it swipe the top card without a touch.
     */
    public TopCardListener getTopCardListener() {
        return topCardListener;
    }

    @Override
    public void requestLayout() {
        if (!inLayout) super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) measureCard(getChildAt(i));
    }

    private void measureCard(View card) {
        // Each card gets exactly the view's size minus padding, whatever its own layout params ask
        // for.
        card.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    private void layoutCard(View card) {
        card.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + card.getMeasuredWidth(), getPaddingTop() + card.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) return;
        // The cards are made again only when the data changed; other passes keep them, and the top card's drag.
        if (!dataChanged) {
            for (int i = 0; i < getChildCount(); i++) layoutCard(getChildAt(i));
            return;
        }
        dataChanged = false;
        inLayout = true;
        // Like addViewInLayout below, this changes the children without requesting another layout.
        removeAllViewsInLayout();
        int count = adapter.getCount();
        topCard = null;
        topCardListener = null;
        // Cards are added from the bottom of the stack up, so the first item is drawn last.
        for (int position = Math.min(count, MAX_VISIBLE) - 1; position >= 0; position--) {
            // No convertView is offered, so the adapter cannot recycle the views just removed.
            View card = adapter.getView(position, null, this);
            // -1 is MATCH_PARENT, for width and height.
            if (card.getLayoutParams() == null) card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // Index -1 appends, so each card is drawn over the ones added before it. With 10
            // items, positions 3, 2, 1 and 0 are added in that order, leaving item 0 on top.
            addViewInLayout(card, -1, card.getLayoutParams(), true);
            measureCard(card);
            layoutCard(card);
            if (position == 0) {
                topCard = card;
                // The listener holds item 0 as it is now; that is the object reported on exit,
                // even if the adapter changes before the animation ends.
                topCardListener = new TopCardListener(card, adapter.getItem(0));
                card.setOnTouchListener(topCardListener);
            }
        }
        inLayout = false;
        // Example: a count of 5 resets lastReportedCount to -1. A count of 3 reports 3; a second
        // layout at 3 reports nothing; a later count of 0 reports 0.
        if (count <= MIN_ADAPTER_STACK && count != lastReportedCount && flingListener != null) {
            lastReportedCount = count;
            flingListener.onAdapterAboutToEmpty(count);
        } else if (count > MIN_ADAPTER_STACK) {
            lastReportedCount = -1;
        }
    }

    /**
     * Drags, flings and taps of the top card.
     */
    public class TopCardListener implements View.OnTouchListener {
        private final View card;
        private final Object dataObject;
        /**
         * Distance in pixels a finger may move before a touch counts as a drag.
         */
        private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private float downX, downY;
        private boolean dragging;
        private boolean exiting;

        TopCardListener(View card, Object dataObject) {
            this.card = card;
            this.dataObject = dataObject;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Once exit has started, every event is swallowed, so a card already flying out cannot
            // be dragged or tapped.
            if (exiting) return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the card itself moves during the
                    // drag, which would shift coordinates measured within the view.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A drag begins only after the finger moves more than touchSlop from where it
                    // went down. Until then a release counts as a tap.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) dragging = true;
                    if (dragging) move(dx, dy);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = event.getRawX() - downX;
                    if (!dragging) {
                        if (itemClickListener != null) itemClickListener.onItemClicked(0, dataObject);
                    } else if (Math.abs(dx) > getWidth() / 4f) {
                        exit(dx > 0);
                    } else {
                        // Animates back to rest over 200 ms and reports 0 to onScroll at once,
                        // before the animation ends.
                        card.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
                        if (flingListener != null) flingListener.onScroll(0);
                    }
                    dragging = false;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture puts the card back with no animation, which also reports
                    // 0 to onScroll.
                    move(0, 0);
                    dragging = false;
                    return true;
            }
            return false;
        }

        private void move(float dx, float dy) {
            card.setTranslationX(dx);
            card.setTranslationY(dy);
            // dx over half the width, clamped to -1..1. In a 1080-pixel view a 270-pixel drag to
            // the right gives 0.5 and 7.5 degrees, and anything past 540 gives 1 and 15 degrees. A
            // zero width gives 0 instead of dividing by it.
            float progress = getWidth() == 0 ? 0 : Math.max(-1f, Math.min(1f, dx / (getWidth() / 2f)));
            card.setRotation(MAX_ROTATION * progress);
            if (flingListener != null) flingListener.onScroll(progress);
        }

        public void selectLeft() {
            exit(false);
        }

        public void selectRight() {
            exit(true);
        }

        private void exit(final boolean right) {
            // The exiting flag lets exit run only once per card, whether it was started by a fling
            // or by selectLeft or selectRight.
            if (exiting) return;
            exiting = true;
            // The view's width plus the card's own width is enough to put the card fully past that
            // edge, whatever drag it started from.
            float distance = (right ? 1 : -1) * (getWidth() + card.getWidth());
            card.animate().translationX(distance).rotation(right ? MAX_ROTATION : -MAX_ROTATION)
                    .setDuration(EXIT_DURATION).withEndAction(() -> {
                        // With no fling listener nothing is notified, and the card stays where the
                        // animation left it until the adapter reports a change.
                        if (flingListener == null) return;
                        // Called after the animation ends and before the exit callback. The stack
                        // is rebuilt only when the adapter then reports a change.
                        flingListener.removeFirstObjectInAdapter();
                        if (right) flingListener.onRightCardExit(dataObject);
                        else flingListener.onLeftCardExit(dataObject);
                    }).start();
        }
    }
}
