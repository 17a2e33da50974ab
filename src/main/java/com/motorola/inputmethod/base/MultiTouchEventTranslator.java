/*
 * Converts the pointer events Android reports for several fingers into one-pointer events for a
 * SkbStateCallback. mActiveId records which finger's key the single stream currently holds, and
 * mShiftId records which finger holds shift. onTouchEvent must see every event of a gesture in
 * order, because ACTION_DOWN resets both ids. The callback must be set before the first event
 * arrives. With multi-touch disabled, only the first finger is forwarded; otherwise each new
 * finger ends the previous finger's press and starts its own.
 */
package com.motorola.inputmethod.base;

import android.view.MotionEvent;

/**
 * Turns a multi-pointer touch stream into the single-touch stream a keyboard view handles: a
 * finger that goes down while another holds a key first completes (or resets) that key, then
 * presses its own. A finger on shift keeps shift held until it lifts.
 */
public class MultiTouchEventTranslator {
    /**
     * Each query below is passed a one-pointer event built by single, not the raw multi-pointer
     * event.
     */
    public interface SkbStateCallback {
        boolean onSingleTouchEvent(MotionEvent me);

        boolean isMultiTouchEnabled();

        boolean isOnShiftKey(MotionEvent me);

        void onShiftTouchDown();

        void onShiftTouchUp();

        void onResetKeyboard();

        boolean isMTouchUpNeededForKey(MotionEvent me);
    }

    private SkbStateCallback mCallback;
    /** Pointer id of the finger whose key the single stream holds, -1 when none. */
    private int mActiveId = -1;
    /** Pointer id of the finger holding shift, -1 when none. */
    private int mShiftId = -1;

    public SkbStateCallback getSkbStateCallback() {
        return mCallback;
    }

    public void setSkbStateCallback(SkbStateCallback callback) {
        mCallback = callback;
    }

    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        // For ACTION_MOVE the action index is 0, so this id is not meaningful there; the move
        // branches use mActiveId instead.
        int id = me.getPointerId(me.getActionIndex());
        if (action == MotionEvent.ACTION_DOWN) {
            mActiveId = id;
            mShiftId = -1;
        }
        if (!mCallback.isMultiTouchEnabled()) {
            // Only the first finger counts; the others are ignored.
            if (me.getPointerCount() == 1 && mActiveId == id) {
                return mCallback.onSingleTouchEvent(me);
            }
            if (action == MotionEvent.ACTION_MOVE && me.findPointerIndex(mActiveId) >= 0) {
                return send(me, mActiveId, MotionEvent.ACTION_MOVE);
            }
            // Once the first finger lifts, mActiveId is -1 and every later event of the gesture
            // falls through to return true until the next ACTION_DOWN.
            if (action == MotionEvent.ACTION_POINTER_UP && id == mActiveId) {
                mActiveId = -1;
                return send(me, id, MotionEvent.ACTION_UP);
            }
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (mActiveId != -1) {
                // The held key is completed when it needs its up, otherwise only released.
                MotionEvent held = single(me, mActiveId, MotionEvent.ACTION_UP);
                // The shift finger's press is reset rather than sent up; its held state stays
                // tracked through mShiftId and ends with onShiftTouchUp.
                if (mActiveId != mShiftId && mCallback.isMTouchUpNeededForKey(held)) {
                    mCallback.onSingleTouchEvent(held);
                } else {
                    mCallback.onResetKeyboard();
                }
            }
            mActiveId = id;
            // fall through: the new finger presses its own key
        case MotionEvent.ACTION_DOWN:
            // For ACTION_DOWN with one pointer, single returns me itself; for ACTION_POINTER_DOWN
            // it builds a new ACTION_DOWN at the new finger's position.
            MotionEvent down = single(me, id, MotionEvent.ACTION_DOWN);
            boolean ret = mCallback.onSingleTouchEvent(down);
            // Shift is marked held after its press is delivered, so the press can still shift.
            if (mCallback.isOnShiftKey(down)) {
                mShiftId = id;
                mCallback.onShiftTouchDown();
            }
            return ret;
        case MotionEvent.ACTION_MOVE:
            // Moves of other fingers are dropped; with no active finger the move is consumed and
            // true is returned.
            return mActiveId == -1 || send(me, mActiveId, MotionEvent.ACTION_MOVE);
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            ret = true;
            // A finger that lifts after a later finger took over sends nothing, because its key
            // was already completed or reset at that later POINTER_DOWN.
            if (id == mActiveId) {
                mActiveId = -1;
                ret = send(me, id, MotionEvent.ACTION_UP);
            }
            if (id == mShiftId) {
                mShiftId = -1;
                mCallback.onShiftTouchUp();
            }
            return ret;
        case MotionEvent.ACTION_CANCEL:
            // Cancel resets the keyboard instead of forwarding an up, so no key is sent, and it
            // also releases a held shift.
            mActiveId = -1;
            mCallback.onResetKeyboard();
            if (mShiftId != -1) {
                mShiftId = -1;
                mCallback.onShiftTouchUp();
            }
            return true;
        default:
            return true;
        }
    }

    private boolean send(MotionEvent me, int id, int action) {
        return mCallback.onSingleTouchEvent(single(me, id, action));
    }

    /** A one-pointer event at the given pointer's position, the event itself when it is one. */
    private static MotionEvent single(MotionEvent me, int id, int action) {
        // Otherwise the new event carries only that pointer's coordinates, keeping the original
        // down time and meta state.
        if (me.getPointerCount() == 1 && me.getActionMasked() == action) {
            return me;
        }
        int index = me.findPointerIndex(id);
        return MotionEvent.obtain(me.getDownTime(), me.getEventTime(), action, me.getX(index),
                me.getY(index), me.getMetaState());
    }
}
