/*
 * Declares WXPayEntryActivity, which takes all its behavior from EntryActivity.
 */
package com.yk.wy.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
