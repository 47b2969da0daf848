/*
 * Lazily builds one shared ReportUploader whose calls forward to a ReportRpcService from
 * ReportRpcFactory, with report converting data through ReportModelConverter in both directions.
 * getInstance must succeed before report or logCollect runs, since both read the static delegate.
 */
package welderex.hub;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONException;

public class DataReporter implements ReportUploader {
    public static ReportUploader instance;
    public static ReportRpcService delegate;

    /**
     * Returns null for a null context. appCode only matters on the first successful call; later
     * calls return the stored instance whatever appCode they pass.
     */
    public static ReportUploader getInstance(Context context, String appCode) {
        if (context == null) {
            return null;
        }

        if (instance == null) {
            delegate = ReportRpcFactory.create(context, appCode);
            instance = new DataReporter();
        }

        return instance;
    }

    @Override
    public ReportResult report(ReportData log) throws InterruptedException {
        DataReportRequest request = ReportModelConverter.toRequest(log);
        return ReportModelConverter.toResult(delegate.reportData(request));
    }

    @Override
    public boolean logCollect(String baseLog) throws JSONException {
        return delegate.logCollect(baseLog);
    }

}
