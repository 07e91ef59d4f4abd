package com.cynefen.myptyoga.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort keys for display names: every Chinese character is replaced by its toneless pinyin
 * ("张三" gives "zhangsan"), other characters are kept as they are.
 */
public class ContactLocaleUtils {
    private static ContactLocaleUtils mInstance = null;
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    public static synchronized ContactLocaleUtils getIntance() {
        if (mInstance == null) {
            mInstance = new ContactLocaleUtils();
        }
        return mInstance;
    }

    private ContactLocaleUtils() {
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Never null; a null name gives "". nameStyle (ContactsContract.FullNameStyle) is not needed:
     * pinyin is used for every Chinese character.
     */
    public String getSortKey(String displayName, int nameStyle) {
        if (displayName == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : displayName.toCharArray()) {
            String[] arrPY = null;
            try {
                arrPY = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // cannot happen with the format above
            }
            // first reading of a polyphonic character
            sb.append(arrPY != null && arrPY.length > 0 ? arrPY[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
