/*
 * Builds the security settings screen as a dialog fragment: a collapsible list of options whose
 * rows depend on whether a PIN is stored and a user is signed in. A row click is routed by its
 * icon resource to the PIN update screen, a biometric prompt or the two-factor activity, and the
 * adapter is redrawn afterwards. The adapter is created in onContextReady before loadOptions fills
 * it. The biometric prompt is created on first use and cached in a field for later clicks. Pro
 * users get separate layouts, icons and header styling.
 */
package com.fenbefen.wallet.screen.home.setting.security

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemClickListener
import app.approve.AlertDialogFragment
import app.approve.BiometricHelper as BiometricAuthenticator
import app.approve.DialogType
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.toggleExpand
import app.keypad.PinKeypadListener
import app.settings.AppPreferences
import app.settings.BiometricHelper
import app.settings.PinStorage
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.screen.pin.InputPinActivity
import settings.SettingAdapter
import settings.SettingEntity
import wallet.model.UserInfo

class SecurityManagementFragment : BaseRxDialogFragment() {

    /**
     * Created in onContextReady and null before then, so a loadOptions call made earlier sets no
     * items.
     */
    private var adapter: SettingAdapter? = null
    /**
     * Created lazily by enableBiometric on first use and reused afterwards, so its completion
     * callbacks are attached only once.
     */
    private var biometricPrompt : BiometricAuthenticator? = null

    override fun getLayoutId(): Int {
        // Both layouts must contain every ViewIds view looked up in this class.
        return if (AppFlags.isProUser()) R.layout.fragment_security_management_pro else R.layout.fragment_security_management
    }

    override fun onContextReady(context: Context) {
        adapter = SettingAdapter(object : ItemClickListener<SettingEntity> {
            override fun onItemClick(item: SettingEntity, position: Int) {
                handleOption(item)
                // Redraws every row after the clicked option has been handled.
                adapter?.notifyDataSetChanged()
            }
        })
        requireView().findViewById<RelativeLayout>(ViewIds.rlBiometric).setOnClickListener {
            if(AppFlags.isProUser()){
                // Visibility is read before toggleExpand runs. A visible list gets the plain
                // secondary-colour header, and a hidden one gets the gradient background with the
                // icon and arrow tinted to the background colour.
                if (requireView().findViewById<RecyclerView>(ViewIds.rcvSecurity).visibility == View.VISIBLE) {
                    requireView().findViewById<TextView>(ViewIds.tvBiometric).setTextColor(
                        context.getThemeColor(R.attr.secondary_text_color)
                    )
                    requireView().findViewById<ImageView>(ViewIds.ivIcon).setColorFilter(
                        context.getThemeColor(R.attr.secondary_text_color), PorterDuff.Mode.SRC_IN
                    )
                    requireView().findViewById<ImageView>(ViewIds.ivArrow).clearColorFilter()
                    requireView().findViewById<RelativeLayout>(ViewIds.rlBiometric).background = null
                } else {
                    requireView().findViewById<TextView>(ViewIds.tvBiometric).setTextColor(
                        context.getThemeColor(R.attr.color_background)
                    )
                    requireView().findViewById<ImageView>(ViewIds.ivArrow).setColorFilter(
                        context.getThemeColor(R.attr.color_background), PorterDuff.Mode.SRC_IN
                    )
                    requireView().findViewById<RelativeLayout>(ViewIds.rlBiometric).setBackgroundResource(R.drawable.btn_primary_gradient_no_border)
                    requireView().findViewById<ImageView>(ViewIds.ivIcon).setColorFilter(
                        context.getThemeColor(R.attr.color_background), PorterDuff.Mode.SRC_IN
                    )
                }

            }


            // Runs for every user; only the header restyling above is limited to pro users.
            requireView().findViewById<RecyclerView>(ViewIds.rcvSecurity).toggleExpand()
         }
        requireView().findViewById<RecyclerView>(ViewIds.rcvSecurity).adapter = adapter
        loadOptions()
    }

    fun loadOptions() {
        val options = mutableListOf<SettingEntity>()

        // Options are added in a fixed order: change PIN, biometric, then two-factor. With no PIN
        // stored and no signed-in user, the list is empty.
        if (PinStorage.isPinSet()) {
            options.add(SettingEntity(R.drawable.ic_pin.toProIcon(), resources.getString(R.string.txt_change_pin)))
        }


        // Biometric unlock is only offered once a PIN exists.
        if (PinStorage.isPinSet()) {
            options.add(SettingEntity(R.drawable.ic_fingerprint.toProIcon(), resources.getString(R.string.txt_enable_touch)))
        }

        // Two-factor login is an account setting, offered to a signed-in user.
        if (UserInfo.current != null) {
            options.add(SettingEntity(R.drawable.ic_twofa.toProIcon(), resources.getString(R.string.txt_twofa)))
        }

        adapter?.setItems(options)
    }

    private fun handleOption(item: SettingEntity) {
        // Matches on the icon resource rather than the title. Each case lists both the plain and
        // the pro icon, because toProIcon may have put either one into the row.
        when (item.iconRes) {
            R.drawable.ic_pin,R.drawable.ic_pin_pro -> {
                InputPinActivity.startInUpdateMode(requireContext(),true)
            }
            R.drawable.ic_fingerprint_pro , R.drawable.ic_fingerprint -> {
                enableBiometric()}
            R.drawable.ic_twofa, R.drawable.ic_twofa_pro -> {
                startActivity(Intent(requireContext(), SecurityTwoFaActivity::class.java))
            }
        }
    }

    private fun enableBiometric() {
        // When biometrics are unavailable, a warning dialog is shown and no prompt is created.
        if (!BiometricHelper.isBiometricAvailable(requireContext())) {

            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setMessage(getString(R.string.biometric_not_configured))
                .build()
            return
        }
        (biometricPrompt ?: BiometricAuthenticator(requireActivity()).apply {
            setAuthCompletion(object : PinKeypadListener {
                override fun onFailure() {
                    // A failure changes no stored state; it only posts a row refresh to the UI
                    // thread.
                    requireActivity().runOnUiThread { adapter!!.notifyDataSetChanged() }
                }

                override fun onComplete() {
                    // Each successful authentication flips the stored flag, so the same row both
                    // enables and disables biometric unlock.
                    AppPreferences.putBoolean2("biometric_state", !AppPreferences.getBoolean2("biometric_state"))
                    requireActivity().runOnUiThread { adapter!!.notifyDataSetChanged() }
                }
            })
            biometricPrompt = this
        }).authenticate()
    }

    // Swaps an icon for its pro variant when the pro layout is active
    fun Int.toProIcon(): Int =
        if (AppFlags.isProUser()) {
            // For example, in pro mode R.drawable.ic_pin becomes R.drawable.ic_pin_pro. Any other
            // resource, and any resource outside pro mode, comes back unchanged.
            when (this) {
                R.drawable.ic_pin -> R.drawable.ic_pin_pro
                R.drawable.ic_fingerprint -> R.drawable.ic_fingerprint_pro
                R.drawable.ic_twofa -> R.drawable.ic_twofa_pro
                else -> this
            }
        } else this

}
