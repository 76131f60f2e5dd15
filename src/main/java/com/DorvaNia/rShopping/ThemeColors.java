package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;
import android.widget.EditText;
import android.window.SplashScreen;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Color palette for the theme mode and brightness chosen in preferences, exposed as a set of
 * typed fields.  One instance is cached; {@link #getOrCreate(Context)} rebuilds it when the
 * brightness setting changes.
 */
class ThemeColors {

    final int splashIconRes;
    final int themeStyleRes;

    /// Accent color of the theme mode; also used for the status bar.
    final int accentColor;
    final ColorStateList accentColorState;

    /// Tint color of the theme mode.
    final int tintColor;

    final ColorStateList checkColorState;

    final ColorStateList buttonColorState;

    final ColorStateList linkColorState;

    /**
     * System primary text color of the dark palette; base for the derived text colors.
     */
    final int primaryTextColor;

    /**
     * Text color set from the theme in {@link #apply(Context)}.
     */
    ColorStateList textColorState;
    final int secondaryTextColor;

    /**
     * Primary text color at alpha 221.
     */
    final int hintTextColor;

    final boolean dark;

    /**
     * Black when {@code dark} is true, white otherwise.
     */
    final int inverseColor;

    /**
     * Color set identifier chosen by the user.
     */
    final int themeMode;

    /**
     * Accent color with low alpha, suitable for use as a thin rule.
     */
    final int dividerColor;
    /**
     * Hint text color for edit fields.
     */
    final int hintColor;
    /**
     * Theme background color, sampled in {@link #apply(Context)}.
     */
    int backgroundColor;

    /**
     * A single cached palette shared by all callers. getOrCreate replaces it and reset() clears
     * it.
     */
    private static ThemeColors current;

    /**
     * Construct the palette for the given theme mode and brightness.
     *
     * @param context    used to resolve resource colors.
     * @param themeMode  color set identifier.
     * @param dark       brightness flag from {@link #isDarkTheme(Context)}.
     */
    ThemeColors( Context context, int themeMode, boolean dark ) {
        Resources resources = context.getResources();
        this.dark = dark;

        primaryTextColor = resources.getColor( android.R.color.primary_text_dark, null );
        // Alpha 204 is 80% opacity. The 221 used for hintTextColor is about 87%.
        secondaryTextColor = Color.argb( 204, Color.red( primaryTextColor ), Color.green( primaryTextColor ), Color.blue( primaryTextColor ) );
        hintTextColor = Color.argb( 221, Color.red( primaryTextColor ), Color.green( primaryTextColor ), Color.blue( primaryTextColor ) );

        accentColorState = ColorStateList.valueOf( resources.getColor( R.color.secondary_text, null ) );
        checkColorState = ColorStateList.valueOf( resources.getColor( R.color.accent_text, null ) );
        buttonColorState = ColorStateList.valueOf( resources.getColor( R.color.primary_button_text, null ) );
        linkColorState = ColorStateList.valueOf( resources.getColor( R.color.link_text, null ) );

        inverseColor = dark ? Color.BLACK : Color.WHITE;

        this.themeMode = themeMode;
        // Every case assigns splashIconRes, themeStyleRes and accentColor, which the final fields
        // require. 0, 4 and any unknown value fall to Blue through default, even though default
        // sits mid-switch. colorForTheme and themeStyleFor repeat the same mapping and must be
        // kept in step.
        switch ( themeMode ) {
            case 1 /* Grey */ :
                splashIconRes = R.drawable.ic_launcher_foreground_grey;
                themeStyleRes = dark ? R.style.AppTheme_GreyNight : R.style.AppTheme_GreyBase;
                accentColor = resources.getColor( dark ? R.color.grey_400 : R.color.grey_700, null );
                break;
            case 2 /* Purple */:
                splashIconRes = R.drawable.ic_launcher_foreground_purple;
                themeStyleRes = dark ? R.style.AppTheme_PurpleNight : R.style.AppTheme_PurpleBase;
                accentColor = resources.getColor( dark ? R.color.purple_200 : R.color.purple_700, null );
                break;
            case 3 /* Green */ :
                splashIconRes = R.drawable.ic_launcher_foreground_green;
                themeStyleRes = dark ? R.style.AppTheme_GreenNight : R.style.AppTheme_GreenBase;
                accentColor = resources.getColor( dark ? R.color.green_200 : R.color.green_700, null );
                break;
            case 0 :
            case 4 /* Blue */ :
            default:
                splashIconRes = R.drawable.ic_launcher_foreground;
                themeStyleRes = dark ? R.style.AppTheme_BlueNight : R.style.AppTheme_BlueBase;
                accentColor = resources.getColor( dark ? R.color.blue_200 : R.color.blue_700, null );
                break;
            case 5 /* Orange */ :
                splashIconRes = R.drawable.ic_launcher_foreground_orange;
                themeStyleRes = dark ? R.style.AppTheme_OrangeNight : R.style.AppTheme_OrangeBase;
                accentColor = resources.getColor( dark ? R.color.orange_200 : R.color.orange_700, null );
                break;
            case 6 /* Red */ :
                splashIconRes = R.drawable.ic_launcher_foreground_red;
                themeStyleRes = dark ? R.style.AppTheme_RedNight : R.style.AppTheme_RedBase;
                accentColor = resources.getColor( dark ? R.color.red_200 : R.color.red_700, null );
                break;

        }

        tintColor = ThemeColors.colorForTheme( resources, themeMode );

        // Alpha 34 (about 13%) in dark mode, 51 (20%) in light mode.
        dividerColor = Color.argb( dark ? 34 : 51, Color.red( accentColor ), Color.green( accentColor ), Color.blue( accentColor ) );
        // Color.GRAY is 0xFF888888, a darker grey than the light-mode value.
        hintColor = dark ? Color.GRAY : 0xFFAAAAAA;

    }

    /**
     * Tint color of the given theme mode.
     */
    private static int colorForTheme( Resources resources, int themeMode ) {
        int color;
        switch ( themeMode ) {
            case 1 /* Grey */ :
                color = resources.getColor( R.color.grey_tint, null );
                break;
            case 2 /* Purple */:
                color = resources.getColor( R.color.purple_tint, null );
                break;
            case 3 /* Green */ :
                color = resources.getColor( R.color.green_tint, null );
                break;
            case 0 :
            case 4 /* Blue */ :
            default:
                color = resources.getColor( R.color.blue_tint, null );
                break;
            case 5 /* Orange */ :
                color = resources.getColor( R.color.orange_tint, null );
                break;
            case 6 /* Red */ :
                color = resources.getColor( R.color.red_tint, null );
                break;

        }
        return color;
    }

    /**
     * Brightness flag: follows the system setting when that preference is on (API 29+),
     * otherwise the light-theme preference.
     *
     * @param context workspace.
     */
    private static boolean isDarkTheme( Context context ) {
        // This parses as (SDK at least Q && follow-system preference) ? system setting :
        // light-theme preference. Below Q the system setting is never consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM.isEnabled( context ) ?
                isSystemDark( context ) : Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT.isEnabled( context );
    }

    /**
     * Splash screen theme for the given theme mode and brightness.
     */
    private static int themeStyleFor( int themeMode, boolean dark ) {
        int themeStyle;
        switch ( themeMode ) {
            case 1 /* Grey */ :
                themeStyle = dark ? R.style.SplashTheme_GreyNight : R.style.SplashTheme_GreyBase;
                break;
            case 2 /* Purple */:
                themeStyle = dark ? R.style.SplashTheme_PurpleNight : R.style.SplashTheme_PurpleBase;
                break;
            case 3 /* Green */ :
                themeStyle = dark ? R.style.SplashTheme_GreenNight : R.style.SplashTheme_GreenBase;
                break;
            case 0 :
            case 4 /* Blue */ :
            default:
                themeStyle = dark ? R.style.SplashTheme_BlueNight : R.style.SplashTheme_BlueBase;
                break;
            case 5 /* Orange */ :
                themeStyle = dark ? R.style.SplashTheme_OrangeNight : R.style.SplashTheme_OrangeBase;
                break;
            case 6 /* Red */ :
                themeStyle = dark ? R.style.SplashTheme_RedNight : R.style.SplashTheme_RedBase;
                break;

        }
        return themeStyle;
    }

    static int getWindowColor( Context context, SharedPreferences prefs ) {
        int lighterColor;
        int userTheme = Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt( prefs );
        int color = colorForTheme( context.getResources(), userTheme );
        // Unlike isDarkTheme, on Q and later this always follows the system setting without
        // checking the follow-system preference.
        boolean isLight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? !ThemeColors.isSystemDark( context )
                : Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT.isEnabled( context );
        if ( isLight ) {
            // Example: a factor of 0.3 scales each channel by 0.7, so 200 becomes 140.
            lighterColor = ThemeColors.darken( color, 0.3f );
        } else {
            lighterColor = ThemeColors.lighten( color, 0.4f );
        }
        return lighterColor;
    }

    static int darken( int color, float factor ) {
        // A factor above 1 gives black, and a factor below 0 leaves the color unchanged. Alpha is
        // always kept.
        float capped = Math.max( Math.min( 1f - factor, 1f ), 0f ); // limit to [0,1]
        int newR = (int) ( Color.red( color ) * capped );
        int newG = (int) ( Color.green( color ) * capped );
        int newB = (int) ( Color.blue( color ) * capped );
        return Color.argb( Color.alpha( color ), newR, newG, newB );
    }

    /**
     * True when the system is in night mode.
     */
    static boolean isSystemDark( Context context ) {
        return ( context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Blend the color toward white by the factor, clamped to [0.0, 1.0].
     */
    static int lighten( int color, float factor ) {
        float capped = Math.max( Math.min( factor, 1f ), 0f ); // limit to [0,1]
        float background = 1f - capped;
        // Each channel becomes c·(1−f) + 255·f. With f = 0.4, a channel of 100 becomes 60 + 102 =
        // 162. Alpha is kept.
        int newR = (int) ( ( Color.red( color ) * background / 255f + capped ) * 255f );
        int newG = (int) ( ( Color.green( color ) * background / 255f + capped ) * 255f );
        int newB = (int) ( ( Color.blue( color ) * background / 255f + capped ) * 255f );
        return Color.argb( Color.alpha( color ), newR, newG, newB );
    }

    /**
     * Drop the cached palette; the next {@link #getOrCreate(Context)} builds a new one.
     */
    static void reset() {
        current = null;
    }

    /**
     * Apply the active palette to the context.
     * <p>
     * <b>Side effects.</b>
     * <ul>
     *   <li>Calls {@code context.setTheme(themeStyleRes)} with the palette from
     *       {@link #getOrCreate(Context)}.</li>
     *   <li>For an {@link AppCompatActivity}, sets the splash screen theme (API 31+) and the
     *       status bar color to {@link #accentColor}.</li>
     *   <li>Samples the theme's {@code colorBackground} and sets the text color state.</li>
     * </ul>
     */
    static ThemeColors apply( Context context ) {
        ThemeColors themeColors = getOrCreate( context );
        // setTheme must come before obtainStyledAttributes below, so colorBackground is read from
        // the new theme.
        context.setTheme( themeColors.themeStyleRes );
        if ( context instanceof AppCompatActivity ) {
            if ( Build.VERSION.SDK_INT >= 31 ) {
                SplashScreen splashScreen = ( (AppCompatActivity) context ).getSplashScreen();
                // current is the instance getOrCreate just returned, so it is never null here.
                splashScreen.setSplashScreenTheme( ThemeColors.themeStyleFor( current.themeMode, current.dark ) );
            }
            Window window = ( (AppCompatActivity) context ).getWindow();
            if ( window != null ) {
                // Status bar in the accent color.
                window.setStatusBarColor( themeColors.accentColor );
            }
        }
        int[] attribute = { android.R.attr.colorBackground };
        TypedArray ta = context.getTheme().obtainStyledAttributes( attribute );
        // Falls back to 0 (transparent) when the theme lacks colorBackground.
        themeColors.backgroundColor = ta.getColor( 0, 0 );
        ta.recycle();

        int attrId = themeColors.dark ? android.R.color.primary_text_dark : android.R.color.primary_text_light;
        int textColor = context.getResources().getColor( attrId, null );
        themeColors.textColorState = ColorStateList.valueOf( textColor );

        return themeColors;
    }

    static ThemeColors getOrCreate( Context context ) {
        // The palette is rebuilt only on a brightness change. A new theme mode preference is
        // picked up only after reset().
        if ( current == null || current.dark != ThemeColors.isDarkTheme( context ) ) {
            final int themeMode = Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt( context );
            current = new ThemeColors( context,
                    themeMode,
                    ThemeColors.isDarkTheme( context ) );
            // On Q and later, widgets are rescheduled whenever the palette is rebuilt.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                IntentReceiver.scheduleWidgetUpdate( context );
            }
        }
        return current;
    }

    /**
     * Set the hint text and border colors + text colors for the passed controls.
     *
     * @param editTexts but okay if null.
     */
    void applyToEditTexts( EditText... editTexts ) {
        // A null array is accepted, but each element must be non-null and have a background
        // drawable.
        if ( editTexts != null ) {
            for ( EditText textView : editTexts ) {
                textView.setHintTextColor( hintColor );

                // Set the color of the background.
                Drawable editBackground = textView.getBackground();
                // SRC_ATOP tints the background drawable's drawn pixels with the accent color
                // while keeping its shape.
                editBackground.setColorFilter( accentColor, PorterDuff.Mode.SRC_ATOP );

                textView.setTextColor( dark ? Color.WHITE : Color.BLACK );
            }
        }
    }
}
