/*
 * Action strings that the animation plugin sets on its show and close broadcasts.
 */
package com.yk.cordova.plugin.anim;

public class YKAction {
    public static final String SHOW_ANIMATION = "show_animation";
    public static final String CLOSE_ANIMATION = "close_animation";

}
