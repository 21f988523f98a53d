// Stand-in for androidx.core.content.ContextCompat: the platform Context calls; only the members
// this app calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
