/*
 * Turns touches on a RecyclerView into item click and long-click callbacks by passing events
 * through a GestureDetector. A tap is reported from onInterceptTouchEvent when the detector
 * handles the lifted finger, and a long press from the detector's own callback. Both report the
 * view under the touch and its adapter position.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener{

    private OnItemClickListener listener;
    GestureDetector gestureDetector;
    
    public RecyclerItemTouchListener(Context context,
                                     final RecyclerView recyclerView, final OnItemClickListener listener) {
    	
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report a tap's up event as handled, and that
                // is when onInterceptTouchEvent fires the click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });

    }

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector sees events only while a child lies under the touch and a listener is set,
        // because the condition short-circuits; returning true intercepts the gesture.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            return true;
        }
		return false;
	}

	
	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

}
