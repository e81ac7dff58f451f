/*
 * Passes changes to the listener only while userChange is set, which happens just for the length
 * of a touch event or a toggle() call. A setChecked call from code still reaches the platform
 * listener, but the wrapper drops it. The flag is cleared in finally, so an exception cannot leave
 * it on.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * SwitchCompat whose listener reports only the user's own changes (a tap or a drag), so a
 * recycled row can call setChecked before it sets its new listener.
 */
public class SwitchButton extends SwitchCompat {
    private boolean userChange;

    public interface OnSwitchCheckedListener {
        void onCheckedChanged(SwitchButton button, boolean isChecked);
    }

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnSwitchCheckedListener listener) {
        // A null listener clears the platform listener. The wrapper reads userChange at the moment
        // the change happens.
        setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (userChange) {
                    listener.onCheckedChanged(SwitchButton.this, isChecked);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag that ends in a new state changes that state inside this call.
        userChange = true;
        try {
            return super.onTouchEvent(ev);
        } finally {
            userChange = false;
        }
    }

    @Override
    public void toggle() {
        // A tap's click can run after onTouchEvent has returned and then reaches toggle(), so the
        // flag is set here too.
        userChange = true;
        try {
            super.toggle();
        } finally {
            userChange = false;
        }
    }
}
