/*
 * Base activity that builds a full-screen vertical page with a top bar holding a back button and a
 * title, plus helpers that create text, buttons and columns sized for touch or TV. setup must run
 * first, because it sets the television and largeScreen flags that text() and button() read, and
 * it makes the page the content view. Subclasses then add their own views into page, usually
 * through add().
 */
package com.welnodor.app;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/** Small native page shell: touch, D-Pad, TV-safe spacing and 48dp-class controls. */
abstract class NeonPage extends Activity {
    LinearLayout page; TextView pageTitle; boolean television, largeScreen;
    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.0 gives 24 px.
     */
    int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
    void setup(String title){
        television = DeviceProfile.isTelevision(this);
        largeScreen = DeviceProfile.isLargeScreen(this);
        page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(0xff060c17);
        // TV/tablet margins; phones use edge-to-edge backgrounds.
        int side=television?dp(28):largeScreen?dp(16):0, top=television?dp(12):0;
        // From API 30 the window draws behind the system bars, and the listener recomputes padding
        // on every inset change as the fixed margin plus the bars, cutout and keyboard. It returns
        // the insets unchanged so child views still see them.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            getWindow().setDecorFitsSystemWindows(false);
            page.setOnApplyWindowInsetsListener((view, insets)->{
                Insets systemInsets=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                view.setPadding(side+systemInsets.left, top+systemInsets.top, side+systemInsets.right, top+systemInsets.bottom);
                return insets;
            });
        } else page.setPadding(side,top,side,top);
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12),dp(television?10:8),dp(12),dp(television?10:8));
        // The back arrow closes the activity and is a square touch target, 56 dp on TV and 48 dp
        // elsewhere.
        bar.addView(button("←",this::finish), new LinearLayout.LayoutParams(dp(television?56:48),dp(television?56:48)));
        // With zero width and weight 1, the title takes whatever width the back button leaves.
        pageTitle=text(title,20,true); pageTitle.setPadding(dp(12),0,0,0); pageTitle.setMaxLines(2); bar.addView(pageTitle,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        page.addView(bar); setContentView(page);
        // On API 33 and later the system back gesture is routed to finish as well.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::finish);
    }
    /**
     * On TV small sizes grow by 2 sp and larger ones by 3 sp, e.g. 13 becomes 15 and 20 becomes
     * 23.
     */
    TextView text(String value,int size,boolean bold){ TextView t=new TextView(this); t.setText(value); t.setTextColor(0xffeff7ff); t.setTextSize(television?size+(size<=13?2:3):size); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t;}
    Button button(String label,Runnable action){
        Button b=new Button(this); b.setText(label); b.setTextColor(0xff6edbff); b.setAllCaps(false);
        // The button can take focus from the D-Pad but not from touch, so a single tap clicks it
        // at once.
        b.setTextSize(television?15:13); b.setMinHeight(dp(television?56:48)); b.setFocusable(true); b.setFocusableInTouchMode(false);
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff143758,0xff0f1d32});
        bg.setCornerRadius(dp(12)); bg.setStroke(dp(1),0xff284d6d); b.setBackground(bg);
        b.setPadding(dp(12),dp(8),dp(12),dp(8));
        b.setOnClickListener(v->action.run());
        // Each focus change swaps in a new background, replacing the one set above. Focus grows
        // the button by 4.5%, thickens the stroke to 3 dp in bright cyan and raises it 8 dp;
        // losing focus restores the resting look.
        b.setOnFocusChangeListener((v,focused)->{
            v.animate().scaleX(focused?1.045f:1f).scaleY(focused?1.045f:1f).setDuration(110).start();
            GradientDrawable state=new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{focused?0xff1d567e:0xff143758, focused?0xff123456:0xff0f1d32});
            state.setCornerRadius(dp(12)); state.setStroke(dp(focused?3:1), focused?0xff3fceff:0xff284d6d);
            v.setBackground(state); v.setElevation(focused?dp(8):0f);
        });
        return b;
    }
    LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;}
    /**
     * Children fill the width, wrap their height and sit 12 dp apart.
     */
    void add(LinearLayout parent,View v){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(12); parent.addView(v,p);}
}
