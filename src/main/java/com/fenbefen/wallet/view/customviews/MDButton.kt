/*
 * Builds a button whose background is a stack of rounded rectangles: a darker strip under the face
 * that reads as a shadow, the face itself, and an optional border stroke. Settings come from XML
 * in readAttributes and are partly overridden by whether the theme resolves as dark. Every setter
 * stores its value and calls updateAppearance, which rebuilds the LayerDrawable through
 * buildLayerDrawable and resets the padding. The first build happens in onFinishInflate, after all
 * attributes have been read.
 */
package com.fenbefen.wallet.view.customviews

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button
import android.content.Context
import app.extensions.selectIf
import app.setup.StyleableAttrs
import com.fenbefen.wallet.android.R

class MDButton : Button {
    private var buttonColor = 0
    private var cornerRadius = 0
    /**
     * Derived from buttonColor on every update, unless customShadowColor has been set by XML or by
     * setShadowColor.
     */
    private var shadowColor = 0
    private var customShadowColor = false
    private var borderColor = 0
    private var shadowHeight = 0
    /**
     * Padding as declared in XML, kept apart from the view's live padding so updateAppearance can
     * add the shadow height on each call without it piling up.
     */
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0
    private var borderWidth = 0
    private var shadowEnabled = false

    /**
     * One GradientDrawable is shared by every LayerDrawable this view builds. It carries only the
     * border stroke, which is updated only while borderColor is nonzero.
     */
    private val shape = GradientDrawable()

    private var background: Drawable? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initDefaults()
        readAttributes(context, attributeSet)
    }

    private fun buildLayerDrawable(radius: Int, topColor: Int, bottomColor: Int): LayerDrawable {
        // RoundRectShape takes eight radii, an x and y pair per corner, so using the same radius
        // everywhere gives evenly rounded corners.
        val topRect = floatArrayOf(
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat()
        )

        val bottomRect = floatArrayOf(
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat()
        )

        val rectTopShape = ShapeDrawable(RoundRectShape(topRect, null, null))
        rectTopShape.paint.color = topColor

        val rectBottomShape = ShapeDrawable(RoundRectShape(bottomRect, null, null))
        rectBottomShape.paint.color = bottomColor

        if (borderColor != 0) {
            shape.setStroke(borderWidth, borderColor)
            shape.cornerRadius = radius.toFloat()
        }

        // Layer 0 is the bottom colour, layer 1 is the top colour drawn over it, and layer 2 is
        // the border over both. The insets below refer to these indexes.
        val background: Array<Drawable> = listOf(rectBottomShape, rectTopShape, shape).toTypedArray()

        val drawable = LayerDrawable(background)
        if (shadowEnabled && topColor != Color.TRANSPARENT) {
            drawable.setLayerInset(0, 0, 0, 0, 0) // bottom layer has no padding
        } else {
            drawable.setLayerInset(0, 0, shadowHeight, 0, 0) // bottom layer is pushed down by the shadow height
        }
        // Raising the top layer's bottom edge by shadowHeight leaves a strip of the bottom colour
        // showing underneath, for example 4 px high when shadowHeight is 4.
        drawable.setLayerInset(1, 0, 0, 0, shadowHeight) // top layer pads the bottom
        return drawable
    }

    private fun initDefaults() {
        val resources: Resources? = resources

        if (resources == null) return

        this.buttonColor = resources.getColor(R.color.transparent)
        this.shadowColor = resources.getColor(R.color.transparent)
        this.shadowHeight = resources.getDimensionPixelSize(R.dimen._2sdp)
        this.cornerRadius = resources.getDimensionPixelSize(R.dimen._4sdp)

        // Removing the state list animator turns off the platform's pressed-state elevation
        // changes, so only the drawn shadow layer gives depth.
        stateListAnimator = null
    }

    private fun isDarkTheme(): Boolean {
        val typedValue = TypedValue()
        // An unresolved or non-string attribute leaves typedValue.string null, which counts as the
        // light theme.
        context.theme.resolveAttribute(R.attr.themeName, typedValue, true)
        return "dark" == typedValue.string
    }

    @SuppressLint("ResourceType", "Recycle", "CustomViewStyleable")
    private fun readAttributes(context: Context, attributeSet: AttributeSet) {
        var typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.MDButton)

        if (typedArray == null) {
            return
        }

        for (index in 0 until typedArray.indexCount) {
            for (i in 0 until typedArray.indexCount) {
                val atr = typedArray.getIndex(i)
                when (atr) {
                    StyleableAttrs.MDButton_mdb_shadowEnabled -> {
                        this.shadowEnabled = typedArray.getBoolean(atr, true)
                    }
                    // The light color is set only in the light theme, the dark color only in the
                    // dark theme.
                    StyleableAttrs.MDButton_mdb_buttonColorLight -> {
                        if (!isDarkTheme()) {
                            this.buttonColor = typedArray.getColor(atr, resources.getColor(R.color.transparent))
                        }
                    }
                    StyleableAttrs.MDButton_mdb_buttonColorDark -> {
                        if (isDarkTheme()) {
                            this.buttonColor = typedArray.getColor(atr, resources.getColor(R.color.transparent))
                        }
                    }
                    StyleableAttrs.MDButton_mdb_shadowColor -> {
                        this.shadowColor = typedArray.getColor(atr, resources.getColor(R.color.transparent))
                        this.customShadowColor = true
                    }
                    StyleableAttrs.MDButton_mdb_shadowHeight -> {
                        this.shadowHeight = typedArray.getDimensionPixelSize(atr, R.dimen._4sdp)
                    }
                    StyleableAttrs.MDButton_mdb_cornerRadius -> {
                        this.cornerRadius = typedArray.getDimensionPixelSize(atr, R.dimen._8sdp)
                    }
                    StyleableAttrs.MDButton_mdb_borderColor -> {
                        this.borderColor = typedArray.getColor(atr, resources.getColor(R.color.transparent))
                    }
                    StyleableAttrs.MDButton_mdb_borderWidth -> {
                        this.borderWidth = typedArray.getDimensionPixelSize(atr, R.dimen._4sdp)
                    }
                }
            }
        }
        typedArray.recycle()
        // The padding attributes are read directly from the XML because setPadding in
        // updateAppearance replaces whatever padding the view was given.
        typedArray = context.obtainStyledAttributes(attributeSet, intArrayOf(android.R.attr.paddingLeft, android.R.attr.paddingRight))

        if (typedArray == null) {
            return
        }

        this.paddingLeft = typedArray.getDimensionPixelSize(0, 0)
        this.paddingRight = typedArray.getDimensionPixelSize(1, 0)
        typedArray.recycle()
        typedArray = context.obtainStyledAttributes(attributeSet, intArrayOf(android.R.attr.paddingTop, android.R.attr.paddingBottom))

        if (typedArray == null) {
            return
        }

        this.paddingTop = typedArray.getDimensionPixelSize(0, 0)
        this.paddingBottom = typedArray.getDimensionPixelSize(1, 0)
        typedArray.recycle()
        // Whatever mdb_shadowEnabled said, the shadow is on only in the dark theme, and the border
        // is dropped there.
        shadowEnabled = isDarkTheme()

        if (isDarkTheme()) {
            borderColor = 0
        }
    }

    private fun setBackgroundCompat(drawable: Drawable?) {

        if (drawable == null) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setBackground(drawable)
        } else {
            setBackgroundDrawable(drawable)
        }
    }

    fun updateAppearance() {
        if (shape == null) {
            return
        }

        var shadow = this.shadowHeight


        // The shadow keeps the button's alpha and hue but has 80% of its brightness. For example,
        // white (value 1.0) becomes value 0.8, an opaque grey of 0xFFCCCCCC.
        val alpha = Color.alpha(buttonColor)
        val hsv = FloatArray(3)
        Color.colorToHSV(buttonColor, hsv)
        hsv[2] *= 0.8f // value component

        if (!customShadowColor) {
            shadowColor = Color.HSVToColor(alpha, hsv)
        }

        if (isEnabled) {
            if (shadowEnabled) {
                buildLayerDrawable(cornerRadius, Color.TRANSPARENT, buttonColor)
                background = buildLayerDrawable(cornerRadius, buttonColor, shadowColor)
            } else {
                // Without a shadow the height field is set to 0, so neither layer is inset. The
                // field stays 0 after this call, while the local shadow still holds the earlier
                // height for the padding.
                this.shadowHeight = 0
                buildLayerDrawable(cornerRadius, shadowColor, Color.TRANSPARENT)
                background = buildLayerDrawable(cornerRadius, buttonColor, Color.TRANSPARENT)
            }

        } else {
            // Transparent or white buttons are drawn from the fixed colour -0x222223 instead. The
            // result keeps a quarter of its saturation and gets full alpha.
            var disabledColor = if (buttonColor == Color.TRANSPARENT || buttonColor == -1) -0x222223 else buttonColor
            Color.colorToHSV(disabledColor, hsv)
            hsv[1] *= 0.25f // saturation component
            disabledColor = Color.HSVToColor(0xff, hsv)

            val originalBorderColor = this.borderColor
            var disabledBorderColor = originalBorderColor
            Color.colorToHSV(disabledBorderColor, hsv)
            hsv[1] *= 0.25f // saturation component
            disabledBorderColor = Color.HSVToColor(Color.alpha(disabledBorderColor), hsv)

            // The disabled look has no shadow strip and a faded border, so both fields are changed
            // only for this build and restored right after. shadow becomes 0 so the padding below
            // adds nothing.
            this.shadowHeight = 0
            this.borderColor = disabledBorderColor

            buildLayerDrawable(cornerRadius, disabledColor, Color.TRANSPARENT)
            this.background = buildLayerDrawable(cornerRadius, disabledColor, Color.TRANSPARENT)

            // restore the values changed only for drawing the disabled state
            this.shadowHeight = shadow
            this.borderColor = originalBorderColor
            shadow = 0
        }

        setBackgroundCompat(this.background)

        // Top and bottom padding each grow by shadow, which is the height read at the start of
        // this call, or 0 when the button is disabled.
        setPadding(paddingLeft, paddingTop + shadow, paddingRight, paddingBottom + shadow)
    }

    fun getButtonColor(): Int {
        return this.buttonColor
    }

    fun getCornerRadius(): Int {
        return this.cornerRadius
    }

    /**
     * Overrides TextView's text-shadow colour getter, so it returns the button's shadow colour
     * instead.
     */
    override fun getShadowColor(): Int {
        return this.shadowColor
    }

    fun getShadowHeight(): Int {
        return this.shadowHeight
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        updateAppearance()
    }

    fun setBorderColor(borderColor: Int) {
        // Borders are off in the dark theme, as in readAttributes, so calls made there are
        // ignored.
        if (isDarkTheme()) return
        this.borderColor = borderColor

        updateAppearance()
    }

    fun setButtonColor(buttonColor: Int) {
        this.buttonColor = buttonColor

        updateAppearance()
    }

    fun setCornerRadius(cornerRadius: Int) {
        this.cornerRadius = cornerRadius

        updateAppearance()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Rebuilding here switches between the normal look and the desaturated disabled look.
        updateAppearance()
    }

    @Suppress("unused")
    fun setShadowColor(shadowColor: Int) {
        this.shadowColor = shadowColor
        this.customShadowColor = true

        updateAppearance()
    }

    fun setShadowEnabled(shadowEnabled: Boolean) {
        this.shadowEnabled = shadowEnabled
        // Toggling the shadow also resets its height to 0. setShadowHeight triggers one rebuild
        // and the next line triggers another.
        this.setShadowHeight(0)

        updateAppearance()
    }

    fun setShadowHeight(shadowHeight: Int) {
        this.shadowHeight = shadowHeight

        updateAppearance()
    }

    override fun setTextColor(color: Int) {
        // In the dark theme the text is always white, whatever colour is passed.
        super.setTextColor(selectIf(isDarkTheme(), Color.WHITE, color))
    }
}
