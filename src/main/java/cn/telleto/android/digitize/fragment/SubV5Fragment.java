package cn.telleto.android.digitize.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.telleto.android.digitize.activity.BaseActivity;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.StudyEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The course page (home version 5) of one lesson: its sub-lessons from the study tree; a tapped
 * one opens in the word detail screen in lesson mode, within this lesson. lessonType is taken as
 * the caller passes it; nothing in this build tells the types apart.
 */
public class SubV5Fragment extends BaseMainFragment {

    private static final String ARG_LESSON_ID = "lesson_id";

    private final List<String> subLessonIds = new ArrayList<String>();

    public static SubV5Fragment newInstance(String lessonId, int lessonType) {
        SubV5Fragment fragment = new SubV5Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_LESSON_ID, lessonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sub_lesson;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String lessonId = requireArguments().getString(ARG_LESSON_ID);
        subLessonIds.clear();
        StudyEntity entity = LocalDictSearch.getInstance().searchStudyEntityById(lessonId);
        if (entity != null && entity.getChildren() != null) {
            for (StudyEntity child : entity.getChildren()) {
                subLessonIds.add(child.getId());
            }
        }
        ListView listView = view.findViewById(R.id.sub_lesson_list);
        listView.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, subLessonIds));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((BaseActivity) requireActivity()).openLessonDetail(subLessonIds.get(position), lessonId);
            }
        });
    }
}
