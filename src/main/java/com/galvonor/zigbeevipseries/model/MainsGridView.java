/*
 * GridView that shows a hidden header view when dragged down at its top and a footer view when
 * dragged up at its bottom, and turns a long enough pull into a room-change request. Touch events
 * pass through recordstartY on press, onMove on drag and the release branch in onTouchEvent. These
 * steps and the retract timer share state, showView, showSize, canBeNext and startAbsY. A release
 * with more than 50 px revealed arms canBeNext and delays the retract by one second. A second drag
 * of more than 20 px during that wait calls OnRefreshListener.onRefresh. reload resets the tips,
 * padding and state, and stops the retract.
 */
package com.galvonor.zigbeevipseries.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainsGridView extends GridView {
    /**
     * Values of canBeNext and of onRefresh's side argument: LASTROOM comes from a pull at the top
     * and NEXTROOM from a pull at the bottom.
     */
    public static final int DONT = 0;
    public static final int NEXTROOM = 1;
    public static final int LASTROOM = -1;

    /**
     * Position values that reload treats specially: 0 changes only the header tip, and LASTONE
     * changes only the footer tip.
     */
    public static final int FIRSTONE = 0;
    public static final int LASTONE = -1;

    public interface OnRefreshListener {
        /**
         * 刷新数据
         *
         * @param side NEXTROOM[1]/LASTROOM[-1]
         */
        void onRefresh(int side);
    }

    /**
     * Values of state: which edge the press started at, with STATE_PressTopAndFoot set when the
     * top and the bottom are both reached, as when all items fit on screen.
     */
    private int STATE_NONE = 0;

    private final int STATE_PressTop = 1;

    private final int STATE_PressFoot = 2;

    private final int STATE_PressTopAndFoot = 12;

    private final int STATE_MOVE = 3;

    private final int STATE_Refresh = 4;

    private final int STATE_Goback = 5;

    /**
     * Cap on the padding added beyond a view's own height, and also the revealed size a release
     * must exceed to arm a room change.
     */
    private final int ShowMaxPix = 50;

    /**
     * Pixels that a second drag must exceed to fire onRefresh.
     */
    private final int LimitAction = 20;

    private int state;

    private boolean isRecord;

    /**
     * Raw screen Y of the press; onMove measures each drag distance from it.
     */
    private int startAbsY;

    private ImageView mFootArrow;

    private TextView mTopTip;

    private TextView mFootTip;

    private int footHeight;
    private int topHeight;

    private OnRefreshListener onRefreshListener;
    private Context context;
    private int position;

    //top或foot View当前露出的尺寸
    private int showSize;
    //当前显示的View
    private View showView;
    //顶部和尾部View
    private View footView, topView;

    private Timer curtailTimer;

    /**
     * Set only by setCanBeNext on release and cleared by initState; while armed, SecondMove adds
     * to the drag and may fire onRefresh.
     */
    private int canBeNext;

    public MainsGridView(Context context) {
        super(context);
        initView(context);
    }

    public MainsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MainsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public View getTopView() {
        return topView;
    }

    public View getFootView() {
        return footView;
    }

    /**
     * For position 0 only the header tip is set and for LASTONE only the footer tip, so the other
     * view keeps its earlier text. Any other position resets both tips.
     */
    public void reload(int position) {
        this.position = position;

        if (this.position == 0) {
            mTopTip.setText(context.getString(R.string.SlidingLastTip));
        } else if (this.position == LASTONE) {
            mFootTip.setText(context.getString(R.string.SlidingLastTip));
        } else {
            mTopTip.setText(context.getString(R.string.SlidingTopTip));
            mFootTip.setText(context.getString(R.string.SlidingFootTip));
        }

        // A negative padding equal to each view's height hides it fully and sets showSize to 0.
        topPadding(-topHeight);
        footPadding(-footHeight);

        initState();

        if (curtailTimer != null)
            curtailTimer.cancel();
    }

    /**
     * Both views are inflated and measured here, before any layout pass, so their heights are
     * known in time to hide them with negative padding.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater mInflater = LayoutInflater.from(context);

        topView = mInflater.inflate(R.layout.top, null);

        footView = mInflater.inflate(R.layout.footer, null);

        mTopTip = (TextView) topView.findViewById(R.id.tip);
        mFootTip = (TextView) footView.findViewById(R.id.tip);

        mFootArrow = (ImageView) topView.findViewById(R.id.arrow);

        // Without this measure, getMeasuredHeight would return 0 and the views would not be
        // hidden.
        measureView(topView);
        measureView(footView);

        topHeight = topView.getMeasuredHeight();
        footHeight = footView.getMeasuredHeight();

        topPadding(-topHeight);
        footPadding(-footHeight);
    }

    /**
     * Called with showSize on release. For example, 80 px revealed on the header is over 50, so it
     * gives LASTROOM; 40 px gives DONT.
     */
    private void setCanBeNext(int space) {
        if (space > ShowMaxPix) {
            if (showView == topView) {
                canBeNext = LASTROOM;
            } else if (showView == footView) {
                canBeNext = NEXTROOM;
            }
        } else {
            canBeNext = DONT;
        }
    }

    /**
     * During an armed wait, a new drag continues from the size already revealed. For example, with
     * 80 px of header showing, a further drag of 30 px down gives 110, and because 30 > 20 it
     * calls onRefresh(LASTROOM). For the footer, up-drags are negative, so space - showSize grows
     * the reveal. canBeNext stays armed until the next release or initState, so each further move
     * past 20 px calls onRefresh again.
     */
    private int SecondMove(int space) {
        int secSpace = space;
        if (canBeNext != DONT) {
            if (showView == topView && canBeNext == LASTROOM) {
                secSpace = showSize + space;
                if (space > LimitAction) {
                    onRefreshListener.onRefresh(canBeNext);
                }
            } else if (showView == footView && canBeNext == NEXTROOM) {
                secSpace = space - showSize;
                if (-space > LimitAction) {
                    onRefreshListener.onRefresh(canBeNext);
                }
            }
        }
        return secSpace;
    }

    /**
     * Turns a drag distance into top padding, clamped to [-topHeight, ShowMaxPix]. With topHeight
     * 100, a drag of 60 gives padding -40 and showSize 60. A drag of 200 gives padding 50 and
     * showSize 150. A drag of 0 or less gives padding -100 and showSize 0.
     */
    private void topPadding(int space) {
        int show = space - topHeight;
        if (show < -topHeight)
            show = -topHeight;
        if (show > ShowMaxPix)
            show = ShowMaxPix;
        // The number of pixels currently revealed.
        showSize = topHeight + show;
        topView.setPadding(topView.getPaddingLeft(), show,
                topView.getPaddingRight(), topView.getPaddingBottom());
        topView.invalidate();
    }

    /**
     * The same clamp as topPadding, applied to the footer's bottom padding, with showSize set from
     * footHeight.
     */
    private void footPadding(int space) {
        int show = space - footHeight;

        if (show < -footHeight)
            show = -footHeight;
        if (show > ShowMaxPix)
            show = ShowMaxPix;
        showSize = footHeight + show;
        footView.setPadding(footView.getPaddingLeft(), footView.getPaddingTop(),
                footView.getPaddingRight(), show);
        footView.invalidate();

        int childCount = getChildCount();
        View lastVisibaleView = getChildAt(childCount - 1);
        if (lastVisibaleView != null) {
            int lbottom = lastVisibaleView.getBottom();
            smoothScrollToPositionFromTop(lbottom, 0);
        }
    }


    /**
     * Measures a view that is not attached yet, with default match-width and wrap-height params
     * when it has none.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        int width = getChildMeasureSpec(0, 0, p.width);
        int height;
        int tempHeight = p.height;
        // A positive fixed height is measured exactly; otherwise UNSPECIFIED lets the view report
        // its natural height.
        if (tempHeight > 0) {
            height = MeasureSpec.makeMeasureSpec(tempHeight,
                    MeasureSpec.EXACTLY);
        } else {
            height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // GridView's own touch handling runs after this, so the grid still scrolls and its items
        // are still clicked.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recordstartY(ev);
                break;
            // Release ends recording but keeps state, showView, showSize and canBeNext, so the
            // retract timer and a quick second drag can still use them.
            case MotionEvent.ACTION_UP:
                initXY();
                // When nothing is revealed, the release resets all drag state at once instead of
                // starting a retract.
                if (showSize > 0) {
                    setCanBeNext(showSize);
                    curtailView(showView);
                } else
                    initState();
                break;
            // Moves count only when the press began at an edge, as set by recordstartY.
            case MotionEvent.ACTION_MOVE:
                if (isRecord) {
                    onMove(ev);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Full reset of drag state; reload runs it, and so does the retract timer once showSize
     * reaches 0.
     */
    private void initState() {
        state = STATE_NONE;
        showView = null;
        showSize = 0;
        canBeNext = DONT;
        isRecord = false;
        startAbsY = 0;
    }

    /**
     * Unlike initState, this clears only the recording, so an armed pull survives the release.
     */
    private void initXY() {
        isRecord = false;
        startAbsY = 0;

    }

    /**
     * Marks the press as starting at the top and/or the bottom edge. The start Y is taken only
     * when no recording is active yet.
     */
    private void recordstartY(MotionEvent ev) {

        final int lastPosition = getLastVisiblePosition();
        int count = getCount();
        int childCount = getChildCount();
        View lastVisibaleView = getChildAt(childCount - 1);

        if (getCount() != 0) {

            View firstView = getChildAt(0);
            if (firstView != null) {
                int top = firstView.getTop();
                int Position = getFirstVisiblePosition();

                // Top edge: the first item is showing and the grid is not scrolled into it.
                if ((firstView != null && Position == 0 && top >= 0)) {
                    if (!isRecord) {
                        startAbsY = (int) ev.getRawY();
                    }
                    if (STATE_NONE == state) {
                        state = STATE_PressTop;
                    }
                    isRecord = true;
                }

                int lbottom = lastVisibaleView.getBottom();
                int lpbottom = getListPaddingBottom();
                int height = getHeight();

                // Bottom edge: the last item is visible and its bottom plus the list's bottom
                // padding fits in the height. If the top edge also matched, the state becomes
                // STATE_PressTopAndFoot.
                if (lastVisibaleView != null
                        && lastPosition == count - 1
                        && lbottom + lpbottom <= height) {
                    if (!isRecord) {
                        startAbsY = (int) ev.getRawY();
                    }
                    if (STATE_NONE == state) {
                        state = STATE_PressFoot;
                    } else if (STATE_PressTop == state) {
                        state = STATE_PressTopAndFoot;
                    }
                    isRecord = true;
                }
            }
        }
    }

    /**
     * space is positive for a drag down and negative for a drag up, and SecondMove adjusts it
     * during an armed wait.
     */
    private void onMove(MotionEvent ev) {

        int tempY = (int) ev.getRawY();
        int space = tempY - startAbsY;
        space = SecondMove(space);

        switch (state) {
            // A drag back up past the start hides the header, but showView keeps its last value.
            case STATE_PressTop:
                if (space < 0) {
                    topPadding(0);
                } else {
                    showView = topView;
                    topPadding(space);
                    smoothScrollToPositionFromTop(0, 0);
                }
                break;
            // Negated so that an upward drag reveals the footer by that many pixels.
            case STATE_PressFoot:
                space = -space;
                if (space < 0)
                    footPadding(0);
                else {
                    footPadding(space);
                    showView = footView;
                }
                break;
            // When both edges are reachable, the direction decides which view shows, and the other
            // is fully hidden.
            case STATE_PressTopAndFoot:
                if (space > 0) {
                    footPadding(-footHeight);
                    showView = topView;
                    topPadding(space);
                    smoothScrollToPositionFromTop(0, 0);
                } else if (space < 0) {
                    topPadding(-topHeight);
                    space = -space;
                    footPadding(space);
                    showView = footView;
                } else {
                    topPadding(-topHeight);
                    footPadding(-footHeight);
                    showSize = 0;
                }
                break;
        }
    }

    /**
     * 隐藏顶部 或 尾部的View
     */
    private void curtailView(final View v) {
        // Any earlier retract is stopped, so only one timer shrinks the view.
        if (curtailTimer != null) {
            curtailTimer.purge();
            curtailTimer.cancel();
        }
        curtailTimer = new Timer();
        int delay = 5;

        // An armed pull waits 1000 ms before retracting, which leaves time for the second drag;
        // otherwise the retract starts after 5 ms.
        if (canBeNext != DONT) {
            delay = 1000;
        }

        curtailTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on a background thread, so the padding change is posted to the
                // view's UI thread. Each 5 ms tick removes 5 px, so 150 px is gone after about 30
                // ticks.
                post(new Runnable() {

                    @Override
                    public void run() {
                        // When nothing is left showing, the timer stops and all drag state resets.
                        if (showSize <= 0) {
                            curtailTimer.cancel();
                            initState();
                        }
                        if (v == topView) {
                            showSize = showSize - 5;
                            topPadding(showSize);
                        } else if (v == footView) {
                            showSize = showSize - 5;
                            footPadding(showSize);
                        }
                    }
                });
            }
        }, delay, 5);
    }


    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
}
