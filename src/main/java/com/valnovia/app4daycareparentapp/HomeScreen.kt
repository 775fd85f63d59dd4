/*
 * Hosts the parent app's main screen: a toolbar, a navigation drawer and a fragment container
 * driven by a navigation controller. Drawer, toolbar, Up and Back events are all turned into
 * navigation calls. Eight boolean flags record which top-level section is current; most navigation
 * paths set exactly one of them, and the drawer handlers skip navigating when the chosen section's
 * flag is already set. A launch whose intent carries a non-empty "type" extra jumps straight to a
 * detail screen and marks the activity as opened from a notification, which changes what the first
 * Up does. fillDrawerLayoutInfo must run before db is used, because it is what assigns that
 * lateinit field, and it also starts the background read that fills user.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel

import Utils.LogFileClass
import Utils.UtilsClass

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.room.Room

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_home_screen.*

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class HomeScreen : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Lists all eight section destinations as top-level, so the toolbar shows the drawer toggle on
     * them instead of an Up arrow. The fallback lambda returns false, so when the controller
     * cannot go up, onSupportNavigateUp falls through to the default handling.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * One-hot flags for the current top-level section, read only by the drawer and
     * notification-icon handlers to decide whether to navigate. home starts true, matching the
     * state every reset path restores.
     */
    private var home = true
    /**
     * Set when onCreate sees a non-empty "type" extra; the first onSupportNavigateUp clears it.
     */
    private var isOpenedFromNotificationTray=false
    /**
     * Filled on a background thread by fillDrawerLayoutInfo, so it can still be null right after
     * that call; contactSupport and logoutUser read it.
     */
    var user: UserInfoModel? = null
    private var myChildren=false
    private var profile=false
    private var news=false
    private var contactAdministration=false
    private var events=false
    private var invoices=false
    private var notifications= false
    /**
     * Assigned on each fillDrawerLayoutInfo call; onCreate calls that first, so later handlers
     * find this field initialised.
     */
    private lateinit var db: UserInfoInterface


    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val navController = findNavController(R.id.fl_mainFragmentView)

        // Runs before the app bar setup and before any handler can read db or user.
        fillDrawerLayoutInfo()
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home, R.id.nav_my_children, R.id.nav_profile_fragment,
                R.id.nav_news_fragment, R.id.nav_event_fragment, R.id.nav_invoices_fragment,R.id.nav_contact_administration,R.id.nav_notification_fragment
            ), drawer_layout
        ) { false }
        setupActionBarWithNavController(navController, appBarConfiguration)
        nav_view.setupWithNavController(navController)

        //Listen to Navigation Drawer to handle clicking on drawer items
        nav_view.setNavigationItemSelectedListener(this)

        //Request Storage Permission
        UtilsClass.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        //Make some Adjustment if the app is opened from a notification tray
        if (intent.getStringExtra("type") != null) {
            // An empty "type" string is treated like a missing extra: the flag stays false and
            // nothing navigates. A non-empty but unknown type still sets the flag, yet the else
            // branch navigates nowhere.
            if (intent.getStringExtra("type")!!.length > 0) {
                isOpenedFromNotificationTray = true
                when (intent.getStringExtra("type")) {
                    "activity" -> {
                        home = true
                        myChildren=false
                        profile=false
                        news=false
                        events=false
                        contactAdministration=false
                        invoices=false
                        notifications=false
                        // The detail navigation is posted to run 100 ms later on the main thread
                        // rather than inside onCreate. The "activity", "post", "event" and
                        // "message" cases do this, while "invoice" navigates immediately.
                        Handler().postDelayed({
                            findNavController(R.id.fl_mainFragmentView).navigate(
                                R.id.nav_to_activities_details, bundleOf(
                                    "activityId" to intent.getStringExtra("id"),
                                    "isNotification" to true
                                )
                            )
                        },100)
                    }
                    "post" -> {
                        // Post details belong to the news section, so the news flag is set and a
                        // later drawer tap on News does not navigate again.
                        home = false
                        myChildren=false
                        profile=false
                        news=true
                        events=false
                        contactAdministration=false
                        invoices=false
                        notifications=false
                        Handler().postDelayed({
                            findNavController(R.id.fl_mainFragmentView).navigate(
                                R.id.nav_to_news_details_fragment, bundleOf(
                                    "newsId" to intent.getStringExtra("id"),
                                    "isNotification" to true
                                )
                            )
                        },100)
                    }
                    "event" -> {
                        home = false
                        myChildren=false
                        profile=false
                        news=false
                        events=true
                        contactAdministration=false
                        invoices=false
                        notifications=false
                        Handler().postDelayed({
                            findNavController(R.id.fl_mainFragmentView).navigate(
                                R.id.nav_to_event_details_fragment, bundleOf(
                                    "eventId" to intent.getStringExtra("id"),
                                    "isNotification" to true
                                )
                            )
                        },100)
                    }
                    "message" -> {
                        // This case leaves all section flags unchanged. Its id is converted to
                        // Int, as the invoice id is, while activity, post and event ids are passed
                        // as strings.
                        Handler().postDelayed({
                            findNavController(R.id.fl_mainFragmentView).navigate(
                                R.id.nav_to_conversation_fragment, bundleOf(
                                    "messageId" to intent.getStringExtra("id")?.toInt(),
                                    "isNotification" to true
                                )
                            )
                        },100)
                    }
                    "invoice" -> {
                        home = false
                        myChildren=false
                        profile=false
                        news=false
                        events=false
                        contactAdministration=false
                        invoices=true
                        notifications=false
                        // Uses an action from home rather than a destination id, and it skips the
                        // postDelayed wrapper that the other cases use.
                        findNavController(R.id.fl_mainFragmentView).navigate(
                            R.id.action_nav_home_to_nav_invoices_fragment,bundleOf(
                                "invoiceId" to intent.getStringExtra("id")?.toInt(),
                                "isNotification" to true
                            )
                        )
                    }
                    else -> {
                        //do nothing
                    }
                }
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown for this activity.
        return false
    }

    override fun onSupportNavigateUp(): Boolean {
        // After a notification launch, Up first clears the stack down to a new home and resets
        // the flags. Otherwise Up would return to whatever was below the detail screen.
        if (isOpenedFromNotificationTray) {
            // Example: launched with type "event", the stack holds home and the event details.
            // This call pops up to and including home, then pushes a fresh home, so exactly one
            // home remains.
            findNavController(R.id.fl_mainFragmentView).navigate(
                R.id.nav_home, null,
                NavOptions.Builder().setPopUpTo(R.id.nav_home, true).build()
            )
            home = true
            myChildren=false
            profile=false
            news=false
            events=false
            contactAdministration=false
            invoices=false
            notifications=false
        }
        // Refreshes the drawer header and reopens the database before every Up, not only after a
        // notification launch.
        fillDrawerLayoutInfo()
        // The flag is cleared, so the reset happens only on the first Up after a notification
        // launch. That Up ends at home, without opening the drawer.
        if (isOpenedFromNotificationTray){
            drawer_layout.closeDrawers()
            isOpenedFromNotificationTray = false
            return true
        }
        val navController = findNavController(R.id.fl_mainFragmentView)
        // Outside the notification case, navigateUp uses the top-level set, so Up on a top-level
        // section opens the drawer. If the controller cannot move up, the activity's default
        // handling runs.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        //Handling Navigating backward by clicking on Android Back Press
        if (drawer_layout.isDrawerOpen(Gravity.LEFT))
            drawer_layout.closeDrawers()
        else{
            // Back resets the flags to home only when it returns to home; within a section they stay.
            fillDrawerLayoutInfo()
            super.onBackPressed()
            // This check runs after super.onBackPressed has popped the stack. Example: choosing
            // News from the drawer gives a stack of home then news, with news=true. Back pops
            // news, the destination is nav_home, so the flags reset to home and a later News tap
            // navigates again. Leaving any screen other than by landing on home keeps the section
            // flags as they were.
            if (findNavController(R.id.fl_mainFragmentView).currentDestination?.id == R.id.nav_home) {
            home=true
            myChildren=false
            profile=false
            news=false
            events=false
            contactAdministration=false
            invoices=false
            notifications=false
            }
        }    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Marking the item checked, and returning true at the end, keeps the tapped entry
        // highlighted. This also applies to contactSupport and log_out, which change no flags.
        menuItem.isChecked = true

        drawer_layout.closeDrawers()
        when (menuItem.itemId) {

            R.id.nav_home -> {
                // Each drawer entry navigates only if it is not already current. popUpTo(nav_home,
                // false) keeps home at the bottom, so back from any top-level screen lands on
                // home; home itself replaces the kept one, so back from it leaves.
                if (!home)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_home, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, true).build())
                home = true
                myChildren=false
                profile=false
                news=false
                events=false
                contactAdministration=false
                invoices=false
                notifications=false
            }
            R.id.nav_my_children ->{
                if (!myChildren)
                    // Example of popUpTo(nav_home, false): going from home to My children and then
                    // tapping Profile leaves the stack as home then profile, not home, children,
                    // profile.
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_my_children, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=true
                profile=false
                news=false
                events=false
                contactAdministration=false
                invoices=false
                notifications=false
            }
            R.id.nav_profile_fragment -> {
                if (!profile)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_profile_fragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=true
                news=false
                events=false
                contactAdministration=false
                invoices=false
                notifications=false
            }
            R.id.nav_news_fragment ->{
                if (!news)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_news_fragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=false
                news=true
                events=false
                contactAdministration=false
                invoices=false
                notifications=false
            }
            R.id.nav_event_fragment ->{
                if (!events)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_event_fragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=false
                news=false
                events=true
                contactAdministration=false
                invoices=false
                notifications=false
            }
            R.id.nav_invoices_fragment->{
                if (!invoices)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_invoices_fragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=false
                news=false
                events=false
                contactAdministration=false
                invoices=true
                notifications=false
            }
            R.id.contactSupport ->{
                // A user not read yet, or an empty support address, triggers a config load first,
                // and the mail is sent in its success callback.
                if (!user?.adminSupportEmail.isNullOrEmpty()){
                    // The address comes from the cached user record, and the body is passed as the
                    // literal text "empty".
                    LogFileClass(this).sendEmail(arrayOf(user!!.adminSupportEmail!!), body = "empty", user = user)
                }else{
                    // Load the configuration first so the support e-mail address is known
                    UtilsClass().getConfigData(this, user, "HomeScreen",
                        db, application as GlobalVariableClass, onSuccess = {config: JSONObject ->
                            LogFileClass(this).sendEmail(arrayOf(config.optJSONObject("data")!!.optString("mobile_support_email")), body = "empty", user = user)
                        })
                }
            }
            R.id.nav_contact_administration->{
                if (!contactAdministration)
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_contact_administration, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=false
                news=false
                events=false
                contactAdministration=true
                invoices=false
                notifications=false
            }
            R.id.log_out ->{
                logoutUser()
            }


        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.notificationItem -> {
                if (!notifications)
                    // Mirrors the drawer handlers for the toolbar's notification item, using the
                    // same popUpTo(nav_home, false) stack rule.
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_notification_fragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                home = false
                myChildren=false
                profile=false
                news=false
                events=false
                contactAdministration=false
                invoices=false
                notifications=true

                // Reset the unread messages counter
                val sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                val editor = sharedPreferences?.edit()
                editor?.putInt("unReadMessages", 0)
                editor?.apply()
            }

            else -> return false
        }

        return true
    }


    private fun fillDrawerLayoutInfo(){
        // Builds a new Room database instance on each call. That happens in onCreate, on each Up,
        // and on each Back that does not just close the drawer.
        db = Room.databaseBuilder(this.applicationContext,
            AppDatabase::class.java, "user_info").build().userDao()
        // The read runs off the main thread and nothing waits for it, so user keeps its old value
        // until the read completes.
        doAsync { user = db.getUser() }

        // Header text comes from the in-memory GlobalVariableClass values, not from the user row
        // just requested.
        val gvc = application as GlobalVariableClass
        val header: View? = nav_view?.getHeaderView(0)
        header?.findViewById<TextView>(R.id.userName)?.text = gvc.userName

        // The job title line is hidden when the title is empty or equals the text "null", so a
        // stored string "null" is never shown.
        if (gvc.userJobTitle.isNotEmpty() && !gvc.userJobTitle.equals("null")) {
            header?.findViewById<TextView>(R.id.userLayout)?.visibility = View.VISIBLE
            header?.findViewById<TextView>(R.id.userLayout)?.text = gvc.userJobTitle
        } else
            header?.findViewById<TextView>(R.id.userLayout)?.visibility = View.GONE

        // The image path combines dayCareCode and userImage. The placeholder shows while loading,
        // no_profile_image shows on failure, and fit() scales the image to the ImageView bounds.
        Picasso.get()
            .load("https://images.example/uploads/${gvc.dayCareCode}/large/${gvc.userImage}")
            .fit()
            .placeholder(R.drawable.loading_remote_images)
            .error(R.drawable.no_profile_image)
            .into(header?.findViewById<ImageView>(R.id.userImage))
    }

    private fun logoutUser() {
        // Confirmation dialog: only the positive button logs out, and cancel just dismisses it.
        val builder = MaterialDialog(this)
        builder.cornerRadius(10f)
        builder.title(R.string.alert)
        builder.message(R.string.logoutConfirmationMessage)
        builder.positiveButton(R.string.logout) {
            // The user row delete and the global clear run on a background thread. Meanwhile the
            // login screen starts and this activity finishes right away, without waiting for them.
            builder.doAsync {
                db.delete(user!!)
                (application as GlobalVariableClass).clearGlobalUser()
            }
            val intent = Intent(this@HomeScreen, LoginActivity::class.java)
            startActivity(intent)
            this@HomeScreen.overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
            finish()
        }
        builder.negativeButton(R.string.cancel)
        builder.show()
        // Runs as soon as the dialog is shown, so the drawer closes whichever button the user
        // later picks.
        drawer_layout.closeDrawer(GravityCompat.START)
    }

}
