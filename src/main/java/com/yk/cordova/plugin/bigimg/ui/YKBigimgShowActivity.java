/*
 * Shows a list of images full screen in a pager, with one page inflated in advance for each
 * string, and a row of dots that follows the current page. URL strings are loaded with Glide,
 * while for local_file_path each string is parsed as an integer drawable resource id. A tap on an
 * image closes the screen, and a long press asks whether to save the image, passing the result
 * listener that getMyStartIntent stored in a static field. getMyStartIntent must build the launch
 * intent, or no listener will be present when a save is confirmed.
 */
package com.yk.cordova.plugin.bigimg.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.yk.cordova.plugin.bigimg.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YKBigimgShowActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, ViewPager.OnPageChangeListener {
    /**
     * The two pathType codes. url_path means each string is a URL, and local_file_path means each
     * string must parse as an integer resource id.
     */
    public static int url_path = 0;
    public static int local_file_path = 1;
    /**
     * Statics set by getMyStartIntent, and again by onCreate, so that a screen the system recreates
     * in a new process still finds its resources.
     */
    private static String package_name;
    private static Resources resources;
    private ArrayList<String> imgUrlList;
    private ImageView[] positionGuide;
    private int pathType;
    private YKImgZoomDragViewPager ykImgViewPager;
    /**
     * Keyed by page position. Pages loaded from a URL store null here, and only decoded resource
     * bitmaps are ever held and later recycled.
     */
    private Map<Integer, Bitmap> bigBitmapsCache = new HashMap<Integer, Bitmap>();

    /**
     * Also stores the listener in a static field, so it belongs to whichever caller built an
     * intent last.
     */
    public static Intent getMyStartIntent(Context c, ArrayList<String> imgUrls, int defaultPos, int pathType,IBigImgSaveStatus ibs) {
        package_name = c.getPackageName();
        resources = c.getResources();
        Intent intent = new Intent(c, YKBigimgShowActivity.class);
        intent.putExtra("pos", defaultPos);
        intent.putExtra("pathType", pathType);
        intent.putStringArrayListExtra("imgUrls", imgUrls);
        ibImgSaveStatus = ibs;
        // Needed because the plugin starts this activity from the application context and not from
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        package_name = getPackageName();
        resources = getResources();

        int big_layout = resources.getIdentifier("bigimage_activity", "layout", package_name);
        setContentView(big_layout);

        int pos = getIntent().getIntExtra("pos", 0);
        // An intent without a pathType extra falls back to URL loading.
        pathType = getIntent().getIntExtra("pathType", url_path);
        imgUrlList = getIntent().getStringArrayListExtra("imgUrls");
        // A null list yields zero dots, so onPageSelected then has nothing to loop over.
        int imgcount = imgUrlList != null ? imgUrlList.size() : 0;
        initPositionGuideLay(imgcount);
        ykImgViewPager = (YKImgZoomDragViewPager) findViewById(resources.getIdentifier("viewpager", "id", package_name));
        ykImgViewPager.setAdapter(new MyPagerAdapter(imgUrlList));
        ykImgViewPager.setOnPageChangeListener(this);
        // Lets the pager keep up to five pages on each side of the current one attached.
        ykImgViewPager.setOffscreenPageLimit(5);
        // The listener is set before this call, so a nonzero pos fires onPageSelected and moves
        // the highlight off dot 0, where initPositionGuideLay left it.
        ykImgViewPager.setCurrentItem(pos);
    }


    /**
     * Adds one dot per image to the viewGroup layout and highlights dot 0 at first. When size is
     * 0, it adds nothing.
     */
    private void initPositionGuideLay(int size) {
        LinearLayout group = (LinearLayout) findViewById(resources.getIdentifier("viewGroup", "id", package_name));
        positionGuide = new ImageView[size];//几张图就添加几个点
        for (int i = 0; i < size; i++) {
            //3.1new一个imageview
            ImageView imageView = new ImageView(this);
            //3.2设置每个小点的宽和高
            //3.3设置每个小点之间的间隔
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, //宽
                    LinearLayout.LayoutParams.WRAP_CONTENT);//高
            // These margins are raw pixels, not dp, so the gap looks smaller on denser screens.
            lp.setMargins(5, 0, 5, 0);//Margins:左上右下
            imageView.setLayoutParams(lp);
            positionGuide[i] = imageView;
            //每个引导点的初始状态
            if (i == 0) {
                //第一个引导点高亮显示
                positionGuide[i].setBackgroundResource(resources.getIdentifier("guid_activity_dot_selected", "drawable", package_name));
            } else {
                positionGuide[i].setBackgroundResource(resources.getIdentifier("guid_activity_dot_normal", "drawable", package_name));
            }
            //3.5把小点添加到线性布局里去
            group.addView(positionGuide[i]);
        }
    }

    /**
     * Stored as the tag of each page view. pos is rewritten each time the page is instantiated,
     * and both the image loading and onLongClick read it to find the matching list entry.
     */
    public class ViewHolder {
        public YKImgZoomDragImgView ykImgView;
        ProgressBar pb;
        int pos;

        public void setPos(int pos) {
            this.pos = pos;
        }
    }

    public void initView(ViewHolder viewHolder, View v) {
        viewHolder.ykImgView = (YKImgZoomDragImgView) v.findViewById(resources.getIdentifier("imgeView", "id", package_name));
        viewHolder.ykImgView.dragAndZoomTouchListener = new YKImgDragAndZoomTouchListener(viewHolder.ykImgView);
        viewHolder.ykImgView.setOnLongClickListener(this);
        viewHolder.ykImgView.setOnClickListener(this);
        viewHolder.pb = (ProgressBar) v.findViewById(resources.getIdentifier("pb", "id", package_name));
        // The tag lets instantiateItem and onLongClick get the holder back from the page view
        // alone.
        v.setTag(viewHolder);
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The id is looked up by name, so it has to match the id used in initView for a tap to
        // close the screen.
        if (i == resources.getIdentifier("imgeView", "id", package_name)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles each decoded bitmap when the screen closes and skips the null entries left by
        // URL pages.
        for (int i : bigBitmapsCache.keySet()) {
            if (bigBitmapsCache.get(i) != null) {
                bigBitmapsCache.get(i).recycle();
            }

        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot and then highlights only the dot at position, so exactly one dot is
        // selected.
        for (int i = 0; i < positionGuide.length; i++) {
            //恢复背景
            positionGuide[i].setBackgroundResource(resources.getIdentifier("guid_activity_dot_normal", "drawable", package_name));
            if (position == i) {
                //高亮显示
                positionGuide[position].setBackgroundResource(resources.getIdentifier("guid_activity_dot_selected", "drawable", package_name));
            }
        }
        ykImgViewPager.resetImageMatrix();

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Builds every page view in advance, in its constructor, so instantiateItem reuses a view
     * instead of inflating one, and memory grows with the number of images.
     */
    public class MyPagerAdapter extends PagerAdapter {
        List<View> pagerViews = new ArrayList<>();
        ArrayList<String> imgUrlList;

        public MyPagerAdapter(ArrayList<String> screenshot_samples) {
            imgUrlList = screenshot_samples;
            for (String s : screenshot_samples) {
                View v = View.inflate(YKBigimgShowActivity.this, resources.getIdentifier("bigimage_detail_layout", "layout", package_name), null);
                ViewHolder vh = new ViewHolder();
                initView(vh, v);
                pagerViews.add(v);
            }

        }

        /**
         * Returns no saved state, so the pager rebuilds its pages from the intent extras.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object each page is keyed by is the page view itself, as instantiateItem returns
            // it.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // pos is set before loading starts, so the load and the cache both use this page's
            // index.
            final View v = pagerViews.get(position);
            final ViewHolder vh = (ViewHolder) v.getTag();
            vh.setPos(position);
            // The placeholder is set first, so the full image loaded next replaces it.
            setPreviewBitmap(vh, pathType);
            setBitmap(vh, pathType);
            ((ViewPager) container).addView(v);
            return v;
        }

        private void setBitmap(final ViewHolder vh, final int pathType) {
            // instantiateItem already runs on the UI thread, so runOnUiThread runs this block
            // right away instead of queuing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    // URL pages store null in the cache, so this test is true again the next time
                    // the page is instantiated, and Glide is asked for the image once more.
                    if (bigBitmapsCache.get(vh.pos) == null) {
                        Bitmap tempBitmap = null;
                        if (pathType == url_path) {
                            Glide.with(YKBigimgShowActivity.this).load(imgUrlList.get(vh.pos)).into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    vh.ykImgView.setImageDrawable(resource);
                                    vh.ykImgView.setBackground(resource);
                                }
                            });
                        } else if (pathType == local_file_path) {
                            // A string that is not an integer makes parseInt throw a
                            // NumberFormatException.
                            tempBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(imgUrlList.get(vh.pos)));
                            vh.ykImgView.setImageBitmap(tempBitmap);
                        }
                        bitmap = tempBitmap;
                        // This runs apart from Glide's callback, so for URL pages the progress bar
                        // can be hidden before the network image arrives.
                        vh.ykImgView.post(new Runnable() {
                            @Override
                            public void run() {
                                bigBitmapsCache.put(vh.pos, bitmap);
                                vh.pb.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Only local_file_path pages reach this branch, since URL pages never
                        // cache a non-null bitmap.
                        vh.ykImgView.post(new Runnable() {
                            @Override
                            public void run() {
                                vh.ykImgView.setImageBitmap(bigBitmapsCache.get(vh.pos));
                                vh.pb.setVisibility(View.GONE);
                            }
                        });

                    }


                }
            });


        }

        /**
         * Only URL pages get a placeholder, which is the normal-dot drawable. The null check skips
         * it when decoding that resource gives no bitmap.
         */
        private void setPreviewBitmap(ViewHolder vh, int pathType) {
            Bitmap bitmap;
            if (pathType == url_path) {
                bitmap = BitmapFactory.decodeResource(getResources(), resources.getIdentifier("guid_activity_dot_normal", "drawable", package_name));
                if (bitmap != null) {
                    vh.ykImgView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public int getCount() {
            return imgUrlList == null ? 0 : imgUrlList.size();
        }

        /**
         * Removes the view from the pager but keeps it in pagerViews, so instantiateItem can add
         * the same view back later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pagerViews.get(position));
        }


        @SuppressWarnings("unused")
        public View getItem(int position) {
            return pagerViews.get(position);
        }

    }


    @Override
    public boolean onLongClick(View v) {
        // The holder is read from the parent view. This needs the image view to be a direct child
        // of a RelativeLayout root in bigimage_detail_layout, or the cast fails.
        int pos = ((ViewHolder) ((RelativeLayout) v.getParent()).getTag()).pos;
        int i = v.getId();
        if (i == resources.getIdentifier("imgeView", "id", package_name)) {
            // The string at pos is passed on as a download URL whatever the pathType is.
            showDownLoadDialog(YKBigimgShowActivity.this, imgUrlList.get(pos));
        }
        // Consumes the long press, so lifting the finger does not also run onClick and close the viewer.
        return true;
    }

    /**
     * Implemented by BigImageShowPlugin, which turns each result into a message for JavaScript.
     */
    public interface IBigImgSaveStatus{
        public void onSaveSucess();
        public void onSaveFail();
    }
    /**
     * Static and set only in getMyStartIntent, so it stays null if the activity is started by some
     * other intent.
     */
    private static IBigImgSaveStatus ibImgSaveStatus;

    public void showDownLoadDialog(Context context, final String downUrl) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        build.setTitle("温馨提示");
        build.setMessage("是否要保存当前图片");
        build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves into an "imgs" folder under the external storage root, and the static
                // listener receives the result.
                ImageLoaderUtils.downLoadImage(downUrl,Environment.getExternalStorageDirectory().getAbsolutePath()+"/imgs", YKBigimgShowActivity.this, ibImgSaveStatus);
            }
        });
        build.show();
    }
}
