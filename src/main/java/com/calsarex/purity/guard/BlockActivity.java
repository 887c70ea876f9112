package com.calsarex.purity.guard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pantalla de bloqueo sobria: muestra el motivo, un versículo y un botón de apoyo inmediato
 * que abre la pantalla de pánico de la app. Código puro de Android, sin dependencias.
 */
public class BlockActivity extends Activity {

    // Versículos breves, elegidos de forma determinista por minuto.
    private static final String[][] VERSES = {
        {"No os ha tomado tentación, sino humana: mas fiel es Dios, que no os dejará ser "
         + "tentados más de lo que podéis llevar; antes dará también juntamente con la "
         + "tentación la salida, para que podáis aguantar.", "1 Corintios 10:13"},
        {"Velad y orad, para que no entréis en tentación: el espíritu a la verdad está "
         + "presto, mas la carne enferma.", "Mateo 26:41"},
        {"Porque siete veces cae el justo, y se torna a levantar; mas los impíos caerán "
         + "en el mal.", "Proverbios 24:16"},
        {"Así que, si el Hijo os libertare, seréis verdaderamente libres.", "Juan 8:36"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] verse = VERSES[(int) ((System.currentTimeMillis() / 60000L) % VERSES.length)];
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.parseColor("#1B2733"));

        String motivo = getIntent().getStringExtra("message");
        TextView title = text(motivo != null ? motivo : "Este contenido está bloqueado.", 22, true);
        TextView sub = text("Respira. Este es un buen momento para elegir distinto.", 16, false);
        TextView ref = text(verse[0] + "\n" + verse[1], 17, false);
        ref.setTypeface(Typeface.SERIF);
        ref.setPadding(0, pad, 0, pad);

        Button help = button("Necesito ayuda ahora", "#C62828");
        help.setOnClickListener(v -> {
            // Abre la pantalla de pánico de la propia app.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("com.calsarex.purity:/panico")).setPackage(getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });

        Button home = button("Volver", "#546E7A");
        home.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });

        root.addView(title);
        root.addView(sub);
        root.addView(ref);
        root.addView(help);
        root.addView(home);
        setContentView(root);
    }

    private TextView text(String s, int sizeSp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sizeSp);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 8, 0, 8);
        return t;
    }

    private Button button(String label, String colorHex) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.parseColor(colorHex));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
        b.setLayoutParams(lp);
        return b;
    }
}
