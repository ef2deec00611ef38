/*
 * Runs the signed-in main screen: a bottom bar that swaps fragments into frame_container, and a
 * side drawer whose header shows the stored user's name, UID, version and profile picture. The
 * isUserConsultant flag is read from shared preferences while the header is filled, and it then
 * picks the bottom-bar and drawer menus, so onCreate must fill the header before building either
 * menu. A drawer choice passes its section number to a PlaceholderFragment placed in
 * R.id.container. When that fragment attaches, it calls onSectionAttached, which closes the drawer
 * and opens the matching screen or the logout dialog. Logout clears all preferences and the Realm
 * database before returning to LoginActivity.
 */
package com.obrinia.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.application.ObriNiaApplication
import com.obrinia.fragments.ExploreFragment
import com.obrinia.fragments.HomeFragment
import com.obrinia.fragments.NavigationDrawerFragment
import com.obrinia.fragments.ProfileFragment
import com.obrinia.fragments.WalletFragment
import com.obrinia.models.RealmController
import com.obrinia.models.RegisterFCMToken
import com.obrinia.utils.MarketingMaterialOptions
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_merchand_listing.*

import timber.log.Timber

class MerchantListingActivity : AppCompatActivity(), NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {

    /**
     * Stays false until setUserDetailFromSharedPreference reads "UserIsConsultant"; it then
     * chooses between the consultant menus and the normal-user menus.
     */
    private var isUserConsultant: Boolean = false
    /**
     * Kept as one instance so the refresh icon in onClick reaches the same fragment the home tab
     * shows; the other tabs build a new fragment each time they are chosen.
     */
    private var homeFragment :HomeFragment= HomeFragment()
    //region Override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchand_listing)
        // The order matters: setUpHeaderView sets isUserConsultant, and setUpNavigation and
        // setupDrawerItemListener read it to choose their menus, so with a different order every
        // user would get the normal-user menus.
        setUpActionBar()
        setUpHeaderView()
        setUpNavigation()
        setupDrawerItemListener()
        onClickListeners()

        RegisterFCMToken(this).getFCMToken()

    }


    /**
     * Returning true marks the tapped item as selected; returning false for an unknown id leaves
     * the current selection as it is.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_explore -> {
                loadFragment(ExploreFragment())
                float_btn_plus.hide()
                action_bar_search.visibility = View.VISIBLE
                actionbar_obrinia_white_logo.text = getString(R.string.tab_title_explore)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_home -> {
                loadFragment(homeFragment)
                action_bar_search.visibility = View.GONE
                float_btn_plus.show()
                actionbar_obrinia_white_logo.text = getString(R.string.tab_title_home)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_wallet -> {
                loadFragment(WalletFragment())
                float_btn_plus.hide()
                action_bar_search.visibility = View.GONE
                actionbar_obrinia_white_logo.text = getString(R.string.walletNTransaction)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_profile -> {
                // Permissions are set up again each time the profile tab is chosen, before its
                // fragment loads.
                UtilClasses.setupPermissions(this,this)
                loadFragment(ProfileFragment())
                float_btn_plus.hide()
                action_bar_search.visibility = View.GONE
                actionbar_obrinia_white_logo.text = getString(R.string.tab_title_profile)
                return@OnNavigationItemSelectedListener true
            }

            // Settings loads no fragment, so the fragment from the previous tab stays on screen
            // under the new title.
            R.id.navigation_setting -> {
                float_btn_plus.hide()
                action_bar_search.visibility = View.GONE
                actionbar_obrinia_white_logo.text = getString(R.string.tab_title_setting)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
    //endregion

    //region Other methods
    /** Set up header view*/
    private fun setUpHeaderView() {
        setUserDetailFromSharedPreference()
        UtilClasses.setupPermissions(this,this)
    }

    /** Set user detail from shared preference*/
    private fun setUserDetailFromSharedPreference() {
        val headerView = navigation_drawer.getHeaderView(0)
        showVersionName()
        val userDetailJson: String? =
            PreferenceManager.getDefaultSharedPreferences(this).getString("UserDetails", "")

        // With no stored user details the header keeps its empty name and UID.
        if ((userDetailJson)?.length ?: 0 > 0) {
            // The stored JSON must hold first_name, last_name and uid; the name is built as first
            // plus a space plus last before it is capitalized.
            val jsonUData: JsonObject = Gson().fromJson(userDetailJson, JsonObject::class.java)
            val first_name = jsonUData.get("first_name").asString
            val last_name = jsonUData.get("last_name").asString
            val uid = jsonUData.get("uid").asString
            headerView.findViewById<TextView>(R.id.txtUserName).text = UtilClasses.setCharAtCapital(first_name + " " + last_name)
            (headerView.findViewById<TextView>(R.id.txtUserMobile)).text = uid
        }
        headerView.findViewById<ImageButton>(R.id.btnQR).setOnClickListener {
            startActivity(Intent(this, QRGeneratorActivity::class.java))
            drawer_layout.closeDrawers()
        }
        // A missing key counts as a normal user, so the plus button stays hidden and the
        // normal-user menus are used.
        isUserConsultant =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UserIsConsultant", false)

        if (isUserConsultant) {
            float_btn_plus.show()
        }
        getUserProfileImage()
    }

    /**
     * Writes "Version v" followed by the package's versionName into tvVersionCode; for example, a
     * versionName of 2.3 shows "Version v2.3".
     */
    private fun showVersionName() {
        try {
            val pInfo = packageManager.getPackageInfo(this.packageName, 0)
            val version = "Version v"+pInfo.versionName
            val versionView = this@MerchantListingActivity.findViewById<TextView>(R.id.tvVersionCode)
            versionView.text = version

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }


    @SuppressLint("CheckResult")
    private fun getUserProfileImage(){
        // Without a stored user id the request is sent for user 0.
        var userId = UtilClasses.getUserIdFromSharedPreference(this)
        if (userId == null) userId = 0
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // imageSuccessResponse can change the header views. A failure is only logged, and the
        // header then keeps whatever image it already shows.
        OtherAPICalls().getAPIService().getUserProfileImage(userId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ success: JsonObject? ->
                imageSuccessResponse(success!!)
            },{
                    e: Throwable? ->
                Timber.tag("HomeActivity").d(e!!.localizedMessage)

            })
    }

    /**
     * Only loads an image when the response has "success" true and a non-null "profile" object
     * whose "thumb_path" holds the image URL.
     */
    private fun imageSuccessResponse(jsonObject: JsonObject) {
        if (!jsonObject.isJsonNull){
            if (jsonObject.get("success").asBoolean){
                val profileObject = jsonObject.get("profile").asJsonObject
                if (!profileObject.isJsonNull){
                    val imgThumbPath = profileObject.get("thumb_path").asString
                    val headerView = navigation_drawer.getHeaderView(0)
                    // Both cache policies are NO_CACHE, so the picture is fetched again on every
                    // call and a newly changed profile image shows up. The placeholder is
                    // displayed until the download finishes.
                    Picasso.get().load(imgThumbPath)
                        .placeholder(R.drawable.category_placeholder).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(
                            MemoryPolicy.NO_CACHE).into(headerView.findViewById<CircleImageView>(R.id.ivProfileImage))
                }
            }
        }
    }

    private fun onClickListeners() {
        actionbar_left_icon.setOnClickListener(this)
        float_btn_plus.setOnClickListener(this)
    }

    /**
     * One handler serves four views. The search and refresh icons are registered in
     * setUpActionBar, and the drawer icon and plus button are registered in onClickListeners.
     */
    override fun onClick(v: View?) {
        when(v?.id){

            R.id.actionbar_left_icon->{
                drawer_layout.openDrawer(Gravity.START)
            }
            R.id.float_btn_plus->{
                moveToNextActivity()
            }
            R.id.action_bar_search->{
                startActivity(Intent(this, SearchFilterActivity::class.java))
            }
            R.id.actionbar_refresh_icon->{
                homeFragment.onRefresh()
            }
        }
    }

    /** Set up action bar*/
    private fun setUpActionBar() {
        // The refresh icon is hidden here, so its branch in onClick only runs if some other code
        // makes it visible.
        actionbar_refresh_icon.visibility = View.GONE
        // Resets the isFromLogin flag once the main screen is reached.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(UtilVariables.isFromLogin,false).apply()
        action_bar_search.setOnClickListener(this)
        actionbar_refresh_icon.setOnClickListener(this)

    }

    private fun setUpNavigation() {
        // The listener is attached before selectedItemId is set below, so that assignment goes
        // through the listener and loads the first fragment: Home for consultants, Explore for
        // normal users.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        if (isUserConsultant) {
            navigation.inflateMenu(R.menu.navigation)
            navigation.selectedItemId = R.id.navigation_home

        } else {
            navigation.inflateMenu(R.menu.navigation_normal_user)
            navigation.selectedItemId = R.id.navigation_explore
        }
    }

    /**
     * Each drawer item is mapped to a section number from UtilVariables or to a
     * MarketingMaterialOptions type. That number goes through onNavigationDrawerItemSelected and,
     * in the end, to onSectionAttached.
     */
    private fun setupDrawerItemListener() {
        if (isUserConsultant) {
            navigation_drawer.inflateMenu(R.menu.nav_drawer)
        } else {
            navigation_drawer.inflateMenu(R.menu.nav_drawer_normal_user)
        }

        navigation_drawer.setNavigationItemSelectedListener(object  : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.actionAlert -> {
                        onNavigationDrawerItemSelected(UtilVariables.getDrawerAlerts())
                    }
                    R.id.actionAbout -> {
                        onNavigationDrawerItemSelected(UtilVariables.getDrawerAboutUs())

                    }
                    R.id.actionTC -> {
                        onNavigationDrawerItemSelected(UtilVariables.getDrawerTermsOfUse())

                    }
                    R.id.actionVideo -> {
                        onNavigationDrawerItemSelected(MarketingMaterialOptions.VIDEO.type)

                    }
                    R.id.actionPdf -> {
                        onNavigationDrawerItemSelected(MarketingMaterialOptions.PDF.type)

                    }
                    R.id.actionPresentation -> {
                        onNavigationDrawerItemSelected(MarketingMaterialOptions.PPT.type)

                    }
                    R.id.actionLogout -> onNavigationDrawerItemSelected(UtilVariables.getDrawerLogOut())
                    else -> {
                        Log.d("else", "else")
                    }
                }
                // Returning false keeps the drawer from marking the tapped item as checked.
                return false
            }
        })
    }
    /**
     * Back is only handled after the user confirms the exit dialog; the quit action then runs the
     * default back handling and finishes the activity.
     */
    override fun onBackPressed() {
        UtilClasses.customDialogWithButtons(this, getString(R.string.exit), getString(R.string.close_app_msg), getString(R.string.quit), {
            super.onBackPressed()
            finish()
        }, getString(android.R.string.cancel))
    }


    //endregion
    //region Fragment methods
    private fun loadFragment(fragment: Fragment): Boolean {
        // Replaces whatever fragment frame_container holds. It always returns true, matching what
        // the bottom-bar listener returns.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frame_container, fragment)
            .commit()
        return true
    }
    //endregion
    //region Custom methods
    private fun moveToNextActivity() {
        val intent = Intent(this, ValidateEmailActivity::class.java)
        startActivity(intent)
    }
    //endregion

    override fun onNavigationDrawerItemSelected(position: Int) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position))
                .commit()
    }

    /** Called by the placeholder fragment once attached; closes the drawer and opens the chosen section */
    fun onSectionAttached(number: Int) {
        // The drawer is closed first, so it is already out of the way when any screen or dialog
        // opens.
        if (drawer_layout!= null && drawer_layout.isDrawerOpen(Gravity.START)){
            drawer_layout.closeDrawer(Gravity.START)
        }
        when {
            number == UtilVariables.getDrawerLogOut() -> {
                showLogOutAlert()
            }
            number == UtilVariables.getDrawerTermsOfUse() -> {
                showStaticScreen(UtilVariables.getDrawerTermsOfUse())
            }
            number == UtilVariables.getDrawerAboutUs() -> {
                showStaticScreen(UtilVariables.getDrawerAboutUs())
            }
            number == UtilVariables.getDrawerAlerts() -> {
                val newIntent = Intent(this@MerchantListingActivity, AlertsActivity::class.java)
                startActivity(newIntent)
            }
            number == MarketingMaterialOptions.VIDEO.type || number == MarketingMaterialOptions.PDF.type
                    || number == MarketingMaterialOptions.PPT.type -> {
                val marketingIntent = Intent(this, MarketingMaterialActivity::class.java)
                // MarketingMaterialActivity receives the tapped type under
                // "marketingMaterialTypeKey", so video, PDF and presentation all open the same
                // screen.
                marketingIntent.putExtra("marketingMaterialTypeKey", number)
                startActivity(marketingIntent)
            }
        }


    }


    /**
     * Terms and About Us use the same ConsultantTnCActivity and differ only in the title and
     * content strings passed as extras; any other destination starts nothing.
     */
    private fun showStaticScreen(destination: Int) {
        val newIntent = Intent(this, ConsultantTnCActivity::class.java)
        when (destination) {
            UtilVariables.getDrawerTermsOfUse() -> {
                newIntent.putExtra("titleKey", getString(R.string.terms_amp_condition_text))
                newIntent.putExtra("contentKey", getString(R.string.terms_conditions_detail_text))
                startActivity(newIntent)

            }
            UtilVariables.getDrawerAboutUs() -> {
                newIntent.putExtra("titleKey", getString(R.string.about_us_text))
                newIntent.putExtra("contentKey", getString(R.string.about_us_detail))
                startActivity(newIntent)
            }
        }
    }


    @SuppressLint("InflateParams")
    private fun showLogOutAlert() {
        val builder = AlertDialog.Builder(this)
        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.custom_alert_logout, null)
        val dialog: AlertDialog = builder.create()
        val window = dialog.window
        // The transparent window background lets the custom layout's own background stand as the
        // dialog's shape.
        window?.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setView(dialogView)
        // Outside touches don't close the dialog, so it ends only through its cancel or logout
        // button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The buttons are looked up in the inflated layout after show(), and their clicks act on
        // this dialog instance.
        dialogView?.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener{
            dialog.dismiss()
        }
        dialogView?.findViewById<Button>(R.id.btn_logout)?.setOnClickListener {
            // Clearing every preference also removes UserDetails and UserIsConsultant, so the next
            // login starts with no stored user.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MerchantListingActivity)
                    sharedPreferences.edit().clear().apply()
                    RealmController(ObriNiaApplication()).with().clearRealmDB()
                    dialog.dismiss()
                    // finish() removes this screen from the back stack, so back from the login
                    // screen does not return here.
                    startActivity(Intent(this@MerchantListingActivity, LoginActivity::class.java))
                    finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode== UtilVariables.PERMISSION_REQUEST_CODE){
            // While camera access is still denied, permissions are requested again.
            if (ContextCompat.checkSelfPermission(this@MerchantListingActivity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                UtilClasses.setupPermissions(this,this)
            }}
    }


    /**
     * Carries a section number from the drawer to onSectionAttached and shows only the
     * fragment_nav_drawer layout.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            // Inflated with attachToRoot false because the fragment manager adds the view to its
            // container itself.
            val rootView = inflater.inflate(R.layout.fragment_nav_drawer, container, false)

            return rootView
        }

        /**
         * The section number is delivered only once the fragment is attached to this activity. The
         * cast requires the host to be a MerchantListingActivity. The number is then removed, so a
         * copy restored after recreation opens nothing.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            (activity as MerchantListingActivity).onSectionAttached(arguments?.getInt(ARG_SECTION_NUMBER)
                    ?: Int.MIN_VALUE)
            arguments?.remove(ARG_SECTION_NUMBER)
        }

        companion object {

            private const val ARG_SECTION_NUMBER = "section_number"

            /**
             * Stores the section number in the arguments bundle; onAttach reads it from there.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
