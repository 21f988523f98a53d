// Stand-in for androidx.core.graphics.drawable.DrawableCompat: the platform Drawable tint call;
// only the members this app calls.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
