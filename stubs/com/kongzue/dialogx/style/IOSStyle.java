/*
 * style() returns Material's style, where DialogX's real IOSStyle returns its own iOS-look style.
 */
package com.kongzue.dialogx.style;

import com.kongzue.dialogx.interfaces.DialogXStyle;

/**
 * Replacement for DialogX's iOS style, which no package registry serves here: it hands on to
 * DialogX's own MaterialStyle, so the dialogs work with the Material look.
 */
public class IOSStyle {

    public static DialogXStyle style() {
        return MaterialStyle.style();
    }
}
