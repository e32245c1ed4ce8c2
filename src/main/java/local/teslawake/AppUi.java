/*
 * Builds every screen in code. page and fixedPage install an edge-to-edge content view and return
 * a vertical column, and the other builders (text, title, row, card, button, control, tile, input)
 * add styled views into it. All sizes pass through dp, and most backgrounds are rounded
 * GradientDrawables from shape, usually wrapped in a ripple. stateStyle recolours controls for a
 * numeric state. Icon and Car draw outline glyphs and the car on a canvas scaled from a fixed
 * design grid. Sheet is a bottom dialog whose content column callers fill with the same builders.
 */
package local.teslawake;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Shared view builders, colours and custom drawing for the app's screens. */
final class AppUi {
  /**
   * ARGB colours. BG is shared by page backgrounds, both system bars, and the bar colours that
   * Sheet restores on dismiss.
   */
  static final int BG = 0xfff5f7fa, TEXT = 0xff293e52, MUTED = 0xff8595a3, BLUE = 0xff497faa;
  /**
   * Parallel arrays used only for state 1 and indexed by kind. stateStyle clamps kind to 0..2, so
   * these arrays need at least three entries each.
   */
  static final int[] ACTIVE_BG = {0xffdcecf9, 0xffe1f0e9, 0xffece5f7};
  static final int[] ACTIVE_FG = {0xff245b83, 0xff285f4e, 0xff654b85};

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 22dp at density 2.75
   * is 60.5, plus 0.5 gives 61 px.
   */
  static int dp(Context c, float v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }

  /**
   * Returns a new drawable on every call, so no two views share a background instance.
   */
  static GradientDrawable shape(int color, float radiusDp, Context c) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(dp(c, radiusDp));
    return g;
  }

  /** Colours a control for its state; the tag caches the last kind/state so the background is rebuilt only on change. */
  static void stateStyle(View v, int kind, int state) {
    int bg, fg;
    // An out-of-range kind is clamped, so kind 5 uses index 2 and kind -1 uses index 0. Any state
    // other than 1, 2 or 3 falls to white with TEXT.
    if (state == 1) { bg = ACTIVE_BG[Math.max(0, Math.min(2, kind))]; fg = ACTIVE_FG[Math.max(0, Math.min(2, kind))]; }
    else if (state == 2) { bg = 0xffffe8d5; fg = 0xff88471f; }
    else if (state == 3) { bg = 0xffffedbb; fg = 0xff715516; }
    else { bg = 0xffffffff; fg = TEXT; }
    // The view's tag is overwritten with this key. A view styled here cannot use its tag for
    // anything else, or the cache check will misfire.
    String cacheKey = kind + ":" + state;
    if (!cacheKey.equals(v.getTag())) {
      v.setTag(cacheKey);
      // Buttons get a 13dp radius and other views 18dp, matching the radii that navButton and
      // control first give them.
      v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22518fc1),
          shape(bg, v instanceof Button ? 13f : 18f, v.getContext()), null));
    }
    // Text colour is set on every call, even when the background is cached. For a LinearLayout,
    // only its direct TextView children are recoloured, so an Icon inside a tile keeps its BLUE
    // stroke.
    if (v instanceof TextView) ((TextView) v).setTextColor(fg);
    else if (v instanceof LinearLayout) for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++) {
      if (((LinearLayout) v).getChildAt(i) instanceof TextView) ((TextView) ((LinearLayout) v).getChildAt(i)).setTextColor(fg);
    }
  }

  /** Scrolling page; fixedPage is the non-scrolling variant. */
  static LinearLayout page(Activity a) {
    edgeToEdge(a);
    // ADJUST_RESIZE shrinks the window for the keyboard, so the ScrollView can still reach fields
    // below it.
    a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(a, 22), dp(a, 14), dp(a, 22), dp(a, 28));
    ScrollView s = new ScrollView(a);
    // fillViewport stretches a short column to the full height, so the BG colour covers the whole
    // screen.
    s.setFillViewport(true);
    s.setBackgroundColor(BG);
    s.addView(col);
    a.setContentView(s);
    // The system bar insets become padding on the scroll view. Consuming them stops the column
    // from applying the same insets again.
    s.setOnApplyWindowInsetsListener((v, insets) -> {
      s.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    return col;
  }

  /** Non-scrolling page filling the window inside the system bar insets. */
  static LinearLayout fixedPage(Activity a) {
    edgeToEdge(a);
    FrameLayout root = new FrameLayout(a);
    root.setBackgroundColor(BG);
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(a, 18), dp(a, 8), dp(a, 18), dp(a, 8));
    // The column fills the frame inside the inset padding set below.
    root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    a.setContentView(root);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    return col;
  }

  /**
   * Paints both system bars in BG and requests dark bar icons, so the icons stay readable on the
   * light background.
   */
  private static void edgeToEdge(Activity a) {
    a.getWindow().setStatusBarColor(BG);
    a.getWindow().setNavigationBarColor(BG);
    a.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  static Button navButton(Context c, String text, Runnable action) {
    Button b = new Button(c);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(12);
    b.setTextColor(TEXT);
    // Both the TextView and View minimum widths are zeroed, so a one-character label such as the
    // Sheet's close mark is not widened to the default button width.
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22518fc1), shape(0xffffffff, 13f, c), null));
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /** Vehicle action tile: a drawn glyph above a single-line label. */
  static LinearLayout control(LinearLayout parent, String label, String kind, int heightDp, Runnable action) {
    Context c = parent.getContext();
    LinearLayout b = new LinearLayout(c);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setGravity(Gravity.CENTER);
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22518fc1), shape(0xffffffff, 18f, c), null));
    // Width 0 with weight 1 makes every tile in a row share the row's width equally. The caller
    // chooses the height.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(c, heightDp), 1f);
    p.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
    parent.addView(b, p);
    // A 26dp square matches Icon's 26-unit grid, so here one drawing unit equals one dp.
    b.addView(new Icon(c, kind), new LinearLayout.LayoutParams(dp(c, 26), dp(c, 26)));
    TextView t = text(b, label, 14, TEXT);
    t.setGravity(Gravity.CENTER);
    t.setMaxLines(1);
    t.setPadding(0, dp(c, 9), 0, 0);
    // The tile itself is the focusable, described control.
    b.setFocusable(true);
    b.setContentDescription(label);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /** Open-outline command icons drawn on a 26x26 grid. */
  static final class Icon extends View {
    /**
     * kind selects the glyph in onDraw and is fixed at construction.
     */
    final String kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Icon(Context c, String k) { super(c); kind = k; }
    @Override protected void onDraw(Canvas c) {
      // Scaling by size over 26 lets every glyph be written in grid units. In a 30dp tile icon,
      // one unit is about 1.15dp.
      c.save(); c.scale(getWidth() / 26f, getHeight() / 26f);
      // Paint settings are reapplied on every draw, so each glyph starts from the same stroke
      // style.
      p.setColor(BLUE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f); p.setStrokeCap(Paint.Cap.ROUND);
      Path path = new Path();
      switch (kind) {
        case "location":
          path.moveTo(13, 25); path.cubicTo(9, 20, 4, 14, 4, 9); path.cubicTo(4, -1, 22, -1, 22, 9);
          path.cubicTo(22, 14, 17, 20, 13, 25); c.drawPath(path, p); c.drawCircle(13, 9, 3, p); break;
        case "lock": case "unlock":
          // The shackle arc starts at 180 degrees and sweeps clockwise. A 180-degree sweep closes
          // it onto the body for "lock", while 145 degrees leaves it open for "unlock".
          c.drawRoundRect(5, 11, 21, 24, 2, 2, p); c.drawArc(8, 2, 18, 16, 180, kind.equals("lock") ? 180 : 145, false, p);
          c.drawLine(13, 16, 13, 19, p); break;
        case "wake":
          // A 280-degree arc leaves a gap at the top, and the vertical line drawn through that gap
          // completes the power symbol.
          c.drawArc(3, 3, 23, 24, -50, 280, false, p); c.drawLine(13, 1, 13, 12, p); break;
        case "trunk":
          c.drawRoundRect(3, 17, 23, 23, 2, 2, p); path.moveTo(5,17); path.lineTo(8,10); path.lineTo(18,10); path.lineTo(21,17);
          path.moveTo(8,7); path.lineTo(16,2); path.lineTo(23,8); c.drawPath(path, p); break;
        case "charge":
          c.drawLine(8,2,8,8,p); c.drawLine(18,2,18,8,p); c.drawRoundRect(6,8,20,17,3,3,p); c.drawLine(13,17,13,24,p); break;
        case "honk":
          path.moveTo(3,10); path.lineTo(8,10); path.lineTo(16,4); path.lineTo(16,23); path.lineTo(8,17); path.lineTo(3,17); path.close();
          c.drawPath(path,p); c.drawArc(15,6,26,22,-70,140,false,p); break;
        // Any unmatched kind draws an oval beside horizontal lines at y = 5, 11, 17 and 23, which
        // is four lines, since the loop stops before 25.
        default:
          c.drawOval(2,7,13,21,p); for(int y=5;y<25;y+=6) c.drawLine(17,y,24,y,p); break;
      }
      c.restore();
    }
  }

  static TextView text(LinearLayout parent, String text, int sp, int color) {
    TextView t = new TextView(parent.getContext());
    t.setText(text);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setPadding(0, dp(parent.getContext(), 5), 0, dp(parent.getContext(), 5));
    parent.addView(t);
    return t;
  }

  static void title(LinearLayout parent, String heading, String detail) {
    text(parent, "TESLA  /  PERSONAL CONTROL", 10, MUTED).setLetterSpacing(0.18f);
    text(parent, heading, 29, TEXT).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    text(parent, detail, 13, MUTED);
  }

  /** Side view of the car; open frunk, trunk, charge port and running climate are drawn over it. */
  static final class Car extends View {
    /**
     * The four flags mirror the last state passed in. changed holds the millisecond time of the
     * last flag change and stays 0 until the first one.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); boolean frunk, trunk, port, hvac; long changed;
    /**
     * A software layer is required because BlurMaskFilter, used for the floor shadow, is not drawn
     * on hardware-accelerated canvases.
     */
    Car(Context c) { super(c); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
    void state(JSONObject v) {
      boolean f=VehicleState.on(v,"车身","前备箱"), t=VehicleState.on(v,"车身","后备箱");
      boolean pt=VehicleState.on(v,"车身","充电口"), a=VehicleState.on(v,"空调","空调");
      // Only an actual change to a flag records the time and invalidates, so repeated identical
      // states cause no redraw.
      if(f!=frunk||t!=trunk||pt!=port||a!=hvac){frunk=f;trunk=t;port=pt;hvac=a;changed=System.currentTimeMillis();invalidate();}
    }
    @Override protected void onDraw(Canvas c){
      // The car is designed on a 700-unit-wide grid. The translation puts design y = 90 at the
      // view's vertical centre. For example, a 350 px wide, 200 px tall view gives s = 0.5 and a
      // shift of 100 - 45 = 55 px.
      c.save(); float s=getWidth()/700f; c.translate(0,getHeight()/2f-90*s); c.scale(s,s);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0x15233850);// floor shadow
      p.setMaskFilter(new BlurMaskFilter(9,BlurMaskFilter.Blur.NORMAL));
      c.drawOval(85,166,625,185,p);
      // The mask filter is cleared right away so that no later shape is blurred.
      p.setMaskFilter(null);
      Path body=new Path(); body.moveTo(65,130); body.cubicTo(75,108,112,100,180,93); body.lineTo(257,43);
      body.cubicTo(315,15,416,31,466,58); body.lineTo(524,94); body.cubicTo(600,102,637,114,643,139);
      body.lineTo(636,161); body.cubicTo(584,178,129,177,66,157); body.close();
      // A vertical gradient from white at y = 40 to grey-blue at y = 175. CLAMP holds the end
      // colours outside that band.
      p.setShader(new LinearGradient(0,40,0,175,new int[]{0xffffffff,0xffe5ebf1,0xffaebdca},null,Shader.TileMode.CLAMP));
      // The same body path is filled with the gradient, then stroked for its outline. The shader
      // must be cleared first, or the stroke would use the gradient too.
      c.drawPath(body,p); p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xffa9bac8); c.drawPath(body,p);
      p.setStyle(Paint.Style.FILL);
      Path glass=new Path(); glass.moveTo(211,94); glass.lineTo(271,51); glass.cubicTo(315,28,405,42,448,63);
      glass.lineTo(493,92); glass.close(); p.setColor(0xff364f62); c.drawPath(glass,p);
      p.setColor(0xffd9e3ec); p.setStrokeWidth(5); c.drawLine(335,38,332,94,p); c.drawLine(411,44,436,94,p);
      p.setColor(0xffa0b2c1); p.setStrokeWidth(1.5f); c.drawLine(332,103,330,155,p); c.drawLine(229,103,227,154,p); c.drawLine(482,100,492,154,p);
      p.setColor(0xff748d9f); p.setStrokeWidth(4); c.drawLine(284,109,300,109,p); c.drawLine(439,107,454,107,p);
      p.setColor(0xffffffff); c.drawLine(80,126,122,117,p);// headlight
      p.setColor(0xffd79593); c.drawLine(595,111,623,125,p);
      // Each wheel is four concentric filled circles at x = 174 and x = 541, drawn from the tyre
      // inward.
      for(float wx:new float[]{174,541}){
        p.setColor(0xff2b3b49); c.drawCircle(wx,157,37,p); p.setColor(0xffc7d2dc); c.drawCircle(wx,157,25,p);
        p.setColor(0xff839aaa); c.drawCircle(wx,157,16,p); p.setColor(0xffe6edf4); c.drawCircle(wx,157,7,p);
      }
      // The overlays are drawn after the body and wheels so they sit on top of them. Each one
      // appears only while its flag is true.
      p.setColor(0xffd5e1ea); p.setStyle(Paint.Style.FILL);
      if(frunk){Path f=new Path(); f.moveTo(68,130); f.lineTo(112,100); f.lineTo(184,96); f.lineTo(148,69); f.lineTo(80,103); f.close();c.drawPath(f,p);}
      if(trunk){Path f=new Path(); f.moveTo(518,96); f.lineTo(640,115); f.lineTo(658,87); f.lineTo(538,70); f.close();c.drawPath(f,p);}
      if(port){p.setColor(0xff65a3c7);c.drawRoundRect(600,126,622,143,4,4,p);}
      // Three translucent arcs below the car, each shifted 35 units right and 7 units down from
      // the previous one.
      if(hvac){p.setColor(0x5578b8d4);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(4);for(int i=0;i<3;i++){float y=184+i*7;c.drawArc(260+i*35,y,300+i*35,y+20,200,140,false,p);}}
      // For 360 ms after a flag change, a redraw is queued every 32 ms. Once that window passes,
      // onDraw stops queuing redraws.
      if(changed>0&&System.currentTimeMillis()-changed<360)postInvalidateDelayed(32);
      c.restore();
    }
  }

  /**
   * The row keeps LinearLayout's default horizontal orientation and is added with default layout
   * params.
   */
  static LinearLayout row(LinearLayout parent) {
    LinearLayout r = new LinearLayout(parent.getContext());
    parent.addView(r);
    return r;
  }

  /**
   * The card spans the full width, wraps its height and sits 16dp below the previous view.
   */
  static LinearLayout card(LinearLayout parent) {
    Context c = parent.getContext();
    LinearLayout card = new LinearLayout(c);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 16));
    card.setBackground(shape(0xffffffff, 22f, c));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.topMargin = dp(c, 16);
    parent.addView(card, p);
    return card;
  }

  static Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
    Context c = parent.getContext();
    Button b = new Button(c);
    b.setAllCaps(false);
    b.setText(text);
    b.setTextSize(14);
    b.setTextColor(primary ? 0xffffffff : TEXT);
    // Primary buttons are BLUE with white text. Secondary ones are pale with TEXT, and both use
    // the same ripple colour.
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22518fc1),
        shape(primary ? BLUE : 0xfff2f6fa, 13f, c), null));
    b.setElevation(0);
    // A full-width, 49dp-tall button with a 10dp gap above it.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 49));
    p.topMargin = dp(c, 10);
    parent.addView(b, p);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /**
   * Only styles an existing field and does not add it to a parent. The caller places it.
   */
  static void input(EditText e) {
    Context c = e.getContext();
    e.setTextSize(15);
    e.setTextColor(TEXT);
    e.setHintTextColor(0xffa2adb8);
    e.setSingleLine(true);
    e.setPadding(dp(c, 13), dp(c, 12), dp(c, 13), dp(c, 12));
    e.setBackground(shape(0xfff3f6f9, 12f, c));
  }

  /** Entry tile: icon, title and a short subtitle. */
  static void tile(LinearLayout parent, String title, String subtitle, String icon, Runnable action) {
    Context c = parent.getContext();
    LinearLayout b = new LinearLayout(c);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setPadding(dp(c, 18), dp(c, 16), dp(c, 12), dp(c, 12));
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22518fc1), shape(0xffffffff, 20f, c), null));
    // A fixed 122dp height with weight 1, so tiles in one row have equal widths.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(c, 122), 1f);
    p.setMargins(dp(c, 4), dp(c, 5), dp(c, 4), dp(c, 5));
    parent.addView(b, p);
    b.addView(new Icon(c, icon), new LinearLayout.LayoutParams(dp(c, 30), dp(c, 30)));
    text(b, title, 15, TEXT);
    text(b, subtitle, 10, MUTED).setLetterSpacing(0.1f);
    b.setOnClickListener(v -> action.run());
    b.setContentDescription(title);
  }

  /** Bottom sheet dialog with a fixed header and close button above scrolling content. */
  static final class Sheet extends Dialog {
    /**
     * box is the whole rounded card. content is the scrolling column that callers add rows into.
     */
    final Activity owner; final LinearLayout box, content;
    Sheet(Activity o, String heading) {
      // requestWindowFeature must run before setContentView, which is called at the end of this
      // constructor.
      super(o); owner = o; requestWindowFeature(Window.FEATURE_NO_TITLE);
      box = new LinearLayout(o); box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(dp(o, 20), dp(o, 14), dp(o, 20), dp(o, 16));
      box.setBackground(shape(0xffffffff, 24f, o));
      LinearLayout head = new LinearLayout(o); head.setGravity(Gravity.CENTER_VERTICAL); box.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, dp(o, 48)));
      TextView title = new TextView(o); title.setText(heading); title.setTextColor(TEXT); title.setTextSize(21); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); head.addView(title, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
      Button close = navButton(o, "×", this::dismiss); close.setTextSize(24); close.setContentDescription("关闭" + heading); head.addView(close,new LinearLayout.LayoutParams(dp(o,44),dp(o,44)));
      // Height 0 with weight 1 lets the scroll area take whatever height remains below the 48dp
      // header.
      ScrollView s = new ScrollView(o); s.setFillViewport(false); s.setOverScrollMode(View.OVER_SCROLL_NEVER); box.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      content = new LinearLayout(o); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0,dp(o,6),0,dp(o,12)); s.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      // Dismissal restores the owner's bar colours to BG, since show changes the bar colours on
      // the dialog's window.
      setContentView(box); setOnDismissListener(d -> { owner.getWindow().setStatusBarColor(BG); owner.getWindow().setNavigationBarColor(BG); });
    }
    @Override public void show() {
      // Window attributes are set after super.show, on the window the dialog has created. If there
      // is no window, none of the styling is applied.
      super.show(); Window w = getWindow(); if(w==null)return;
      // A transparent window background leaves only box's rounded white shape visible.
      w.setBackgroundDrawableResource(android.R.color.transparent);
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS|WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // The sheet is anchored to the bottom, and the activity behind it is dimmed to one third.
      WindowManager.LayoutParams lp=w.getAttributes(); lp.gravity=Gravity.BOTTOM; lp.dimAmount=1/3f; w.setAttributes(lp);
      // Sheet height: at most 620dp and 85% of the owner's height (display height before layout).
      int h=owner.getWindow().getDecorView().getHeight(); int ownerHeight=h<=0?owner.getResources().getDisplayMetrics().heightPixels:h;
      // For example, an owner 2400 px tall at density 3 gives min(1860, 2040) = 1860 px, so the
      // 620dp cap applies.
      w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, Math.min(dp(owner,620), (int)(ownerHeight*0.85f)));
      // A white navigation bar continues the sheet's white background down into the bar area.
      w.setStatusBarColor(Color.TRANSPARENT); w.setNavigationBarColor(Color.WHITE);
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // A tap outside the sheet cancels it, which also runs the dismiss listener that restores the
      // owner's bar colours.
      setCanceledOnTouchOutside(true);
    }
  }
}
