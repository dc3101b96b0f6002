/*
 * Runs the main screen as one activity that rebuilds its whole view tree in render() from a
 * Session object. Home, login and settings use a scrolling column, and every other page uses a
 * filtered catalog list. AppRepository reports changes through changed(), which either refreshes
 * the list adapter and status widgets in place or rebuilds the screen. Navigation keeps its own
 * back stack of pages inside the session, and the session survives configuration changes as the
 * non-configuration instance. Large catalog filters and category counts run on two single-thread
 * executors, and generation stamps drop results that arrive after the screen has moved on.
 * Account-changing actions pass through ParentalControl first.
 */
package com.welnodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends Activity implements AppRepository.Listener {
    private ScrollView scroll;
    private LinearLayout root, content, nav;
    private Session session;
    private AppRepository repo;
    private EditText serverInput, userInput, passInput, playlistInput, filterInput;
    private TextView result, connectionStatus;
    private boolean television, largeScreen;

    private MediaAdapter mediaAdapter;
    private ListView mediaList;
    private Button catalogRefresh;
    private Button connectButton, cancelConnectionButton;
    private TextView catalogCount;
    private TextView emptyMessage;
    private Button emptyAction;
    /**
     * Id of the active account when the screen was last built, or empty when there is none.
     * changed() compares it with the current account to choose between updating the list in place
     * and rebuilding.
     */
    private String renderedAccount = "";
    /**
     * Main-thread handler that debounces filter typing and carries worker results back to the UI.
     * onStop clears every pending message, so results from jobs still running are dropped while
     * the activity is stopped.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-filters only while a list page is showing, since the debounce can fire after the user has
     * navigated to a non-list page.
     */
    private final Runnable filterUpdate = () -> {
        if (mediaAdapter != null && isListPage(session.page)) mediaAdapter.apply();
    };
    /**
     * Each executor has a single thread, so filter jobs run one after another, and so do category
     * jobs. Each new job cancels the previous one through its Future.
     */
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService categoryWorker = Executors.newSingleThreadExecutor();
    private Future<?> catalogJob;
    private Future<?> categoryJob;
    /**
     * Raised for each category dialog and on its dismissal. A background category result is
     * applied only while it still carries the latest value.
     */
    private int categoryGeneration = 0;
    private int episodeRequest = 0;

    private static final int BG = 0xff060c17;
    private static final int SURFACE = 0xff101f33;
    private static final int BORDER = 0xff294a6c;
    private static final int TEXT = 0xffeff7ff;
    private static final int MUTED = 0xff9db5ce;
    private static final int BLUE = 0xff3fceff;

    /** Screen state kept across configuration changes. */
    private static final class Session {
        /**
         * Copied from the repository's counter. When the two differ, changed() discards the whole
         * session, so no page, query or typed credentials outlive a repository reset.
         */
        int resetGeneration = 0;
        Page page = Page.HOME;
        /**
         * Pages to return to, most recent on top. Bottom-bar navigation clears it, and other
         * navigation pushes the page being left.
         */
        ArrayDeque<Page> back = new ArrayDeque<>();
        String profile = "", server = "", username = "", password = "", playlist = "";
        /**
         * pendingConnection is set when this screen starts a connection. It tells changed() to act
         * once the repository stops being busy.
         */
        boolean m3u = false, showPassword = false, pendingConnection = false;
        /**
         * A group equal to the literal Tümü means no category filter. The clear actions and goBack
         * restore that value.
         */
        String query = "", group = "Tümü", seriesTitle = "";
        List<MediaEntry> episodes = new ArrayList<>();
    }

    private enum Page { HOME, LOGIN, SEARCH, FAVORITES, SETTINGS, LIVE, FILMS, SERIES, GUIDE, HISTORY, EPISODES }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo = ((ExpressApplication) getApplication()).repository;
        television = DeviceProfile.isTelevision(this);
        largeScreen = DeviceProfile.isLargeScreen(this);
        // After a rotation the previous Session object comes back whole. After process recreation
        // only the page name saved in onSaveInstanceState is restored, and an unknown name falls
        // back to HOME.
        Object retained = getLastNonConfigurationInstance();
        session = retained instanceof Session ? (Session) retained : new Session();
        if (retained == null && state != null) {
            try { session.page = Page.valueOf(state.getString("page", "HOME")); }
            catch (IllegalArgumentException unsupported) { session.page = Page.HOME; }
        }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(0xff080f1e);
        root = column(); root.setBackgroundColor(BG);
        root.setSaveFromParentEnabled(false);
        // Extra safe-area padding on TVs.
        final int horizontal = television ? dp(28) : 0;
        final int vertical = television ? dp(12) : 0;
        // From Android 11 the window draws behind the system bars, so the listener pads the root
        // by the bar and cutout insets plus the TV margins. The bottom takes the larger of the
        // navigation bar and the keyboard: a 48 px bar and a 700 px keyboard give 700 px plus the
        // vertical margin, which keeps inputs above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left + horizontal, bars.top + vertical,
                        bars.right + horizontal,
                        vertical + Math.max(bars.bottom, ime.bottom));
                return insets;
            });
        } else if (television) {
            // Older systems fit the window to the bars themselves, so only TVs need the fixed
            // extra padding.
            root.setPadding(horizontal, vertical, horizontal, vertical);
        }
        setContentView(root);
        // On Android 13 and later, back gestures reach goBack through this dispatcher callback.
        // Older versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ApiHelper.backDispatcher(this)
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        // The listener is registered only while the activity is started. Calling changed() right
        // away picks up any repository updates missed while it was stopped.
        repo.listen(this);
        changed();
    }

    @Override protected void onStop() {
        // Removes pending debounced filters and every posted worker result, so nothing updates
        // views while the activity is not visible.
        searchHandler.removeCallbacksAndMessages(null);
        repo.unlisten(this);
        super.onStop();
    }

    /**
     * Repository callback that brings the screen in line with the current repository state. It
     * does nothing once the activity is finishing or destroyed.
     */
    @Override public void changed() {
        if (isFinishing() || isDestroyed()) return;
        if (session.resetGeneration != repo.resetGeneration) {
            session = new Session();
            session.resetGeneration = repo.resetGeneration;
        }
        // A connection started here has finished once busy clears. On success the entered
        // credentials are wiped from the session, the back stack is cleared and HOME is shown. On
        // failure the method falls through, so the login page keeps the input and shows the error.
        if (session.pendingConnection && !repo.busy) {
            session.pendingConnection = false;
            if (repo.error.isEmpty()) {
                session.password = "";
                session.username = "";
                session.server = "";
                session.playlist = "";
                session.page = Page.HOME;
                session.back.clear();
                hideKeyboard();
                render();
                return;
            }
        }
        // The login page is never rebuilt from here, because a rebuild would recreate its fields.
        // Only the status line and buttons are refreshed.
        if (session.page == Page.LOGIN) { updateConnectionStatus(); return; }
        String active = repo.active == null ? "" : repo.active.id;
        // List pages of the same account are updated in place instead of rebuilt.
        if (mediaAdapter != null && active.equals(renderedAccount) && isListPage(session.page)) {
            // Same account and still on a list page: the existing adapter re-filters, so the
            // scroll position and the typed query stay. Any other case rebuilds the screen.
            mediaAdapter.apply();
            updateConnectionStatus();
        } else {
            render();
        }
    }

    @Override protected void onDestroy() {
        // Interrupts any running filter or category job and stops both worker threads.
        if (catalogJob != null) catalogJob.cancel(true);
        if (categoryJob != null) categoryJob.cancel(true);
        catalogWorker.shutdownNow();
        categoryWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Hands the whole Session to the next instance across a configuration change, where onCreate
     * picks it up.
     */
    @Override public Object onRetainNonConfigurationInstance() { return session; }
    @Override protected void onSaveInstanceState(Bundle state) {
        // Only the page name goes into the bundle. Queries, credentials and the back stack are not
        // kept for process recreation.
        super.onSaveInstanceState(state); state.putString("page", session.page.name());
    }
    @Override public void onBackPressed() { goBack(); }

    /**
     * Leaves the current page with its search text and category filter reset. It pops the back
     * stack when it can, otherwise jumps to HOME, and finishes the activity only when already on
     * HOME with an empty stack.
     */
    private void goBack() {
        session.query = ""; session.group = "Tümü"; episodeRequest++;
        if (!session.back.isEmpty()) { session.page = session.back.pop(); hideKeyboard(); render(); }
        else if (session.page != Page.HOME) { session.page = Page.HOME; hideKeyboard(); render(); }
        else finish();
    }
    private void navigate(Page page, boolean nav) {
        // The login page can add or edit accounts, so it opens only when ParentalControl.admin
        // runs the callback.
        if (page == Page.LOGIN) {
            ParentalControl.admin(this, () -> navigatePage(page, nav));
            return;
        }
        navigatePage(page, nav);
    }

    private void navigatePage(Page page, boolean nav) {
        // Going to the page already shown does nothing, so repeated taps on the current tab don't
        // stack duplicate entries.
        if (session.page == page) return;
        hideKeyboard(); session.query = ""; session.group = "Tümü"; episodeRequest++;
        // Bottom-bar tabs (nav true) clear the stack, so back from any tab returns to HOME. Other
        // links push the page being left: HOME, then LIVE, then back pops HOME from the stack.
        if (nav) session.back.clear(); else session.back.push(session.page);
        session.page = page; render();
    }
    private void hideKeyboard() {
        View token = getCurrentFocus();
        if (token != null)
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(token.getWindowToken(), 0);
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded: 28 at density 2.75 gives 77.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Builds a styled label. On TVs sizes below 20 grow by 2 and larger sizes by 3, so 12 becomes
     * 14, 16 becomes 18 and 26 becomes 29.
     */
    private TextView text(String s, float size, int color, boolean bold) {
        TextView t=new TextView(this); t.setText(s);
        // TV text is a bit larger than on handsets.
        t.setTextSize(television ? size + (size <= 12 ? 2 : size < 20 ? 2 : 3) : size);
        t.setTextColor(color); if(bold) t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); return t;
    }
    private void space(LinearLayout c, int h){ c.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    private GradientDrawable surface(int top, int bottom, int radius) { GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{top,bottom}); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), BORDER); return d; }
    private Drawable focusFrame(int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x00000000);
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(3), BLUE);
        return d;
    }

    /**
     * Makes any view act as a button for both touch and D-pad, with a ripple on touch and a scale,
     * elevation and ring on focus.
     */
    private void clickable(View v, Runnable action) {
        v.setClickable(true); v.setFocusable(true);
        // Because the view takes no focus in touch mode, a tap clicks on the first touch instead
        // of first moving focus there.
        v.setFocusableInTouchMode(false);
        // Ripple for touch, enlargement and a ring for D-pad focus.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x444bcbff), null, surface(0xffffffff, 0xffffffff, 12));
        // The white rounded drawable is the ripple mask, so the ripple stays inside the 12 dp
        // corners. It is kept in a local so losing focus can restore it.
        v.setForeground(ripple);
        v.setOnClickListener(x -> action.run());
        v.setOnFocusChangeListener((x, focused) -> {
            // On focus the view grows by 4.5 % over 110 ms, gains elevation and swaps the ripple
            // for the blue ring. Losing focus reverses all three.
            x.animate().scaleX(focused ? 1.045f : 1f).scaleY(focused ? 1.045f : 1f).setDuration(110).start();
            x.setElevation(focused ? dp(8) : 0f);
            x.setForeground(focused ? focusFrame(12) : ripple);
        });
    }
    private Button button(String label, boolean primary, Runnable action) {
        Button b=new Button(this); b.setText(label); b.setTextColor(primary ? 0xffffffff : BLUE); b.setTextSize(television ? 15:13); b.setAllCaps(false);
        // Sets the minimum height through both the TextView and the View setter: 56 dp on TVs and
        // 48 dp elsewhere.
        b.setMinHeight(dp(television ? 56:48)); b.setMinimumHeight(dp(television ? 56:48)); b.setPadding(dp(television ? 16:12),dp(television ? 10:8),dp(television ? 16:12),dp(television ? 10:8));
        b.setBackground(surface(primary?0xff2377ff:0xff142a43, primary?0xff009dcf:0xff0d1b2c, 11));
        clickable(b, action); return b;
    }

    /**
     * Rebuilds the entire screen for session.page from scratch.
     */
    private void render() {
        root.removeAllViews();
        // Drops references to the previous page's widgets. Update paths such as
        // updateConnectionStatus and display null-check these fields, so they skip widgets that
        // are no longer on screen.
        playlistInput = passInput = userInput = serverInput = null; result = null; connectionStatus = null; connectButton = cancelConnectionButton = null; mediaAdapter = null; mediaList = null; catalogCount = null; emptyMessage = null; emptyAction = null; catalogRefresh = null;
        renderedAccount = repo.active == null ? "" : repo.active.id;
        // List pages use their own layout, with a fixed header and a ListView instead of the
        // scrolling column.
        if (isListPage(session.page)) { renderCatalog(); return; }
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); content=column();
        int side = largeScreen ? dp(28) : dp(20);
        content.setPadding(side,dp(19),side,dp(20)); content.setSaveFromParentEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        header();
        // HOME, LOGIN and SETTINGS are the only pages isListPage rejects, so every page that
        // reaches this switch has a case.
        switch(session.page){
            case HOME:home();break;
            case LOGIN:login();break;
            case SETTINGS:settings();break;
        }
        navigation();
    }
    private void header(){
        LinearLayout h=row(); TextView logo=text("E",27,BLUE,true); logo.setGravity(Gravity.CENTER);
        logo.setBackground(surface(0xff17669f,0xff0a2546,10));
        h.addView(logo,new LinearLayout.LayoutParams(dp(42),dp(46)));
        LinearLayout b=column();b.setPadding(dp(10),0,dp(4),0);
        TextView brand=text("WELNODOR",19,TEXT,true); brand.setLetterSpacing(-.03f); b.addView(brand);
        TextView slogan=text("YOUR WORLD. YOUR SCREEN.",9,MUTED,false); slogan.setLetterSpacing(.12f); b.addView(slogan);
        h.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Account button, reachable from every page header.
        FrameLayout accountButton = new FrameLayout(this);
        accountButton.setBackground(surface(0xff153351,0xff101e32,24));
        accountButton.addView(new NeonIcon(this,"user",BLUE),
                new FrameLayout.LayoutParams(dp(23),dp(23),Gravity.CENTER));
        accountButton.setContentDescription("Hesap veya liste ekle");
        // Goes to LOGIN as a pushed page, so back returns here. navigate still asks
        // ParentalControl first.
        clickable(accountButton,()->navigate(Page.LOGIN,false));
        h.addView(accountButton,new LinearLayout.LayoutParams(dp(48),dp(48)));
        content.addView(h);space(content,24);
    }
    private void heading(String kicker,String title){TextView k=text(kicker,10,BLUE,true);k.setLetterSpacing(.14f);content.addView(k);space(content,7);content.addView(text(title,26,TEXT,true));space(content,20);}
    private void home(){
        heading("SANA ÖZEL EĞLENCE","İzlemenin yeni rengi.");
        FrameLayout h=new FrameLayout(this); h.setBackground(surface(0xff123960,0xff0b2548,19)); h.setClipToOutline(true);
        h.addView(new NeonArtView(this,0),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout hc=column(); hc.setPadding(dp(21),dp(21),dp(21),dp(21));
        TextView live=text("●  CANLI YAYIN DÜNYASI",10,0xffb8efff,true); live.setLetterSpacing(.1f); hc.addView(live);
        space(hc,18); hc.addView(text("Her ekran.\nYeni bir heyecan.",30,TEXT,true));space(hc,10);hc.addView(text("Favori kanallarına tek dokunuş.",12,0xffb2cce8,false));space(hc,18);
        hc.addView(button("Kanalları keşfet  →",true,()->navigate(Page.LIVE,false)),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        h.addView(hc,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));content.addView(h,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(content,15);
        // The counts come from one pass over the catalog. Indexes 0, 1 and 2 are live, movies and
        // series, matching the three tiles.
        int[] counts = homeCounts();
        // The first tile gets no left margin and the next two get 9 dp, which spaces the three
        // equal-weight tiles.
        LinearLayout m=row(); category(m,"Canlı TV","tv",Page.LIVE,0,counts[0]);category(m,"Filmler","film",Page.FILMS,9,counts[1]);category(m,"Diziler","series",Page.SERIES,9,counts[2]);
        content.addView(m); space(content,24);
        content.addView(text("Kaldığın yerden devam et",16,TEXT,true)); space(content,12);
        List<AppRepository.History> recent = repo.recent();
        // Without history the card says what to do next, and the text depends on whether an
        // account exists.
        if(recent.isEmpty()) notice(repo.active == null ? "Hesabını veya M3U listeni ekle. Kanalların, filmlerin ve dizilerin burada hazır olacak." : "İzlediğin içerikler burada görünecek.");
        else for(int i=0;i<Math.min(4,recent.size());i++){
            MediaEntry item=recent.get(i).entry;
            // Locked items show a placeholder label instead of their name. The button still calls
            // open, where ParentalControl.guard asks for the PIN.
            Button resume=button((!ParentalControl.allowed(this,repo.active.id,item) ? "Kilitli içerik · PIN" : item.name)+"  →",false,()->open(item));
            content.addView(resume,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));space(content,7);
        }
        if(!recent.isEmpty())content.addView(button("Tüm izleme geçmişi",false,()->navigate(Page.HISTORY,false)));
        space(content,17); LinearLayout qa=row();
        Button guide=button("Yayın rehberi",false,()->navigate(Page.GUIDE,false));
        // Adds an account when none is active and refreshes the list otherwise. It is disabled
        // while the repository is busy.
        Button manage=button(repo.active==null?"Hesap / liste ekle":"Listeyi yenile",false,()->{if(repo.active==null)navigate(Page.LOGIN,false);else repo.refresh();});
        manage.setEnabled(!repo.busy);
        qa.addView(guide,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); mp.leftMargin=dp(10); qa.addView(manage,mp); content.addView(qa);
        // The polite live region lets screen readers announce status changes without interrupting.
        space(content,12); connectionStatus = text("",12,MUTED,false); connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(connectionStatus);
        addCancelConnectionButton();
        updateConnectionStatus();
        // On the home page the offline player test is offered only when no account exists;
        // settings always offers it.
        if(repo.active==null){space(content,10);content.addView(button("Oynatıcıyı test et",false,this::demo));}
        if(repo.active != null){
            space(content,10); content.addView(text(repo.active.name+" · "+repo.catalog.size()+" içerik",12,BLUE,true));
        }
    }
    /**
     * Each entry counts at most once, checked as live first, then kind movie, then series. An
     * entry for which both live() and series() hold counts only as live, and entries that match
     * none count in no tile.
     */
    private int[] homeCounts(){int live=0,movies=0,series=0;for(MediaEntry item:repo.catalog){if(item.live())live++;else if("movie".equals(item.kind))movies++;else if(item.series())series++;}return new int[]{live,movies,series};}
    /**
     * Noun placed after counts. GUIDE shares the channel unit with LIVE because both list live
     * entries.
     */
    private String countUnit(Page page){
        if(page == Page.LIVE || page == Page.GUIDE) return "kanal";
        if(page == Page.FILMS) return "film";
        if(page == Page.SERIES) return "dizi";
        if(page == Page.EPISODES) return "bölüm";
        return "içerik";
    }
    private String categoryButtonLabel(){return "Kategori: "+session.group+" ▾";}
    /**
     * Builds one home tile with icon, title and count. The same text serves as its accessibility
     * description, and tapping it pushes the target page.
     */
    private void category(LinearLayout r,String title,String icon,Page page,int left,int count){
        LinearLayout c=column(); c.setGravity(Gravity.CENTER); c.setPadding(dp(4),dp(14),dp(4),dp(12));
        c.setBackground(surface(0xff172d46,0xff0e1c30,14)); c.addView(new NeonIcon(this,icon,BLUE),new LinearLayout.LayoutParams(dp(27),dp(27)));
        space(c,10); TextView label=text(title,12,TEXT,true); label.setGravity(Gravity.CENTER); c.addView(label);
        space(c,4); TextView itemCount=text(count+" "+countUnit(page),10,BLUE,true); itemCount.setGravity(Gravity.CENTER); c.addView(itemCount);
        c.setContentDescription(title+" · "+count+" "+countUnit(page)); clickable(c,()->navigate(page,false));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); p.leftMargin=dp(left); r.addView(c,p);
    }

    /**
     * Builds the account form. The fields shown depend on session.m3u, and switching tabs rebuilds
     * the screen through render. Typed values survive that rebuild because each field writes into
     * the session on every change.
     */
    private void login(){
        heading("EXPRESS DÜNYANA KATIL","Yayınların seni bekliyor."); TextView h=text("Hesabını veya liste bağlantını ekle.",13,MUTED,false); content.addView(h);space(content,20);
        LinearLayout mode=column(); mode.setPadding(dp(16),dp(16),dp(16),dp(18)); mode.setBackground(surface(0xff112840,0xff0c1729,19));
        LinearLayout tabs=row(); Button x=button("Xtream hesabı",!session.m3u,()->{session.m3u=false;render();}); Button m=button("M3U URL",session.m3u,()->{session.m3u=true;render();});
        x.setSelected(!session.m3u); m.setSelected(session.m3u); tabs.addView(x,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); mp.leftMargin=dp(6); tabs.addView(m,mp); mode.addView(tabs); space(mode,8);
        input(mode,"Profil adı","Ev hesabım",session.profile,InputType.TYPE_CLASS_TEXT,v->session.profile=v);
        // A field reference is kept only when that field exists: validateAccount reads
        // playlistInput in M3U mode and the three Xtream fields otherwise.
        if(session.m3u)playlistInput=input(mode,"M3U URL","https://sunucu-adresi/liste.m3u",session.playlist,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI,v->session.playlist=v);
        else{
            serverInput=input(mode,"Sunucu URL’si","https://sunucu-adresi:port",session.server,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI,v->session.server=v);
            userInput=input(mode,"Kullanıcı adı","Kullanıcı adınız",session.username,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,v->session.username=v);
            // Masking is driven by the transformation method rather than the input type, so the
            // show/hide toggle works without rebuilding the field.
            passInput=input(mode,"Şifre","Şifreniz",session.password,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,v->session.password=v); passInput.setTransformationMethod(session.showPassword?null:PasswordTransformationMethod.getInstance());
            // clickable installs this runnable, but the listener set just below replaces it as the
            // tap action. The focus handling from clickable remains.
            Button show=button(session.showPassword?"Şifreyi gizle":"Şifreyi göster",false,()->{
                session.showPassword = !session.showPassword;
                int cursor = passInput.getSelectionEnd();
                passInput.setTransformationMethod(
                        session.showPassword ? null : PasswordTransformationMethod.getInstance());
                passInput.setSelection(Math.max(0, cursor));
            });
            // Update in place without rebuilding the login screen.
            show.setOnClickListener(view -> {
                // The caret position is read before the transformation changes and put back
                // afterwards. Math.max turns the -1 returned when the field has no selection into
                // 0.
                session.showPassword = !session.showPassword;
                int cursor = passInput.getSelectionEnd();
                passInput.setTransformationMethod(
                        session.showPassword ? null : PasswordTransformationMethod.getInstance());
                passInput.setSelection(Math.max(0, cursor));
                show.setText(session.showPassword ? "Şifreyi gizle" : "Şifreyi göster");
            });
            mode.addView(show,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // updateConnectionStatus manages its enabled state: it is enabled only while the
        // repository is ready and not busy.
        space(mode,15); connectButton=button("Bağlan ve listeleri yükle",true,this::validate); mode.addView(connectButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until needed. Any edit in a field hides it again through the input watcher.
        result = text("",12,0xffb4e8ff,false); result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); result.setVisibility(View.GONE); mode.addView(result);
        content.addView(mode); space(content,16); connectionStatus = text("",12,MUTED,false); connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(connectionStatus);
        addCancelConnectionButton();
        space(content,12); Button file=button("Cihazdan M3U dosyası seç",false,this::chooseFile);
        file.setEnabled(!repo.busy); content.addView(file); space(content,12); content.addView(text("Hesap bilgilerin bu cihazda şifreli saklanır ve bağlantı için seçtiğin sağlayıcıya gönderilir.",12,MUTED,false));
        content.addView(button("Gizlilik ve veriler",false,()->PrivacyInfo.show(this)));
        updateConnectionStatus();
    }
    private interface Changed{void update(String value);}
    /** Reads a field immediately, but drops any error attached to that same field. */
    private EditText input(LinearLayout parent,String label,String hint,String value,int type,Changed changed){
        space(parent,13);TextView l=text(label,12,0xffb7cce2,false);parent.addView(l);space(parent,7);
        // Saved view state and autofill are off, and the text always comes from the session value
        // passed in.
        final EditText e=new EditText(this);e.setId(View.generateViewId());l.setLabelFor(e.getId());e.setTextColor(TEXT);e.setHintTextColor(0xff718aa8);e.setTextSize(16);e.setInputType(type);e.setSingleLine(true);e.setHint(hint);e.setText(value);e.setSelectAllOnFocus(false);e.setSaveEnabled(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        e.setPadding(dp(12),dp(11),dp(12),dp(11));e.setMinHeight(dp(50));e.setBackground(surface(0xff071426,0xff071426,9));
        // Each change copies the full text into the session through changed. A rebuild, tab switch
        // or validation therefore sees the current value without reading the widget.
        e.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){changed.update(s.toString());e.setError(null);if(result!=null)result.setVisibility(View.GONE);}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){}});
        parent.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return e;
    }
    /**
     * Shows the message on the field, or clears it when the message is null. It returns true only
     * when there was a message, so validator results can be chained.
     */
    private boolean error(EditText field,String message){field.setError(message);return message!=null;}
    /**
     * Connecting also requires the admin check to pass.
     */
    private void validate(){ParentalControl.admin(this,this::validateAccount);}
    /**
     * Validates the visible fields, then connects. Each error() call runs before its ||, so every
     * invalid field gets its error, while first keeps the earliest invalid field in screen order.
     * With a valid server and an empty username and password, both get errors and focus goes to
     * the username.
     */
    private void validateAccount(){
        boolean invalid; EditText first=null;
        if(session.m3u){invalid=error(playlistInput,LoginValidator.urlError(session.playlist,true));if(invalid)first=playlistInput;}
        else{invalid=error(serverInput,LoginValidator.urlError(session.server,false));if(invalid)first=serverInput;invalid=error(userInput,LoginValidator.usernameError(session.username))||invalid;if(first==null&&invalid)first=userInput;invalid=error(passInput,LoginValidator.passwordError(session.password))||invalid;if(first==null&&invalid)first=passInput;}
        // first is non-null here, because invalid only becomes true together with setting first.
        if(invalid){first.requestFocus();return;}
        // A connection already running blocks another one. The admin dialog can delay this call
        // until after a connection has started.
        if(repo.busy)return;
        final Account account=new Account(session.profile,session.server,session.username,session.password,session.playlist,session.m3u?"m3u":"xtream");
        // pendingConnection is set before repo.connect, so changed() recognises the end of this
        // connection and either clears the form or leaves the error showing.
        Runnable connect = () -> { session.pendingConnection = true; hideKeyboard(); repo.connect(account); };
        String target = (session.m3u ? session.playlist : session.server).trim().toLowerCase(Locale.ROOT);
        if (target.startsWith("http://")) {
            new AlertDialog.Builder(this)
                    .setTitle("HTTP bağlantısı")
                    .setMessage("Bu sunucu şifreli HTTPS kullanmıyor. Hesap ve yayın bilgileri ağ üzerinden şifrelenmeden aktarılabilir. Devam edilsin mi?")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Bağlan", (dialog,which)->connect.run())
                    .show();
            return;
        }
        connect.run();
    }
    private void notice(String value){TextView t=text(value,14,0xffabc6e2,false);t.setPadding(dp(19),dp(23),dp(19),dp(23));t.setBackground(surface(SURFACE,0xff0b182b,16));t.setLineSpacing(dp(3),1);content.addView(t);}
    /**
     * Builds the settings rows from the current repository state; each render rebuilds them.
     */
    private void settings(){
        heading("SENİN EKRANIN, SENİN SEÇİMİN","Ayarlar");
        setting("Hesap ekle","Xtream, M3U URL veya dosya","user",()->navigate(Page.LOGIN,false));
        // One row per saved account. Choosing one is ignored while busy; otherwise it resets the
        // episode list, query and category before activating behind the admin check.
        for(Account item:repo.accounts()){
            setting(item.name,(repo.active!=null && item.id.equals(repo.active.id)?"Seçili · ":"")+(item.xtream()?"Xtream":item.mode.equals("file")?"M3U dosyası":"M3U URL"),"user",()->{
                if(!repo.busy){session.episodes.clear();session.query="";session.group="Tümü"; ParentalControl.admin(this,()->repo.activate(item));}
            });
        }
        if(repo.active != null){
            // File accounts have no server or credentials to edit. Editing copies the active
            // account into the session form fields and opens LOGIN, where connecting calls
            // repo.connect with the changed values.
            if(!"file".equals(repo.active.mode)) setting("Hesabı düzenle",repo.active.name,"user",()->{
                Account a=repo.active;session.profile=a.name;session.server=a.server;session.username=a.username;session.password=a.password;session.playlist=a.playlist;session.m3u=!a.xtream();navigate(Page.LOGIN,false);
            });
            setting("Listeyi yenile",repo.accountInfo,"tv",repo::refresh);
            // The confirmation dialog appears only after the extra admin check that setting
            // applies to this title.
            setting("Seçili hesabı kaldır",repo.active.name,"user",()->new AlertDialog.Builder(this).setTitle("Hesap kaldırılsın mı?").setMessage("Bu hesabın kayıtlı listesi, favorileri ve izleme geçmişi cihazdan silinecek.").setNegativeButton("Vazgeç", null).setPositiveButton("Kaldır", (d,w)->repo.removeActive()).show());
        }
        setting("Ebeveyn kontrolü","PIN ve kategori kilitleri","settings",()->ParentalControl.settings(this,repo));
        setting("XMLTV rehber ayarları","Kaynak, saat kaydırma ve kanal eşleştirme","tv",this::guideSettings);
        setting("Gizlilik ve veriler","Saklanan bilgiler, bağlantılar ve silme","settings",()->PrivacyInfo.show(this));
        setting("İzleme geçmişi","İzlediklerini bul ve kaldığın yerden devam et","calendar",()->navigate(Page.HISTORY,false));
        setting("Hakkında ve lisanslar","Sürüm ve açık kaynak bileşenleri","settings",()->startActivity(new Intent(this,AboutActivity.class)));
        setting("Kullanım rehberi","Hesap, yayın, PIN ve sorun giderme","settings",this::help);
        setting("İzleme geçmişini temizle","Tüm hesapların izleme geçmişini sil","settings",()->new AlertDialog.Builder(this).setTitle("İzleme geçmişi silinsin mi?").setMessage("Hesapların, listelerin ve favorilerin korunur. Kaldığın yer bilgileri silinir.").setNegativeButton("Vazgeç", null).setPositiveButton("Sil", (d,w)->repo.clearHistory()).show());
        setting("Kapak belleğini temizle","Geçici görselleri kaldır","settings",()->{ArtworkLoader.clear();Toast.makeText(this,"Kapak belleği temizlendi.",Toast.LENGTH_SHORT).show();});
        setting("Oynatıcı hata bilgisi","Son hata · URL ve şifre içermez","settings",()->PlaybackDiagnostics.show(this));
        setting("Oynatıcı testi","Hesapsız, çevrimdışı görüntü ve ses testi","tv",this::demo);
        setting("Yasal kullanım","Yalnızca erişim hakkın olan yayın kaynaklarını kullan","settings",()->LegalInfo.show(this));
        // A null action leaves the version row non-clickable.
        setting("Sürüm", "1.0.0", "tv", null);
        setting("Tüm kayıtları sıfırla","Tüm hesapları ve geçmişi bu cihazdan sil","settings",()->new AlertDialog.Builder(this).setTitle("Tüm kayıtlar silinsin mi?").setMessage("Hesaplar, listeler, favoriler, geçmiş, hata kaydı, PIN koruması, XMLTV ve oynatıcı tercihleri bu cihazdan silinecek. Seçilen dosyaların okuma izinleri kaldırılacak. Sağlayıcındaki hesabın ve asıl M3U dosyan silinmez.").setNegativeButton("Vazgeç", null).setPositiveButton("Sil", (d,w)->repo.reset()).show());
        // Settings also shows the status line and cancel button, because refreshes and account
        // changes start here.
        connectionStatus = text("",12,MUTED,false); content.addView(connectionStatus); addCancelConnectionButton(); updateConnectionStatus();
    }
    /**
     * Adds one icon row with title and subtitle, followed by a one-dp divider.
     */
    private void setting(String title,String sub,String icon,Runnable action){
        LinearLayout r=row(); r.setPadding(dp(12),dp(17),dp(12),dp(17)); r.addView(new NeonIcon(this,icon,BLUE),new LinearLayout.LayoutParams(dp(24),dp(24)));
        LinearLayout c=column(); c.setPadding(dp(14),0,0,0); c.addView(text(title,14,TEXT,true)); space(c,5); c.addView(text(sub,12,MUTED,false));
        r.addView(c,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); if(action!=null)clickable(r,()->{
            // These two titles run their action behind an extra admin check. The match is on the
            // exact title text, so renaming either row also changes which rows are gated.
            if(title.equals("Seçili hesabı kaldır") || title.equals("Tüm kayıtları sıfırla")) ParentalControl.admin(this,action);
            else action.run();
        });
        content.addView(r); View div=new View(this); div.setBackgroundColor(0xff24384f); content.addView(div,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));
    }

    /**
     * The bottom bar is left off the login page.
     */
    private void navigation(){if(session.page == Page.LOGIN)return;nav=row();nav.setPadding(dp(6),dp(7),dp(6),dp(7));nav.setBackgroundColor(0xff080f1e);
        navItem("Ana sayfa","home",Page.HOME);navItem("Keşfet","search",Page.SEARCH);navItem("Favoriler","heart",Page.FAVORITES);navItem("Ayarlar","settings",Page.SETTINGS);root.addView(nav,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    /**
     * The item for the current page is drawn in the highlight colour and marked selected for
     * accessibility. Tapping any item navigates with nav true, which clears the back stack.
     */
    private void navItem(String label,String icon,Page page){boolean active=session.page==page;LinearLayout b=column();b.setGravity(Gravity.CENTER);b.setPadding(dp(2),dp(television?7:5),dp(2),dp(television?7:5));b.setMinimumHeight(dp(television?64:52));b.addView(new NeonIcon(this,icon,active?BLUE:MUTED),new LinearLayout.LayoutParams(dp(television?27:23),dp(television?27:23)));space(b,5);TextView t=text(label,10,active?BLUE:MUTED,false);t.setGravity(Gravity.CENTER);b.addView(t);b.setContentDescription(label+(active?", seçili":""));b.setSelected(active);clickable(b,()->navigate(page,true));nav.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));}
    private boolean isListPage(Page page){
        return page == Page.LIVE || page == Page.FILMS || page == Page.SERIES
                || page == Page.SEARCH || page == Page.FAVORITES || page == Page.GUIDE
                || page == Page.HISTORY || page == Page.EPISODES;
    }

    /**
     * Refreshes the status line and the buttons whose enabled state depends on the repository.
     * Each widget exists only on some pages, hence the null checks.
     */
    private void updateConnectionStatus() {
        if (catalogRefresh != null) {
            // Refresh is disabled on EPISODES, whose items come from the session rather than the
            // provider list.
            catalogRefresh.setEnabled(repo.active != null && !repo.busy && session.page != Page.EPISODES);
        }
        if (connectButton != null) connectButton.setEnabled(repo.ready && !repo.busy);
        if (cancelConnectionButton != null) {
            cancelConnectionButton.setVisibility(repo.connecting ? View.VISIBLE : View.GONE);
        }
        if (connectionStatus != null) {
            // While busy the progress status wins. Otherwise the error comes first, then the
            // warning, then the plain status, and an empty result hides the line.
            String value = repo.busy ? repo.status
                    : !repo.error.isEmpty() ? repo.error
                    : !repo.warning.isEmpty() ? repo.warning : repo.status;
            connectionStatus.setText(value);
            connectionStatus.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The cancel button is visible only while repo.connecting is set; updateConnectionStatus
     * toggles it later.
     */
    private void addCancelConnectionButton() {
        cancelConnectionButton = button("Yüklemeyi iptal et", false, () -> {
            // Clearing pendingConnection first stops changed() from treating the end of the
            // cancelled connection as a finished login.
            session.pendingConnection = false;
            repo.cancelConnection();
        });
        cancelConnectionButton.setVisibility(repo.connecting ? View.VISIBLE : View.GONE);
        content.addView(cancelConnectionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /** Picks a playlist file through the system document picker. */
    private void chooseFile(){
        // Ignored while a connection runs. The picker opens only after the admin check.
        if (repo.busy) return;
        ParentalControl.admin(this, this::launchFilePicker);
    }

    private void launchFilePicker() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.setType("*/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // The persistable grant lets onActivityResult keep read access to the chosen file beyond
        // this session.
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // onActivityResult matches on request code 101.
        startActivityForResult(picker, 101);
    }
    @Override protected void onActivityResult(int request,int outcome,Intent data){
        super.onActivityResult(request,outcome,data);
        // Only a successful pick from request 101 that carries a URI is handled; a cancelled
        // picker does nothing.
        if(request==101&&outcome==Activity.RESULT_OK&&data!=null&&data.getData()!=null){
            Uri source=data.getData();
            ParentalControl.admin(this,()->{
                // busy is checked again inside the callback because a connection may have started
                // while the PIN dialog was open.
                if(repo.busy)return;
                // A failure to persist access is ignored, and the connection still proceeds with
                // the URI.
                try{getContentResolver().takePersistableUriPermission(source,Intent.FLAG_GRANT_READ_URI_PERMISSION);}
                catch(SecurityException ignored){}
                session.pendingConnection = true;
                // The URI string travels in the playlist slot with mode "file". An empty profile
                // name falls back to the default label.
                repo.connect(new Account(session.profile.isEmpty()?"Dosya listem":session.profile,"","","",source.toString(),"file"));
            });
        }
    }

    /**
     * EPISODES takes the title of the series whose episodes are loaded. Any other unmatched page
     * falls back to the search title.
     */
    private String titleForPage(){
        switch(session.page){
            case SEARCH: return "Keşfet";
            case FAVORITES: return "Favorilerin";
            case LIVE: return "Canlı TV";
            case FILMS: return "Filmler";
            case SERIES: return "Diziler";
            case GUIDE: return "Yayın rehberi";
            case HISTORY: return "İzleme geçmişi";
            case EPISODES: return session.seriesTitle;
            default: return "Keşfet";
        }
    }
    /**
     * Builds the list layout: a fixed header with back, search, category, refresh, sort and clear
     * controls, then the ListView sharing a frame with its empty view, then the bottom bar.
     */
    private void renderCatalog(){
        content = column();
        int side = largeScreen ? dp(28) : dp(16);
        content.setPadding(side,dp(10),side,dp(8));
        LinearLayout top = row();
        top.addView(button("←",false,this::goBack),new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=text(titleForPage(),20,TEXT,true); title.setPadding(dp(10),0,0,0); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); content.addView(top); space(content,9);
        // The query is restored before the text watcher is attached further down, so setting it
        // does not schedule a filter run.
        filterInput=new EditText(this); filterInput.setSingleLine(true); filterInput.setTextColor(TEXT); filterInput.setTextSize(16); filterInput.setHintTextColor(MUTED); filterInput.setHint("İsim veya kategori ara"); filterInput.setPadding(dp(12),dp(10),dp(12),dp(10)); filterInput.setBackground(surface(SURFACE,SURFACE,10)); filterInput.setText(session.query); filterInput.setSaveEnabled(false); content.addView(filterInput,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(content,6);
        LinearLayout filters = row();
        Button category = button(categoryButtonLabel(), false, this::groups);
        filters.addView(category, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        catalogRefresh = button("↻", false, repo::refresh);
        catalogRefresh.setContentDescription("Listeyi yenile");
        // Same rule as in updateConnectionStatus, applied once when the page is built.
        catalogRefresh.setEnabled(repo.active != null && !repo.busy && session.page != Page.EPISODES);
        LinearLayout.LayoutParams refreshParams =
                new LinearLayout.LayoutParams(dp(48), dp(48));
        refreshParams.leftMargin = dp(8);
        filters.addView(catalogRefresh, refreshParams);
        content.addView(filters);
        LinearLayout related=row(); catalogCount = text("",12,MUTED,false); related.addView(catalogCount,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // HISTORY and EPISODES ignore the stored sort order, because apply uses order 0 there, so
        // no sort button is offered.
        if (session.page != Page.HISTORY && session.page != Page.EPISODES) related.addView(button("Sırala",false,this::sortCatalog));
        // Clears both filters and rebuilds, which puts the empty query back into the search field.
        related.addView(button("Temizle",false,()->{session.query="";session.group="Tümü";render();})); content.addView(related);
        connectionStatus = text("",12,MUTED,false);connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);content.addView(connectionStatus);addCancelConnectionButton();updateConnectionStatus();
        root.addView(content,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list and its empty view share one frame.
        FrameLayout listHost = new FrameLayout(this);
        mediaList = new ListView(this); mediaList.setDividerHeight(dp(1)); mediaList.setDivider(new android.graphics.drawable.ColorDrawable(0xff182b42)); mediaList.setCacheColorHint(0); mediaList.setSelector(new android.graphics.drawable.ColorDrawable(0x443fceff)); mediaList.setDrawSelectorOnTop(true); mediaList.setPadding(dp(8),0,dp(8),0);
        listHost.addView(mediaList,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout empty=column();empty.setGravity(Gravity.CENTER);empty.setPadding(dp(24),dp(24),dp(24),dp(24));
        // The empty-view button follows the same order as the message in display: add an account,
        // clear active filters, browse from favorites or history, otherwise refresh.
        emptyMessage=text("",15,MUTED,false);emptyMessage.setGravity(Gravity.CENTER);empty.addView(emptyMessage);space(empty,16);emptyAction=button("",true,()->{
            if(repo.active == null) navigate(Page.LOGIN,false);
            else if(!session.query.isEmpty() || !session.group.equals("Tümü")){session.query="";session.group="Tümü";render();}
            else if(session.page==Page.FAVORITES || session.page==Page.HISTORY) navigate(Page.SEARCH,false);
            else repo.refresh();
        });empty.addView(emptyAction);
        // setEmptyView makes the ListView show this layout whenever the adapter has no rows, and
        // hide it otherwise.
        listHost.addView(empty,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));mediaList.setEmptyView(empty);
        root.addView(listHost,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // apply() fills the list either at once or, for large sources, when the background job
        // posts back.
        mediaAdapter = new MediaAdapter(); mediaList.setAdapter(mediaAdapter); mediaAdapter.apply();
        // The guide page opens the program guide for the tapped channel; every other list opens
        // the entry.
        mediaList.setOnItemClickListener((p,v,position,id)->{MediaEntry item=mediaAdapter.filtered.get(position);if(session.page==Page.GUIDE)showEpg(item);else open(item);});
        // Outside the guide page a long press toggles a favorite. The favorite state is read
        // before the toggle so the toast names the action actually taken.
        mediaList.setOnItemLongClickListener((p,v,position,id)->{if(position<0||position>=mediaAdapter.filtered.size()||session.page==Page.GUIDE)return false;MediaEntry item=mediaAdapter.filtered.get(position);boolean removing=repo.favorite(item);repo.toggleFavorite(item);Toast.makeText(this,removing?"Favorilerden çıkarıldı":"Favorilere eklendi",Toast.LENGTH_SHORT).show();return true;});
        // On TVs a hint line explains the OK-button gestures.
        if(television){TextView note=text("OK: aç · OK basılı tut: favori",12,MUTED,false);note.setPadding(dp(8),dp(4),dp(8),dp(6));content.addView(note);}
        // Typing is debounced: each change cancels the pending run and schedules a new one 160 ms
        // later. Three letters typed 100 ms apart filter once, 160 ms after the last.
        filterInput.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence value,int s,int b,int c){session.query=value.toString();searchHandler.removeCallbacks(filterUpdate);searchHandler.postDelayed(filterUpdate,160L);}public void beforeTextChanged(CharSequence value,int s,int c,int a){}public void afterTextChanged(Editable value){}});
        navigation();
    }

    /**
     * Holds the filtered rows of the current list page. apply() recomputes them from repository
     * data and the session filters.
     */
    private final class MediaAdapter extends BaseAdapter {
        List<MediaEntry> filtered = new ArrayList<>(); private int generation = 0;
        void apply(){
            // Favorite ids are gathered into a set once per run, so filtering can look them up
            // quickly and a background job works on a fixed snapshot.
            Set<String> favorites = new HashSet<>(); for(MediaEntry f:repo.favorites()) favorites.add(f.id);
            // The sort order comes from preferences, except on history and episodes, where order 0
            // keeps provider order.
            Page page=session.page; int sort = page==Page.HISTORY || page==Page.EPISODES ? 0
                : getSharedPreferences("catalog-settings",MODE_PRIVATE).getInt("sort",0);
            // Every input is copied into locals before any work, so a background job filters the
            // state as of this call. stamp identifies this run.
            String query=session.query, group=session.group; int stamp = ++generation;
            List<MediaEntry> catalog = repo.catalog;
            // Favorites, history and episodes come from these snapshots; null means the page
            // filters the whole catalog.
            List<MediaEntry> special = specialItemsSnapshot(page);
            int size = special == null ? catalog.size() : special.size();
            // A newer run supersedes any running job. cancel(true) interrupts it so that the job's
            // checks end it early.
            if (catalogJob != null) catalogJob.cancel(true);
            // Sources of more than 1500 items are filtered off the main thread while a placeholder
            // count shows. 1501 items go to the worker; 1500 are filtered at once.
            if (size > 1500) {
                catalogCount.setText(R.string.filtering);
                catalogJob = catalogWorker.submit(() -> {
                    List<MediaEntry> base=baseItemsFor(page,catalog,special);
                    // Interrupt checks between the steps let a cancelled job end without posting
                    // anything.
                    if(Thread.currentThread().isInterrupted()) return;
                    List<MediaEntry> filteredResult = CatalogTools.select(base, query, group, sort, favorites);
                    if (Thread.currentThread().isInterrupted()) return;
                    searchHandler.post(() -> {
                        // The result is shown only if the activity is alive, this adapter is still
                        // the one on screen (render creates a new one) and no newer apply has
                        // started. Anything else is a stale result and is dropped.
                        if (!isDestroyed() && mediaAdapter == this && stamp == generation)
                            display(filteredResult);
                    });
                });
            } else {
                List<MediaEntry> base=baseItemsFor(page,catalog,special);
                display(CatalogTools.select(base, query, group, sort, favorites));
            }
        }
        /**
         * Swaps in the new rows, then refreshes the count and the empty-view text.
         */
        private void display(List<MediaEntry> result){
            filtered = result; notifyDataSetChanged();
            if(catalogCount != null){catalogCount.setText(getResources().getQuantityString(
                    R.plurals.content_count, filtered.size(), filtered.size()));}
            if(emptyMessage != null){
                // query is true here when either the search text or a category filter is active.
                boolean query = !session.query.isEmpty() || !session.group.equals("Tümü");
                // Message order: loading while busy, then no account, then no filter match, then
                // empty favorites or history, then an empty section.
                emptyMessage.setText(repo.busy?"Liste yükleniyor…":repo.active==null?"İçeriklerini görmek için hesabını veya M3U listeni ekle."
                        :query?"Aramana uygun içerik bulunamadı. Farklı bir kelime deneyebilir veya filtreleri temizleyebilirsin."
                        :session.page==Page.FAVORITES?"Henüz favorin yok. Listelerdeki kalbe dokunarak buraya ekleyebilirsin."
                        :session.page==Page.HISTORY?"İzlediklerin burada görünecek."
                        :"Bu bölümde içerik yok. Sağlayıcının listesini yenileyebilirsin.");
                // The label names the action the empty-view button takes in the same case.
                emptyAction.setText(repo.active==null?"Hesap / liste ekle":query?"Filtreleri temizle":session.page==Page.FAVORITES||session.page==Page.HISTORY?"İçerikleri keşfet":"Listeyi yenile");
                emptyAction.setEnabled(!repo.busy);
            }
        }
        @Override public int getCount(){return filtered.size();}
        @Override public Object getItem(int position){return filtered.get(position);}
        @Override public long getItemId(int position){return position;}
        /**
         * Reuses row views through the RowHolder tag and builds a new row only when none is passed
         * in.
         */
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            MediaEntry e = filtered.get(position);
            RowHolder h; LinearLayout line;
            if(reuse == null){
                line = row(); h = new RowHolder(); line.setPadding(dp(9),dp(10),dp(5),dp(10));
                h.image = new ImageView(MainActivity.this); h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                h.image.setBackground(surface(0xff193e62,0xff0e1e34,9)); line.addView(h.image,new LinearLayout.LayoutParams(dp(52),dp(62)));
                LinearLayout c=column(); c.setPadding(dp(12),0,dp(6),0); h.name=text("",14,TEXT,true); h.name.setMaxLines(2); h.detail=text("",11,MUTED,false);
                c.addView(h.name); space(c,5); c.addView(h.detail); line.addView(c,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                // The heart button is not focusable, so D-pad focus stays on the row and OK opens
                // the item. Touch can still tap it.
                h.favorite=button("♡",false,()->{}); h.favorite.setFocusable(false); h.favorite.setFocusableInTouchMode(false);
                line.addView(h.favorite,new LinearLayout.LayoutParams(dp(television?56:48),dp(television?56:48))); line.setTag(h);
            }else{ line=(LinearLayout)reuse; h=(RowHolder)line.getTag(); }
            // Locked entries hide their name and artwork, while the detail line still shows the
            // group and the PIN marker.
            boolean locked = repo.active != null && !ParentalControl.allowed(MainActivity.this,repo.active.id,e);
            h.name.setText(locked ? "Kilitli içerik · PIN" : e.name);
            h.detail.setText(getString(R.string.content_meta,e.group,e.live()?" · CANLI":"",repo.active!=null&&ParentalControl.locked(MainActivity.this,repo.active.id,e)?" · PIN":""));
            h.favorite.setText(repo.favorite(e)?"♥":"♡");
            h.favorite.setContentDescription(repo.favorite(e) ? "Favorilerden çıkar" : "Favorilere ekle");
            // The listener is set on every bind because rows are recycled and must point at the
            // entry now shown.
            h.favorite.setOnClickListener(v->repo.toggleFavorite(e));
            // Locked entries pass an empty source instead of their logo.
            ArtworkLoader.show(locked ? "" : e.logo, h.image);
            return line;
        }
    }

    private static final class RowHolder { TextView name, detail; Button favorite; ImageView image; }

    /**
     * Returns the fixed item list of the episodes, favorites and history pages, or null for pages
     * drawn from the catalog. Episodes and history are placed into new lists built here.
     */
    private List<MediaEntry> specialItemsSnapshot(Page page) {
        if (page == Page.EPISODES) return new ArrayList<>(session.episodes);
        if (page == Page.FAVORITES) return repo.favorites();
        if (page == Page.HISTORY) {
            List<MediaEntry> history = new ArrayList<>();
            for (AppRepository.History item : repo.recent()) history.add(item.entry);
            return history;
        }
        return null;
    }
    /**
     * Returns the special list unchanged, or the catalog entries that belong to the page. The
     * interrupt flag is checked when scanned is 0, 256, 512 and so on, and an interrupted scan
     * returns an empty list.
     */
    private List<MediaEntry> baseItemsFor(Page page, List<MediaEntry> catalog, List<MediaEntry> special) {
        if (special != null) return special;
        List<MediaEntry> base = new ArrayList<>(); int scanned = 0;
        for (MediaEntry item : catalog) { if((scanned++ & 0xff)==0 && Thread.currentThread().isInterrupted()) return Collections.emptyList(); if (belongs(page, item)) base.add(item); } return base;
    }
    /**
     * SEARCH takes everything, LIVE and GUIDE take live entries, FILMS takes kind movie and SERIES
     * takes series. Other pages supply their own lists.
     */
    private boolean belongs(Page page, MediaEntry item) {
        return page == Page.SEARCH
                || ((page == Page.LIVE || page == Page.GUIDE) && item.live())
                || (page == Page.FILMS && "movie".equals(item.kind))
                || (page == Page.SERIES && item.series());
    }
    /**
     * Variant of baseItemsFor for the current page, using the live session and repository values.
     */
    private List<MediaEntry> baseItems() {
        return baseItemsFor(session.page, repo.catalog, specialItemsSnapshot(session.page));
    }

    /**
     * Opens the category picker with a spinner, counts categories on the worker thread and fills
     * the list when the count is done.
     */
    private void groups(){
        // stamp ties this dialog to its background result. The page and list references are
        // captured, so later navigation does not change what gets counted.
        final int stamp = ++categoryGeneration; final Page page = session.page;
        final List<MediaEntry> catalog = repo.catalog; final List<MediaEntry> special = specialItemsSnapshot(page);
        if (categoryJob != null) categoryJob.cancel(true);
        LinearLayout dialogContent = column(); dialogContent.setPadding(dp(14),dp(10),dp(14),dp(8));
        TextView loading = text("Kategoriler hazırlanıyor…",14,MUTED,false); loading.setGravity(Gravity.CENTER); dialogContent.addView(loading);
        android.widget.ProgressBar progress=new android.widget.ProgressBar(this); dialogContent.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52)));
        final ListView choices=new ListView(this); choices.setDivider(new android.graphics.drawable.ColorDrawable(0xff182b42)); choices.setDividerHeight(dp(1)); choices.setPadding(dp(6),dp(4),dp(6),dp(4)); choices.setVisibility(View.GONE);
        dialogContent.addView(choices,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(television?430:360)));
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Kategori seç").setView(dialogContent).setNegativeButton("Kapat",null).create();
        // Dismissal advances the generation only if no newer dialog has taken it over, which
        // invalidates this dialog's pending result. It also cancels whichever category job is
        // current.
        dialog.setOnDismissListener(x -> {
            if (stamp == categoryGeneration) categoryGeneration++;
            Future<?> job = categoryJob; if (job != null) job.cancel(true);
        });
        dialog.show();
        categoryJob = categoryWorker.submit(() -> {
            try {
                List<MediaEntry> base = baseItemsFor(page, catalog, special);
                if (Thread.currentThread().isInterrupted()) return;
                Map<String, Integer> counts = CatalogTools.groupCounts(base);
                if (Thread.currentThread().isInterrupted()) return;
                // Tümü comes first as the no-filter choice, followed by the groups in the order
                // the counts map yields them.
                final List<String> values = new ArrayList<>(); values.add("Tümü"); values.addAll(counts.keySet());
                final int total = base.size();
                searchHandler.post(() -> {
                    // Posted results are dropped when the activity is going away, when a newer
                    // dialog or a dismissal has changed the generation, or when the dialog has
                    // closed.
                    if (isDestroyed() || isFinishing() || stamp != categoryGeneration || !dialog.isShowing()) return;
                    progress.setVisibility(View.GONE); loading.setVisibility(View.GONE); choices.setVisibility(View.VISIBLE);
                    dialog.setTitle("Kategori seç · " + total + " " + countUnit(page));
                    choices.setAdapter(new BaseAdapter() {
                        @Override public int getCount(){return values.size();}
                        @Override public Object getItem(int p){return values.get(p);}
                        @Override public long getItemId(int p){return p;}
                        @Override public View getView(int p, View v, ViewGroup parent) {
                            LinearLayout r;
                            if(v instanceof LinearLayout) r = (LinearLayout)v; else { r = new LinearLayout(MainActivity.this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(14),dp(11),dp(12),dp(11)); }
                            r.removeAllViews();
                            String group = values.get(p);
                            // Tümü shows the total number of base items; other groups show their
                            // counted size, or 0 if absent.
                            int count = "Tümü".equals(group) ? total : Compat.getOrDefault(counts, group, 0);
                            TextView name = text(group,14,TEXT,true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
                            r.addView(name,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                            TextView number = text(count+" "+countUnit(page),11,BLUE,true); number.setGravity(Gravity.CENTER); number.setPadding(dp(10),dp(6),dp(10),dp(6));
                            number.setBackground(surface(0xff173d5e,0xff10263d,12));
                            r.addView(number,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The row of the active category gets a highlighted background. Rows
                            // are recycled, so the others are reset explicitly.
                            if (group.equals(session.group)) r.setBackground(surface(0xff173d5e,0xff10263d,10));
                            else r.setBackgroundColor(0x00000000);
                            return r;
                        }
                    });
                    // Picking a category stores it, closes the dialog and rebuilds the list page
                    // with the new filter.
                    choices.setOnItemClickListener((parent,view,position,id)->{session.group=values.get(position);dialog.dismiss();render();});
                });
            } catch (RuntimeException error) {
                // If counting fails, the spinner is hidden and the loading text becomes an error
                // message, provided the same dialog is still open.
                searchHandler.post(() -> {
                    if (stamp == categoryGeneration && dialog.isShowing()) {
                        progress.setVisibility(View.GONE);
                        loading.setText("Kategoriler hazırlanamadı. Listeyi yenileyip tekrar dene.");
                    }
                });
            }
        });
    }

    /**
     * Shows the four sort choices. The chosen index is stored as the "sort" preference, which
     * MediaAdapter.apply reads.
     */
    private void sortCatalog() {
        String[] options = {"Sağlayıcı sırası", "İsim · A → Z", "İsim · Z → A", "Favoriler önce"};
        // The stored value is clamped to 0..3 for the checked item, so a stored 7 checks the last
        // option.
        int selected = getSharedPreferences("catalog-settings", MODE_PRIVATE).getInt("sort", 0);
        new AlertDialog.Builder(this).setTitle("İçerikleri sırala")
                .setSingleChoiceItems(options, Math.max(0, Math.min(3, selected)), (dialog, index) -> {
                    getSharedPreferences("catalog-settings", MODE_PRIVATE).edit().putInt("sort", index).apply();
                    dialog.dismiss();
                    // Re-filters at once with the new order.
                    if (mediaAdapter != null) mediaAdapter.apply();
                }).setNegativeButton("Kapat", null).show();
    }

    private void help(){
        TextView body = text("HESAP VE LİSTE\nXtream için sunucu, kullanıcı adı ve şifre; M3U için liste adresi veya dosya ekle. Yayın aboneliği uygulamaya dahil değildir.\n\nİÇERİKLER\nKeşfet ile tüm içeriklerde ara. Kategori seçebilir, Sırala ile alfabetik veya favori öncelikli görünüm kullanabilirsin. Kalp düğmesi favoriye ekler.\n\nYAYIN AÇILMIYORSA\nÖnce başka kanalı dene. Xtream canlı yayında HLS / TS veya Uyumlu modu dene. Ayarlardaki çevrimdışı oynatıcı testi, görüntü ve sesi sağlayıcıdan bağımsız denemeni sağlar.\n\nKÜÇÜK PENCERE VE UYKU\nOynatıcı araç çubuğu yatay kaydırılır. Küçük pencere Android iznine bağlıdır. Uyku zamanlayıcısı sürenin sonunda yayını duraklatır.\n\nPIN VE REHBER\nAyarlar’dan kategori PIN’i ve XMLTV kaynağını düzenle. PIN unutulursa uygulama verilerini temizlemek kayıtlı hesapları da siler.\n\nDESTEK\nSorunda Oynatıcı hata bilgisi ekranını aç. Şifreni veya yayın bağlantını paylaşmana gerek yok.", 15,TEXT,false);
        body.setPadding(dp(20),dp(16),dp(20),dp(16));
        ScrollView scroll=new ScrollView(this); scroll.addView(body);
        new AlertDialog.Builder(this).setTitle("WelnoDor kullanım rehberi").setView(scroll).setPositiveButton("Tamam",null).show();
    }
    /**
     * Starts the player with the fixed owner and id "__demo__", which needs no account.
     */
    private void demo(){Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra("owner","__demo__");intent.putExtra("id","__demo__");startActivity(intent);}
    /**
     * Opens an entry once the parental guard allows it: non-live items go to the detail screen,
     * and live items go straight to the player. Nothing happens without an account or while the
     * repository is busy.
     */
    private void open(MediaEntry item){
        if (repo.active == null || repo.busy) return;
        // The owner is captured before the guard, so the item opens under the account it was
        // listed for even if the PIN dialog stays open a while.
        final String owner = repo.active.id;
        ParentalControl.guard(this, owner, item, () -> {
            if(!item.live()){
                startActivity(new Intent(this,DetailActivity.class).putExtra("owner",owner).putExtra("id",item.id));
                return;
            }
            AppRepository.History history = repo.history(owner, item);
            // Records the channel before playback, keeping any earlier position and duration, or 0
            // for a first view.
            repo.remember(owner, item, history == null ? 0 : history.position, history == null ? 0 : history.duration);
            startActivity(new Intent(this,PlayerActivity.class).putExtra("owner",owner).putExtra("id",item.id));
        });
    }
    /**
     * Opens the program guide for one channel, behind the same parental check.
     */
    private void showEpg(MediaEntry item){
        if (repo.active == null) return;
        final String owner = repo.active.id;
        ParentalControl.guard(this, owner, item, () -> startActivity(new Intent(this,GuideActivity.class)
                .putExtra("owner",owner).putExtra("id",item.id)));
    }
    /**
     * Without an active account only a hint appears. Otherwise the guide screen opens for the
     * account with no channel id.
     */
    private void guideSettings(){ if(repo.active==null)Toast.makeText(this,"Önce hesap ekle.",Toast.LENGTH_SHORT).show(); else startActivity(new Intent(this,GuideActivity.class).putExtra("owner",repo.active.id)); }
}
