/*
 * Declares WXEntryActivity, which takes all its behavior from EntryActivity.
 */
package com.yk.wy.wxapi;

public class WXEntryActivity extends EntryActivity {

}
