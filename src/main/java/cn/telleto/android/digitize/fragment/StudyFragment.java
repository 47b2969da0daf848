/*
 * Shows the offline packages passed in as a list, one row per package with its name and a state
 * text, and hands a tapped package to CikuDownloadManager. onCreate reads the list from the
 * arguments. onCreateView builds the ListView and adapter and calls refreshData, which recomputes
 * each package's stat field from the disk and the manager and then redraws. Row text comes from
 * stat and the manager's queue, so refreshData must run after any change for the rows to show it.
 */
package cn.telleto.android.digitize.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.telleto.android.digitize.downloadnew.OffLineCiku;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.CacheCleaner;
import welderex.hub.CikuDownloadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The offline packages of a study package. A package not yet on the device is queued for download
 * when tapped; refreshData re-reads each package's state (downloaded, downloading, queued).
 */
public class StudyFragment extends Fragment {

    /**
     * Argument keys. The list is stored with putSerializable, so its OffLineCiku items must be
     * serializable for the arguments to be saved.
     */
    private static final String ARG_STUDY_ID = "study_id";
    private static final String ARG_CIKU_LIST = "ciku_list";

    /**
     * Never null after onCreate. The adapter stays null until onCreateView.
     */
    private ArrayList<OffLineCiku> cikuList;
    private PackageAdapter adapter;

    public static StudyFragment newInstance(String studyId, ArrayList<OffLineCiku> cikuList) {
        StudyFragment fragment = new StudyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STUDY_ID, studyId);
        args.putSerializable(ARG_CIKU_LIST, cikuList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializable gives null when the argument is missing; an empty list takes its place
        // so the adapter and refreshData can iterate safely.
        cikuList = (ArrayList<OffLineCiku>) requireArguments().getSerializable(ARG_CIKU_LIST);
        if (cikuList == null) {
            cikuList = new ArrayList<OffLineCiku>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new PackageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes cikuList directly, the same list the adapter's getItem
                // reads.
                download(cikuList.get(position));
            }
        });
        // Run before the first draw so the rows start with current states; the adapter already
        // exists, so the notify inside takes effect.
        refreshData();
        return listView;
    }

    /**
     * Queues olc unless it is on the device, running or queued already.
     */
    public void download(OffLineCiku olc) {
        // stat is brought up to date before the manager gets the task. Afterwards every row is
        // refreshed so the list shows what the manager now reports.
        refreshState(olc);
        CikuDownloadManager.getInstance().addTask(olc);
        refreshData();
    }

    public void refreshData() {
        for (OffLineCiku olc : cikuList) {
            refreshState(olc);
        }
        // refreshData is public and may be called before the view exists; the states are still
        // updated then, and only the redraw is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * stat 3 once the package file (or, for a package installed on download, its folder) is on the
     * device, 1 while it downloads; otherwise a paused package stays 2 and the rest are 0.
     */
    private void refreshState(OffLineCiku olc) {
        // Example: a package whose file exists becomes 3 even if it was 2. A package that was 1
        // but is no longer the manager's current task drops to 0. One that was 2 and is neither
        // stays 2.
        CikuDownloadManager manager = CikuDownloadManager.getInstance();
        if (isOnDevice(olc)) {
            olc.stat = 3;
        } else if (manager.isCurrentTask(olc.downLoadKey)) {
            olc.stat = 1;
        } else if (olc.stat != 2) {
            olc.stat = 0;
        }
    }

    private boolean isOnDevice(OffLineCiku olc) {
        // A package of type 4 counts as present when the folder under the cache root named by its
        // id has at least one entry. list() gives null when the folder is missing.
        if (olc.type == 4) {
            String[] files = new File(CacheCleaner.getCacheRoot() + olc.id).list();
            return files != null && files.length > 0;
        }
        // For any other type, only package_type 0 is checked by file path; any other package_type
        // never counts as on the device here.
        return olc.package_type == 0
                && CacheCleaner.fileExists(CacheCleaner.buildFilePath(olc.package_name, olc.extension, false));
    }

    private int stateText(OffLineCiku olc) {
        // stat 4 is treated the same as 3.
        if (olc.stat == 3 || olc.stat == 4) {
            return R.string.study_package_downloaded;
        }
        if (olc.stat == 1) {
            return R.string.study_package_downloading;
        }
        // A package that is neither downloaded nor running but still known to the manager reads as
        // waiting, whatever its stat.
        if (CikuDownloadManager.getInstance().hasTask(olc.downLoadKey)) {
            return R.string.study_package_waiting;
        }
        return R.string.study_package_download;
    }

    private class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cikuList.size();
        }

        @Override
        public OffLineCiku getItem(int position) {
            return cikuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and their name and state are set on every call so they
            // show no stale text.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offline_package, parent, false);
            }
            OffLineCiku olc = getItem(position);
            ((TextView) view.findViewById(R.id.package_name)).setText(olc.package_name);
            ((TextView) view.findViewById(R.id.package_state)).setText(stateText(olc));
            return view;
        }
    }
}
