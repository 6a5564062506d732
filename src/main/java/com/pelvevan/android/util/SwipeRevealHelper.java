/*
 * Lets rows of a RecyclerView slide sideways to uncover a view beneath them, and turns taps and
 * long presses on rows into callbacks. One touch listener on the list records where and when a
 * press started and binds the row under it. During moves it drags that row's front view once the
 * finger passes 50 pixels. On release it animates the front fully off to one side, reports a click
 * or long click, or slides the front back. openLeftAt and openRightAt open a row from code,
 * queueing the request while a touch is active; each settle animation, or open animation the
 * callback does not handle, replays one queued entry.
 */
package com.pelvevan.android.util;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.pelvevan.android.base.ItemHolder;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class SwipeRevealHelper {

    private RecyclerView recyclerView;
    private View frontView;
    private View revealLeftView, revealRightView;
    /**
     * X of the front view when the row was bound, its width, and the X last set by a drag;
     * handleRelease compares the last against the first plus or minus a fifth of the width.
     */
    private float frontStartX, frontWidth, currentFrontX;
    private SwipeCallback callback;

    /**
     * Press and release coordinates and wall-clock times in milliseconds, all zeroed by resetState
     * after each release, so a nonzero downTime marks a touch between press and release.
     */
    private float downX, downY, upX, upY;
    private long downTime, upTime;

    /**
     * Item views whose front is animating: added when an animation starts or repeats, removed when
     * it ends or is cancelled, and skipped by selectChildAt so a moving row is not grabbed again.
     */
    private Set<View> revealedViews = new HashSet<>();
    private int activePointerId = -1;
    private SwipeViewHolder currentHolder;
    /**
     * Deferred open requests, each stored as position + 1 with a minus sign for left, so position
     * 0 still carries a direction.
     */
    private Queue<Integer> pendingActions = new LinkedList<>();
    private View touchedView;

    public SwipeRevealHelper(RecyclerView recyclerView, SwipeCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;

        // setOnTouchListener replaces any listener already on the list, and tracking starts as
        // soon as the helper is built.
        setupTouchListener();
    }

    private void setupTouchListener() {

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every path returns false, so the RecyclerView's own touch handling, such as
                // scrolling, still receives each event.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        activePointerId = event.getPointerId(0);
                        downX = event.getX(activePointerId);
                        downY = event.getY(activePointerId);
                        downTime = (new Date()).getTime();
                        // Binding here fixes which row later moves drag; if no row is under the
                        // press, or that row is mid-animation, frontView is cleared and moves are
                        // ignored.
                        selectChildAt(downX, downY);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        activePointerId = event.getPointerId(0);
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);
                        // Distance is always measured from the press point, not from the previous
                        // move event.
                        float deltaX = x - downX;

                        boolean isSwipeAllowed = isSwipeAllowed(deltaX);
                        if (!isSwipeAllowed) {
                            return false;
                        }

                        // The 50 cancels out the threshold in isSwipeAllowed so the front starts
                        // from its rest position instead of jumping: a drag of +80 gives a fudge
                        // of -50 and a front 30 to the right of frontStartX; -80 puts it 30 to the
                        // left.
                        int fudge = 50;
                        fudge *= deltaX > 0 ? -1 : 1; // use negative or positive based off direction
                        float newX = frontStartX + deltaX + fudge;
                        currentFrontX = newX;
                        frontView.setX(newX);

                        if (newX > 0) {
                            // right swipe
                            showRightReveal();
                        } else {
                            showLeftReveal();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // Only ACTION_UP records the release point and time that the tap test in
                        // handleRelease reads; a cancel runs the same release logic without them.
                        upX = event.getX();
                        upY = event.getY();
                        upTime = (new Date()).getTime();
                        activePointerId = -1;
                        handleRelease();
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        activePointerId = -1;
                        handleRelease();
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        // Unpacks the index of the lifted pointer from the action value.
                        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);
                        if (pointerId == activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            activePointerId = event.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The cast assumes every row's holder is a SwipeViewHolder.
     */
    private void selectChildAt(float x, float y) {

        touchedView = recyclerView.findChildViewUnder(x, y);
        if (touchedView == null) {
            frontView = null;
            return;
        }

        if (revealedViews.contains(touchedView)) {
            frontView = null;
            return;
        }

        bindHolder((SwipeViewHolder) recyclerView.getChildViewHolder(touchedView));
    }

    /**
     * When the position has no laid-out view holder, all three views are cleared so the open
     * methods that follow do nothing.
     */
    private void bindHolderAt(int position) {

        SwipeViewHolder viewHolder = (SwipeViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            frontView = null;
            revealLeftView = null;
            revealRightView = null;
            return;
        }
        touchedView = viewHolder.getItemView();
        bindHolder(viewHolder);
    }

    /**
     * The front's current X and width become the baseline for dragging and for the open and settle
     * animations.
     */
    private void bindHolder(SwipeViewHolder viewHolder) {

        currentHolder = viewHolder;
        frontView = viewHolder.getFront();
        revealLeftView = viewHolder.getRevealLeft();
        revealRightView = viewHolder.getRevealRight();
        frontStartX = frontView.getX();
        frontWidth = frontView.getWidth();
    }

    /**
     * A drag counts only when a front is bound, the reveal on that side exists and the distance
     * exceeds 50; positive deltaX needs revealRightView, zero or negative needs revealLeftView.
     * Example: 40 returns false, -60 with a left reveal returns true.
     */
    private boolean isSwipeAllowed(float deltaX) {

        boolean isSwipeAllowed = true;

        if (frontView == null) {
            isSwipeAllowed = false;

        } else if (deltaX > 0) {
            if (revealRightView == null || !(Math.abs(deltaX) > 50)) {
                isSwipeAllowed = false;
            }

        } else {
            if (revealLeftView == null || !(Math.abs(deltaX) > 50)) {
                isSwipeAllowed = false;
            }
        }
        return isSwipeAllowed;
    }

    /**
     * Bound views and holder are kept; zeroing downTime is what lets openLeftAt and openRightAt
     * act at once again.
     */
    private void resetState() {
        frontStartX = 0;
        frontWidth = 0;
        currentFrontX = 0;
        downX = 0;
        downY = 0;
        upX = 0;
        upY = 0;
        downTime = 0;
        upTime = 0;
    }

    /**
     * Replays at most one entry: -1 decodes to position 0 opening left, 3 to position 2 opening
     * right. If that position cannot be bound, nothing animates and the remaining entries wait for
     * the next finished animation.
     */
    private void processPendingAction() {

        Integer pendingAction = pendingActions.poll();

        if (pendingAction != null) {
            int position = Math.abs(pendingAction) - 1;

            if (pendingAction < 0) { // left
                openLeftAt(position);

            } else { // right
                openRightAt(position);
            }
        }
    }

    /**
     * Slides the bound front back to frontStartX over 500 ms, then runs the next queued request.
     */
    public void settleFront() {
        if (frontView != null) {
            // Copied to a local so the listener marks the row from this gesture even if a later
            // touch rebinds the field.
            final View touchedView = this.touchedView;

            frontView.animate()
                    .setDuration(500)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            revealedViews.add(touchedView);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            revealedViews.remove(touchedView);
                            processPendingAction();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            revealedViews.remove(touchedView);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            revealedViews.add(touchedView);
                        }
                    })
                    .x(frontStartX);
        }
    }

    /**
     * Outcomes are tested in order: more than a fifth of the width right opens right, as far left
     * opens left, a release within 5 pixels of the press on both axes is a click, otherwise a
     * displaced front slides back. Example: width 500 gives a 100-pixel limit, so 120 from a start
     * of 0 opens right.
     */
    public void handleRelease() {

        if (frontView != null) {
            if (currentFrontX > frontStartX + (frontWidth / 5)) {
                openRight();
            } else if (currentFrontX < frontStartX - (frontWidth / 5)) {
                openLeft();
            } else if (Math.abs(downX - upX) <= 5 && Math.abs(downY - upY) <= 5) {

                int pressDuration = (int) (upTime - downTime);
                // Presses longer than 500 ms count as long clicks.
                if (pressDuration > 500) {
                    callback.onItemLongClick(currentHolder.getItemData(), currentHolder, currentHolder.getAdapterPosition());
                } else {
                    callback.onItemClick(currentHolder.getItemData(), currentHolder, currentHolder.getAdapterPosition());
                }
            } else if (frontView.getX() != frontStartX) {
                settleFront();
            }
        }
        // Runs even when no front was bound, which ends the touch as far as the queueing check in
        // openLeftAt and openRightAt is concerned.
        resetState();
    }

    /**
     * Moves the front one full width right over 300 ms; at the end onSwipeRight is called, and
     * only a false return lets the next queued request run.
     */
    private void openRight() {
        if (frontView != null) {
            final View touchedView = this.touchedView;
            // Captured so the callback gets the row this animation belongs to, even if a new touch
            // rebinds currentHolder.
            final SwipeViewHolder holder = currentHolder;
            frontView.animate()
                    .setDuration(300)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            revealedViews.add(touchedView);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            revealedViews.remove(touchedView);
                            if (!callback.onSwipeRight(holder.getItemData(), holder))
                                processPendingAction();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            revealedViews.remove(touchedView);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            revealedViews.add(touchedView);
                        }
                    })
                    .x(frontStartX + frontWidth);
        }
    }

    /**
     * Mirror of openRight: one width to the left, reported through onSwipeLeft.
     */
    private void openLeft() {
        if (frontView != null) {
            final View touchedView = this.touchedView;
            final SwipeViewHolder holder = currentHolder;
            frontView.animate()
                    .setDuration(300)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            revealedViews.add(touchedView);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            revealedViews.remove(touchedView);
                            if (!callback.onSwipeLeft(holder.getItemData(), holder))
                                processPendingAction();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            revealedViews.remove(touchedView);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            revealedViews.add(touchedView);
                        }
                    })
                    .x(frontStartX - frontWidth);
        }
    }

    /**
     * Only the side being uncovered stays visible; absent reveal views are skipped.
     */
    private void showRightReveal() {
        if (revealLeftView != null) {
            revealLeftView.setVisibility(View.GONE);
        }
        if (revealRightView != null) {
            revealRightView.setVisibility(View.VISIBLE);
        }
    }

    private void showLeftReveal() {
        if (revealRightView != null) {
            revealRightView.setVisibility(View.GONE);
        }
        if (revealLeftView != null) {
            revealLeftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When no touch is active, binds the row at this position, shows its left reveal and animates
     * it open.
     */
    public void openLeftAt(int position) {

        // a touch is in progress, queue the action until the current animation ends
        if (downTime != 0) {
            // Shifting by one before negating keeps position 0 distinguishable as left (-1).
            pendingActions.add((position + 1) * -1); // negative means left
        } else {
            bindHolderAt(position);
            showLeftReveal();
            openLeft();
        }
    }

    /**
     * Counterpart of openLeftAt; queued entries stay positive.
     */
    public void openRightAt(int position) {

        if (downTime != 0) {
            pendingActions.add(position + 1); // positive means right
        } else {
            bindHolderAt(position);
            showRightReveal();
            openRight();
        }
    }

    /**
     * Finds a row's front and reveal views by the tags front, reveal-left, reveal-right and
     * center-view, falling back to the order of the item view's direct children.
     */
    public static abstract class SwipeViewHolder<T> extends ItemHolder {

        /**
         * Returned by getItemData and passed to the callbacks; nothing here assigns it.
         */
        public T data;
        public View front;
        public View revealLeft, revealRight;
        public View centerView;

        /**
         * The item view must be a ViewGroup. Untagged, the last child is the front, the
         * second-to-last the left reveal and the third-to-last, if any, the right reveal: with
         * three children, child 2, child 1 and child 0.
         */
        public SwipeViewHolder(View view) {
            super(view);

            ViewGroup swipeContainer = (ViewGroup) view;
            front = swipeContainer.findViewWithTag("front");
            revealLeft = swipeContainer.findViewWithTag("reveal-left");
            revealRight = swipeContainer.findViewWithTag("reveal-right");
            centerView = swipeContainer.findViewWithTag("center-view");
            int totalChildren = swipeContainer.getChildCount();
            if (front == null) {

                if (totalChildren < 1) {
                    throw new RuntimeException("You must provide a view with tag='front'");
                }
                front = swipeContainer.getChildAt(totalChildren - 1);
            }
            // Two children are required whenever either reveal tag is missing, even if the other
            // reveal was found by tag; a tagged left reveal still lets the right one fall back to
            // the third-to-last child.
            if (revealLeft == null || revealRight == null) {
                if (totalChildren < 2) {
                    throw new RuntimeException("You must provide at least one reveal view");
                }
                if (revealLeft == null && revealRight == null) {
                    revealLeft = swipeContainer.getChildAt(totalChildren - 2);
                }
                if (revealRight == null && totalChildren - 3 > -1) {
                    revealRight = swipeContainer.getChildAt(totalChildren - 3);
                }
            }
        }

        public View getFront() {
            return front;
        }

        public View getRevealLeft() {
            return revealLeft;
        }

        public View getRevealRight() {
            return revealRight;
        }

        public T getItemData() {
            return data;
        }

        public View getCenterView() {
            return centerView;
        }
    }

    /**
     * The swipe methods run when an open animation finishes; returning true stops the helper from
     * replaying the next queued request at that point. The click methods receive the holder's
     * adapter position.
     */
    public interface SwipeCallback<T, viewHolder extends SwipeViewHolder> {

        boolean onSwipeRight(T data, viewHolder viewHolder);

        boolean onSwipeLeft(T data, viewHolder viewHolder);

        void onItemClick(T data, viewHolder viewHolder, int position);

        void onItemLongClick(T data, viewHolder viewHolder, int position);
    }

}
