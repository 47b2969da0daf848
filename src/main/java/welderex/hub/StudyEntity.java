package welderex.hub;

import java.util.List;

/**
 * A node of a study tree (a book, its units and their lessons), linked to its parent by id.
 */
public class StudyEntity {

    private final String id;
    private final String parentId;
    private final List<StudyEntity> children;

    public StudyEntity(String id, String parentId, List<StudyEntity> children) {
        this.id = id;
        this.parentId = parentId;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    /**
     * Empty or null for a root.
     */
    public String getParentId() {
        return parentId;
    }

    public List<StudyEntity> getChildren() {
        return children;
    }
}
