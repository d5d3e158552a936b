package com.dradalia.android.phone.common;

/**
 *@Title Settings.java
 *@Description 常用变量
 */
public class Settings {
    //版本号
    public static int versionCode;
    //版本名称
    public static String appVersionName;
    //应用名称
    public static String appName;
    //SDK版本
    public static String sdkVersion;
    //机型
    public static String phoneType;
    //渠道
    public static String channel;
    //uuid
    public static String uuid;
    //服务器地址
    public static String serverUrl = System.getProperty("dradalia.server", "http://api.radioservice.example");
    //在线歌曲的主机名
    public static String musicHost = System.getProperty("dradalia.music.host", "music-service.example");
}
