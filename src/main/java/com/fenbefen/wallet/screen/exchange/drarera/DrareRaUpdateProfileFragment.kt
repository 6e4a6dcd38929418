/*
 * Lets the user edit personal and address details and submit them through the shared activity view
 * model. setupViews requests the country list, prefills the fields from the stored user info, and
 * waits for the list to arrive. When it arrives, restoreSelection picks a country and state. Each
 * later country change updates phone visibility and rebuilds the state dropdown. The selected
 * country and state are kept in fields that the submit handler reads, and a true submit result
 * closes the screen and starts DrareRaActivity again.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.config.AppFlags
import app.extensions.hide
import app.extensions.observeNotNull
import app.extensions.show
import app.payment.Country
import app.settings.DateUtils
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import java.util.Calendar
import java.util.Date

class DrareRaUpdateProfileFragment : DrareRaBaseFragment() {
    private var countries: List<Country> = emptyList()
    private var selectedCountry: Country? = null
    private var selectedState: Country.State? = null

    /**
     * Both layouts must contain every ViewIds view looked up below, because each lookup goes
     * through requireView().
     */
    override fun getLayoutResId(): Int {
        return when {
            AppFlags.isProUser() -> R.layout.fragment_moon_pay_update_profile_pro
            else -> R.layout.fragment_moon_pay_update_profile
        }
    }

    override fun setupViews(context: Context) {
        // The load is requested before the observer is attached. Until the list is delivered,
        // countries stays empty and tapping submit does nothing.
        activityViewModel.loadPaymentMethods()
        // Prefill runs before any list arrives, so the country and state fields first show the
        // profile's raw text, which restoreSelection later replaces.
        fillFormFromProfile()
        activityViewModel.paymentMethodsLiveData.observe(viewLifecycleOwner) {
            countries = it
            // Each new list reruns restoreSelection, which rebuilds both dropdowns and rebinds
            // their click listeners.
            restoreSelection()
        }

        requireView().findViewById<View>(ViewIds.edtBirthday).setOnClickListener {
            // Text that does not parse as yyyy-MM-dd, including an empty field, makes the picker
            // open at today's date.
            val date = DateUtils.parseDate(requireView().findViewById<EditText>(ViewIds.edtBirthday).text.toString(), "yyyy-MM-dd") ?: Date()
            Calendar.getInstance().apply { time = date }
                .let {
                    // Calendar months are zero-based, hence month + 1 when writing back: picking
                    // March arrives as 2 and is written as 3. The %s format writes the numbers
                    // without padding, so single-digit months and days appear as one digit.
                    DatePickerDialog(context, { _, year, month, dayOfMonth ->
                        requireView().findViewById<TextView>(ViewIds.edtBirthday).text = "%s-%s-%s".format(year, month + 1, dayOfMonth)
                    }, it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
                        .show()
                }
        }

        requireView().findViewById<View>(ViewIds.btnSubmit).setOnClickListener {
            // With no country selected the tap is ignored without feedback. The state code is null
            // when the chosen country has no states.
            val country = selectedCountry ?: return@setOnClickListener
            activityViewModel.submitPersonalInfo(
                requireView().findViewById<EditText>(ViewIds.edtFirstName).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtLastName).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtPhone).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtBirthday).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtStreet).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtTown).text.toString(),
                requireView().findViewById<EditText>(ViewIds.edtPostCode).text.toString(),
                country.code,
                selectedState?.code,
            )
        }

        observeNotNull(activityViewModel.personalInfoResult, viewLifecycleOwner) {
            // A false result is ignored here. On true, this screen is finished and DrareRaActivity
            // is launched again.
            if (it) {
                ToastHelper.showMessage(getString(R.string.txt_success))
                activity?.finish()
                DrareRaActivity.start(context)
            }
        }

        loadAds()
    }

    fun restoreSelection() {
        // Nothing is selected while the list is empty, so a call made before loading has no
        // effect.
        if (countries.isEmpty()) {
            return
        }

        val userCountry = activityViewModel.userInfo?.address?.country
        val userState = activityViewModel.userInfo?.address?.state

        // Matching compares the profile's country text with country names and falls back to the
        // first entry. For example, a profile country missing from the list selects countries[0].
        // This fallback keeps selectedCountry non-null here, which the !! below relies on.
        selectedCountry = countries.firstOrNull { it.name == userCountry } ?: countries[0]
        // This is set before updateStateDropdown runs so that a matching state survives it. With
        // no match it is null, and the dropdown then picks the first state.
        selectedState = selectedCountry?.states?.firstOrNull { it.name == userState }
        updatePhoneVisibility()
        updateStateDropdown(selectedCountry?.states)

        requireView().findViewById<TextView>(ViewIds.edtCountry).text = selectedCountry!!.name
        DropDown.Builder(requireActivity(), countries)
            .anchor(requireView().findViewById(ViewIds.edtCountry))
            .filter(CountryNameMatcher)
            .onItemSelected { view, item, pos, id ->
                val country = countries[pos]
                requireView().findViewById<TextView>(ViewIds.edtCountry).text = country.name
                // The previous selectedState is carried into updateStateDropdown, which keeps it
                // only if the new country's states contain it.
                selectedCountry = country
                updatePhoneVisibility()
                updateStateDropdown(country.states)
            }
            .build().apply {
                // Tapping the country field opens this dropdown. Each call replaces the listener
                // bound by the previous rebuild.
                requireView().findViewById<TextView>(ViewIds.edtCountry).setOnClickListener {
                    show()
                }
            }
    }

    // Phone fields are only shown for the USA
    private fun updatePhoneVisibility() {
        // The check compares the country code, not the display name.
        if (selectedCountry?.code == "USA") {
            show(requireView().findViewById<View>(ViewIds.tvNumberPhone))
            show(requireView().findViewById<View>(ViewIds.edtPhone))
        } else {
            hide(requireView().findViewById<View>(ViewIds.tvNumberPhone))
            hide(requireView().findViewById<View>(ViewIds.edtPhone))
        }
    }

    private fun updateStateDropdown(states: List<Country.State>?) {
        // A null or empty list hides the state views and clears selectedState, so submit then
        // sends a null state code.
        if (states.isNullOrEmpty()) {
            hide(requireView().findViewById<View>(ViewIds.tvState))
            hide(requireView().findViewById<TextView>(ViewIds.edtState))
            selectedState = null
            return
        }

        show(requireView().findViewById<View>(ViewIds.tvState))
        show(requireView().findViewById<TextView>(ViewIds.edtState))

        // Keep the current state only if it belongs to the chosen country
        selectedState = selectedState?.takeIf { it in states } ?: states[0]
        requireView().findViewById<TextView>(ViewIds.edtState).text = selectedState?.name
        DropDown.Builder(requireActivity(), states)
            .anchor(requireView().findViewById(ViewIds.edtState))
            .filter(StateNameMatcher)
            .onItemSelected { view, item, pos, id ->
                requireView().findViewById<TextView>(ViewIds.edtState).text = states[pos].name
                selectedState = states[pos]
            }
            .build().apply {
                requireView().findViewById<TextView>(ViewIds.edtState).setOnClickListener {
                    show()
                }
            }
    }

    private fun fillFormFromProfile() {
        // Without user info the form stays blank. Country and state are written only as text here,
        // not as selections.
        val profile = activityViewModel.userInfo ?: return
        requireView().findViewById<EditText>(ViewIds.edtFirstName).setText(profile.firstName)
        requireView().findViewById<EditText>(ViewIds.edtLastName).setText(profile.lastName)
        requireView().findViewById<EditText>(ViewIds.edtStreet).setText(profile.address?.street)
        requireView().findViewById<EditText>(ViewIds.edtPhone).setText(profile.phoneNumber)
        requireView().findViewById<EditText>(ViewIds.edtTown).setText(profile.address?.town)
        requireView().findViewById<EditText>(ViewIds.edtPostCode).setText(profile.address?.postCode)
        requireView().findViewById<TextView>(ViewIds.edtCountry).text = profile.address?.country
        requireView().findViewById<TextView>(ViewIds.edtState).text = profile.address?.state
    }

    /**
     * Serves as the dropdown filter: a case-insensitive prefix match of the typed text against the
     * country name, so "uni" matches a name beginning "United".
     */
    private object CountryNameMatcher : Function2<String, Country, Boolean> {
        override fun invoke(name: String, country: Country): Boolean {
            return country.name.startsWith(name, true)
        }
    }

    /**
     * Applies the same case-insensitive prefix rule to state names.
     */
    private object StateNameMatcher : Function2<String, Country.State, Boolean> {
        override fun invoke(name: String, state: Country.State): Boolean {
            return state.name.startsWith(name, true)
        }
    }
}
