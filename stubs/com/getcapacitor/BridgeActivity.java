package com.getcapacitor;

import android.app.Activity;

/**
 * Stand-in for Capacitor's BridgeActivity (the web bridge), which no Maven registry serves here:
 * it only gives MainActivity the Activity it extends.
 */
public class BridgeActivity extends Activity {
}
