/*
 * A serializable record of one offline package entry, held in public fields that other code fills
 * and reads, so a whole entry can be written to a stream or passed as one object.
 */
package cn.telleto.android.digitize.downloadnew;

import java.io.Serializable;

/**
 * 一个离线词库或课程包的下载条目。
 * stat：0 未下载，1 下载中，2 已暂停，3、4 已下载。
 */
public class OffLineCiku implements Serializable {
    public String id;
    public int stat;
    public String downLoadKey;
    /** 0: 词库 */
    public int package_type;
    public String package_name;
    public String prefix;
    public String extension;
    /** 4: 下载后需解压并校验 .dict */
    public int type;
    public String packagePath;
    public String tempPath;
    public int progress;
    public String durl;
    public String dsdUrl;
    public String sdk_durl;
}
