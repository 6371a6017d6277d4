/*
 * Abstract calculator activity that wires the keypad, the navigation drawer and the stored
 * settings to a shared display, and evaluates whatever that display holds. onCreate reads
 * preferences, applies the window and theme choices and builds the drawer. It also copies theme
 * colours into static fields of DisplayMessageActivity, which holds the display, stored values and
 * last answer that the rest of the class reads and writes. Taps and long presses become token
 * strings passed to DisplayMessageActivity.calculatorDisplay. Equals reads the display's input,
 * balances brackets and evaluates it in BigDecimal with exp4j plus custom factorial, nPr and nCr
 * operators, then fits the formatted result into the output TextView. Subclasses supply
 * cancelAnimation, reveal and onResult.
 */
package com.android.calculator2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Stack;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

import org.javia.arity.Util;

/**
 * Calculator activity.
 */
public abstract class Calculator extends Activity
        implements CalculatorEditText.OnTextSizeChangeListener, CalculatorExpressionEvaluator.EvaluateCallback,
        View.OnLongClickListener, BillingProcessor.IBillingHandler {

    /**
     * Fully qualified class name, used as a prefix so the saved-state bundle keys below are
     * namespaced by this class.
     */
    private static final String NAME = Calculator.class.getName();
    private static final String KEY_CURRENT_STATE = NAME + "_currentState";
    private static final String KEY_CURRENT_EXPRESSION = NAME + "_currentExpression";

    /**
     * Shared flag that onEquals resets to false before each evaluation and reads after it; when it
     * is true, the result takes the double-based formatting path.
     */
    public static boolean isIrrational = false;


    /**
     * Handle to the "CalculatorSettings" preferences, assigned in onCreate and read there and in
     * onBillingInitialized; being static, it stays null until the first onCreate has run.
     */
    public static SharedPreferences settings;

    /**
     * Created in onCreate with this activity as its handler, and released in onDestroy.
     */
    BillingProcessor bp;



    /**
     * Shows a one-time toast on first launch. The "firststart" flag in the private "phone"
     * preferences defaults to true; once the toast has been shown it is written as false with a
     * synchronous commit, so later launches skip the message.
     */
    private void initToast(final Context context) {
        final SharedPreferences phonePrefs = context.getSharedPreferences("phone",
                Context.MODE_PRIVATE);

        boolean firstStart = phonePrefs.getBoolean("firststart", true);
        if (firstStart) {
            SharedPreferences.Editor editor = phonePrefs.edit();

            Toast.makeText(context, "Copyright © mods.example Mod by ExampleModder",
                    1000).show();

            editor.putBoolean("firststart", false);
            editor.commit();
        }
    }

    /**
     * Constant for an invalid resource id.
     */
    public static final int INVALID_RES_ID = -1;

    /**
     * Phases compared by onEvaluate, onError, onTextSizeChanged and the editable factory; the text
     * watcher requests INPUT on every edit.
     */
    protected enum CalculatorState {
        INPUT, EVALUATE, RESULT, ERROR
    }

    protected CalculatorDisplay mDisplayView;

    /**
     * Formula field: onEvaluate returns focus to it after every evaluation callback.
     */
    protected CalculatorEditText mFormulaEditText;
    /**
     * Receives evaluation previews in onEvaluate and error strings in onError.
     */
    protected CalculatorEditText mResultEditText;
    private View mDeleteButton;
    private View mClearButton;
    private View mEqualButton;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private NineOldViewPager mPadViewPager;
    /**
     * Current phase, checked by the callbacks listed at the enum; setState is the method through
     * which a new phase is requested.
     */
    private CalculatorState mCurrentState;
    private CalculatorExpressionTokenizer mTokenizer;
    /**
     * Built in onCreate on top of mTokenizer, and called by the text watcher with this activity as
     * its callback.
     */
    private CalculatorExpressionEvaluator mEvaluator;
    /**
     * Decimal expansion of e, bound to the _E_ variable of each expression built in onEquals.
     */
    public static final BigDecimal E = new BigDecimal("2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251019011573834187930702154089149934884167509244761460668082264800168477411853742345442437107539077744992069551702761838606261331384583000752044933826560297606737113200709328709127443747047230696977209310141692836819025515108657463772111252389784425056953696770785449969967946864454905987931636889230098793127736178215424999229576351482208269895193668033182528869398496465105820939239829488793320362509443117301238197068416140397019837679320683282376464804295311802328782509819455815301756717361332069811250996181881593041690351598888519345807273866738589422879228499892086805825749279610484198444363463244968487560233624827041978623209002160990235304369941849146314093431738143640546253152096183690888707016768396424378140592714563549061303107208510383750510115747704171898610687396965521267154688957035035402123407849819334321068170121005627880235193033224745015853904730419957777093503660416997329725088687696640355570716226844716256079882651787134195124665201030592123667719432527867539855894489697096409754591856956380236370162112047742722836489613422516445078182442352948636372141740238893441247963574370263755294448337998016125492278509257782562092622648326277933386566481627725164019105900491644998289315056604725802778631864155195653244258698294695930801915298721172556347546396447910145904090586298496791287406870504895858671747985466775757320568128845920541334053922000113786300945560688166740016984205580403363795376452030402432256");
    /**
     * Decimal expansion of pi, bound to _PI_ in onEquals and used as the divisor in isPiMultiple.
     */
    public static final BigDecimal PI = new BigDecimal("3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117067982148086513282306647093844609550582231725359408128481117450284102701938521105559644622948954930381964428810975665933446128475648233786783165271201909145648566923460348610454326648213393607260249141273724587006606315588174881520920962829254091715364367892590360011330530548820466521384146951941511609433057270365759591953092186117381932611793105118548074462379962749567351885752724891227938183011949129833673362440656643086021394946395224737190702179860943702770539217176293176752384674818467669405132000568127145263560827785771342757789609173637178721468440901224953430146549585371050792279689258923542019956112129021960864034418159813629774771309960518707211349999998372978049951059731732816096318595024459455346908302642522308253344685035261931188171010003137838752886587533208381420617177669147303598253490428755468731159562863882353787593751957781857780532171226806613001927876611195909216420198938095257201065485863278865936153381827968230301952035301852968995773622599413891249721775283479131515574857242454150695950829533116861727855889075098381754637464939319255060400927701671139009848824012858361603563707660104710181942955596198946767837449448255379774726847104047534646208046684259069491293313677028989152104752162056966024058038150193511253382430035587640247496473263914199272604269922796782354781636009341721641219924586315030286182974555706749838505494588586926995690927210797509302955321165344987202755960236480665499119881834797753566369807426542527862551818417574672890977772793800081647060016145249192173217214772350");
    /**
     * 4096 significant digits with HALF_EVEN rounding, used for the divisions in isPiMultiple and
     * is180Multiple. Without it, a non-terminating quotient such as x/PI would make
     * BigDecimal.divide throw ArithmeticException.
     */
    public static final MathContext mc = new MathContext(4096, RoundingMode.HALF_EVEN);

    /**
     * True when x divided by the stored PI has no fractional part, tested by comparing the
     * 4096-digit quotient with its floor. For x = 0 the quotient is 0 and the result is true; for
     * x = 3 the quotient is about 0.95, whose floor is 0, so the result is false. Because PI is a
     * finite decimal, only exact integer multiples of that decimal qualify.
     */
    public static boolean isPiMultiple(BigDecimal x) {
        final BigDecimal div = x.divide(PI, mc);
        return div.compareTo(div.setScale(0, RoundingMode.FLOOR)) == 0;
    }

    /**
     * True when x / 180 is an integer. x = 540 gives 3 and passes; x = 90 gives 0.5, on which
     * toBigIntegerExact throws inside isIntegerValue, so the result is false. Negative multiples
     * such as -360 also pass.
     */
    public static boolean is180Multiple(BigDecimal x) {
        final BigDecimal div = x.divide(new BigDecimal(180), mc);
        return isIntegerValue(div);
    }

    /**
     * True when the magnitude of x exceeds one; compareTo returns 1 for "greater". So x = 2 or x =
     * -1.5 gives true, while exactly 1, exactly -1 and anything between gives false.
     */
    public static boolean outSideOne(BigDecimal x) {
        return(x.compareTo(BigDecimal.ONE) == 1 || ((x.negate()).compareTo(BigDecimal.ONE) == 1));
    }



    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    /**
     * Invoked on this activity as the billing handler. If the "isPremium" preference is not
     * already true, it reloads owned purchases and, when "donation" is among them, stores
     * isPremium = true with a synchronous commit, so later calls skip the lookup. It depends on
     * settings, which onCreate assigns before constructing the billing processor.
     */
    @Override
    public void onBillingInitialized() {
        boolean isPremium = settings.getBoolean("isPremium", false);
        if (!isPremium) {
            bp.loadOwnedPurchasesFromGoogle();
            if (bp.isPurchased("donation")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isPremium", true);
                editor.commit();
            }
        }

    }

    /**
     * Confirmation dialog with the app name as title, "Are you sure you want to exit?" as message,
     * and Yes and No buttons. Only Yes finishes the activity; No has no listener and just
     * dismisses the dialog.
     */
    private void doExit(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton("是",
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        /**点击确定后退出*/
                        Calculator.this.finish();
                    }
                });
        alertDialog.setNegativeButton("否", null);
        alertDialog.setMessage("您确定要退出吗？");
        alertDialog.setTitle("科学计算器");
        alertDialog.show();



    }

    @Override
    public void onDestroy()
    {
        // The null check skips release when bp was never assigned.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initToast(this);


        /*
		 * Code for checking "settings" and automatically set our standard configuration settings
		 */

        settings = getSharedPreferences("CalculatorSettings", MODE_PRIVATE);


        // Unless "statusOn" is true (it defaults to false), the title bar is removed and the
        // window goes fullscreen. Android requires requestFeature before any content is set, which
        // is why this runs ahead of setContentView.
        if(!settings.getBoolean("statusOn" , false))
        {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        // Called before setContentView, so the layout is inflated afterwards. The
        // ThemeSwitcher.sTheme value in effect is then persisted under "theme".
        ThemeSwitcher.onActivityCreateSetTheme(this);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("theme", ThemeSwitcher.sTheme);
        editor.commit();

        setContentView(R.layout.activity_calculator);

        // Angle mode defaults to radians when "useRad" was never stored. The choice is kept in the
        // static DisplayMessageActivity.status rather than on this activity.
        boolean useRad = settings.getBoolean("useRad" , true);
        if(useRad)
        {
            DisplayMessageActivity.status = DisplayMessageActivity.DegRadStatus.RADIANS;
        }
        else
        {
            DisplayMessageActivity.status = DisplayMessageActivity.DegRadStatus.DEGREES;
        }

        // Vibration length, falling back to DisplayMessageActivity.defaultVibration; onClear
        // passes the static copy to Vibrator.vibrate.
        int vibDur = settings.getInt("vibDur" , DisplayMessageActivity.defaultVibration);
        DisplayMessageActivity.vibrationDuration = vibDur;


        // Passing this as the handler routes the billing callbacks above to this activity.
        bp = new BillingProcessor(this, null , this);

        // Each onCreate clears DisplayMessageActivity.stoPressed, as the clear button also does.
        DisplayMessageActivity.stoPressed = false;

        // Drawer header showing the app name and a label, with profile images hidden and no
        // profile selection list.
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withProfileImagesVisible(false)
                .addProfiles(
                        new ProfileDrawerItem().withName("科学计算器").withEmail("Example Apps")
                ).withSelectionListEnabled(false)
                .build();

        // Seven entries in this order: rate, share, unlock premium, settings, themes, about and
        // feedback, matching indexes 0 to 6 in selectItem. The click listener subtracts one from
        // the drawer's position before dispatching, and returns true to mark the click as handled.
        // The drawer is kept in a static field so openDrawer can reach it.
        DisplayMessageActivity.drawer = new DrawerBuilder()
                .withAccountHeader(headerResult)
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withSelectedItem(-1)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName("评价应用").withIcon(GoogleMaterial.Icon.gmd_thumb_up),
                        new PrimaryDrawerItem().withName("分享应用").withIcon(GoogleMaterial.Icon.gmd_share),
                        new PrimaryDrawerItem().withName("解锁高级版").withIcon(GoogleMaterial.Icon.gmd_shopping_cart),
                        new PrimaryDrawerItem().withName("应用设置").withIcon(GoogleMaterial.Icon.gmd_settings),
                        new PrimaryDrawerItem().withName("切换主题").withIcon(GoogleMaterial.Icon.gmd_grade),
                        new PrimaryDrawerItem().withName("关于应用").withIcon(GoogleMaterial.Icon.gmd_info_outline),
                        new PrimaryDrawerItem().withName("发送反馈").withIcon(GoogleMaterial.Icon.gmd_announcement)

                ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        selectItem(position-1);
                        return true;
                    }
                })

                .build();


        // Static back-reference to this activity, overwritten by every onCreate.
        DisplayMessageActivity.calculator = this;

        mDeleteButton = findViewById(R.id.button_del);
        mClearButton = findViewById(R.id.button_clear);

        // The output view is also exposed statically; onEquals and the formatting helpers look it
        // up by id, measure text in it and write results into it.
        DisplayMessageActivity.outputTextBox = (TextView) findViewById(R.id.output);

        // Saves the x² button's colour state list in a static field on DisplayMessageActivity.
        DisplayMessageActivity.oldColors = (((Button)findViewById(R.id.button_x2))).getTextColors();


        // A new tokenizer and evaluator are created on each onCreate, and the evaluator reads
        // tokens through this tokenizer.
        mTokenizer = new CalculatorExpressionTokenizer(this);
        mEvaluator = new CalculatorExpressionEvaluator(mTokenizer);
        // On a fresh start the bundle is null, so it is replaced by Bundle.EMPTY; getString below
        // then returns null instead of throwing.
        if (savedInstanceState != null) {
        } else {
            savedInstanceState = Bundle.EMPTY;
        }
        final String currentExpression = savedInstanceState.getString(KEY_CURRENT_EXPRESSION);


        // Html.fromHtml renders the digit as a superscript, so the labels read x² and x³.
        Button powerButton = (Button)findViewById(R.id.button_x2);
        powerButton.setText(Html.fromHtml("x<sup>2</sup>"));
        powerButton = (Button)findViewById(R.id.button_x3);
        powerButton.setText(Html.fromHtml("x<sup>3</sup>"));

        // Only the buttons registered here reach onLongClick, where each gets a second function,
        // such as asin for sin or nCr for divide.
        findViewById(R.id.button_frac).setOnLongClickListener(this);
        findViewById(R.id.button_pow).setOnLongClickListener(this);
        findViewById(R.id.button_sin).setOnLongClickListener(this);
        findViewById(R.id.button_cos).setOnLongClickListener(this);
        findViewById(R.id.button_tan).setOnLongClickListener(this);
        findViewById(R.id.button_sqrt).setOnLongClickListener(this);
        findViewById(R.id.button2).setOnLongClickListener(this);
        findViewById(R.id.button3).setOnLongClickListener(this);
        findViewById(R.id.button_divide).setOnLongClickListener(this);
        findViewById(R.id.button_multiply).setOnLongClickListener(this);
        findViewById(R.id.button_sto).setOnLongClickListener(this);
        findViewById(R.id.button_factorial).setOnLongClickListener(this);
        findViewById(R.id.button_x3).setOnLongClickListener(this);
        findViewById(R.id.button_leftbracket).setOnLongClickListener(this);
        findViewById(R.id.button_rightbracket).setOnLongClickListener(this);

        // Anti-aliasing on the output paint, which truncateE and insertE also use to measure text
        // width.
        TextView outputText = (TextView)findViewById(R.id.output);
        outputText.getPaint().setAntiAlias(true);


        // Each block resolves one theme attribute into a new TypedValue and copies its data field,
        // the resolved colour value, into a static field on DisplayMessageActivity. These reads
        // come after setContentView and the theme call above, so they reflect the theme in effect.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.input_text_color, typedValue, true);
        DisplayMessageActivity.inputColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.input_cursor_color, typedValue, true);
        DisplayMessageActivity.cursorOnColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.input_background_color, typedValue, true);
        DisplayMessageActivity.inputBackgroundColor = typedValue.data;


        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.clear_ripple_color, typedValue, true);
        // This ripple colour is the one onClear passes to reveal.
        DisplayMessageActivity.clearRippleColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.hamburger_color, typedValue, true);
        DisplayMessageActivity.hamburgerColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.function_text_color, typedValue, true);
        DisplayMessageActivity.functionTextColor = typedValue.data;


        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.function_superscript_color, typedValue, true);
        DisplayMessageActivity.functionSuperscriptColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.numpad_superscript_color, typedValue, true);
        DisplayMessageActivity.numpadSuperscriptColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.sto_highlight_color, typedValue, true);
        DisplayMessageActivity.stoHighlightColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.function_background_color, typedValue, true);
        DisplayMessageActivity.functionBackgroundColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.function_grid_color, typedValue, true);
        DisplayMessageActivity.functionGridColor = typedValue.data;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.numpad_grid_color, typedValue, true);
        DisplayMessageActivity.numpadGridColor = typedValue.data;



        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.del_separator_color, typedValue, true);
        DisplayMessageActivity.separatorColor = typedValue.data;

    }



    /**
     * Dispatches the drawer index (already shifted down by one) to its action: 0 rate, 1 share, 2
     * store, 3 settings, 4 themes, 5 about, 6 feedback. Any other index, including -1, triggers
     * nothing.
     */
    private void selectItem(int position) {

        if(position == 0)
        {
            launchRate();
        }
        if(position == 1)
        {
            launchShare();
        }
        if(position == 2)
        {
            launchStore();
        }
        if(position == 3)
        {
            launchSettings();
        }
        if(position == 4)
        {
            launchThemes();
        }
        if(position == 5)
        {
            launchAbout();
        }
        if(position == 6)
        {
            launchFeedback();
        }

    }


    private void launchThemes() {
        Intent intent = new Intent(this, Themes.class);
        startActivity(intent);
    }


    /**
     * Email intent opened through a chooser, with a fixed recipient, a subject meaning "feedback"
     * and the chooser title "Send feedback:". The MIME type "text/email" decides which apps the
     * chooser offers.
     */
    private void launchFeedback() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/email");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@calc.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
        startActivity(Intent.createChooser(email, "发送反馈："));
    }


    /**
     * Opens the store page through a market: URI. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the method returns before any preference is written.
     */
    private void launchRate(){
        final String appPackageName = "YOUR_PACKAGE_NAME";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            // No app opens the store link, so the prompt is not stopped.
            return;
        }

        // Keep the rate prompt from showing again
        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        // commit writes synchronously on the calling thread; its success result is not checked.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();

    }

    /**
     * Plain-text share sheet carrying a subject line and a store link as the body.
     */
    private void launchShare()
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://play.google.com/store/apps/details?id=YOUR_PACKAGE_NAME&hl=en";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this calculator and see how it's different");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void launchSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    private void launchStore() {
        Intent intent = new Intent(this, Store.class);
        startActivity(intent);
    }

    private void launchAbout() {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }




    /**
     * Calls the subclass animation hook before the framework saves view state; nothing extra is
     * put into outState here.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        cancelAnimation();

        super.onSaveInstanceState(outState);
    }

    protected void setState(CalculatorState state) {
    }



    /**
     * Back never finishes the activity directly; it always goes through the confirmation dialog in
     * doExit.
     */
    @Override
    public void onBackPressed() {

        doExit();
    }

    /**
     * Android calls this for touch, key and trackball events, so any user input stops a running
     * animation at once.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelAnimation();
    }

    /**
     * Implemented by subclasses; called from onSaveInstanceState and onUserInteraction.
     */
    abstract void cancelAnimation();


    /**
     * Balances brackets by count only. Each '(' is pushed and each ')' pops one; a ')' with
     * nothing to pop prepends a '(' to the result. Whatever remains on the stack at the end
     * becomes trailing ')' characters. "(()" ends with one entry left and returns "(())". ")("
     * prepends for the first character and appends for the second, giving "()()". Empty input
     * comes back empty.
     */
    public String balanceBrackets(String input)
    {
        Stack st = new Stack();

        String toReturn = input;

        for(char x : input.toCharArray())
        {
            if(x == '(')
            {
                st.push(x);
            }
            if(x == ')')
            {
                if(!st.empty())
                {
                    st.pop();
                }
                else
                {
                    // The new '(' always goes at the very front, wherever the unmatched ')' sits,
                    // so "2)" becomes "(2)" and "1+2)*3" becomes "(1+2)*3".
                    toReturn = "(" + toReturn;
                }


            }
        }


        while(!st.empty())
        {
            st.pop();
            toReturn = toReturn + ")";
        }


        return toReturn;

    }


    /**
     * Tap handler. It first redraws the four dual-use buttons, then maps the tapped view's id to a
     * token for the shared display and redraws the display. Equals, delete and clear go through
     * their own methods instead. Ids not listed here fall through and do nothing.
     */
    public void onButtonClick(View v) {
        invalidate();

        switch (v.getId()) {
            case R.id.button7:
            case R.id.button8:
            case R.id.button9:
            case R.id.button4:
            case R.id.button5:
            case R.id.button6:
            case R.id.button1:
            case R.id.button2:
            case R.id.button3:
            case R.id.button0:
                // Digits send the button's visible label, so the token is whatever text the layout
                // gives that button.
                DisplayMessageActivity.calculatorDisplay.onButtonPress(((Button)v).getText().toString());
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_del:
                onDelete();
                break;
            // Clear also drops the sto flag before the clear animation starts.
            case R.id.button_clear:
                DisplayMessageActivity.stoPressed = false;
                onClear();
                break;
            case R.id.button_cbrt:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("cbrt");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;


            case R.id.button_multiply:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("*");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_divide:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("/");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_plus:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("+");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_minus:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("-");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_dot:
                DisplayMessageActivity.calculatorDisplay.onButtonPress(".");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_x10x:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("x10x");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_ans:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("Ans");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;


            // Equals does not forward "=" here, because onEquals sends "=" to the display itself
            // before reading its input.
            case R.id.button_equals:
                onEquals();
                break;
            case R.id.button_sto:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("sto");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_pow:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("^");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_sin:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("sin(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_cos:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("cos(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_tan:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("tan(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_abs:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("abs");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;


            case R.id.button_frac:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("frac(a)(b)");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_sqrt:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("sqrt");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;

            case R.id.button_log10:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("log10(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_log:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("log(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_factorial:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("!");
                DisplayMessageActivity.calculatorDisplay.invalidate();

                break;
            case R.id.button_x3:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("x3");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_x2:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("x2");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_leftbracket:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_rightbracket:
                DisplayMessageActivity.calculatorDisplay.onButtonPress(")");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;

        }
    }

    /**
     * Redraws the factorial, x³ and both bracket buttons, the ones whose long press inserts A, B,
     * X and Y; both the click and the long-click handler call this first.
     */
    private void invalidate()
    {
        Button btn = (Button)findViewById(R.id.button_factorial);
        btn.invalidate();

        btn = (Button)findViewById(R.id.button_x3);
        btn.invalidate();

        btn = (Button)findViewById(R.id.button_leftbracket);
        btn.invalidate();

        btn = (Button)findViewById(R.id.button_rightbracket);
        btn.invalidate();

    }


    /**
     * Opens the drawer built in onCreate; a long press on the sto button leads here.
     */
    public void openDrawer() {

        DisplayMessageActivity.drawer.openDrawer();
    }

    /**
     * Second function of each registered button. Returning true consumes the press, so no click
     * follows; unlisted ids return false and leave the event to the normal click path. Multiply
     * and divide give nPr and nCr, 2 and 3 give e and pi, and trig keys give their inverses. pow
     * gives nthroot, sqrt gives cbrt and frac gives mixedfrac.
     */
    @Override
    public boolean onLongClick(View v) {
        invalidate();

        switch (v.getId()) {

            case R.id.button_del:
                onClear();
                break;


            case R.id.button_multiply:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("nPr");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_divide:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("nCr");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;


            case R.id.button2:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("e");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button3:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("pi");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_sto:
                this.openDrawer();
                break;
            case R.id.button_pow:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("nthroot");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;

            case R.id.button_sin:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("asin(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_cos:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("acos(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_tan:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("atan(");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;

            case R.id.button_frac:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("mixedfrac");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_sqrt:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("cbrt");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;

            case R.id.button_factorial:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("A");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_x3:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("B");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_leftbracket:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("X");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            case R.id.button_rightbracket:
                DisplayMessageActivity.calculatorDisplay.onButtonPress("Y");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                break;
            default:
                return false;
        }
        return true;

    }




    /**
     * Evaluator callback. In INPUT the result field takes whatever came back, even an empty
     * string. In any other state an error id wins over a result, a non-empty result goes to
     * onResult, and an empty result during EVALUATE asks for INPUT again. Focus returns to the
     * formula field in every case.
     */
    @Override
    public void onEvaluate(String expr, String result, int errorResourceId) {
        if (mCurrentState == CalculatorState.INPUT) {
            mResultEditText.setText(result);
        } else if (errorResourceId != INVALID_RES_ID) {
            onError(errorResourceId);
        } else if (!TextUtils.isEmpty(result)) {
            onResult(result);
        } else if (mCurrentState == CalculatorState.EVALUATE) {
            // The current expression cannot be evaluated -> return to the input state.
            setState(CalculatorState.INPUT);
        }
        mFormulaEditText.requestFocus();
    }



    /**
     * Subclass animation that starts from sourceView in the given colour. onClear and onError do
     * their state change in the listener's onAnimationStart, so the visible change coincides with
     * the start of the animation.
     */
    abstract void reveal(View sourceView, int color, AnimatorListenerWrapper listener);

    /**
     * Subclass hook that receives a non-empty, error-free result outside INPUT.
     */
    abstract void onResult(String result);



    /**
     * After each edit, INPUT is requested and the whole editable is re-evaluated with this
     * activity as the callback, so onEvaluate runs once per change.
     */
    private final TextWatcher mFormulaTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing.
        }

        @Override
        public void afterTextChanged(Editable editable) {
            setState(CalculatorState.INPUT);
            mEvaluator.evaluate(editable, Calculator.this);
        }
    };

    /**
     * Enter and numpad Enter trigger onEquals once, on key release. The key-down event is also
     * consumed by returning true, so neither event reaches the field as a newline.
     */
    private final View.OnKeyListener mFormulaOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onEquals();
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Wraps text in CalculatorExpressionBuilder. isEdited is true only in INPUT or ERROR, so text
     * placed in RESULT or EVALUATE is built as not being edited.
     */
    private final Editable.Factory mFormulaEditableFactory = new Editable.Factory() {
        @Override
        public Editable newEditable(CharSequence source) {
            final boolean isEdited = mCurrentState == CalculatorState.INPUT
                    || mCurrentState == CalculatorState.ERROR;
            return new CalculatorExpressionBuilder(source, mTokenizer, isEdited);
        }
    };

    /**
     * True when bd has no fractional part. toBigIntegerExact throws ArithmeticException for values
     * like 2.5, while 3 and 3.000 succeed, and the catch turns the throw into false.
     */
    private static boolean isIntegerValue(BigDecimal bd) {
        boolean ret = false;

        // BigDecimal bd must not be null, or the code will raise NullPointerException

        try {
            bd.toBigIntegerExact();
            ret = true;
        } catch (ArithmeticException ex) {
            // empty
        }

        return ret ;
    }

    /**
     * Names whose presence in the input routes the result through the double-based formatting in
     * onEquals. Matching is by substring, so "asin(" already contains "sin" and "log10(" contains
     * "log".
     */
    private static String[] irrationalOps={"sin","cos","tan","asin","acos","atan","log","log10","sinh","cosh","tanh",};


    /**
     * Evaluates with the EvalEx Expression class, using the same three custom operators at
     * 1024-digit precision, and writes the raw toString into the output. Unlike onEquals, it binds
     * no variables, does not balance brackets and catches nothing, so any evaluation error
     * propagates out of this method.
     */
    private void onEqualsEvalEx() {

        // Largest operand accepted by the factorial-based operators: anything above 500 throws
        // "Factorial too large", which bounds both the loop length and the size of the products.
        final BigDecimal invalidatePrecision = new BigDecimal(500);

        // Sends "=" to the display before reading its input, the same order onEquals uses.
        DisplayMessageActivity.calculatorDisplay.onButtonPress("=");
        DisplayMessageActivity.calculatorDisplay.invalidate();

        TextView outputTextBox = (TextView)findViewById(R.id.output);
        String input = DisplayMessageActivity.calculatorDisplay.getInput();

        Expression e = new Expression(input);

        int precedence = 50;
        // "!" is registered as a binary operator at precedence 50, left-associative, and only the
        // left operand v1 is used. It rejects non-integers, negatives and values above 500, then
        // multiplies 1 through v1, so 5 gives 120 and 0 skips the loop and gives 1.
        e.addOperator(e.new Operator("!", precedence, true /*leftAssoc*/) {

            @Override
            public BigDecimal eval(BigDecimal v1, BigDecimal v2) {
                if (!isIntegerValue(v1)) {
                    throw new Expression.ExpressionException("Operand for factorial has to be an integer");
                }
                if (v1.compareTo(BigDecimal.ZERO) == -1) {
                    throw new Expression.ExpressionException("The operand of the factorial can not be less than zero");
                }
                if (invalidatePrecision.compareTo(v1) == -1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }

                BigDecimal factorial = BigDecimal.ONE;
                for (BigDecimal i = BigDecimal.ONE; i.compareTo(v1) != 1; i = i.add(BigDecimal.ONE)) {
                    factorial = factorial.multiply(i);
                }
                return factorial;
            }
        });


        // "$" computes nPr as v1! / (v1 - v2)!; with 5 and 2 that is 120 / 3! = 120 / 6 = 20. The
        // divide has no MathContext, which works because, with v1 >= v2 enforced above, (v1 - v2)!
        // divides v1! exactly.
        e.addOperator(e.new Operator("$", precedence, true /*leftAssoc*/) {

            @Override
            public BigDecimal eval(BigDecimal v1, BigDecimal v2) {
                if (!isIntegerValue(v1) || !isIntegerValue(v2)) {
                    throw new Expression.ExpressionException("Operands for nPr have to be integers");
                }
                if (v1.compareTo(BigDecimal.ZERO) == -1 || v2.compareTo(BigDecimal.ZERO) == -1) {
                    throw new Expression.ExpressionException("The operands of the nPr can not be less than zero");
                }
                if (v1.compareTo(v2) == -1) {
                    throw new Expression.ExpressionException("The first operand of nPr must not be smaller than the second");
                }
                if (invalidatePrecision.compareTo(v1) == -1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }

                BigDecimal numerator = BigDecimal.ONE;

                for (BigDecimal i = BigDecimal.ONE; i.compareTo(v1) != 1; i = i.add(BigDecimal.ONE)) {
                    numerator = numerator.multiply(i);
                }

                BigDecimal denominator = BigDecimal.ONE;
                BigDecimal temp = v1.subtract(v2);

                if (temp.compareTo(invalidatePrecision) == 1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }

                for (BigDecimal i = BigDecimal.ONE; i.compareTo(temp) != 1; i = i.add(BigDecimal.ONE)) {
                    denominator = denominator.multiply(i);
                }



                return (numerator.divide(denominator));
            }
        });

        // "&" builds v1!, (v1 - v2)! and v2! with three loops, each guarded by the 500 cap, and
        // returns v1! divided by the product of the other two, with no MathContext.
        e.addOperator(e.new Operator("&", precedence, true /*leftAssoc*/) {

            @Override
            public BigDecimal eval(BigDecimal v1, BigDecimal v2) {
                if (!isIntegerValue(v1) || !isIntegerValue(v2)) {
                    throw new Expression.ExpressionException("Operands for nCr have to be integers");
                }
                if (v1.compareTo(BigDecimal.ZERO) == -1 || v2.compareTo(BigDecimal.ZERO) == -1) {
                    throw new Expression.ExpressionException("The operands of the nCr can not be less than zero");
                }
                if (v1.compareTo(v2) == 1) {
                    throw new Expression.ExpressionException("The second operand of nCr must not be larger than the first");
                }
                if (invalidatePrecision.compareTo(v1) == -1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }



                BigDecimal numerator = BigDecimal.ONE;

                for (BigDecimal i = BigDecimal.ONE; i.compareTo(v1) != 1; i = i.add(BigDecimal.ONE)) {
                    numerator = numerator.multiply(i);
                }

                BigDecimal denominator = BigDecimal.ONE;
                BigDecimal temp = v1.subtract(v2);


                if (temp.compareTo(invalidatePrecision) == 1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }

                for (BigDecimal i = BigDecimal.ONE; i.compareTo(temp) != 1; i = i.add(BigDecimal.ONE)) {
                    denominator = denominator.multiply(i);
                }

                if (invalidatePrecision.compareTo(v2) == -1) {
                    throw new Expression.ExpressionException("Factorial too large");
                }

                BigDecimal factorial = BigDecimal.ONE;
                for (BigDecimal i = BigDecimal.ONE; i.compareTo(v2) != 1; i = i.add(BigDecimal.ONE)) {
                    factorial = factorial.multiply(i);
                }

                BigDecimal temp2 = factorial.multiply(denominator);

                return numerator.divide(temp2);


            }
        });

        // Sets the working precision of EvalEx's own arithmetic to 1024 digits.
        e.setPrecision(1024);

        String result = e.eval().toString();
        outputTextBox.setText(result);

    }


    /**
     * Main equals path. It forwards "=" to the display, reads the input and, if isOk accepts it,
     * balances brackets and evaluates the text as an exp4j expression in BigDecimal with the
     * custom operators and variables. The result becomes Ans and is shown in one of two formats.
     * Any exception is turned into a short error message in the output.
     */
    private void onEquals() {

        // Called on every equals press, before any evaluation.
        AppRater.app_launched(this);


        // Same 500 cap as in onEqualsEvalEx, declared final because the anonymous operators below
        // capture it.
        final BigDecimal invalidatePrecision = new BigDecimal(500);


        DisplayMessageActivity.calculatorDisplay.onButtonPress("=");
        DisplayMessageActivity.calculatorDisplay.invalidate();


        TextView outputTextBox = (TextView)findViewById(R.id.output);
        String input = DisplayMessageActivity.calculatorDisplay.getInput();


        // Assigned only inside the isOk branch; final makes the compiler enforce that it is set
        // exactly once.
        final net.objecthunter.exp4j.Expression calc;

        // exp4j operator with one operand, left-associative, at precedence 10001. Non-integer,
        // negative or above-500 operands throw ArithmeticException, which onEquals reports as
        // "Math error". Because the value is at most 500, intValue is exact: 5 multiplies
        // 1·2·3·4·5 = 120, and 0 returns 1.
        Operator factorial = new Operator("!", 1, true, 10001) {
            @Override
            public BigDecimal apply(BigDecimal... args) {

                BigDecimal arg = args[0];
                BigDecimal result;

                if (!isIntegerValue(args[0]))
                {
                    throw new ArithmeticException("Operand for factorial has to be an integer");
                }
                if (arg.compareTo(BigDecimal.ZERO) == -1)
                {
                    throw new ArithmeticException("The operand of the factorial can not be less than zero");
                }
                if (arg.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }

                result = BigDecimal.ONE;

                for (int i = 1; i <= arg.intValue(); ++i) {
                    result = result.multiply(new BigDecimal(i));
                }

                return result;
            }
        };

        // nPr on "$": args[0]! / (args[0] - args[1])!. With 5 and 2 that is 120 / 6 = 20; with 3
        // and 3 it is 6 / 0! = 6.
        Operator nPr = new Operator("$", 2, true, 10001) {
            @Override
            public BigDecimal apply(BigDecimal... args) {

                BigDecimal arg = args[0];
                BigDecimal arg1 = args[1];
                BigDecimal result;


                if (!isIntegerValue(arg) || !isIntegerValue(arg1))
                {
                    throw new ArithmeticException("Operands for nPr have to be integers");
                }
                if (arg.compareTo(BigDecimal.ZERO) == -1 || arg1.compareTo(BigDecimal.ZERO) == -1)
                {
                    throw new ArithmeticException("The operands of the nPr can not be less than zero");
                }
                // A second operand larger than the first is rejected here, so arg - arg1 below is
                // never negative.
                if (arg1.compareTo(arg) == 1)
                {
                    throw new ArithmeticException("The first operand of nPr must not be smaller than the second");
                }
                if (arg.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }


                result = BigDecimal.ONE;

                for (int i = 1; i <= arg.intValue(); i++) {
                    result = result.multiply(new BigDecimal(i));
                }

                BigDecimal denominator = BigDecimal.ONE;
                BigDecimal temp = arg.subtract(arg1);

                if (temp.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }

                for (int i = 1; i <= temp.intValue(); i++) {
                    denominator = denominator.multiply(new BigDecimal(i));
                }

                // divide without a MathContext needs an exact quotient, which holds because (n -
                // r)! divides n!.
                result = result.divide(denominator);

                return result;

            }
        };


        // nCr on "&": args[0]! / (args[1]! × (args[0] - args[1])!). With 5 and 2 that is 120 / (2
        // × 6) = 10; with 4 and 0 it is 24 / (1 × 24) = 1.
        Operator nCr = new Operator("&", 2, true, 10001) {
            @Override
            public BigDecimal apply(BigDecimal... args) {

                BigDecimal arg = args[0];
                BigDecimal arg1 = args[1];
                BigDecimal result;

                if (!isIntegerValue(arg) || !isIntegerValue(arg1))
                {
                    throw new ArithmeticException("Operands for nCr have to be integers");
                }
                if (arg.compareTo(BigDecimal.ZERO) == -1 || arg1.compareTo(BigDecimal.ZERO) == -1)
                {
                    throw new ArithmeticException("The operands of the nCr can not be less than zero");
                }
                if (arg1.compareTo(arg) == 1)
                {
                    throw new ArithmeticException("The first operand of nCr must not be smaller than the second");
                }

                result = BigDecimal.ONE;

                if (arg.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }


                for (int i = 1; i <= arg.intValue(); i++) {
                    result = result.multiply(new BigDecimal(i));
                }

                BigDecimal denominator = BigDecimal.ONE;
                BigDecimal temp = arg.subtract(arg1);

                if (temp.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }

                for (int i = 1; i <= temp.intValue(); i++) {
                    denominator = denominator.multiply(new BigDecimal(i));
                }

                BigDecimal secondFactorial = BigDecimal.ONE;
                if (arg1.compareTo(invalidatePrecision) == 1)
                {
                    throw new ArithmeticException("Factorial too large");
                }
                for (int i = 1; i <= arg1.intValue(); i++) {
                    secondFactorial = secondFactorial.multiply(new BigDecimal(i));
                }

                secondFactorial = secondFactorial.multiply(denominator);

                // Exact division holds because r!(n - r)! divides n!.
                result = result.divide(secondFactorial);

                return result;

            }
        };


        try {

            // Empty input, or input made only of brackets such as "()", skips evaluation entirely
            // and leaves the output text unchanged.
            if (isOk(input))
            {
                // Binds _PI_ and _E_ to the long decimals above, Ans to the last answer, and A, B,
                // C, D, X and Y to the same-named fields of DisplayMessageActivity. The
                // setVariable calls are chained on the built expression, so each name declared in
                // variables(...) has a value before evaluate runs.
                calc = new ExpressionBuilder(balanceBrackets(input)).operator(factorial , nPr , nCr)
                        .variables("_PI_","_E_" , "Ans" , "A" , "B" , "C" ,"D" ,"X" , "Y").build().setVariable("_PI_", PI).setVariable("_E_", E).setVariable("Ans", DisplayMessageActivity.ans).setVariable("A" , DisplayMessageActivity.a).setVariable("B" , DisplayMessageActivity.b).setVariable("C" , DisplayMessageActivity.c).setVariable("D" , DisplayMessageActivity.d).setVariable("X" , DisplayMessageActivity.x).setVariable("Y" , DisplayMessageActivity.y);


                // Reset here; it is read again once evaluate returns, together with the scan of
                // the input.
                isIrrational = false;


		        /*If we calculate TRIG function double approximation is good enough*/
                BigDecimal resultOne = calc.evaluate();

                BigDecimal tempOne = resultOne;

                DecimalFormat df = new DecimalFormat("#.##############");
                df.setRoundingMode(RoundingMode.CEILING);


                // Normalises a zero with any scale, such as 0.000 or 0E-10, to plain
                // BigDecimal.ZERO, so toString prints "0".
                if (tempOne.compareTo(BigDecimal.ZERO) == 0) {
                    tempOne = BigDecimal.ZERO;
                }


                // Trig and log results go through a double. doubleValue is formatted by arity's
                // Util.doubleToString with 12 and the evaluator's ROUNDING_DIGITS, and Ans keeps
                // that rounded string as a BigDecimal. If BigDecimal cannot parse that string, the
                // NumberFormatException lands in the "Math error" branch.
                if (isIrrational || isIrrationalStr(input)) {

                    String output = Util.doubleToString(
                            resultOne.doubleValue(),
                            12,
                            CalculatorExpressionEvaluator.ROUNDING_DIGITS
                    );
                    DisplayMessageActivity.ans = new BigDecimal (output);
                    output = formatOutput(output);
                    outputTextBox.setText(output);


                } else {
                    //If it is not a trig function -- result is not irrational
                    //We keep building the big decimal as long as we can
                    String output = tempOne.toString();
                    // Ans is set to the exact value before any display shortening, so later
                    // shortening of the text does not affect it.
                    DisplayMessageActivity.ans = tempOne;
                    output = formatOutput(output);


                    // For results shown without an exponent, the value is rescaled to 1000
                    // fractional digits with HALF_UP, stored as Ans and formatted again.
                    // formatOutput strips the padding zeros, so 0.5 becomes 0.5 followed by 999
                    // zeros and is shown as 0.5 when it fits.
                    if (!(output.contains("E"))) {
                        tempOne = tempOne.setScale(1000, RoundingMode.HALF_UP);
                        // Rescaling turns any magnitude below half of 10^-1000 into a zero with
                        // scale 1000, which is normalised to plain ZERO again.
                        if (tempOne.compareTo(BigDecimal.ZERO) == 0) {
                            tempOne = BigDecimal.ZERO;
                        }
                        output = tempOne.toString();
                        output = formatOutput(output);
                        DisplayMessageActivity.ans = tempOne;


                    }

                    outputTextBox.setText(output);



                }


            }
        } catch (Exception e) {


            // NumberFormatException is a subclass of IllegalArgumentException, so it is tested
            // first, together with ArithmeticException; both give "Math error". Other
            // IllegalArgumentExceptions give "Syntax error", and everything else gives "System
            // error". Each case is logged with its stack trace under the tag "EXCEPTION".
            if(!(e instanceof ArithmeticException || e instanceof NumberFormatException))
            {
                if(e instanceof IllegalArgumentException)
                {
                    outputTextBox.setText("Syntax error");
                    Log.d("EXCEPTION", "someOtherMethod()", e);

                }
                else {
                    outputTextBox.setText("System error");
                    Log.d("EXCEPTION", "someOtherMethod()", e);
                }
            }
            else
            {
                outputTextBox.setText("Math error");
                Log.d("EXCEPTION", "someOtherMethod()", e);
            }

        }

    }



    /**
     * Checks irrationalOps one name at a time and stops at the first name found anywhere in the
     * input.
     */
    private boolean isIrrationalStr(String input) {//returns true if string contains a trig or log function

        boolean isIrrational=false;

        for(String x: irrationalOps)
        {
            if(stringContainsItemFromList(input ,new String[] {x}))
            {
                isIrrational=true;
                break;
            }
        }

        return isIrrational;
    }


    //Goes through string and looks if it contains any of the words in the list:
    public static boolean stringContainsItemFromList(String inputString, String[] items)
    {
        // Stops at the first match. An empty array gives false, while an empty item string matches
        // any input, since contains("") is true.
        for(int i =0; i < items.length; i++)
        {
            if(inputString.contains(items[i]))
            {
                return true;
            }
        }
        return false;
    }



    /**
     * Display pipeline for a numeric string. "+" signs are removed because BigDecimal writes
     * exponents as E+25, trailing zeros are trimmed, and an existing exponent form is shortened to
     * the view width. Only when there is no E does insertE convert a wide number, followed by
     * another trim. removeTrailingDecimals then cleans up zeros and dots left before the E, so
     * "1.2300E+5" ends as "1.23E5". truncateE and insertE write into the output TextView while
     * measuring, so its text changes during formatting.
     */
    private String formatOutput(String output) {

        String test = output;
        test = test.replace("+" , "");
        test = removeTrailingZeroes(test);
        test = truncateE(test);

        if(!(test.contains("E")))
        {
            test = insertE(test);
            test = truncateE(test);
        }
        test = removeTrailingDecimals(test);
        return test;
    }

    /**
     * Accepts input that is non-empty and has at least one character other than '(' and ')'. ""
     * and "()" give false, "(2" gives true, and a space also counts as such a character.
     */
    public boolean isOk(String s)
    {
        if(s.isEmpty())
        {
            return false;
        }

        for(char c : s.toCharArray())
        {
            if(c!= '(' && c!= ')')
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shortens the mantissa of an exponent-form number until it fits the output view. It finds the
     * last 'E' and measures the full text with the view's paint, recording that width in
     * DisplayMessageActivity.outputTextWidth. It then keeps the first k characters before the E,
     * dropping one per step, until the width fits getWidth() or k reaches 0. Digits are cut, not
     * rounded. A string without 'E' comes back unchanged and the view is not touched.
     */
    private String truncateE(String s) {
        String t = s;
        TextView outputTextBox = (TextView)findViewById(R.id.output);
        Rect r;
        int x;
        for(x = t.length() -1 ;x >=0; x--)
        {
            if(t.charAt(x) == 'E') {
                outputTextBox.setText(t.substring(0, x) + "E" + t.substring(x + 1, t.length()));
                r = new Rect();
                outputTextBox.getPaint().getTextBounds(outputTextBox.getText().toString(), 0, outputTextBox.getText().length(), r);
                DisplayMessageActivity.outputTextWidth = r.width();

                // The search starts at 40 characters, or the whole mantissa if shorter, only when
                // the text is too wide; text that already fits keeps its full mantissa.
                int k = Math.min(40, x);
                while (r.width() > outputTextBox.getWidth() && k > 0) {
                    k--;
                    outputTextBox.setText(t.substring(0, k) + "E" + t.substring(x + 1, t.length()));
                    outputTextBox.getPaint().getTextBounds(outputTextBox.getText().toString(), 0, outputTextBox.getText().length(), r);
                }

                // Returns what the view actually shows, since the loop leaves the final fitted
                // string in the TextView.
                t = outputTextBox.getText().toString();
                break;
            }
        }
        return t;
    }

    /**
     * Acts only on strings without an E and returns numbers that fit the view unchanged. When too
     * wide, numbers with a single integer digit (optionally negative) or with magnitude below 10^7
     * are cut from the right until they fit. Larger numbers are rewritten in scientific form, with
     * the point after the first digit and the exponent equal to the number of integer digits minus
     * one.
     */
    private String insertE(String t) {


        if(!(t.contains("E"))) {

            Rect r;
            TextView outputTextBox = (TextView) findViewById(R.id.output);
            r = new Rect();
            outputTextBox.setText(t);
            outputTextBox.getPaint().getTextBounds(outputTextBox.getText().toString(), 0, outputTextBox.getText().length(), r);


            // The width check reads the text that was just set, using the view's own paint.
            if (r.width() > outputTextBox.getWidth()) {
                // In these cases cutting from the right removes fractional digits first; for
                // example, 3.14159265358979 loses its tail until it fits.
                if (t.indexOf(".") == 1 || (t.indexOf(".") == 2 && t.charAt(0) == '-') || (new BigDecimal(t).abs().compareTo(new BigDecimal(10000000)) == -1)) {
                    int k = Math.min(40, t.length() - 1);
                    while (r.width() > outputTextBox.getWidth() && k > 0) {
                        k--;
                        outputTextBox.setText(t.substring(0, k));
                        outputTextBox.getPaint().getTextBounds(outputTextBox.getText().toString(), 0, outputTextBox.getText().length(), r);
                    }
                    t = outputTextBox.getText().toString();
                } else {
                    // With no decimal point, "123456789012" gives n = 11 and becomes
                    // "1.23456789012E11", and "-12345" gives n = 4 and becomes "-1.2345E4".
                    // truncateE later trims the mantissa to the view width.
                    if (t.indexOf(".") < 0) {//we don't have decimal point
                        if (t.charAt(0) == '-') {
                            int n = t.length() - 2;
                            t = t.substring(0, 2) + "." + t.substring(2, t.length());
                            t = t + "E" + Integer.toString(n);
                        } else {
                            int n = t.length() - 1;
                            t = t.substring(0, 1) + "." + t.substring(1, t.length());
                            t = t + "E" + Integer.toString(n);
                        }
                    } else {
                        // With a decimal point, the point moves to after the first digit and n
                        // counts the integer digits it passed. "12345678.9" becomes
                        // "1.23456789E7", and "-12345678.9" becomes "-1.23456789E7".
                        if (t.charAt(0) == '-') {
                            int n = t.indexOf(".") - 2;
                            t = t.substring(0, 2) + "." + t.substring(2, t.indexOf(".")) + t.substring(t.indexOf(".") + 1, t.length());
                            t = t + "E" + Integer.toString(n);
                        } else {
                            int n = t.indexOf(".") - 1;
                            t = t.substring(0, 1) + "." + t.substring(1, t.indexOf(".")) + t.substring(t.indexOf(".") + 1, t.length());
                            t = t + "E" + Integer.toString(n);
                        }
                    }

                }
            }
        }

        return t;
    }

    /**
     * Runs only when a '.' is present. Zeros right before the E are dropped, then a dot left
     * directly before the E goes too, so "2.500E7" becomes "2.5E7" and "3.0E8" becomes "3E8".
     * Strings without a dot, such as "100E5", keep their zeros.
     */
    private String removeTrailingDecimals(String t) {

        String s = t;

        if(s.indexOf(".") >= 0) {
            s = s.replaceAll("0*E", "E").replaceAll("\\.E", "E");
        }

        return s;
    }

    /**
     * Trims trailing zeros after a decimal point, then a lone trailing dot: "2.500" gives "2.5"
     * and "3.000" gives "3", while "100" has no dot and keeps its zeros. With an exponent only the
     * part before the E is trimmed, so "2.500E7" gives "2.5E7".
     */
    private String removeTrailingZeroes(String t) {
        String s = t;
        if(!(s.contains("E"))) {
            if (s.indexOf(".") >= 0) {
                s = s.replaceAll("0*$", "").replaceAll("\\.$", "");
            }
            else
            {
                return s;
            }
        }
        else
        {
            String u = s.substring(0 , s.indexOf("E"));
            if(u.indexOf(".") >= 0) {
                u = u.replaceAll("0*$", "").replaceAll("\\.$", "");
            }

            s = u + s.substring(s.indexOf("E"), s.length());
            return s;
        }
        return s;
    }


    /**
     * Deletion is delegated entirely to the display's "delete" command.
     */
    private void onDelete() {
        DisplayMessageActivity.calculatorDisplay.onButtonPress("delete");
        DisplayMessageActivity.calculatorDisplay.invalidate();
    }


    /**
     * Vibrates for the configured duration, then starts the reveal from the delete button in the
     * clear ripple colour. The display and output are emptied in onAnimationStart, so they clear
     * as the animation begins. A long press on delete also lands here.
     */
    private void onClear() {
        Vibrator v = (Vibrator) DisplayMessageActivity.calculatorDisplay.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(DisplayMessageActivity.vibrationDuration);
        View sourceView = mDeleteButton;

        reveal(sourceView, DisplayMessageActivity.clearRippleColor, new AnimatorListenerWrapper() {
            @Override
            public void onAnimationStart() {
                DisplayMessageActivity.calculatorDisplay.onButtonPress("clear");
                DisplayMessageActivity.calculatorDisplay.invalidate();
                TextView outputTextBox = (TextView)findViewById(R.id.output);
                outputTextBox.setText("");
            }
        });
    }

    /**
     * The message is set at once with no reveal in every state except EVALUATE. In EVALUATE, the
     * reveal starts from the equals button in the error colour, and both the switch to ERROR and
     * the message happen at animation start.
     */
    private void onError(final int errorResourceId) {
        if (mCurrentState != CalculatorState.EVALUATE) {
            // Only animate error on evaluate
            mResultEditText.setText(errorResourceId);
            return;
        }

        reveal(mEqualButton, getResources().getColor(R.color.calculator_error_color), new AnimatorListenerWrapper() {
            @Override
            public void onAnimationStart() {
                setState(CalculatorState.ERROR);
                mResultEditText.setText(errorResourceId);
            }
        });
    }

    /**
     * Smooths a text size change. The view is scaled back to its old size and shifted so its
     * padded end and bottom edges stay put, then both are animated to identity over the platform's
     * medium animation time. For oldSize 60 and newSize 40, scale is 1.5, so the view starts 1.5
     * times larger and translationX starts at -0.5 × (width / 2 - paddingEnd).
     */
    @Override
    public void onTextSizeChanged(final TextView textView, float oldSize) {
        if (mCurrentState != CalculatorState.INPUT) {
            // Only animate text change during input
            return;
        }

        final float newSize = textView.getTextSize();
        final float scale = oldSize / newSize;

        // Scaling is about the view's centre, so shifting by (1 - scale) times the distance from
        // the centre to the padded edge cancels that edge's movement in a left-to-right layout.
        final float translationX = (1.0f - scale)
                * (textView.getWidth() / 2.0f - ViewCompat.getPaddingEnd(textView));
        final float translationY = (1.0f - scale)
                * (textView.getHeight() / 2.0f - textView.getPaddingBottom());

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(textView, "scaleX", scale, 1.0f),
                ObjectAnimator.ofFloat(textView, "scaleY", scale, 1.0f),
                ObjectAnimator.ofFloat(textView, "translationX", translationX, 0.0f),
                ObjectAnimator.ofFloat(textView, "translationY", translationY, 0.0f));
        animatorSet.setDuration(
                getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }


    /**
     * Click listener for a list-based drawer: position 0 rates, 1 opens the store, 2 opens
     * settings, and 3 and 4 each open feedback; other positions do nothing. Its order differs from
     * selectItem, which serves the drawer built in onCreate.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0)
            {
                launchRate();
            }
            if(position == 1)
            {
                launchStore();
            }
            if(position == 2)
            {
                launchSettings();
            }
            if(position == 3)
            {
                launchFeedback();
            }
            if(position == 4)
            {
                launchFeedback();
            }
        }
    }

}
