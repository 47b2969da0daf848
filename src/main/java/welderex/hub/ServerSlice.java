package welderex.hub;

/**
 * 切片服务器地址，切片地址为 url + sliceKey；每个下载线程使用一个。
 */
public class ServerSlice {
    public String url;
}
