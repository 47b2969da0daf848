package cn.telleto.android.digitize.enumeration;

/**
 * The shortcut buttons of the home screen, passed from the home fragment to its activity.
 */
public enum HomeButtonStatus {
    // 语音查词
    VOICE,
    // 拍照查词
    CAMERA,
    // 字母索引
    INDEX
}
