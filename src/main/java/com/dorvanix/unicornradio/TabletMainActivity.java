package com.dorvanix.unicornradio;

/**
 * The main screen on large screens: the same screen as on phones.
 */
public class TabletMainActivity extends PhoneMainActivity {
}
