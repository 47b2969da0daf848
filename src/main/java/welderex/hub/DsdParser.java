/*
 * Turns dsd JSON text into a DsdInfo, keeping the server and slice order of the arrays. Each slice
 * is tagged with the caller's package name and type, so the lists can go straight into
 * DownloadDb.saveTaskRecords.
 */
package welderex.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析切片描述（dsd）。dsd 是 JSON 对象：
 * {"size":文件大小,"md5":"…","crc":"十六进制","servers":["切片地址前缀",…],
 *  "slices":[{"key":"…","crc":"…","md5":"…","stream_offset":0,"file_offset":0,"length":0},…]}
 */
public class DsdParser {

    /** 文本不是合法的 dsd 时返回 null（调用方随后改为直接下载）。 */
    public static DsdInfo parse(String dsd, String pkgName, int pkgType) {
        try {
            JSONObject json = new JSONObject(dsd);
            DsdInfo info = new DsdInfo();
            // getLong and getString throw JSONException when a key is missing, so any missing
            // required field makes the whole parse return null.
            info.size = json.getLong("size");
            info.md5 = json.getString("md5");
            info.crc = json.getString("crc");
            JSONArray servers = json.getJSONArray("servers");
            List<ServerSlice> serverSlices = new ArrayList<ServerSlice>(servers.length());
            for (int i = 0; i < servers.length(); i++) {
                ServerSlice server = new ServerSlice();
                // List order is kept; saveTaskRecords later numbers the servers 0, 1, 2 in this
                // order.
                server.url = servers.getString(i);
                serverSlices.add(server);
            }
            JSONArray array = json.getJSONArray("slices");
            List<SliceInfo> slices = new ArrayList<SliceInfo>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SliceInfo slice = new SliceInfo();
                slice.sliceKey = item.getString("key");
                slice.crc = item.getString("crc");
                slice.md5 = item.getString("md5");
                // stream_offset is the only optional slice field and defaults to 0. file_offset
                // and length are required.
                slice.streamOffset = item.optLong("stream_offset", 0);
                slice.fileOffset = item.getLong("file_offset");
                slice.length = item.getLong("length");
                slice.packageId = pkgName;
                slice.packageType = pkgType;
                slices.add(slice);
            }
            info.serverSlices = serverSlices;
            info.slices = slices;
            return info;
        } catch (JSONException e) {
            Logger.warn("DsdParser", e);
            return null;
        }
    }
}
