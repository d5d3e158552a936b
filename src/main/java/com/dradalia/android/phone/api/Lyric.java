package com.dradalia.android.phone.api;

import java.io.Serializable;

/**
 * Class to Store the Lyric Information which contains: Language, language name
 * and url
 */
public class Lyric implements Serializable {

    private static final long serialVersionUID = 2382929426160452761L;
    /** 歌词语言类型，例如：CN */
    public String language = "";
    /** 歌词语言类型名称，例如：中文 */
    public String languageName = "";
    /** 歌词URL地址 */
    public String url = "";

}
