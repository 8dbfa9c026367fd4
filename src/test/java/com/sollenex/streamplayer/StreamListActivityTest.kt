/*
 * Drives the catalog screen, StreamListActivity, against the test backend. Covered are catalog
 * loading and caching, category tabs and their saved order, the navigation drawer, the settings
 * and update dialogs, sign-in gated features and language choice. Nearly every test launches the
 * screen and then waits for views, toasts or dialogs to change, since loading runs asynchronously.
 * Tests that need a failing server set BASE_URL to an address the app cannot reach, and some set
 * it back to server.url later. Server state is seeded or read through the repositories with
 * runBlocking, and server.events and server.devices show what the app reported.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StreamListActivityTest : AppTestBase() {

    /**
     * The titles of the RecyclerView's rows, in order, read from each row's title view.
     */
    private fun titles(a: StreamListActivity) =
        rows(a.findViewById(R.id.recycler)).map { it.findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun catalogFromServerShowsBadgesAndViewerCount() {
        val a = launchList()
        titles(a)
        val text = screenText(a)
        // Every badge label must appear, and the locked film's title carries a lock mark in front.
        assertTrue(text.toString(), text.containsAll(listOf("Match en direct", "EN DIRECT", "NOUVEAU", "HORS LIGNE", "🔒 Film premium")))
        waitUntil("viewer count") { a.findViewById<View>(R.id.viewerCount).visibility == View.VISIBLE }
        // The viewer count appears once it is known, as a number followed by connecté(s).
        assertTrue(screenText(a).any { it.matches(Regex("\\d+ connecté\\(s\\)")) })
        assertEquals(View.GONE, a.findViewById<View>(R.id.connectionBanner).visibility)
    }

    @Test
    fun newMarkSurvivesARecreatedCatalog() {
        // new_prev_launch is set three days back (3 × 86,400,000 ms). The activity is recreated
        // after setup, so the new badge is checked on a catalog built a second time.
        appPrefs(ctx).edit().putLong("new_prev_launch", System.currentTimeMillis() - 3 * 86_400_000L).commit()
        val a = Robolectric.buildActivity(StreamListActivity::class.java).setup().recreate().get()
        waitUntil("catalog") { a.loadedOnce }
        val row = rows(a.findViewById(R.id.recycler)).first { it.findViewById<TextView>(R.id.title).text == "Résumé du match" }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.newBadge).visibility)
    }

    @Test
    fun cachedCatalogShowsFirstAndExpiresAfterSevenDays() {
        launchList()
        // The first launch saves the catalog, and the wait ends once CatalogCache.load returns it.
        waitUntil("saved") { CatalogCache.load(ctx) != null }
        BASE_URL = "http://127.0.0.1:1"
        val a = Robolectric.buildActivity(StreamListActivity::class.java).setup().get()
        // With the server unreachable, the second screen still shows all five titles from the
        // cache.
        waitUntil("cache") { titles(a).size == 5 }
        // saved_at is moved to MAX_AGE_MS plus one millisecond ago, so load must return null.
        ctx.getSharedPreferences("catalog_cache", 0).edit().putLong("saved_at", System.currentTimeMillis() - CatalogCache.MAX_AGE_MS - 1).commit()
        assertEquals(null, CatalogCache.load(ctx))
    }

    @Test
    fun unreachableServerShowsBannerWithDownloadsShortcut() {
        // One ready download is stored first, so the banner has a download to count.
        OfflineStore.upsert(ctx, OfflineStore.Entry("free-1", "Documentaire", "u", 10, 10, 1, OfflineStore.STATUS_READY))
        BASE_URL = "http://127.0.0.1:1"
        // The shadow ConnectivityManager reports a network with internet and validated
        // capabilities, so the failure the banner shows comes from the server.
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val a = Robolectric.buildActivity(StreamListActivity::class.java).setup().get()
        waitUntil("banner") { a.findViewById<View>(R.id.connectionBanner).visibility == View.VISIBLE }
        assertTrue(screenText(a).toString(), screenText(a).containsAll(listOf("Serveur injoignable", "1 téléchargement(s)", "Hors ligne : impossible de charger les diffusions")))
        // The banner's action opens DownloadsActivity.
        a.findViewById<View>(R.id.connectionBannerAction).performClick()
        assertEquals(DownloadsActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test
    fun categoryTabsFilterAndUncategorisedGoUnderAutres() {
        val a = launchList()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        // The tabs are Tout, the known categories, and Autres last.
        assertEquals(listOf("Tout", "Sport", "Cinéma", "Premium", "Autres"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Tab 4 is Autres, and the documentary is the only stream that falls under it.
        tabs.getTabAt(4)!!.select()
        assertEquals(listOf("Documentaire nature"), titles(a))
        tabs.getTabAt(2)!!.select()
        assertEquals(listOf("Concert de ce soir", "🔒 Film premium"), titles(a))
        assertEquals("Rechercher dans Cinéma", a.findViewById<TextView>(R.id.categorySearchLabel).text.toString())
        // Tapping the search bar starts SearchActivity with the current tab's category as its
        // category extra.
        a.findViewById<View>(R.id.categorySearchBar).performClick()
        val search = started(a)!!
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("Cinéma", search.getStringExtra("category"))
    }

    @Test
    fun categoryOrderIsSavedSyncedAndPulled() {
        val token = signIn()
        val a = launchList()
        clickDrawer(a, R.id.nav_category_prefs)
        val d = dialog()
        // The reorder dialog's RecyclerView is looked up by walking the dialog's view tree.
        val list = d.findViewById<RecyclerView>(0) ?: (d.window!!.decorView as android.view.ViewGroup).let { findRecycler(it) }
        (list.adapter as StreamListActivity.CategoryOrderAdapter).move(3, 0)
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        // The order is saved as category keys, and the tabs follow it, so Autres comes right after
        // Tout at index 1.
        assertEquals(listOf("autres", "sport", "cinema", "premium"), CategoryPrefs.order(ctx))
        assertEquals("Autres", a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.text)
        // The order is pushed to the server for the signed-in account; the wait compares the
        // server's copy with the local one.
        waitUntil("sync") { runBlocking { AuthRepository(BASE_URL).fetchCategoryOrder(token) } == CategoryPrefs.order(ctx) }
        // An order written on the server directly is pulled in by the next launch, replacing the
        // local one.
        runBlocking { AuthRepository(BASE_URL).saveCategoryOrder(token, listOf("premium")) }
        launchList()
        waitUntil("pull") { CategoryPrefs.order(ctx) == listOf("premium") }
    }

    /**
     * Depth-first search for the first RecyclerView under v. runCatching turns a subtree without
     * one into null so the search moves on to the next child, and firstNotNullOf throws when no
     * child at that level yields one.
     */
    private fun findRecycler(v: android.view.ViewGroup): RecyclerView = (0 until v.childCount).map { v.getChildAt(it) }
        .firstNotNullOf { it as? RecyclerView ?: (it as? android.view.ViewGroup)?.let { g -> runCatching { findRecycler(g) }.getOrNull() } }

    @Test
    fun viewModeIsRememberedAcrossStarts() {
        val a = launchList()
        // The toggle switches to a grid. A fresh launch keeps the grid, and its button then offers
        // the list view.
        a.findViewById<ImageButton>(R.id.viewModeButton).performClick()
        val b = launchList()
        assertTrue(b.findViewById<RecyclerView>(R.id.recycler).layoutManager is GridLayoutManager)
        assertEquals("Affichage en liste", b.findViewById<ImageButton>(R.id.viewModeButton).contentDescription)
    }

    @Test
    fun favoritesFilterShowsOnlyFavoritedStreams() {
        val token = signInNew("fav@example.com")
        // soon-1 is made a favorite on the server for this new account before the screen opens.
        runBlocking { SocialRepository(BASE_URL).toggleFavorite("soon-1", token) }
        val a = launchList()
        a.findViewById<View>(R.id.favoritesButton).performClick()
        assertEquals(listOf("Concert de ce soir"), titles(a))
    }

    @Test
    fun drawerEntriesReachTheirTargets() {
        val a = launchList()
        clickDrawer(a, R.id.nav_history)
        assertEquals(HistoryActivity::class.java.name, started(a)!!.component!!.className)
        // FAQ opens the server's /faq page, and share goes through a chooser.
        clickDrawer(a, R.id.nav_faq)
        assertEquals("${server.url}/faq", started(a)!!.dataString)
        clickDrawer(a, R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, started(a)!!.action)
        clickDrawer(a, R.id.nav_dark)
        assertEquals("Bientôt disponible", ShadowToast.getTextOfLatestToast())
        // Notifications need an account, so without one they show a sign-in toast and start
        // AuthActivity.
        clickDrawer(a, R.id.nav_notifications)
        assertEquals("Connectez-vous pour continuer", ShadowToast.getTextOfLatestToast())
        assertEquals(AuthActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test
    fun backClosesTheOpenDrawerAfterAnEarlierBackLeftTheCatalog() {
        val a = launchList()
        val drawer = a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        // Robolectric draws nothing, so the drawer's slide is moved on by hand.
        val isOpen = { drawer.computeScroll(); drawer.isDrawerOpen(androidx.core.view.GravityCompat.START) }
        // A back press with the drawer closed comes first, and a later back press must still close
        // the drawer once it has been opened.
        a.onBackPressedDispatcher.onBackPressed()
        a.findViewById<View>(R.id.menuButton).performClick()
        waitUntil("drawer open", clockStepMs = 50) { isOpen() }
        a.onBackPressedDispatcher.onBackPressed()
        waitUntil("drawer closed", clockStepMs = 50) { !isOpen() }
    }

    @Test
    fun dataCacheDialogSavesChoices() {
        val a = launchList()
        clickDrawer(a, R.id.nav_data_cache)
        // The dialog's custom view is a container: child 0 is the cache switch and child 3 a radio
        // group, whose second button picks the eco saver mode.
        val box = dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.view.ViewGroup
        (box.getChildAt(0) as androidx.appcompat.widget.SwitchCompat).isChecked = true
        ((box.getChildAt(3) as android.widget.RadioGroup).getChildAt(1) as android.widget.RadioButton).isChecked = true
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(MediaCache.isEnabled(ctx))
        assertEquals("eco", MediaCache.saverMode(ctx))
    }

    @Test
    fun updatePromptAndInstallReport() {
        // With the streamplayer prefs cleared, the launch prompts for an update and reports
        // installed:1 to the server.
        ctx.getSharedPreferences("streamplayer", 0).edit().clear().commit()
        val a = launchList()
        waitUntil("prompt") { dialogTitle() == "Mise à jour disponible" }
        waitUntil("installed report") { "installed:1" in server.events }
        // Old dialogs are cleared so that the title check sees only the dialog the manual check
        // opens.
        ShadowDialog.reset()
        clickDrawer(a, R.id.nav_check_update)
        waitUntil("manual dialog") { dialogTitle() == "Mise à jour disponible" }
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        val i = started(a)!!
        assertEquals(UpdateActivity::class.java.name, i.component!!.className)
        // UpdateActivity receives version code 2 from the server's offer.
        assertEquals(2, i.getIntExtra("version_code", 0))
    }

    @Test
    fun signedInGatesChatButtonAndNotificationPermission() {
        signIn()
        val a = launchList()
        // A signed-in start requests POST_NOTIFICATIONS and registers a device with the server.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, org.robolectric.Shadows.shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        waitUntil("device registered") { server.devices.isNotEmpty() }
        a.findViewById<View>(R.id.chatButton).performClick()
        assertEquals(ChatRoomsActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test
    fun languageChoiceShowsEnglish() {
        val a = launchList()
        clickDrawer(a, R.id.nav_language)
        // Item 1 of the language list picks English, and the main looper is idled so the choice
        // takes effect.
        dialog().listView.performItemClick(null, 1, 1)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // The system keeps the app's locale and restarts the screens with it.
        val chosen = ctx.getSystemService(android.app.LocaleManager::class.java).applicationLocales.toLanguageTags()
        assertEquals("en", chosen)
        // The chosen tag is applied to the test's resources, and a fresh screen then shows English
        // labels.
        org.robolectric.RuntimeEnvironment.setQualifiers(chosen)
        val b = launchList()
        assertEquals("All", b.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        assertEquals("Search", b.findViewById<TextView>(R.id.categorySearchLabel).text.toString())
    }

    @Test
    fun chatBadgeLightsWhenARoomHasPeopleOnline() {
        val token = signIn()
        // A presence call for general with this token counts someone as online in that room.
        runBlocking { ChatRepository(BASE_URL, "someone") { token }.presence("general") }
        val a = launchList()
        waitUntil("badge") { a.findViewById<View>(R.id.chatBadge).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.chatButton).performClick()
        // Opening the chat rooms clears the badge.
        assertEquals(View.GONE, a.findViewById<View>(R.id.chatBadge).visibility)
    }

    @Test
    fun manualUpdateCheckSaysFailedOrUpToDate() {
        val a = launchList()
        // BASE_URL changes only after launch, so the catalog has loaded and just the update check
        // fails.
        BASE_URL = "http://127.0.0.1:1"
        clickDrawer(a, R.id.nav_check_update)
        waitUntil("failed") { ShadowToast.getTextOfLatestToast() == "Impossible de vérifier les mises à jour" }
        BASE_URL = server.url
        // With the installed version code raised to 2, the version offered in the update test, the
        // check reports the app as up to date.
        org.robolectric.Shadows.shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 2
        clickDrawer(a, R.id.nav_check_update)
        waitUntil("up to date") { ShadowToast.getTextOfLatestToast() == "L'application est à jour" }
    }

    @Test
    fun unchangedCatalogIsServedFromMemoryOn304() {
        val bodies = ArrayList<String>()
        // onCatalogBody records each catalog body the repository receives from the server.
        val repo = ConfigRepository(BASE_URL, "etag-client", onCatalogBody = { bodies += it })
        val first = runBlocking { repo.fetchStreams(false) }
        val second = runBlocking { repo.fetchStreams(false) }
        // The second fetch returns the very same list instance, and only one body was received, so
        // the unchanged catalog came from memory.
        assertTrue(first === second)
        assertEquals(1, bodies.size)
    }
}
