package welderex.hub;

import android.view.View;

/**
 * A screen that builds its views in steps (initViews reads its data first) and is told when its
 * content is shown, hidden or reloaded.
 */
public interface ViewInitializer {

    void initViews();

    void initBaseView(View contentView);

    void onContentShown();

    void onContentHidden();

    void onContentReload();
}
