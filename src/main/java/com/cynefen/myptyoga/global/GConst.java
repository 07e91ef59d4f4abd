package com.cynefen.myptyoga.global;

import android.support.v4.content.ContextCompat;

import com.cynefen.myptyoga.BuildConfig;
import com.cynefen.myptyoga.R;

public class GConst {
    /** Gates MLog's debug and info output. */
    public static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Category colour, by the "color" / "gcolor" type the server sends: a main colour (title,
     * colour line) and its light variant (subtitle background).
     */
    public enum CATE_COLOR {
        DEFAULT(1, R.color.cate_color_1, R.color.cate_color_1_light),
        COLOR_2(2, R.color.cate_color_2, R.color.cate_color_2_light),
        COLOR_3(3, R.color.cate_color_3, R.color.cate_color_3_light),
        COLOR_4(4, R.color.cate_color_4, R.color.cate_color_4_light),
        COLOR_5(5, R.color.cate_color_5, R.color.cate_color_5_light);

        private final int mType;
        private final int mBgRes;
        private final int mBgLightRes;

        CATE_COLOR(int nType, int nBgRes, int nBgLightRes) {
            mType = nType;
            mBgRes = nBgRes;
            mBgLightRes = nBgLightRes;
        }

        /**
         * Never null: an unknown type (0 included) gives DEFAULT.
         */
        public static CATE_COLOR getCateColorByType(int nType) {
            for (CATE_COLOR c : values()) {
                if (c.mType == nType) {
                    return c;
                }
            }
            return DEFAULT;
        }

        public int getType() {
            return mType;
        }

        public int getBgRes() {
            return mBgRes;
        }

        public int getBgLightRes() {
            return mBgLightRes;
        }

        /**
         * The main colour as "#RRGGBB", for <font color='...'> in HTML text.
         */
        public String getColorHex() {
            int nColor = ContextCompat.getColor(MyApplication.getAppContext(), mBgRes);
            return String.format("#%06X", 0xFFFFFF & nColor);
        }
    }
}
