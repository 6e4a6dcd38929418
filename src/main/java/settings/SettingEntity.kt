/*
 * Classifies a settings row by its icon resource, which serves as the row's identity. getType
 * picks the kind of row, and requiresAuthentication says whether the row needs authentication.
 */
package settings

import com.fenbefen.wallet.android.R

data class SettingEntity(
    val iconRes: Int = -1,
    val title: String = ""
) {
    /**
     * Regular and pro icon variants map to the same type. The default -1, or any unlisted icon,
     * yields NORMAL.
     */
    fun getType(): SettingItemType {
        return when (iconRes) {
            R.drawable.ic_dark_mode, R.drawable.ic_dark_mode_pro, R.drawable.ic_twofa, R.drawable.ic_twofa_pro, R.drawable.ic_fingerprint, R.drawable.ic_fingerprint_pro -> SettingItemType.SWITCH

            R.drawable.ic_language, R.drawable.ic_language_pro -> SettingItemType.DROPDOWN
            R.drawable.ic_profile_management, R.drawable.ic_profile_management_pro -> SettingItemType.PROFILE

            R.drawable.ic_security, R.drawable.ic_security_pro -> SettingItemType.SECURITY

            R.drawable.ic_login -> SettingItemType.LOGIN

            else -> SettingItemType.NORMAL
        }
    }

    /**
     * The PIN icons require authentication yet fall through to NORMAL in getType.
     */
    fun requiresAuthentication(): Boolean {
        return when (iconRes) {
            R.drawable.ic_pin, R.drawable.ic_pin_pro, R.drawable.ic_twofa, R.drawable.ic_twofa_pro, R.drawable.ic_fingerprint, R.drawable.ic_fingerprint_pro -> true
            else -> false
        }
    }
}
