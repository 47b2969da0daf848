/*
 * Contract for building and updating PageItem entries, creating an Android View from a Context,
 * and clearing or refreshing that content.
 */
package welderex.hub;

import android.content.Context;
import android.view.View;

public interface PageContentFactory {
    void setItem(PageItem pageItem);
    void clear();
    PageItem createItem(String tag, PageItem pageItem, Boolean isShow, String phStatus);

    PageItem updateItem(String tag, PageItem pageItem);

    View createView(Context context);

    void refresh();
}
