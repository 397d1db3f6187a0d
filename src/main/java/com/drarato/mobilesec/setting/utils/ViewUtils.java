/*
 * Enables or disables a settings row by toggling clickability of the row layout and its button or
 * checkbox and by recolouring its texts. Any view argument may be null and is then skipped. The
 * change overloads apply both steps together.
 */
package com.drarato.mobilesec.setting.utils;

import android.graphics.Color;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewUtils {

    public static void setClickable(boolean isEnable, LinearLayout layout, Button button){
        if(layout != null) layout.setClickable(isEnable);
        if(button != null) button.setClickable(isEnable);
    }

    public static void setClickable(boolean isEnable, LinearLayout layout, CheckBox checkBox){
        if(layout != null) layout.setClickable(isEnable);
        if(checkBox != null) checkBox.setClickable(isEnable);
    }

    public static void setColor(boolean isEnable,  Button button, TextView header, TextView subHeader){
        // These zero defaults are always overwritten by one of the two branches below.
        int buttonColor = 0;
        int headerColor = 0;
        int subHeaderColor = 0;

        if (isEnable) {
            // When enabled, the button text is blue, the header is white and the subheader is
            // light grey.
            buttonColor = Color.rgb(0, 160, 227);
            headerColor = Color.WHITE;
            subHeaderColor = Color.rgb(0xaa, 0xaa, 0xaa);
        }
        else {
            // When disabled, all three texts share one darker grey, so the row looks uniformly
            // inactive.
            buttonColor = headerColor = subHeaderColor = Color.rgb(112, 105, 105);
        }

        if (button != null)
            button.setTextColor(buttonColor);
        if (header != null)
            header.setTextColor(headerColor);
        if (subHeader != null)
            subHeader.setTextColor(subHeaderColor);
    }

    public static void change(boolean isEnable, LinearLayout layout, Button button, TextView header, TextView subHeader){
        setClickable(isEnable, layout, button);
        setColor(isEnable, button, header, subHeader);
    }

    public static void change(boolean isEnable, LinearLayout layout, CheckBox checkBox, TextView header, TextView subHeader){
        setClickable(isEnable, layout, checkBox);
        // Checkbox rows pass null for the button, so only the header and subheader are recoloured
        // and the checkbox keeps its own colour.
        setColor(isEnable, null, header, subHeader);
    }
}
