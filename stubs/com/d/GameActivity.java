package com.d;

import android.app.Activity;

/**
 * Stand-in for the game, a host program that is not part of this project: a plain activity that
 * the manifest declares with the intent action com.d.StartApp, so that the start-up screen has
 * something to hand over to.
 */
public class GameActivity extends Activity {
}
