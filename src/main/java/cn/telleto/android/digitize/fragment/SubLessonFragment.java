/*
 * Lists the child ids of one study node, which LocalDictSearch finds by the study id argument, and
 * opens SubLessonActivity for the tapped id. The list is rebuilt each time the view is created.
 */
package cn.telleto.android.digitize.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import cn.telleto.android.digitize.activity.SubLessonActivity;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;

import welderex.hub.StudyEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The lessons of a study package, from its node in the study tree; a tapped lesson opens its
 * sub-lesson screen (named by its id, as the tree holds no names).
 */
public class SubLessonFragment extends Fragment {

    private static final String ARG_STUDY_ID = "study_id";

    private final List<String> lessonIds = new ArrayList<String>();

    public static SubLessonFragment newInstance(String studyId) {
        SubLessonFragment fragment = new SubLessonFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STUDY_ID, studyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field outlives the view, for example on the back stack. Without the clear, a
        // recreated view would list every id twice.
        lessonIds.clear();
        StudyEntity entity = LocalDictSearch.getInstance().searchStudyEntityById(requireArguments().getString(ARG_STUDY_ID));
        // A missing node or a node without children leaves the list empty.
        if (entity != null && entity.getChildren() != null) {
            for (StudyEntity child : entity.getChildren()) {
                lessonIds.add(child.getId());
            }
        }
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, lessonIds));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes lessonIds, the same list the ArrayAdapter shows.
                String lessonId = lessonIds.get(position);
                Intent intent = new Intent(requireContext(), SubLessonActivity.class);
                intent.putExtra(MainV5Fragment.EXTRA_LESSON_ID, lessonId);
                intent.putExtra(MainV5Fragment.EXTRA_LESSON_NAME, lessonId);
                startActivity(intent);
            }
        });
        return listView;
    }
}
