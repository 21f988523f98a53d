/*
 * Boots the app the way the launcher would and reports its first screen. iniciar finds the
 * MAIN/LAUNCHER activity in the manifest, runs it through start-up, optionally submits a user
 * name, and runs the queued main-thread work. It then prints the visible view tree through
 * imprimir and saves a PNG of the window.
 */
package com.belviria.movil.movilpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Start of the app as Android does it: Robolectric creates App from the manifest, then the
 * MAIN/LAUNCHER activity is launched; what the screen shows is printed and drawn to
 * target/inicio.png. With -Dusuario=NAME the name is typed into the user prompt first.
 * Run: mvn -q test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // resolveActivity returns null when no activity matches, so the manifest must declare a
        // MAIN/LAUNCHER entry in this package.
        ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
        main.setClassName(ctx, launcher.activityInfo.name);
        // setup() runs create through resume and makes the window visible, so the views are laid
        // out and sized before they are read.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        String usuario = System.getProperty("usuario");
        if (usuario != null && !usuario.isEmpty()) {
            EditText campo = (EditText) activity.findViewById(R.id.editUsuario);
            campo.setText(usuario);
            activity.findViewById(R.id.btnEntrar).performClick();
        }
        // Runs the work the click posted to the main thread, so the printout shows the screen
        // after the submit.
        ShadowLooper.idleMainLooper();
        View raiz = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        imprimir(raiz);
        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== target/inicio.png");
    }

    /**
     * A view that is not visible is skipped together with its whole subtree. EditText is tested
     * first because it is also a TextView: it prints as [text] hint, while other TextViews print
     * only when their text is non-empty.
     */
    private static void imprimir(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                imprimir(((ViewGroup) view).getChildAt(i));
    }
}
