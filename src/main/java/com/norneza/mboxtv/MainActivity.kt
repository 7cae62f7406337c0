/*
 * Runs the home screen of a TV app: it loads channel and movie lists from a FirebaseRepository
 * into two Leanback rows, opens PlaybackActivity when a card is clicked, and keeps watching the
 * device's activation so it can lock the app. onCreate binds the views, reads the device's
 * ANDROID_ID and then starts the background, grid, data, activation and update steps in order.
 * Later repository callbacks rebuild the rows, refresh the expiry value or show dialogs. A
 * main-thread Handler redraws the expiry countdown every second. onDestroy detaches every listener
 * and the countdown.
 */
package com.norneza.mboxtv

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.database.ValueEventListener
import com.norneza.mboxtv.models.Channel
import com.norneza.mboxtv.models.Movie
import com.norneza.mboxtv.repository.FirebaseRepository
import java.util.concurrent.TimeUnit

class MainActivity : FragmentActivity() {

    private val repository = FirebaseRepository()
    private lateinit var mRowsAdapter: ArrayObjectAdapter
    private lateinit var backgroundManager: BackgroundManager
    private var defaultBackground: Drawable? = null
    
    private var channelList: List<Channel> = listOf()
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    /**
     * Counts repository data callbacks. Rows are drawn only once it reaches 2, and from then on
     * every later callback rebuilds them.
     */
    private var totalLoaded = 0
    private lateinit var gridView: VerticalGridView

    private var channelsRow: ListRow? = null
    private var moviesRow: ListRow? = null
    private var channelsListener: ValueEventListener? = null
    private var moviesListener: ValueEventListener? = null
    private lateinit var expiryText: TextView
    /**
     * Holds the ANDROID_ID read in onCreate. The activation listener, the logout call and the
     * listener removal all key on this value.
     */
    private var deviceId: String = ""
    private var activationListener: ValueEventListener? = null
    /**
     * Holds the latest expiry from the activation listener, in epoch milliseconds to match
     * System.currentTimeMillis. While it is null the countdown leaves the text untouched.
     */
    private var currentExpiryDate: Long? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself one second after each run, so it keeps running until onDestroy removes it
     * from mainHandler.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            updateCountdown()
            mainHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_home_new)
        
        // Hide system UI
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
            
        gridView = findViewById(R.id.home_grid_view)
        progressBar = findViewById(R.id.home_progress_bar)
        errorText = findViewById(R.id.home_error_text)
        expiryText = findViewById(R.id.expiry_countdown)
        expiryText.setOnClickListener {
            showLogoutDialog()
        }
        
        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        
        prepareBackgroundManager()
        setupGridView()
        loadData()
        startLiveProtection()
        startUpdateListener()
    }

    private var updateListener: ValueEventListener? = null
    private var updateDialog: AlertDialog? = null

    private fun startUpdateListener() {
        // The repository can invoke this callback again whenever the update data changes, so the
        // update check runs on every change.
        updateListener = repository.listenAppUpdate { versionCode, versionName, updateUrl, isForceUpdate ->
            var currentVersionCode = 1
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                currentVersionCode = pInfo.versionCode
            } catch (e: Exception) {}
            
            if (versionCode > currentVersionCode) {
                showUpdateDialog(versionName, updateUrl, isForceUpdate)
            }
        }
    }

    private fun showUpdateDialog(versionName: String, updateUrl: String, isForceUpdate: Boolean) {
        // Stops the dialog from stacking when the listener fires several times while it is already
        // on screen.
        if (updateDialog?.isShowing == true) return
        
        val builder = AlertDialog.Builder(this)
        val view = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        
        builder.setView(view)
        // A forced update cannot be dismissed with Back or an outside tap. The Later button is
        // also hidden below, so the dialog stays until the app leaves.
        builder.setCancelable(!isForceUpdate)
        
        updateDialog = builder.create()
        
        val msgText = view.findViewById<TextView>(R.id.update_message)
        msgText.text = "New update ($versionName) is available!"
        
        val btnLater = view.findViewById<Button>(R.id.btn_later)
        val btnUpdate = view.findViewById<Button>(R.id.btn_update)
        
        if (isForceUpdate) {
            btnLater.visibility = android.view.View.GONE
        }
        
        btnLater.setOnClickListener {
            updateDialog?.dismiss()
        }
        
        // Opening the link does not dismiss the dialog. If no app can handle the URL, the thrown
        // exception becomes a toast.
        btnUpdate.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(updateUrl))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open link", Toast.LENGTH_SHORT).show()
            }
        }
        
        updateDialog?.show()
    }

    private var logoutDialog: AlertDialog? = null

    private fun showLogoutDialog() {
        // Prevents a second dialog when the expiry text is clicked again while one is open.
        if (logoutDialog?.isShowing == true) return

        logoutDialog = AlertDialog.Builder(this)
            .setTitle("Logout / Reset")
            .setMessage("Are you sure you want to logout and reset activation?")
            .setPositiveButton("Logout") { dialog, _ ->
                repository.logoutDevice(deviceId) { success ->
                    if (success) {
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot
                        // return to this screen after logout.
                        val intent = Intent(this, ActivationActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this, "Logout failed!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startLiveProtection() {
        // The lock fires when the device is inactive, when no expiry is set, or when the expiry
        // has passed. A null expiry therefore always locks, and so does an expiry equal to the
        // current time.
        activationListener = repository.listenActivation(deviceId) { isActive, expiryDate ->
            currentExpiryDate = expiryDate
            val currentTime = System.currentTimeMillis()
            
            Log.d("MainActivity", "Activation check: isActive=$isActive, expiryDate=$expiryDate, currentTime=$currentTime")
            
            if (!isActive || expiryDate == null || currentTime >= expiryDate) {
                Log.w("MainActivity", "Device deactivated or expired! Locking app...")
                val intent = Intent(this@MainActivity, ActivationActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
        
        // Start countdown
        mainHandler.post(countdownRunnable)
    }

    /**
     * Splits the remaining time into units and drops the seconds once at least a day remains. For
     * example, 90,061,000 ms gives 1d, 1h, 1m, 1s and shows "Expiry: 1d 01h 01m". 3,725,000 ms
     * gives "Expiry: 01h 02m 05s".
     */
    private fun updateCountdown() {
        val expiry = currentExpiryDate ?: return
        val now = System.currentTimeMillis()
        val diff = expiry - now
        
        // Covers the gap between the expiry passing and the activation listener firing to lock the
        // app.
        if (diff <= 0) {
            expiryText.text = "Expired"
            return
        }
        
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        val hours = TimeUnit.MILLISECONDS.toHours(diff) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(diff) % 60
        
        val timeStr = if (days > 0) {
            String.format("Expiry: %dd %02dh %02dm", days, hours, minutes)
        } else {
            String.format("Expiry: %02dh %02dm %02ds", hours, minutes, seconds)
        }
        
        expiryText.text = timeStr
    }

    private fun prepareBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(this)
        backgroundManager.attach(window)
        // Kept in a field so that onLoadCleared in updateBackground can restore this same
        // drawable.
        defaultBackground = ColorDrawable(Color.parseColor("#0F101A"))
        backgroundManager.drawable = defaultBackground
    }

    private fun setupGridView() {
        // Each row keeps its focused card centred horizontally.
        val rowPresenter = object : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL) {
            override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
                super.onBindRowViewHolder(holder, item)
                val rowViewHolder = holder as? ListRowPresenter.ViewHolder
                rowViewHolder?.gridView?.apply {
                    // Both-edge alignment with a 50% offset keeps the focused card at mid-width,
                    // except where the row's ends would leave empty space.
                    windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_BOTH_EDGE
                    windowAlignmentOffset = 50
                    windowAlignmentOffsetPercent = 50f
                    itemAlignmentOffsetPercent = 50f
                }
            }
        }

        rowPresenter.shadowEnabled = false
        rowPresenter.selectEffectEnabled = false
        
        mRowsAdapter = ArrayObjectAdapter(rowPresenter)
        val bridgeAdapter = ItemBridgeAdapter(mRowsAdapter)
        
        gridView.adapter = bridgeAdapter
        // The outer grid keeps the focused row 35% down the screen and ignores the edges.
        gridView.windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_NO_EDGE
        gridView.windowAlignmentOffsetPercent = 35f
    }

    private fun loadData() {
        Log.d("MainActivity", "Loading data...")
        progressBar.visibility = android.view.View.VISIBLE
        channelsListener = repository.fetchChannels { fetchedChannels ->
            channelList = fetchedChannels
            // An empty result sets this row to null, and onDataLoaded then skips it.
            channelsRow = null
            if (fetchedChannels.isNotEmpty()) {
                val listRowAdapter = ArrayObjectAdapter(createCardPresenter())
                // The cards' click lambda captures this activity, not the list. A rebuild
                // therefore just swaps in a new adapter.
                fetchedChannels.forEach { listRowAdapter.add(it) }
                channelsRow = ListRow(HeaderItem(1, "LIVE CHANNELS"), listRowAdapter)
            }
            onDataLoaded()
        }

        // Each fetch runs independently, and the two can complete in either order. onDataLoaded
        // waits for two callbacks before drawing.
        moviesListener = repository.fetchMovies { movies ->
            moviesRow = null
            if (movies.isNotEmpty()) {
                val listRowAdapter = ArrayObjectAdapter(createCardPresenter())
                movies.forEach { listRowAdapter.add(it) }
                moviesRow = ListRow(HeaderItem(2, "MOVIES & SERIES"), listRowAdapter)
            }
            onDataLoaded()
        }
    }

    private fun onDataLoaded() {
        totalLoaded++
        if (totalLoaded >= 2) {
            // Clearing first means a rebuild replaces the old rows instead of appending
            // duplicates.
            mRowsAdapter.clear()
            // Channels at top, movies below
            channelsRow?.let { mRowsAdapter.add(it) }
            moviesRow?.let { mRowsAdapter.add(it) }
            
            checkState()
        }
    }

    private fun createCardPresenter(): CardPresenter {
        // This lambda receives the clicked card's item. Intent extras depend on its type, and any
        // other type opens playback with no extras.
        return CardPresenter { item ->
            val intent = Intent(this, PlaybackActivity::class.java)
            when (item) {
                is Channel -> {
                    // A null URL is sent as an empty string rather than being left out.
                    intent.putExtra("STREAM_URL", item.url ?: "")
                    intent.putExtra("IS_LIVE", true)
                    // Sends a copy of the whole channel list plus the clicked channel's position,
                    // so playback can move between channels. indexOf returns -1 if the item is not
                    // in the current list.
                    intent.putExtra("CHANNEL_LIST", ArrayList(channelList))
                    intent.putExtra("CURRENT_INDEX", channelList.indexOf(item))
                }
                is Movie -> {
                    intent.putExtra("STREAM_URL", item.url ?: "")
                    intent.putExtra("IS_LIVE", false)
                    intent.putExtra("TITLE", item.title)
                }
            }
            startActivity(intent)
        }
    }

    fun updateBackground(url: String) {
        // An empty URL leaves the current background as it is.
        if (url.isEmpty()) return
        Glide.with(this)
            .asBitmap()
            .load(url)
            .centerCrop()
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    backgroundManager.setBitmap(resource)
                }

                // Runs when Glide clears the target, and restores the dark default colour in place
                // of the bitmap.
                override fun onLoadCleared(placeholder: Drawable?) {
                    backgroundManager.drawable = defaultBackground
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the Firebase listeners stops their callbacks from starting activities or
        // dialogs, or rebuilding rows, after this activity is gone.
        activationListener?.let {
            repository.removeActivationListener(deviceId, it)
        }
        updateListener?.let {
            repository.removeUpdateListener(it)
        }
        channelsListener?.let {
            repository.removeChannelsListener(it)
        }
        moviesListener?.let {
            repository.removeMoviesListener(it)
        }
        mainHandler.removeCallbacks(countdownRunnable)
    }

    private fun checkState() {
        // When either row exists, both the spinner and the error text are hidden.
        if (mRowsAdapter.size() > 0) {
            progressBar.visibility = android.view.View.GONE
            errorText.visibility = android.view.View.GONE
        } else {
            // Waits 8 s and re-checks before showing the error. A data callback that adds rows
            // during that time keeps the error hidden.
            Handler(Looper.getMainLooper()).postDelayed({
                if (mRowsAdapter.size() == 0) {
                    progressBar.visibility = android.view.View.GONE
                    errorText.visibility = android.view.View.VISIBLE
                }
            }, 8000)
        }
    }
}
