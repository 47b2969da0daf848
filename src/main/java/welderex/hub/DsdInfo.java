/*
 * Holds one file's parsed dsd, as DsdParser builds it.
 */
package welderex.hub;

import java.util.List;

/**
 * 切片描述（dsd）：整个文件的大小、校验值、切片与服务器列表。
 */
public class DsdInfo {
    public long size;
    public List<SliceInfo> slices;
    public List<ServerSlice> serverSlices;
    public String md5;
    public String crc;
}
