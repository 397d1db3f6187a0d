package com.drarato.mobilesec.setting.utils;

import android.graphics.Color;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Enables or disables a settings row by switching clickability and text colours together. Any null
 * view is skipped.
 */
public class ViewUtils {

    public static void setClickable(boolean isEnable, LinearLayout button, Button textView){
        if(button != null) button.setClickable(isEnable);
        if(textView != null) textView.setClickable(isEnable);
    }

    public static void setClickable(boolean isEnable, LinearLayout button, CheckBox textView){
        if(button != null) button.setClickable(isEnable);
        if(textView != null) textView.setClickable(isEnable);
    }

    public static void setColor(boolean isEnable,  Button button, TextView header, TextView subHeader){
        int color1 = 0;
        int color2 = 0;
        int color3 = 0;

        if (isEnable) {
            // When enabled, the button is blue, the header white and the subheader light grey.
            // When disabled, all three share one dark grey.
            color1 = Color.rgb(0, 160, 227);
            color2 = Color.WHITE;
            color3 = Color.rgb(0xaa, 0xaa, 0xaa);
        }
        else {
            color1 = color2 = color3 = Color.rgb(112, 105, 105);
        }

        if (button != null)
            button.setTextColor(color1);
        if (header != null)
            header.setTextColor(color2);
        if (subHeader != null)
            subHeader.setTextColor(color3);
    }

    public static void change(boolean isEnable, LinearLayout objImage, Button objButton, TextView header, TextView subHeader){
        setClickable(isEnable, objImage, objButton);
        setColor(isEnable, objButton, header, subHeader);
    }

    public static void change(boolean isEnable, LinearLayout objImage, CheckBox objButton, TextView header, TextView subHeader){
        setClickable(isEnable, objImage, objButton);
        // A null button is passed, so the checkbox keeps its own text colour and only the headers
        // change.
        setColor(isEnable, null, header, subHeader);
    }
}
