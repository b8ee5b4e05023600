/*
 * Builds a loading dialog from a layout, a style and an id that are looked up by name at runtime,
 * and runs the frame animation set as the image's background. All state lives in static fields.
 * init fills them, create builds the dialog over them, and show and close read them later. create
 * must therefore run before show or close, and each call to create replaces the views and the
 * dialog kept by the last one.
 */
package com.yk.cordova.plugin.anim;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class YKLoadAnimation {
    public static View mloadingView;
    private static String package_name;
    private static Resources resources;
    public static ImageView mshowView;
    private static AnimationDrawable animationDrawable;
    /**
     * Holds only the dialog from the latest create call, which is the only one close can dismiss.
     */
    public static Dialog mLoadingDialog = null;

    /**
     * 提供创建对话框的方法、其他Activity调用传进参数
     *
     * @param ctx
     */
    public static Dialog create(Context ctx) {
        init(ctx);
        // getIdentifier returns 0 when the app has no style with this name.
        int loadingStyle = resources.getIdentifier("loadingDialog", "style", package_name);
        mLoadingDialog = new Dialog(ctx, loadingStyle);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(true);
        mLoadingDialog.setContentView(mloadingView);
        // Only the animation is started here, so the caller must still show the returned dialog
        // itself.
        show(ctx);
        return mLoadingDialog;
    }

    /**
     * 提供显示加载视图
     *
     * @param ctx
     */
    public static void show(Context ctx) {
        // animationDrawable is null until create has run, so calling this first throws a
        // NullPointerException.
        animationDrawable.start();

    }

    /**
     * 提供关闭加载视图
     */
    public static void close() {
        // Does nothing when no dialog was created or it is already hidden, and it leaves the
        // animation and the static fields as they are.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * 提供初始化加载视图方法
     *
     * @param ctx
     */
    private static void init(Context ctx) {
        package_name = ctx.getPackageName();
        resources = ctx.getResources();
        int ykloading_layout = resources.getIdentifier("ykloading_layout", "layout", package_name);
        mloadingView = LayoutInflater.from(ctx).inflate(ykloading_layout, null);
        int loading_img = resources.getIdentifier("loading_img", "id", package_name);
        mshowView = (ImageView) mloadingView.findViewById(loading_img);
        // The cast requires the background of loading_img to be an animation-list drawable, or
        // else it throws a ClassCastException.
        animationDrawable = (AnimationDrawable) mshowView.getBackground();
    }
}
