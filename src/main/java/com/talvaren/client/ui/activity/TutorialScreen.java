/*
 * Shows a dialog-styled tutorial whose title, message, optional title icon and color theme come
 * from the launching Intent's extras, and closes when the button1 view is clicked. onCreate looks
 * up the views, fills in the text, then picks four theme resources from the color extra and
 * applies them together after the switch.
 */
package com.talvaren.client.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.ui.DialogActivity;

/*
 * Dialog-styled screen showing a tutorial title and message in one of several color themes
 */
public class TutorialScreen extends DialogActivity {

    private static final String TAG = "TutorialScreen";

    /**
     * Values accepted in EXTRA_COLOR; any other value keeps the green resources and logs an error.
     */
    public static final int COLOR_LIGHT_BLUE = 0;
    public static final int COLOR_GREEN = 1;
    public static final int COLOR_DARK_BLUE = 2;

    /**
     * Intent extra keys; EXTRA_TITLE_IMAGE and EXTRA_COLOR carry ints, while EXTRA_TITLE and
     * EXTRA_MESSAGE carry strings.
     */
    public static final String EXTRA_TITLE_IMAGE = "com.talvaren.client.title_image";
    public static final String EXTRA_TITLE = "com.talvaren.client.title";
    public static final String EXTRA_MESSAGE = "com.talvaren.client.message";
    public static final String EXTRA_COLOR = "com.talvaren.client.color";
    public static final String EXTRA_SIDE_IMAGE = "com.talvaren.client.side_image";

    TextView title;
    TextView message;

    LinearLayout title_container;

    RelativeLayout border;

    ImageView divider;

    ImageView icon;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        border = (RelativeLayout) findViewById(android.R.id.background);

        title = (TextView) findViewById(android.R.id.title);
        title_container = (LinearLayout) findViewById(R.id.tutorial_header_container);

        message = (TextView) findViewById(android.R.id.message);
        icon = (ImageView) findViewById(android.R.id.icon);

        divider = (ImageView) findViewById(R.id.tutorial_divider);

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        // A zero resource id, which is also the default when the extra is absent, means no title
        // icon, so the title keeps whatever drawable the layout gave it.
        int imgId = getIntent().getIntExtra(EXTRA_TITLE_IMAGE, 0);

        if (imgId != 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
        }

        // A missing color extra falls back to the green theme.
        int color = getIntent().getIntExtra(EXTRA_COLOR, COLOR_GREEN);

        // The green resources are set before the switch so the default branch still applies a full
        // theme; for example, color 7 logs an error and renders green.
        int bg_title = R.drawable.bg_tutorial_green;
        int image = R.drawable.btn_send_free;
        int bg_divider = R.drawable.divider_tutorial_green;
        int color_divider = R.color.tutorial_green;

        switch (color) {
        case COLOR_LIGHT_BLUE:
            bg_title = R.drawable.bg_tutorial_lblue;
            image = R.drawable.btn_send_hola;
            bg_divider = R.drawable.divider_tutorial_lblue;
            color_divider = R.color.tutorial_lblue;
            break;

        case COLOR_GREEN:
            bg_title = R.drawable.bg_tutorial_green;
            image = R.drawable.btn_send_free;
            bg_divider = R.drawable.divider_tutorial_green;
            color_divider = R.color.tutorial_green;
            break;

        case COLOR_DARK_BLUE:
            bg_title = R.drawable.bg_tutorial_gray;
            // Zero clears the message's left drawable, so the dark blue theme shows no side image.
            image = 0;
            bg_divider = R.drawable.divider_tutorial_grey;
            color_divider = R.color.tutorial_dblue;
            break;
        default:
            Log.e(TAG, "Couldn't theme " + color);
            break;
        }

        // The border view takes the title background and the header container takes the divider
        // drawable, while the divider image itself is only filled with a plain color.
        divider.setBackgroundColor(getResources().getColor(color_divider));
        border.setBackgroundResource(bg_title);
        message.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
        title_container.setBackgroundResource(bg_divider);
    }
}
