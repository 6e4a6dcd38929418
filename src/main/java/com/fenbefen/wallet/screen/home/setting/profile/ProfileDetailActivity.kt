/*
 * Creates a new profile, or edits the one passed in the intent, and lets it share portfolios,
 * wallets or token visibility with another profile. initViews builds a list of profiles headed by
 * a placeholder and gives three spinners the profiles that don't themselves share that data. It
 * then fills in the name and the current sharing choices. The name validator writes
 * tilProfileName.error, which onSaveClicked reads with the spinner positions before saveProfile
 * stores the profile. On save, a chosen profile id that isn't above zero is stored as null.
 */
package com.fenbefen.wallet.screen.home.setting.profile

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewTreeObserver
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.AlertActivity
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.WalletInfo
import app.config.AppFlags
import app.resources.ContextDrawableLoader
import app.extensions.addFocusAwareChangeListener
import kotlinx.android.synthetic.main.activity_profile_detail.*
import livedata.AppEventHub
import profile.ProfileManager
import wallet.model.Portfolio
import profiles.ProfileSelectAdapter
import app.settings.ToastHelper

class ProfileDetailActivity : AlertActivity() {

    companion object {

        /**
         * A null profile opens the screen in create mode, because the profile extra is then left
         * out.
         */
        fun start(context: Context, profile: Profile?, position: Int?) {
            val intent = Intent(context, ProfileDetailActivity::class.java)
            if (profile != null) {
                intent.putExtra(Profile::class.java.name, profile)
            }
            intent.putExtra("POSITION", position)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null in create mode, and every later branch tests it to choose between create and
     * edit.
     */
    private var profileToEdit: Profile? = null
    /**
     * Index 0 is the placeholder. The profile being edited is left out, so it can't be chosen as
     * its own source.
     */
    private lateinit var profiles: List<Profile>
    private lateinit var portfolioProfileAdapter: ProfileSelectAdapter
    private lateinit var walletProfileAdapter: ProfileSelectAdapter
    private lateinit var tokenVisibilityProfileAdapter: ProfileSelectAdapter

    /**
     * The synthetic view references below are looked up in whichever of the two layouts is
     * inflated here.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.activity_profile_detail_pro
        } else {
            R.layout.activity_profile_detail
        }
    }

    override fun initViews() {
        profileToEdit = intent.getParcelableExtra(Profile::class.java.name)

        // Tints whatever compound drawables the name field has at this point.
        applyPositionColors()

        // Blank is checked before duplicate, and each branch replaces only the end drawable and
        // keeps the start one. tilProfileName.error is the flag onSaveClicked reads later to block
        // saving.
        edtProfileName.addFocusAwareChangeListener(true) {
            if (it.text.isBlank()) {
                tilProfileName.error = getString(R.string.must_not_empty)
                it.setCompoundDrawablesWithIntrinsicBounds(
                    it.compoundDrawables[0], null, ContextDrawableLoader.getDrawable(this, R.drawable.ic_error), null
                )
            } else if (isNameTaken()) {
                tilProfileName.error = getString(R.string.error_same_profile_name)
                it.setCompoundDrawablesWithIntrinsicBounds(
                    it.compoundDrawables[0], null, ContextDrawableLoader.getDrawable(this, R.drawable.ic_error), null
                )
            } else {
                tilProfileName.error = null
                it.setCompoundDrawablesWithIntrinsicBounds(
                    it.compoundDrawables[0], null, ContextDrawableLoader.getDrawable(this, R.drawable.ic_done), null
                )
            }
        }

        // Occupies spinner position 0, which the save logic treats as no profile chosen.
        val noProfile = Profile().apply {
            name = getString(R.string.select_profile)
        }

        // For example, editing profile 3 out of profiles 1, 2 and 3 gives the list [placeholder,
        // 1, 2].
        profiles = mutableListOf<Profile>(noProfile).apply {
            addAll(if (profileToEdit != null) {
                Profile.getAll().filter {
                    it.id != profileToEdit!!.id
                }
            } else {
                Profile.getAll()
            })
        }

        // A profile can be a portfolio source only if it doesn't itself take portfolios from
        // another profile.
        sspPortfolios.adapter = ProfileSelectAdapter(this, profiles.filter {
            it.samePortfolioWithProfileId == null
        }).also { portfolioProfileAdapter = it }

        sspWallets.adapter = ProfileSelectAdapter(this, profiles.filter {
            it.sameWalletWithProfileId == null
        }).also { walletProfileAdapter = it }

        sspTokenVisibility.adapter = ProfileSelectAdapter(this, profiles.filter {
            it.sameTokenHiddenSettingWithProfileId == null
        }).also { tokenVisibilityProfileAdapter = it }

        // Must run after the three adapters are set, since it reads their sizes.
        updateSpinnerEnabledStates()

        // Listeners are installed before the edit prefill checks any boxes, so prefilling runs the
        // same enable and warning logic as a tap.
        setupCheckListeners()

        btnSave.setOnClickListener {
            onSaveClicked()
        }

        // The count starts at profiles.size, which includes the placeholder. With two other
        // profiles it tries "Profile 3", and if that exact name exists it tries "Profile 4". This
        // check is case-sensitive, unlike isNameTaken.
        if (profileToEdit == null) {
            val existingNames = profiles.map { it.name }
            var profileNumber = profiles.size
            while (existingNames.contains("Profile $profileNumber")) {
                profileNumber++
            }

            edtProfileName.apply {
                setText("Profile $profileNumber")
                setSelection(length())
            }
        } else {
            edtProfileName.apply {
                setText(profileToEdit!!.name)
                setSelection(this.text?.length ?: 0)
            }

            // If the source profile isn't in the filtered adapter, findPositionById gives null and
            // the spinner stays at position 0. A save would then stop with the select-profile
            // warning.
            profileToEdit!!.samePortfolioWithProfileId?.also { profileId ->
                cbSharePortfolios.isChecked = true
                val positionOfProfileSelection = portfolioProfileAdapter.findPositionById(profileId)
                positionOfProfileSelection?.also {
                    sspPortfolios.setSelection(it)
                }
            }

            profileToEdit!!.sameWalletWithProfileId?.also { profileId ->
                cbShareWallets.isChecked = true
                val positionOfProfileSelection = walletProfileAdapter.findPositionById(profileId)
                positionOfProfileSelection?.also {
                    sspWallets.setSelection(it)
                }
            }

            profileToEdit!!.sameTokenHiddenSettingWithProfileId?.also { profileId ->
                cbShareTokenVisibility.isChecked = true
                val positionOfProfileSelection = tokenVisibilityProfileAdapter.findPositionById(profileId)
                positionOfProfileSelection?.also {
                    sspTokenVisibility.setSelection(it)
                }
            }

            btnSave.text = getString(R.string.btn_update)
        }

        // Match spinner widths after layout
        sspTokenVisibility.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Runs once: it copies the token spinner's measured width to the other two spinners.
            // It then removes itself so the layout change it causes doesn't trigger it again.
            override fun onGlobalLayout() {
                val spinnerTokenVisibilityWidth = sspTokenVisibility.width
                sspPortfolios.layoutParams = sspPortfolios.layoutParams.also { it.width = spinnerTokenVisibilityWidth }
                sspWallets.layoutParams = sspWallets.layoutParams.also { it.width = spinnerTokenVisibilityWidth }
                sspTokenVisibility.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        ll_contract.visibility = View.GONE
    }

    /**
     * Nothing happens if the trimmed name is empty or the validator has left an error.
     */
    private fun onSaveClicked() {
        val profileName = edtProfileName.text.toString().trim()

        if (profileName.isEmpty()) {
            return
        }
        if (tilProfileName.error != null) {
            return
        }

        // Position 0 means the placeholder, so a checked box with position 0 means sharing was
        // asked for but no profile was picked.
        val samePortfoliosWithProfilePosition = sspPortfolios.selectedItemPosition
        val sameWalletsWithProfilePosition = sspWallets.selectedItemPosition
        val sameTokenVisibilitySettingWithProfilePosition = sspTokenVisibility.selectedItemPosition

        // If any checkbox is checked, ensure a profile is selected
        if (
            (cbSharePortfolios.isChecked && samePortfoliosWithProfilePosition == 0) ||
            (cbShareWallets.isChecked && sameWalletsWithProfilePosition == 0) ||
            (cbShareTokenVisibility.isChecked && sameTokenVisibilitySettingWithProfilePosition == 0)
        ) {
            ToastHelper.showStringResource(R.string.msg_warning_select_profile)
            return
        }

        // Stays disabled, so further taps do nothing while saving. It is never enabled again here,
        // because success finishes the screen.
        btnSave.isEnabled = false

        saveProfile(profileName)
    }

    /**
     * Each sharing field takes the id of the selected Profile. If the id is zero or less, or the
     * item isn't a Profile, the field becomes null.
     */
    private fun saveProfile(profileName: String) {
        if (profileToEdit == null) {
            val newProfile = Profile(
                name = profileName,
                samePortfolioWithProfileId = (sspPortfolios.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                },
                sameWalletWithProfileId = (sspWallets.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                },
                sameTokenHiddenSettingWithProfileId = (sspTokenVisibility.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                },
            )
            newProfile.persist()
        } else {
            // In edit mode the profile object read from the intent is changed in place and then
            // persisted.
            profileToEdit!!.apply {
                name = profileName
                samePortfolioWithProfileId = (sspPortfolios.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                }
                sameWalletWithProfileId = (sspWallets.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                }
                sameTokenHiddenSettingWithProfileId = (sspTokenVisibility.selectedItem as? Profile)?.id?.takeIf {
                    it > 0
                }
            }
            profileToEdit!!.persist()

            // Only the active profile is applied again, and the event hub is told so its observers
            // can react to the change.
            if (profileToEdit!!.isActive) {
                ProfileManager.applyProfile(profileToEdit!!.id)
                AppEventHub.profileChanges().value = true
            }
        }

        // The screen closes only in the success callback.
        showSuccess {
            finish()
        }
    }

    /**
     * Index 0 (the placeholder) is skipped. The comparison trims and ignores case, so "profile 2"
     * matches "Profile 2". The edited profile isn't in the list, so keeping its own name isn't a
     * clash.
     */
    private fun isNameTaken(): Boolean {
        val profileName = edtProfileName.text.toString().trim()
        for (i in 1 until profiles.size) {
            if (profiles[i].name.equals(profileName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * A size of one or less means only the placeholder is left, or nothing. The checkbox and
     * spinner for that data then stay disabled for the whole screen.
     */
    private fun updateSpinnerEnabledStates() {
        // Disabled if all profiles are with shared data
        if (portfolioProfileAdapter.profiles.size <= 1) {
            cbSharePortfolios.isEnabled = false
            sspPortfolios.isEnabled = false
        }
        if (walletProfileAdapter.profiles.size <= 1) {
            cbShareWallets.isEnabled = false
            sspWallets.isEnabled = false
        }
        if (tokenVisibilityProfileAdapter.profiles.size <= 1) {
            cbShareTokenVisibility.isEnabled = false
            sspTokenVisibility.isEnabled = false
        }
    }

    private fun applyPositionColors() {
        // Defaults to 0 when the extra is missing. The modulo wraps the index: position 7 with
        // five colours picks colour 2.
        val position = intent.getIntExtra("POSITION", 0)
        if (position >= 0) {
            val colorsArray = resources.getIntArray(R.array.piechart_colors)
            val colorsList = colorsArray.toList()

            edtProfileName.compoundDrawablesRelative.forEach {
                it?.colorFilter = PorterDuffColorFilter(colorsList[position % colorsList.size], PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Each spinner starts disabled and is enabled only when its checkbox is checked. Unchecking a
     * box resets its spinner to position 0.
     */
    private fun setupCheckListeners() {
        sspPortfolios.isEnabled = false
        cbSharePortfolios.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                sspPortfolios.setSelection(0)
            }

            // An edited profile that already has portfolios can't share them. In that case the box
            // is unchecked again, which runs this listener once more with false and resets the
            // selection, and a warning is shown.
            sspPortfolios.isEnabled = isChecked && (profileToEdit == null || Portfolio.listByProfileId(profileToEdit!!.id).isEmpty())
            if (isChecked && !sspPortfolios.isEnabled) {
                cbSharePortfolios.isChecked = false
                showWarning(getString(R.string.msg_profile_already_has_imported_exchange_api_keys))
            }
        }

        sspWallets.isEnabled = false // make the spinner enabled when the box is checked
        cbShareWallets.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                sspWallets.setSelection(0)
            }

            // Same rule as for portfolios, except it checks for wallets that belong to the edited
            // profile.
            sspWallets.isEnabled = isChecked && (profileToEdit == null || WalletInfo.findByProfileId(profileToEdit!!.id).isEmpty())
            if (isChecked && !sspWallets.isEnabled) {
                cbShareWallets.isChecked = false
                showWarning(getString(R.string.msg_profile_already_has_enabled_wallets))
            }
        }

        sspTokenVisibility.isEnabled = false // make the spinner enabled when the box is checked
        // Unlike portfolios and wallets, token visibility has no ownership check, so checking the
        // box always enables the spinner.
        cbShareTokenVisibility.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                sspTokenVisibility.setSelection(0)
            }
            sspTokenVisibility.isEnabled = isChecked
        }
    }
}
