package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Stand-in for the me.imid.view.SwitchButton widget, which no package registry serves: the
 * platform's Switch (a CompoundButton) under that name, with the constructor that layouts use.
 */
public class SwitchButton extends Switch {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
