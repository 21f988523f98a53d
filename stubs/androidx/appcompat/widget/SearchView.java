// Stand-in for androidx.appcompat.widget.SearchView: the platform android.widget.SearchView
// (OnQueryTextListener is the platform's nested interface). The inner query field also gets the
// app's own id R.id.search_src_text when the app defines it, so findViewById(R.id.search_src_text)
// finds it as it would with AppCompat. Usable from layout XML and as a menu actionViewClass.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
        relabelQueryField(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        relabelQueryField(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        relabelQueryField(context);
    }

    private void relabelQueryField(Context context) {
        int platformId = getResources().getIdentifier("search_src_text", "id", "android");
        int appId = context.getResources().getIdentifier("search_src_text", "id", context.getPackageName());
        if (platformId == 0 || appId == 0) return;
        View field = findViewById(platformId);
        if (field != null) field.setId(appId);
    }
}
