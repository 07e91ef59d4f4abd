// Stand-in for the Umeng update SDK: checks for no update and shows nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
