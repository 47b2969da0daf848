package welderex.hub;

/**
 * Study progress inside an activated content package, where each node keeps the state the page
 * reports (KeyValueStore.setStudyState only marks a node as studied).
 */
public class StudyRecordUtils {

    /**
     * Stored under the same key as KeyValueStore.setStudyState, so pages read it back with
     * getValuesByPrefix(uid, "study_<uwid>_*").
     */
    public static void saveStudyState(String uid, String id, String uwid, String state) {
        KeyValueStore.setValue(uid, "study_" + uwid + "_" + id, state);
    }
}
