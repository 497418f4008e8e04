// Stand-in for Big Fish's SDK, which is not served: the SDK's base activity, here the support
// FragmentActivity and nothing more.
package com.bigfishgames.bfglib;

import android.support.v4.app.FragmentActivity;

public class bfgActivity extends FragmentActivity
{
}
