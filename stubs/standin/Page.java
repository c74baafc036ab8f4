/*
 * Stand-in helper, not part of the app: the plain notice page that stand-in screens build in code,
 * one text and an OK button that closes the activity.
 */
package standin;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Page {
    private Page() {
    }

    public static void notice(final Activity activity, CharSequence message) {
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setText(message);
        Button close = new Button(activity);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        page.addView(text);
        page.addView(close);
        activity.setContentView(page);
    }
}
