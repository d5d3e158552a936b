package com.dradalia.android.phone.helper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort keys for names: each Chinese character becomes its pinyin, other characters stay, all in
 * upper case, so that mixed names sort together.
 */
public class Pinyin4jUtil {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String getPinYin(String src) {
        if (src == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            String[] py = null;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format is fixed above
            }
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(Character.toUpperCase(c)));
        }
        return sb.toString();
    }
}
