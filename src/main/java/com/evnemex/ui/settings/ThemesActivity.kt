/*
 * Lets the user choose a light, dark or auto night mode, an app bar color, and a lock screen
 * background that is either a solid color or a preset gradient. Each choice is saved to the
 * default SharedPreferences, shown in a preview view and logged to Firebase Analytics. onCreate
 * builds the screen and loads the previews, and onResume repeats that load. Tapping a card waits
 * for the view model's premium flag and then opens a ColorPickerDialog, which reports back through
 * onColorSelected or onGradientSelected. Those callbacks update the state fields, write the
 * preferences and repaint the preview. The companion functions read the saved app bar color so
 * other activities can tint their own toolbar.
 */
package com.evnemex.ui.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.R
import viewmodel.ThemesViewModel

/**
 * The picker dialogs report back through ColorPickerDialog.Listener, and the dialogId they pass
 * back is either "lock_screen" or "app_bar", which selects the setting to change.
 */
class ThemesActivity : BaseActivity(), ColorPickerDialog.Listener {
    // UI Elements
    private lateinit var preferences: SharedPreferences
    /**
     * The preview views may be null when the layout has no such view, so most code reaches them
     * through ?. and logs a warning when one is missing.
     */
    private var lockScreenColorPreview: View? = null
    private var appBarColorPreview: View? = null
    private var themeRadioGroup: RadioGroup? = null

    // State Variables
    private var lockScreenGradientId: String? = null
    /**
     * Holds the last solid lock screen color. In gradient mode it holds the gradient's first
     * color, and it is the starting color handed to the lock screen picker.
     */
    private var lockScreenColor: Int = 0
    /**
     * Holds either "solid" or "gradient", matching the stored "lock_screen_background_type" value.
     */
    private var lockScreenBackgroundType: String? = "solid"
    private var appBarColor: Int = 0
    /**
     * Read in onCreate from the "lock_type" key in "AppPreferences", with a default of 1. It is
     * passed only to the lock screen picker, and the app bar picker gets -1 instead.
     */
    private var lockType: Int = 1

    // Dependencies
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var viewModel: ThemesViewModel
    /**
     * Resolved from the theme's colorBackground in onCreate. loadAppearancePreviews falls back to
     * it when no "app_bar_color" is saved.
     */
    private var defaultAppBarColor: Int = 0
    private var defaultLockScreenColor: Int = 0

    // Blocks screenshots unless they are allowed in settings
    override fun onCreate(savedInstanceState: Bundle?) {
        val app = EvneMexApp.requireInstance()
        val encryptionKey = app.getEncryptionKey(false)

        // Without an encryption key the activity only runs super.onCreate with a null state and
        // edge-to-edge. No layout is set and preferences stays uninitialized, which onResume
        // checks.
        if (encryptionKey == null) {
            super.onCreate(null)
            enableEdgeToEdge()
            return
        }

        // The screenshot switch lives in "AppPreferences", not in the default preferences used for
        // theme settings. FLAG_SECURE is set before super.onCreate and setContentView, so the
        // window is secured before any content is drawn.
        val securityPrefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val allowScreenshots = securityPrefs.getBoolean("allow_screenshots_pref", false)
        if (!allowScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_themes)

        // Edge-to-edge lets content draw under the system bars, so the content root is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            applyWindowInsets(v, insets)
        }

        // Setup Toolbar
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        // The toolbar may be null here. The up button set below is handled by onSupportNavigateUp.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The default preferences hold every theme key this screen uses: "app_bar_color",
        // "lock_screen_background_type", "lock_screen_color", "lock_screen_gradient_id" and
        // "theme_preference".
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        lockType = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("lock_type", 1)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val themesViewModelFactory = ThemesViewModel.Factory()
        // The view model is scoped to this activity, so it outlives configuration changes such as
        // the recreate() in onThemeModeChanged.
        viewModel = ViewModelProvider(this, themesViewModelFactory)[ThemesViewModel::class.java]

        // Init UI elements - Null assignments are fine here
        lockScreenColorPreview = findViewById(R.id.lock_screen_color_preview)
        appBarColorPreview = findViewById(R.id.app_bar_color_preview)
        themeRadioGroup = findViewById(R.id.theme_radio_group)
        val lockScreenCard: MaterialCardView? = findViewById(R.id.card_lock_screen_theme)
        val appBarCard: MaterialCardView? = findViewById(R.id.card_app_bar_theme)
        val lockScreenColorLabel: TextView? = findViewById(R.id.lock_screen_color_label)

        // If colorBackground cannot be resolved, resolveColorAttribute returns
        // R.color.photo_vault_red instead.
        defaultAppBarColor = resolveColorAttribute(this, android.R.attr.colorBackground)
        defaultLockScreenColor = ContextCompat.getColor(this, R.color.white)

        // Set click listeners, disable if view is null (i.e., disabled feature)
        lockScreenCard?.setOnClickListener { view ->
            onLockScreenThemeClicked(view)
        } ?: run {
            // Without the card there is no way to open the lock screen picker, so the preview is
            // hidden as well.
            Log.w("ThemesActivity", "card_lock_screen_theme is null. Disabling lock screen theming features.")
            lockScreenColorPreview?.visibility = View.GONE
        }

        // Initialize lock screen state variables
        lockScreenColor = defaultLockScreenColor
        // These are starting values only. loadAppearancePreviews replaces them from preferences
        // whenever the lock screen preview exists.
        lockScreenGradientId = null
        lockScreenBackgroundType = "solid"

        // Load initial preview colors
        loadAppearancePreviews()
        // This runs after setSupportActionBar, so applyAppBarTint can find the toolbar and action
        // bar.
        applyAppBarColor(this)
        // The saved mode is checked before the change listener is attached, so this initial check
        // does not call onThemeModeChanged and its recreate().
        updateThemeRadio()

        // Set listener for app bar theming
        appBarCard?.setOnClickListener { view ->
            onAppBarThemeClicked(view)
        }

        // Set listener for theme radio group
        themeRadioGroup!!.setOnCheckedChangeListener { group, checkedId ->
            onThemeModeChanged(group, checkedId)
        }
    }

    /**
     * When the stored mode matches the button that is already checked, RadioGroup.check does
     * nothing, so this refresh does not fire the listener.
     */
    override fun onResume() {
        super.onResume()
        // Nothing was set up without an open vault (see onCreate).
        if (!::preferences.isInitialized) return
        // Re-apply theme and previews in case settings changed or activity restored
        loadAppearancePreviews()
        applyAppBarColor(this)
        updateThemeRadio()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // --- Color Picker Callbacks ---
    override fun onColorSelected(color: Int, dialogId: String?) {
        if ("lock_screen" == dialogId) {
            // Log solid color application
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT, "lock_screen_solid_color")
                // Masking with 0xFFFFFF drops the alpha byte before formatting, so 0xFF336699 is
                // logged as "#336699".
                putString("color_hex", String.format("#%06X", 0xFFFFFF and color))
            }
            firebaseAnalytics.logEvent("theme_color_applied", params)

            // Update state
            lockScreenColor = color
            lockScreenBackgroundType = "solid"
            lockScreenGradientId = null

            // Save preferences
            putStringPreference("lock_screen_background_type", "solid")
            // The solid path writes the type and color and deletes the gradient id, while the
            // gradient path does the reverse. Preferences therefore hold only the key for the
            // active mode.
            putIntPreference("lock_screen_color", color) // Keep saving the last solid color
            removePreference("lock_screen_gradient_id")

            // Apply preview color if the preview exists
            lockScreenColorPreview?.let {
                applyColorToView(it, color)
            } ?: run {
                Log.w("ThemesActivity", "lockScreenColorPreview is null. Cannot update lock screen preview on color applied.")
            }
        } else if ("app_bar" == dialogId) {
            // Log app bar color application
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT, "app_bar_solid_color")
                putString("color_hex", String.format("#%06X", 0xFFFFFF and color))
            }
            firebaseAnalytics.logEvent("theme_color_applied", params)

            // Update state
            appBarColor = color

            // Save preference or remove if default
            val defaultAppBarColorResolved = resolveColorAttribute(this, android.R.attr.colorBackground)
            if (color == defaultAppBarColorResolved) {
                removePreference("app_bar_color")
            } else {
                putIntPreference("app_bar_color", color)
            }
            // The preview is updated first, then the live toolbar is tinted from the value just
            // saved to preferences.
            applyColorToView(appBarColorPreview!!, appBarColor)
            applyAppBarColor(this) // Apply to the current activity toolbar
        }
    }

    /**
     * Only the "lock_screen" dialog id is handled here, and any other id is ignored.
     */
    override fun onGradientSelected(gradientId: String?, dialogId: String?) {
        if ("lock_screen" == dialogId) {
            val gradient = GradientPresets.find(gradientId)
            if (gradient != null) {
                // Log gradient selection for lock screen
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.CONTENT, "lock_screen_gradient")
                    putString("gradient_id", gradientId)
                }
                firebaseAnalytics.logEvent("theme_color_applied", params)

                // Update state
                lockScreenGradientId = gradientId
                lockScreenBackgroundType = "gradient"
                // The first gradient color is stored so that reopening the picker starts from a
                // color that belongs to the gradient.
                lockScreenColor = gradient.colors[0] // Use first gradient color as the base solid color

                // Save preferences
                putStringPreference("lock_screen_background_type", "gradient")
                putStringPreference("lock_screen_gradient_id", gradientId)
                removePreference("lock_screen_color")

                // Apply preview gradient if the preview exists
                lockScreenColorPreview?.let { preview ->
                    applyGradientToView(preview, gradient.drawable)
                } ?: run {
                    Log.w("ThemesActivity", "lockScreenColorPreview is null. Cannot update lock screen preview on gradient applied.")
                }
            } else {
                // Fall back to the default solid color if gradient not found
                onColorSelected(defaultLockScreenColor, dialogId)
            }
        }
    }

    // --- UI Helper Methods ---

    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    /**
     * Copies the stored values into the state fields and paints both previews. Lock screen state
     * is refreshed only when the lock screen preview exists; otherwise it keeps the values set in
     * onCreate.
     */
    private fun loadAppearancePreviews() {
        // App Bar Preview
        appBarColor = preferences.getInt("app_bar_color", defaultAppBarColor)
        appBarColorPreview?.let { applyColorToView(it, appBarColor) } ?: run {
            Log.w("ThemesActivity", "appBarColorPreview is null. Cannot update app bar preview.")
        }

        // Lock Screen Preview - Variant specific
        // This section is only relevant if lockScreenColorPreview is not null
        lockScreenColorPreview?.let { preview ->
            lockScreenBackgroundType = preferences.getString("lock_screen_background_type", "solid")
            // A missing type reads as "solid", so only an explicit "gradient" value takes this
            // branch.
            if ("gradient" == lockScreenBackgroundType) {
                lockScreenGradientId = preferences.getString("lock_screen_gradient_id", null)
                val gradient = GradientPresets.find(lockScreenGradientId)
                if (gradient != null) {
                    applyGradientToView(preview, gradient.drawable)
                    lockScreenColor = gradient.colors[0] // Update base solid color state
                } else {
                    // Fallback if gradient ID is invalid
                    lockScreenBackgroundType = "solid"
                    lockScreenGradientId = null
                    lockScreenColor = defaultLockScreenColor // Use the default as solid fallback
                    applyColorToView(preview, lockScreenColor)
                }
            } else {
                // Solid color mode
                lockScreenGradientId = null
                // In solid mode, a missing "lock_screen_color" falls back to the default set in
                // onCreate.
                lockScreenColor = preferences.getInt(
                    "lock_screen_color", defaultLockScreenColor // Fallback to the default
                )
                applyColorToView(preview, lockScreenColor)
            }
        } ?: run {
            Log.w("ThemesActivity", "lockScreenColorPreview is null for photoguard flavor. Skipping lock screen color load.")
        }
    }

    private fun updateThemeRadio() {
        // A missing or unrecognized stored value selects the auto button.
        val mode = preferences.getString("theme_preference", "auto")!!
        val checkedId = when (mode) {
            "light" -> R.id.radio_light_mode
            "dark" -> R.id.radio_dark_mode
            else -> R.id.radio_auto_mode
        }
        themeRadioGroup!!.check(checkedId)
    }

    private fun onLockScreenThemeClicked(view: View) {
        // Observing LiveData delivers its current value once the activity is started, so the
        // picker opens when a premium value is available. openLockScreenColorPicker then removes
        // the observer.
        viewModel.isPremium.observe(this) { isPremium ->
            openLockScreenColorPicker(isPremium)
        }
    }

    private fun openLockScreenColorPicker(isPremium: Boolean?) {
        Log.d("ThemesActivity", "Opening lock screen color picker. isPremium: $isPremium")

        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT, "lock_screen")
            putBoolean("is_premium", isPremium ?: false)
        }
        firebaseAnalytics.logEvent("theme_color_picker_opened", bundle)

        // Gradient mode is reported to the picker only when a gradient id is also known; otherwise
        // the solid picker opens.
        val isCurrentlyGradient = "gradient" == lockScreenBackgroundType
        val currentGradientId = if (isCurrentlyGradient) lockScreenGradientId else null

        val dialog: ColorPickerDialog = if (isCurrentlyGradient && currentGradientId != null) {
            // Open gradient picker with current gradient selected
            val dialog = ColorPickerDialog.newInstance(lockScreenColor, "lock_screen", lockType, true, isPremium?:false)
            dialog.arguments?.putString("CURRENT_GRADIENT_ID", currentGradientId)
            dialog.arguments?.putBoolean("IS_GRADIENT_SELECTED", true)
            dialog
        } else {
            // Open solid color picker
            ColorPickerDialog.newInstance(lockScreenColor, "lock_screen", lockType, true, isPremium ?: false)
        }

        // Each picker uses its own fragment tag, one for the lock screen and one for the app bar.
        dialog.show(supportFragmentManager, "ColorPickerDialogLockScreen")

        // Remove the observer after triggering the dialog to prevent reopening
        viewModel.isPremium.removeObservers(this)
    }

    private fun onAppBarThemeClicked(view: View) {
        viewModel.isPremium.observe(this) { isPremium ->
            openAppBarColorPicker(isPremium)
        }
    }

    private fun openAppBarColorPicker(isPremium: Boolean?) {
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT, "app_bar")
            putBoolean("is_premium", isPremium ?: false)
        }
        firebaseAnalytics.logEvent("theme_color_picker_opened", bundle)

        // Background themed app bar only supports solid color picking
        ColorPickerDialog.newInstance(appBarColor, "app_bar", -1, false, isPremium?:false)
            .show(supportFragmentManager, "ColorPickerDialogAppBar")

        // Remove the observer after triggering the dialog to prevent reopening
        viewModel.isPremium.removeObservers(this)
    }

    /**
     * The mode is saved before the night mode is applied and the activity is recreated, so the new
     * instance reads the new value in updateThemeRadio.
     */
    private fun onThemeModeChanged(group: RadioGroup, checkedId: Int) {
        val mode = when (checkedId) {
            R.id.radio_light_mode -> "light"
            R.id.radio_dark_mode -> "dark"
            else -> "auto"
        }

        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT, mode)
        }
        firebaseAnalytics.logEvent("theme_mode_changed", params)

        saveThemeMode(mode)
        applyThemeMode(mode)
        recreate()
    }

    // --- Preference Helper Methods ---

    private fun removePreference(key: String) {
        // Each helper opens its own editor, and the core-ktx edit applies it asynchronously. One
        // selection can therefore issue several separate writes.
        preferences.edit { remove(key) }
    }

    private fun putIntPreference(key: String, value: Int) {
        preferences.edit { putInt(key, value) }
    }

    /**
     * Under the SharedPreferences contract, a null value removes the key.
     */
    private fun putStringPreference(key: String, value: String?) {
        preferences.edit { putString(key, value) }
    }

    private fun saveThemeMode(mode: String) {
        putStringPreference("theme_preference", mode)
    }

    // --- View Application Methods ---

    private fun applyColorToView(view: View, color: Int) {
        // The cast requires the view's background to be null or a GradientDrawable; any other
        // drawable type throws here.
        val background = view.background as GradientDrawable?
        if (background != null && view.id == R.id.lock_screen_color_preview) {
            // Apply solid color with rounded corners if it's the lock screen preview
            val solidDrawable = GradientDrawable()
            solidDrawable.shape = GradientDrawable.RECTANGLE
            if (view.background is GradientDrawable) {
                val radius = resources.getDimensionPixelSize(R.dimen.preview_rounded_corner_radius)
                solidDrawable.cornerRadius = radius.toFloat()
            }
            solidDrawable.setColor(color)
            view.background = solidDrawable
        } else if (background != null && view.id == R.id.app_bar_color_preview) {
            // Apply solid color to existing GradientDrawable background (App Bar)
            val gradientDrawable = background.mutate() as GradientDrawable
            gradientDrawable.setColor(color)
        } else {
            // Fallback: Apply solid color as view background
            view.setBackgroundColor(color)
        }
    }

    private fun applyGradientToView(view: View, gradient: GradientDrawable) {
        // The preset drawable is assigned as given, without mutate() or a copy.
        view.background = gradient
    }

    // --- Companion Object Helpers for App Bar Theming ---

    companion object {

        /**
         * Can be called by any activity. It reads the saved app bar color, falls back to the
         * theme's colorBackground, and looks for a MaterialToolbar under R.id.toolbar first and
         * R.id.appToolbar second.
         */
        fun applyAppBarColor(activity: Activity) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val defaultColor = resolveColorAttribute(
                activity, android.R.attr.colorBackground
            )
            val color = prefs.getInt("app_bar_color", defaultColor)

            // Find a suitable Toolbar instance in the activity
            var toolbar: MaterialToolbar? = null
            if (activity.findViewById<View>(R.id.toolbar) is MaterialToolbar) {
                toolbar = activity.findViewById(R.id.toolbar)
            } else if (activity.findViewById<View>(R.id.appToolbar) is MaterialToolbar) {
                toolbar = activity.findViewById(R.id.appToolbar)
            }

            applyAppBarTint(activity, toolbar, color)
        }

        /**
         * Used when the caller already holds the toolbar. A null toolbar makes applyAppBarTint
         * search the same two ids itself.
         */
        fun applyAppBarColorToToolbar(activity: Activity, toolbar: MaterialToolbar?) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val defaultColor = resolveColorAttribute(
                activity, android.R.attr.colorBackground
            )
            val color = prefs.getInt("app_bar_color", defaultColor)
            applyAppBarTint(activity, toolbar, color)
        }

        /**
         * The target is chosen in order: the given toolbar, then a MaterialToolbar found by id,
         * then the support action bar, and for a plain Activity its framework action bar. When the
         * action bar's custom view is a MaterialToolbar, no id search is done and the action bar
         * branch is used.
         */
        private fun applyAppBarTint(
            activity: Activity,
            customToolbar0: MaterialToolbar?,
            color: Int
        ) {
            // Kotlin parameters cannot be reassigned, so a local copy is kept for the id search.
            var customToolbar = customToolbar0 // <-- Reassignable local variable
            if (activity is AppCompatActivity) {
                val supportActionBar: ActionBar? = activity.supportActionBar

                // Search by ID unless a toolbar was given or the action bar has a MaterialToolbar custom view
                if (customToolbar == null && (supportActionBar == null || supportActionBar.customView !is MaterialToolbar)) {
                    if (activity.findViewById<View?>(R.id.toolbar) is MaterialToolbar) {
                        customToolbar = activity.findViewById(R.id.toolbar)
                    } else if (activity.findViewById<View?>(R.id.appToolbar) is MaterialToolbar) {
                        customToolbar = activity.findViewById(R.id.appToolbar)
                    }
                }

                // Apply theme to custom Toolbar if found
                if (customToolbar != null) {
                    customToolbar.setBackgroundColor(color)
                    // One contrast color is used for the title, navigation icon, overflow icon and
                    // menu icons.
                    val contrast = ColorPickerDialog.contrastColor(color)
                    customToolbar.setTitleTextColor(contrast)
                    val navigationIcon = customToolbar.navigationIcon
                    if (navigationIcon != null) {
                        // The icon is mutated before the filter so the tint does not reach other
                        // users of the same drawable. SRC_ATOP paints the contrast color only over
                        // the icon's opaque pixels.
                        val tintedIcon = navigationIcon.mutate().also {
                            it.setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                        }
                        customToolbar.navigationIcon = tintedIcon
                    } else {
                        // Try to re-fetch navigation icon if it wasn't already set
                        try {
                            // With no navigation icon set, one is loaded and tinted. The theme's
                            // homeAsUpIndicator is tried first, then abc_ic_ab_back_material, so a
                            // toolbar without a back arrow gains one.
                            val typedValue = TypedValue()
                            var drawable: Drawable? = null
                            if (activity.theme.resolveAttribute(
                                    R.attr.homeAsUpIndicator, typedValue, true
                                )
                            ) {
                                drawable = AppCompatResources.getDrawable(activity, typedValue.resourceId)
                                if (drawable != null) {
                                    drawable = drawable.mutate()
                                    drawable.setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                                    customToolbar.navigationIcon = drawable
                                }
                            }

                            // drawable is still null here if the attribute did not resolve or the
                            // resource load returned null.
                            if (drawable == null) {
                                // Fallback to standard back arrow if theme attribute not found
                                drawable =
                                    AppCompatResources.getDrawable(activity, R.drawable.abc_ic_ab_back_material)

                                if (drawable != null) {
                                    drawable = drawable.mutate()
                                    drawable.setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                                    customToolbar.navigationIcon = drawable
                                }
                            }

                            if (drawable == null) {
                                Log.e(
                                    "ThemesActivity",
                                    "Navigation icon (homeAsUpIndicator) could not be loaded for Toolbar in ${activity.javaClass.simpleName}"
                                )
                            }
                        } catch (e: Exception) {
                            Log.e(
                                "ThemesActivity",
                                "Error loading navigation icon for Toolbar: ${e.message}"
                            )
                        }
                    }
                    val overflowIcon = customToolbar.overflowIcon
                    if (overflowIcon != null) {
                        val tintedOverflow = overflowIcon.mutate().also {
                            it.setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                        }
                        customToolbar.overflowIcon = tintedOverflow
                    }

                    // Tint all menu icons
                    customToolbar.menu?.apply {
                        for (i in 0 until size()) {
                            val item = getItem(i)
                            val icon = item.icon
                            if (icon != null) {
                                item.icon = icon.mutate().apply {
                                    setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                                }
                            } else if (item.actionView != null) {
                                tintViewIcons(item.actionView!!, contrast)
                            }
                        }
                    }
                    customToolbar.title = customToolbar.title // Reset title to apply text color
                    customToolbar.invalidate()

                } else if (supportActionBar != null) {
                    // Fallback to default ActionBar if no custom Toolbar was found
                    supportActionBar.setBackgroundDrawable(ColorDrawable(color))
                    val contrast = ColorPickerDialog.contrastColor(color)
                    try {
                        val typedValue = TypedValue()
                        var navigationIcon: Drawable? = null
                        // The attribute is resolved against the action bar's themed context, but
                        // the drawable is loaded through the activity.
                        val themedContext = supportActionBar.themedContext

                        if (themedContext != null &&
                            themedContext.theme.resolveAttribute(R.attr.homeAsUpIndicator, typedValue, true)
                        ) {
                            navigationIcon = AppCompatResources.getDrawable(activity, typedValue.resourceId)
                        }

                        if (navigationIcon == null) {
                            // Fallback to standard back arrow if theme attribute not found
                            navigationIcon = AppCompatResources.getDrawable(activity, R.drawable.abc_ic_ab_back_material)
                        }

                        if (navigationIcon != null) {
                            navigationIcon = navigationIcon.mutate()
                            navigationIcon.setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP)
                            supportActionBar.setHomeAsUpIndicator(navigationIcon)
                        } else {
                            Log.e(
                                "ThemesActivity",
                                "Navigation icon (homeAsUpIndicator) could not be loaded for ActionBar in ${activity.javaClass.simpleName}"
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(
                            "ThemesActivity",
                            "Error loading navigation icon for ActionBar: ${e.message}"
                        )
                    }
                }
            } else {
                // Standard ActionBar in regular Activity
                val actionBar = activity.actionBar
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(ColorDrawable(color))
                }
            }
        }

        /**
         * Sets the night mode through AppCompatDelegate's default. Any value other than "light" or
         * "dark" follows the system.
         */
        fun applyThemeMode(themeValue: String) {
            when (themeValue) {
                "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                "auto" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }

        private fun resolveColorAttribute(context: Context, attr: Int): Int {
            val typedValue = TypedValue()
            val theme = context.theme
            // With resolveRefs true, a color attribute resolves to its final value in
            // typedValue.data. An attribute missing from the theme gives photo_vault_red.
            return if (theme.resolveAttribute(attr, typedValue, true)) {
                typedValue.data
            } else {
                ContextCompat.getColor(context, R.color.photo_vault_red)
            }
        }

        /**
         * Walks the view tree depth-first and tints each ImageView's drawable. View types other
         * than ImageView and ViewGroup are left unchanged.
         */
        private fun tintViewIcons(view: View, color: Int) {
            when (view) {
                is ImageView -> {
                    val drawable = view.drawable
                    if (drawable != null) {
                        val tintedDrawable = drawable.mutate().apply {
                            setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                        }
                        view.setImageDrawable(tintedDrawable)
                    }
                }

                is ViewGroup -> {
                    for (i in 0 until view.childCount) {
                        tintViewIcons(view.getChildAt(i), color)
                    }
                }
            }
        }
    }
}
