package welderex.hub;

/**
 * 切片下载中的一片：从 serverUrl + sliceKey 的流中跳过 streamOffset 后读 length 字节，
 * 写到文件的 fileOffset 处；crc（十六进制）按字节循环异或后应全为 0，md5 为加盐后的摘要。
 * state：0 待下载，2 下载中，3 失败。
 */
public class SliceInfo {
    public int state;
    public String sliceKey;
    public String crc;
    public long streamOffset;
    public long fileOffset;
    public long length;
    public String md5;
    public int packageType;
    public String packageId;
    public int retryCount;
}
