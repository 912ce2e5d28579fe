package com.gallatia.view;

import android.app.Activity;

/**
 * The base of the app's plain screens (splash, login, guide, guest, the tool screens, ...).
 * Each screen reads its own session preferences and declares its own init(String) and
 * upRouterService(); nothing calls them through this class, so it adds no members.
 */
public class BaseActivity extends Activity {
}
