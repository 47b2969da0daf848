package cn.telleto.android.digitize.slidingmenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that lies behind the content on the left and is uncovered by sliding the content to the
 * right, by a horizontal drag or through showMenu/showContent. While the menu shows, a tap on the
 * visible edge of the content closes it. Views added with addIgnoredView never start a drag.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;

    /** A drag may start only near the left edge. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A drag may start anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** The closed menu cannot be dragged open. */
    public static final int TOUCHMODE_NONE = 2;

    /** The menu slides the whole window, action bar included. */
    public static final int SLIDING_WINDOW = 0;
    /** The menu slides only the activity's content view. */
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_DURATION = 250;
    private static final int MARGIN_DP = 48;

    private final FrameLayout menuContainer;
    private final FrameLayout contentContainer;
    private final List<View> ignoredViews = new ArrayList<>();
    private final int touchSlop;
    private final int marginWidth;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset = 0;
    private float fadeDegree = 0f;
    private Drawable shadowDrawable;
    private int shadowWidth = 0;

    /** 0 when the content covers the menu, 1 when the menu is fully shown. */
    private float openFraction = 0f;
    private boolean menuShowing = false;
    private ValueAnimator animator;

    private float downX;
    private float downY;
    private float dragStartFraction;
    private boolean dragging;
    private boolean ignoreGesture;
    private boolean tapToClose;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
        menuContainer = new FrameLayout(context);
        contentContainer = new FrameLayout(context);
        addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuContainer.setVisibility(INVISIBLE);
    }

    /**
     * Only LEFT is supported.
     */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("SlidingMenu supports only LEFT");
        }
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    /**
     * The width of content left visible beside the open menu.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * How far the menu fades toward the closed state: 0 never fades, 1 fades it out fully.
     */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = Math.max(0f, Math.min(1f, fadeDegree));
        applyOffset();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }

    /**
     * Puts this view in place of the activity's content (SLIDING_CONTENT) or of the window's
     * whole decor child (SLIDING_WINDOW); the replaced view becomes the sliding content. Call it
     * after setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("SlidingMenu is already attached");
        }
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = activity.findViewById(android.R.id.content);
        }
        View content = parent.getChildAt(0);
        if (content != null) {
            parent.removeView(content);
            setContent(content);
        }
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        contentContainer.removeAllViews();
        contentContainer.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuContainer, true);
    }

    public void addIgnoredView(View view) {
        if (!ignoredViews.contains(view)) {
            ignoredViews.add(view);
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        animateTo(true);
    }

    public void showContent() {
        animateTo(false);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int menuWidth = Math.max(0, width - behindOffset);
        menuContainer.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        menuContainer.layout(0, 0, menuContainer.getMeasuredWidth(), bottom - top);
        applyOffset();
    }

    private void animateTo(final boolean open) {
        if (animator != null) {
            animator.cancel();
        }
        menuShowing = open;
        float target = open ? 1f : 0f;
        if (getWidth() == 0) {
            // Not laid out yet: the state is applied on layout.
            openFraction = target;
            applyOffset();
            return;
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openFraction = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        animator.start();
    }

    private void applyOffset() {
        contentContainer.setTranslationX(openFraction * menuWidth());
        menuContainer.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
        menuContainer.setAlpha(1f - fadeDegree * (1f - openFraction));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null && shadowWidth > 0 && openFraction > 0f) {
            int contentLeft = (int) contentContainer.getTranslationX();
            shadowDrawable.setBounds(contentLeft - shadowWidth, 0, contentLeft, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean canStartDrag(float x) {
        if (menuShowing) {
            return true;
        }
        if (touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        return touchModeAbove == TOUCHMODE_FULLSCREEN || x <= marginWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                ignoreGesture = isInIgnoredView(ev) || !canStartDrag(downX);
                // With the menu open, a touch on the uncovered content belongs to this view.
                tapToClose = menuShowing && downX >= contentContainer.getTranslationX();
                if (tapToClose) {
                    dragStartFraction = openFraction;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (ignoreGesture) {
                    return false;
                }
                return startDragIfNeeded(ev);
            default:
                return false;
        }
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && ((!menuShowing && dx > 0) || (menuShowing && dx < 0))) {
            dragging = true;
            dragStartFraction = openFraction;
            if (animator != null) {
                animator.cancel();
            }
            menuContainer.setVisibility(VISIBLE);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch; the gesture is kept if it may become a drag.
                return tapToClose || !ignoreGesture;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !ignoreGesture) {
                    startDragIfNeeded(ev);
                }
                if (dragging && menuWidth() > 0) {
                    float fraction = dragStartFraction + (ev.getX() - downX) / menuWidth();
                    openFraction = Math.max(0f, Math.min(1f, fraction));
                    applyOffset();
                }
                return dragging || tapToClose;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = dragging || tapToClose;
                if (dragging) {
                    // Released past half way the menu settles open, otherwise closed.
                    animateTo(openFraction > 0.5f);
                } else if (tapToClose && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent();
                }
                dragging = false;
                tapToClose = false;
                return handled;
            default:
                return false;
        }
    }
}
