/*
 * Shows a dialog of twenty round color swatches and reports the one tapped. onCreate looks up the
 * twenty buttons and loads the palette from AppUtils.DemoColors. It paints each button as a filled
 * oval of the color at the same list index and stores that color as the button's tag. The buttons
 * start invisible and appear in four staggered animation groups posted on a Handler. A tap passes
 * the view and its tagged color to the registered OnColorSelectedListener, if there is one, and
 * closes the dialog; the title takes the saved primary color or a fixed default.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * Color Picker Dialog Class
 */
class ColorPickerDialog extends Dialog {

    /**
     * Optional callback that may stay null, in which case a tap only closes the dialog. It is read
     * at click time, so it can be set before or after the dialog is shown.
     */
    private OnColorSelectedListener listener;
    private ImageButton colorButton1,colorButton2,colorButton3,colorButton4,colorButton5,colorButton6,colorButton7,colorButton8,
            colorButton9,colorButton10,colorButton11,colorButton12,colorButton13,colorButton14,colorButton15,colorButton16,
            colorButton17,colorButton18,colorButton19,colorButton20;
    /**
     * Palette colors in the order getDemoColors returns them; index i belongs to the button at
     * index i of colorButtons.
     */
    private List<Integer> colors;
    /**
     * The twenty buttons in b1..b20 order, so list index i is colorButton(i+1) and pairs with
     * colors index i.
     */
    private List<ImageButton> colorButtons;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the boxed color stored by bindButtons, so the callback receives
            // exactly the color painted on that button.
            if (listener != null) listener.onColorSelected(v, (int) v.getTag());
            // Dismissal follows every tap, whether or not a listener is registered.
            dismiss();
        }
    };
    TextView titleView;

    public ColorPickerDialog(Context ctx) {
        super(ctx);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_dialog_new);
        GridLayout grid = findViewById(R.id.gl_color);
        titleView = findViewById(R.id.tv_title);

        colorButton1 = findViewById(R.id.b1);
        colorButton2 = findViewById(R.id.b2);
        colorButton3 = findViewById(R.id.b3);
        colorButton4 = findViewById(R.id.b4);
        colorButton5 = findViewById(R.id.b5);
        colorButton6 = findViewById(R.id.b6);
        colorButton7 = findViewById(R.id.b7);
        colorButton8 = findViewById(R.id.b8);
        colorButton9 = findViewById(R.id.b9);
        colorButton10 = findViewById(R.id.b10);
        colorButton11 = findViewById(R.id.b11);
        colorButton12 = findViewById(R.id.b12);
        colorButton13 = findViewById(R.id.b13);
        colorButton14 = findViewById(R.id.b14);
        colorButton15 = findViewById(R.id.b15);
        colorButton16 = findViewById(R.id.b16);
        colorButton17 = findViewById(R.id.b17);
        colorButton18 = findViewById(R.id.b18);
        colorButton19 = findViewById(R.id.b19);
        colorButton20 = findViewById(R.id.b20);

        // The palette must hold at least twenty entries, because the drawing and binding loops
        // call colors.get(i) for each of the twenty buttons and would throw past its end. Any
        // extra entries are ignored.
        int[] demoColors = AppUtils.DemoColors.getDemoColors(getContext());
        colors = new ArrayList<>();

        for(int color : demoColors) colors.add(color);

        colorButtons = new ArrayList<>();

        colorButtons.add(colorButton1);
        colorButtons.add(colorButton2);
        colorButtons.add(colorButton3);
        colorButtons.add(colorButton4);
        colorButtons.add(colorButton5);
        colorButtons.add(colorButton6);
        colorButtons.add(colorButton7);
        colorButtons.add(colorButton8);
        colorButtons.add(colorButton9);
        colorButtons.add(colorButton10);
        colorButtons.add(colorButton11);
        colorButtons.add(colorButton12);
        colorButtons.add(colorButton13);
        colorButtons.add(colorButton14);
        colorButtons.add(colorButton15);
        colorButtons.add(colorButton16);
        colorButtons.add(colorButton17);
        colorButtons.add(colorButton18);
        colorButtons.add(colorButton19);
        colorButtons.add(colorButton20);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable path. Both paths end by starting the same animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawOvalButtons();
        }
        else {
            drawOvalButtonsLegacy();
        }
        // Runs after drawing and uses the same index, so each button's tag matches the color
        // already painted on it.
        bindButtons();

        // A stored value of 0 counts as unset, so the title falls back to the fixed default color.
        int primaryColor = AppUtils.getIntSetting(this.getContext(), "strPrimaryColor", 0);
        if (primaryColor != 0) {
            titleView.setTextColor(primaryColor);
        }else
            titleView.setTextColor(Color.parseColor("#125688"));
    }

    private void bindButtons() {
        // Pairs buttons with colors by index; the bound is the button count, which is 20.
        for (int i = 0; i < colorButtons.size(); i++) {
            colorButtons.get(i).setTag(colors.get(i));
            colorButtons.get(i).setOnClickListener(clickListener);
        }
    }

    /** Draws the Color Palette dialog buttons (Making the Buttons circles instead of squares) **/
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void drawOvalButtons() {
        for (int i = 0; i < colorButtons.size(); i++) {
            ShapeDrawable sd = new ShapeDrawable(new OvalShape());
            sd.setBounds(58, 58, 58, 58);

            Log.i("Shape drown no", i + "");
            // Buttons start hidden, and animateButton makes each one visible when its delayed
            // group runs.
            colorButtons.get(i).setVisibility(View.INVISIBLE);
            sd.getPaint().setStyle(Paint.Style.FILL);
            sd.getPaint().setColor(colors.get(i));
            // A filled oval in the swatch color replaces the button's square background.
            colorButtons.get(i).setBackground(sd);
        }
        startButtonAnimations();
    }

    @SuppressWarnings("deprecation")
    private void drawOvalButtonsLegacy() {
        for (int i = 0; i < colorButtons.size(); i++) {
            ShapeDrawable sd = new ShapeDrawable(new OvalShape());
            sd.getPaint().setColor(colors.get(i));
            sd.getPaint().setStrokeWidth(1);

            sd.setBounds(58, 58, 58, 58);

            colorButtons.get(i).setVisibility(View.INVISIBLE);
            sd.getPaint().setStyle(Paint.Style.FILL);
            sd.getPaint().setColor(colors.get(i));
            // Gives the same result as drawOvalButtons through the pre-API-16 setter.
            colorButtons.get(i).setBackgroundDrawable(sd);
        }
        startButtonAnimations();
    }

    private void startButtonAnimations() {
        // Groups buttons whose numbers share the same remainder mod 4: 1,5,9,13,17, then
        // 2,6,10,14,18, and so on. Each group is animated together.
        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                animateButton(colorButton1);
                animateButton(colorButton5);
                animateButton(colorButton9);
                animateButton(colorButton13);
                animateButton(colorButton17);
            }
        };
        Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                animateButton(colorButton2);
                animateButton(colorButton6);
                animateButton(colorButton10);
                animateButton(colorButton14);
                animateButton(colorButton18);
            }
        };
        Runnable runnable3 = new Runnable() {
            @Override
            public void run() {
                animateButton(colorButton3);
                animateButton(colorButton7);
                animateButton(colorButton11);
                animateButton(colorButton15);
                animateButton(colorButton19);
            }
        };
        Runnable runnable4 = new Runnable() {
            @Override
            public void run() {
                animateButton(colorButton4);
                animateButton(colorButton8);
                animateButton(colorButton12);
                animateButton(colorButton16);
                animateButton(colorButton20);
            }
        };

        // The Handler binds to the calling thread's looper, here the UI thread from onCreate, so
        // the runnables run on the thread that owns the views. The delays step by 85 ms, from 85
        // ms for the first group to 340 ms for the fourth.
        Handler handler = new Handler();
        handler.postDelayed(runnable1, 85);
        handler.postDelayed(runnable2, 170);
        handler.postDelayed(runnable3, 255);
        handler.postDelayed(runnable4, 340);
    }

    private void animateButton(ImageButton imageButton) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.color_item);
        // Replaces whatever interpolator the color_item resource declares, so the motion speeds up
        // over its duration.
        animation.setInterpolator(new AccelerateInterpolator());
        imageButton.setAnimation(animation);
        // Undoes the INVISIBLE set during the draw pass.
        imageButton.setVisibility(View.VISIBLE);
        animation.start();
    }

    /** Callback method that returns a color value for in the color palette dialog **/
    public interface OnColorSelectedListener {
        /**
         * Receives the tapped button and the color stored in its tag.
         */
        void onColorSelected(View v, int color);
    }
}
