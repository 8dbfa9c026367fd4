package com.sollenex.streamplayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.google.android.material.tabs.TabLayout
import com.sollenex.streamplayer.databinding.ActivityStreamListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran d'accueil.
 *
 * Les streams et les catégories proviennent de l'API (voir [ConfigRepository]).
 *
 * Interactions :
 *  - Les catégories sont des onglets déroulants plutôt que des boutons.
 *  - L'affichage peut basculer entre une liste compacte et une grille de cartes
 *    grand format ; le choix est mémorisé.
 *  - La bibliothèque se recharge automatiquement toutes les 15 secondes
 *    (polling) afin qu'un abonné voie apparaître ses nouveaux flux.
 */
class StreamListActivity : AppCompatActivity() {

    /** État de connexion : bannière « Hors-ligne » / « Serveur injoignable ». */
    private var netWatch: AutoCloseable? = null

    internal lateinit var binding: ActivityStreamListBinding
    /**
     * lazy delays creation until first use, when the activity can serve as a Context.
     */
    internal val repo by lazy {
        ConfigRepository(BASE_URL, clientId(this), appVersionCode(this),
            onCatalogBody = { CatalogCache.save(this, it) },
            authToken = { Session.token(this) })
    }
    private val chatRepo by lazy {
        ChatRepository(BASE_URL, clientId(this),
            authToken = { Session.token(this) })
    }
    private val auth by lazy { AuthRepository(BASE_URL) }

    private val adapter = StreamAdapter()
    private var allStreams: List<Stream> = emptyList()
    private var categories: List<Category> = emptyList()
    private var selectedCategoryId: String? = null
    // true si l'écran a déjà affiché les données (catalogue restauré du cache ou
    // chargé du réseau). Sert à n'afficher QU'UN SEUL loader au tout premier lancement.
    internal var loadedOnce = false
    // true si le premier chargement a échoué : on remplace tout de suite le loader
    // par le message « hors-ligne ». Reste false tant que rien n'a été reçu.
    internal var firstLoadFailed = false
    private var cardsMode = false
    private var favoritesOnly = false

    // Réveil anticipé de la boucle de rafraîchissement quand la connexion revient.
    internal val wakeUp = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    companion object {
        const val TYPE_LIST = 0
        const val TYPE_CARD = 1
        // Rafraîchissement automatique de la bibliothèque (polling).
        const val REFRESH_MS = 15_000L

        const val OTHER_ID = "autres" // identifiant de la catégorie de secours
        const val KEY_VIEW_MODE = "view_mode"
        const val MODE_LIST = "list"
        const val MODE_CARDS = "cards"
        const val KEY_NOTIF_ASKED = "notif_perm_asked"

        /** Extra d'intent qui force une nouvelle vérification de mise à jour. */
        const val EXTRA_OPEN_UPDATE = "open_update"

        // Délai mini entre deux vérifis de MAJ au retour premier plan (évite le spam).
        const val UPDATE_CHECK_THROTTLE_MS = 2 * 60_000L
    }

    private var lastUpdateCheckAt = 0L

    // Demande (à l'ouverture) la permission POST_NOTIFICATIONS d'Android 13+.
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* accordée ou non */ }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent returned by getIntent so later reads see the latest one.
        setIntent(intent)
        // Métrique d'ouverture : notif tapée alors que l'activité tourne déjà.
        Push.reportOpened(this, intent)
        // Remettre la fenêtre throttle à zéro force la vérif de mise à jour au prochain onResume.
        if (intent.getBooleanExtra(EXTRA_OPEN_UPDATE, false)) {
            // onNewIntent always comes before onResume, so a zero here makes the next onResume
            // pass the throttle test and check for updates.
            lastUpdateCheckAt = 0L
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStreamListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Colore automatiquement la fin du nom de l'application dans le titre,
        // à partir de app_name — rien à redéfinir si le nom change.
        applyBrandWordmark()

        // With no saved value, the list mode is used.
        cardsMode = prefs().getString(KEY_VIEW_MODE, MODE_LIST) == MODE_CARDS
        adapter.cards = cardsMode
        binding.recycler.adapter = adapter
        applyLayoutManager()
        updateViewModeButton()

        binding.viewModeButton.setOnClickListener { toggleViewMode() }
        binding.accountButton.setOnClickListener {
            startActivity(Intent(this,
                if (Session.isLoggedIn(this)) ProfileActivity::class.java else AuthActivity::class.java))
        }
        binding.chatButton.setOnClickListener { openChat() }
        binding.favoritesButton.setOnClickListener {
            favoritesOnly = !favoritesOnly
            updateFavoritesButton()
            showFiltered()
        }

        setupDrawer()

        // Notifications push : prépare le canal (Android 8+) + remonte un clic
        // qui aurait relancé l'appli (métrique d'ouverture).
        Push.ensureChannel(this)
        Push.reportOpened(this, intent)
        // Signale le lancement au suivi des nouveaux streams (pastille NEUF).
        if (savedInstanceState == null) NewStreams.onAppLaunch(this)

        // Confirme une éventuelle installation de mise à jour en cours.
        UpdateManager.confirmInstall(this)

        // Pas de catégories en dur : elles arrivent avec la config du serveur.
        binding.tabs.visibility = View.GONE

        // Appui sur la bannière « X téléchargement(s) » → bibliothèque hors-ligne.
        binding.connectionBannerAction.setOnClickListener {
            startActivity(Intent(this, DownloadsActivity::class.java))
        }

        // SWR : affiche instantanément le catalogue mis en cache avant tout réseau,
        // pour que la bibliothèque soit là dès la 1re frame (puis se rafraîchit).
        restoreCachedCatalog()

        // Rafraîchissement automatique (polling) : recharge la bibliothèque
        // toutes les REFRESH_MS tant que l'écran est visible, pour propager les
        // nouveaux flux aux abonnés sans qu'ils aient à relancer l'appli.
        lifecycleScope.launch {
            // Each time the screen drops below STARTED this block is cancelled, and it starts
            // again on the next return. The first pass of a new run loads at once, so coming back
            // to the screen refreshes right away instead of waiting out the rest of the 15 s
            // pause.
            repeatOnLifecycle(Lifecycle.State.STARTED) { runStreamLoop() }
        }
    }

    /**
     * SWR : si le catalogue est en cache, l'afficher tout de suite, sans attendre
     * le réseau. Ignoré si les données ont déjà été affichées ([loadedOnce]).
     */
    private fun restoreCachedCatalog() {
        lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) { restoreHome() } ?: return@launch
            // Rien à faire si des données sont déjà affichées, ni si tout est vide.
            if (loadedOnce) return@launch
            // An empty cache is skipped. It then neither hides the loader nor sets loadedOnce, so
            // no "no streams" message shows before the network answers.
            if (cached.streams.isEmpty() && cached.categories.isEmpty()) return@launch
            render(cached)
            loadedOnce = true
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Pilote la bannière « Hors-ligne » / « Serveur injoignable » selon l'état
     * de connexion. Son appui mène à la bibliothèque hors-ligne (géré dans onCreate).
     */
    internal fun updateConnectionBanner(online: Boolean) {
        binding.connectionBanner.visibility = if (online) View.GONE else View.VISIBLE
        if (online) return
        binding.connectionBannerText.setText(
            if (Connectivity.isOnline(this)) R.string.net_server_banner else R.string.net_offline_banner
        )
        // Counts only completed downloads. The shortcut to the offline library is shown only when
        // at least one exists.
        val offline = OfflineStore.all(this).count { it.ready }
        binding.connectionBannerAction.visibility = if (offline > 0) View.VISIBLE else View.GONE
        if (offline > 0) {
            binding.connectionBannerAction.text = getString(R.string.net_open_downloads, offline)
        }
    }

    /** Observe la connexion tant que l'écran est visible : bannière + rafraîchissement
     *  anticipé au retour online. */
    override fun onStart() {
        super.onStart()
        // Only a switch to online while the banner is visible wakes the loop early. Going offline
        // just updates the banner and leaves the polling rhythm as it is.
        netWatch = Connectivity.watch(this) { online ->
            runOnUiThread {
                // The watcher can still call back after the activity has started finishing, when
                // binding views must not be touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!online) {
                    updateConnectionBanner(false)
                } else if (binding.connectionBanner.visibility == View.VISIBLE) {
                    // Retour online : on réveille le live tout de suite au lieu d'attendre le
                    // prochain tick de 15 s.
                    wakeUp.trySend(Unit)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A failure while closing the watcher is ignored so that onStop always finishes and clears
        // the reference.
        runCatching { netWatch?.close() }
        netWatch = null
    }

    /** Colore les 4 derniers caractères du nom de l'application pour habiller le
     *  logo texte — rien à redéfinir si le nom change. */
    private fun applyBrandWordmark() {
        val name = getString(R.string.app_name)
        // Colours the last 4 characters. For example, a 10-character name gets characters 6 to 9
        // coloured. A name of 4 characters or fewer is left plain.
        val start = name.length - 4
        if (start <= 0) return
        val blue = ContextCompat.getColor(this, R.color.primary)
        binding.brandTitle.text = SpannableString(name).apply {
            setSpan(ForegroundColorSpan(blue), start, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Branche le menu hamburger : ouvre un panneau latéral repliable
     * (expandable) avec les sections de l'application.
     */
    private fun setupDrawer() {
        binding.menuButton.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }

        val groups = listOf(
            DrawerGroup(R.string.section_account, listOf(
                DrawerItem(R.id.nav_profile, R.string.nav_profile),
                DrawerItem(R.id.nav_password, R.string.nav_password),
                DrawerItem(R.id.nav_notifications, R.string.nav_notifications),
                DrawerItem(R.id.nav_shop, R.string.nav_shop)
            )),
            DrawerGroup(R.string.section_content, listOf(
                DrawerItem(R.id.nav_chat, R.string.nav_chat),
                DrawerItem(R.id.nav_favorites, R.string.nav_favorites),
                DrawerItem(R.id.nav_history, R.string.nav_history),
                DrawerItem(R.id.nav_downloads, R.string.nav_downloads),
                DrawerItem(R.id.nav_category_prefs, R.string.nav_category_prefs)
            )),
            DrawerGroup(R.string.section_prefs, listOf(
                DrawerItem(R.id.nav_dark, R.string.nav_dark),
                DrawerItem(R.id.nav_data_cache, R.string.nav_data_cache),
                DrawerItem(R.id.nav_language, R.string.nav_language),
                DrawerItem(R.id.nav_check_update, R.string.nav_check_update)
            )),
            DrawerGroup(R.string.section_help, listOf(
                DrawerItem(R.id.nav_faq, R.string.nav_faq),
                DrawerItem(R.id.nav_tickets, R.string.nav_tickets),
                DrawerItem(R.id.nav_privacy, R.string.nav_privacy),
                DrawerItem(R.id.nav_terms, R.string.nav_terms),
                DrawerItem(R.id.nav_legal, R.string.nav_legal)
            )),
            DrawerGroup(R.string.section_share, listOf(
                DrawerItem(R.id.nav_share, R.string.nav_share),
                DrawerItem(R.id.nav_invite, R.string.nav_invite)
            ))
        )

        binding.drawerList.setAdapter(DrawerAdapter(this, groups))
        binding.drawerList.expandGroup(0) // « Compte » ouvert d'emblée
        binding.drawerList.setOnChildClickListener { _, _, groupPos, childPos, _ ->
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            // groups is the same list given to the adapter, so group and child positions index
            // straight into it.
            onDrawerItem(groups[groupPos].items[childPos].id)
            true
        }

        // Le bouton « retour » ferme d'abord le panneau s'il est ouvert.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.drawerLayout.closeDrawer(GravityCompat.START)
                else {
                    // Disables this callback while back is dispatched again so the next handler, or
                    // the default finish, runs; it is enabled again for a later open drawer, since
                    // the root screen may only go to the background.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    private fun onDrawerItem(id: Int) {
        when (id) {
            R.id.nav_profile -> openAccount()
            R.id.nav_password -> requireLogin {
                startActivity(Intent(this, PasswordActivity::class.java))
            }
            // Applique le filtre favoris sur la liste au lieu d'ouvrir un écran.
            R.id.nav_favorites -> requireLogin {
                favoritesOnly = true
                binding.favoritesButton.visibility = View.VISIBLE
                updateFavoritesButton()
                showFiltered()
            }
            R.id.nav_chat -> requireLogin {
                startActivity(Intent(this, ChatRoomsActivity::class.java))
            }
            R.id.nav_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.nav_downloads -> startActivity(Intent(this, DownloadsActivity::class.java))
            R.id.nav_category_prefs -> showCategoryOrderDialog()
            R.id.nav_language -> showLanguageDialog()
            R.id.nav_faq -> openUrl(BASE_URL + "/faq")
            R.id.nav_tickets -> startActivity(Intent(this, TicketsActivity::class.java))
            R.id.nav_privacy -> openUrl(BASE_URL + "/privacy")
            R.id.nav_terms -> openUrl(BASE_URL + "/terms")
            R.id.nav_legal -> openUrl(BASE_URL + "/legal")
            R.id.nav_share -> shareText(getString(R.string.share_text, DOWNLOAD_URL))
            R.id.nav_invite -> shareText(getString(R.string.invite_text, DOWNLOAD_URL))
            R.id.nav_notifications -> requireLogin {
                startActivity(Intent(this, NotificationsActivity::class.java))
            }
            R.id.nav_shop -> requireLogin {
                startActivity(Intent(this, ShopActivity::class.java))
            }
            // Mise à jour : vérification manuelle.
            R.id.nav_check_update -> lifecycleScope.launch { UpdateManager.checkManually(this@StreamListActivity) }
            // À venir.
            R.id.nav_dark -> Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show()
            R.id.nav_data_cache -> showDataCacheDialog()
        }
    }

    /**
     * Réglages « Données / cache » : activer/désactiver la lecture en cache,
     * choisir le mode d'auto-qualité, voir l'espace utilisé et vider le cache.
     */
    private fun showDataCacheDialog() {
        // 16 dp in pixels. For example, a density of 2.75 gives 44 px.
        val dp = (16 * resources.displayMetrics.density).toInt()
        val c = this
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp, dp, 0)
        }
        val toggle = androidx.appcompat.widget.SwitchCompat(c).apply {
            text = getString(R.string.cache_toggle)
            isChecked = MediaCache.isEnabled(c)
        }
        val hint = TextView(c).apply {
            text = getString(R.string.cache_toggle_desc)
            textSize = 12f
            alpha = 0.7f
        }
        val saverLabel = TextView(c).apply {
            text = getString(R.string.cache_saver_label)
            setPadding(0, dp, 0, 0)
            typeface = Typeface.DEFAULT_BOLD
        }
        val options = listOf(
            "auto" to R.string.cache_saver_auto,
            "eco" to R.string.cache_saver_eco,
            "hq" to R.string.cache_saver_hq
        )
        val group = RadioGroup(c)
        options.forEach { (mode, res) ->
            group.addView(RadioButton(c).apply {
                // RadioGroup keeps its buttons exclusive by view id, so each button needs a unique
                // one.
                id = View.generateViewId()
                text = getString(res)
                isChecked = MediaCache.saverMode(c) == mode
            })
        }
        val used = TextView(c).apply {
            text = getString(R.string.cache_used, formatMb(MediaCache.sizeBytes(c)))
            setPadding(0, dp, 0, 0)
        }
        listOf(toggle, hint, saverLabel, group, used).forEach { box.addView(it) }

        AlertDialog.Builder(c)
            .setTitle(R.string.cache_settings_title)
            .setView(box)
            .setPositiveButton(R.string.action_close) { _, _ ->
                MediaCache.setEnabled(c, toggle.isChecked)
                // If no button is checked, index 0 is used, which means "auto".
                val idx = (0 until group.childCount)
                    .firstOrNull { (group.getChildAt(it) as RadioButton).isChecked } ?: 0
                MediaCache.setSaverMode(c, options[idx].first)
            }
            .setNeutralButton(R.string.cache_clear) { _, _ ->
                MediaCache.clear(c)
                Toast.makeText(c, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun formatMb(b: Long): String {
        val mb = b / (1024.0 * 1024)
        // Uses binary units. For example, 5 MiB gives "5 Mo" and 1536 MiB gives "1.50 Go". The
        // format follows the default locale, so the decimal separator can vary.
        return if (mb >= 1024) String.format("%.2f Go", mb / 1024) else String.format("%.0f Mo", mb)
    }

    private fun openAccount() = startActivity(Intent(this,
        if (Session.isLoggedIn(this)) ProfileActivity::class.java else AuthActivity::class.java))

    private fun openChat() = requireLogin {
        // Dès que le chat est ouvert, la pastille n'a plus rien à signaler.
        binding.chatBadge.visibility = View.GONE
        // Ouvre directement le dernier salon rejoint, sinon la liste des salons.
        val last = ChatPrefs.lastRoom(this)
        if (last != null) {
            startActivity(Intent(this, ChatRoomActivity::class.java)
                .putExtra(ChatRoomActivity.EXTRA_ROOM_ID, last.first)
                .putExtra(ChatRoomActivity.EXTRA_ROOM_NAME, last.second))
        } else {
            startActivity(Intent(this, ChatRoomsActivity::class.java))
        }
    }

    /**
     * Allume la pastille du bouton de chat si l'utilisateur est connecté
     * ET qu'au moins un salon de chat compte au moins une personne en ligne.
     * Sans session : éteint. Sans salon actif ou en cas d'erreur : éteint.
     * Une seule requête.
     */
    private fun refreshChatBadge() {
        if (!Session.isLoggedIn(this)) { binding.chatBadge.visibility = View.GONE; return }
        lifecycleScope.launch {
            // Any error counts as no active room, so the badge is turned off.
            val active = runCatching { chatRepo.rooms().any { it.online > 0 } }
                .getOrDefault(false)
            binding.chatBadge.visibility = if (active) View.VISIBLE else View.GONE
        }
    }

    private fun requireLogin(action: () -> Unit) {
        if (Session.isLoggedIn(this)) action()
        else {
            Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, AuthActivity::class.java))
        }
    }

    private fun openUrl(url: String) {
        // An exception, such as no app able to open the URL, only shows a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, R.string.social_error, Toast.LENGTH_SHORT).show() }
    }

    /** Panneau de partage natif (chooser) pour une entrée du menu de partage. */
    private fun shareText(text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, getString(R.string.nav_share)))
    }

    /** Choix de langue (FR / EN) appliqué via les locales de l'application. */
    private fun showLanguageDialog() {
        val names = arrayOf(getString(R.string.lang_fr), getString(R.string.lang_en))
        val codes = arrayOf("fr", "en")
        AlertDialog.Builder(this)
            .setTitle(R.string.lang_title)
            .setItems(names) { _, which ->
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(codes[which])
                )
            }
            .setNegativeButton(R.string.social_cancel, null)
            .show()
    }

    // ---------------------------------------------------------------------
    // Préférences de catégorie : un seul réglage mémorisé qui ordonne les onglets
    // de catégorie. Réglable ici (menu latéral « Préférences des catégories »)
    // et synchronisé avec le compte quand l'utilisateur est connecté.
    // ---------------------------------------------------------------------

    /**
     * Dialogue de réordonnancement des catégories par glisser-déposer.
     */
    private fun showCategoryOrderDialog() {
        // categories stays empty until the first render, so the dialog needs data from the cache
        // or the network.
        if (categories.isEmpty()) {
            Toast.makeText(this, R.string.catpref_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // This is a mutable copy. The drag adapter reorders only this list, so Cancel leaves both
        // categories and the saved order unchanged.
        val working = orderedCategories().toMutableList()

        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@StreamListActivity)
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(0, pad, 0, pad)
        }
        val adapter = CategoryOrderAdapter(working)
        list.adapter = adapter
        val helper = ItemTouchHelper(CategoryOrderTouchCallback(adapter))
        helper.attachToRecyclerView(list)

        AlertDialog.Builder(this)
            .setTitle(R.string.catorder_title)
            .setView(list)
            .setPositiveButton(R.string.profile_save) { _, _ ->
                val ids = working.map { it.id }
                CategoryPrefs.setOrder(this, ids)
                syncCategoryOrder(ids)
                rebuildTabs()
                showFiltered()
                Toast.makeText(this, R.string.catpref_saved, Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton(R.string.catorder_reset) { _, _ ->
                CategoryPrefs.clearOrder(this)
                // An empty list also clears the order stored on the account.
                syncCategoryOrder(emptyList())
                rebuildTabs()
                showFiltered()
                Toast.makeText(this, R.string.catorder_reset_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.social_cancel, null)
            .show()
    }

    /** Pousse l'ordre vers le serveur pour le propager aux autres appareils du compte. */
    private fun syncCategoryOrder(ids: List<String>) {
        // Without a session the order is saved only on the device. The request result is not
        // checked.
        val token = Session.token(this) ?: return
        lifecycleScope.launch { auth.saveCategoryOrder(token, ids) }
    }

    private var categoryOrderPulled = false

    /**
     * Récupère l'ordre serveur et l'applique s'il diffère de l'ordre local —
     * ce qui re-trie les onglets. Un ordre serveur vide efface l'ordre local.
     */
    private fun pullCategoryOrder() {
        val token = Session.token(this) ?: return
        lifecycleScope.launch {
            // A null result keeps the local order unchanged. An empty list is a valid server
            // answer and clears it.
            val server = auth.fetchCategoryOrder(token) ?: return@launch
            if (server != CategoryPrefs.order(this@StreamListActivity)) {
                if (server.isEmpty()) CategoryPrefs.clearOrder(this@StreamListActivity)
                else CategoryPrefs.setOrder(this@StreamListActivity, server)
                // Reconstruit les onglets avec le nouvel ordre si les données sont déjà là.
                if (loadedOnce) {
                    rebuildTabs()
                    showFiltered()
                }
            }
        }
    }

    /** Adapter réordonnable de la liste de réglage de l'ordre des catégories. */
    internal inner class CategoryOrderAdapter(val items: MutableList<Category>) :
        RecyclerView.Adapter<CategoryOrderAdapter.VH>() {

        fun move(from: Int, to: Int) {
            if (from < 0 || to < 0 || from >= items.size || to >= items.size) return
            // Remove, then insert at the target index, works in both directions. For example
            // [A,B,C] with 0→2 gives [B,C] and then [B,C,A]; with 2→0 it gives [A,B] and then
            // [C,A,B].
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_category_order, parent, false)
            return VH(v)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.name.text = items[position].name
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
        }
    }

    /**
     * Catégories dans l'ordre personnalisé sauvegardé. Sans ordre personnalisé, on
     * garde l'ordre serveur mais on remonte les catégories épinglées.
     */
    private fun orderedCategories(): List<Category> {
        val order = CategoryPrefs.order(this)
        if (order.isEmpty()) {
            val pinned = CategoryPrefs.pinned(this)
            // Pinned categories come first. sortedWith is stable, so each group keeps the server
            // order.
            return categories.sortedWith(PinnedFirstComparator(pinned))
        }
        // Ids in the saved order sort by their rank. Ids missing from it go last, in server order.
        // For example order [b,a] and categories [a,b,c] give [b,a,c].
        val rank = order.withIndex().associate { (i, id) -> id to i }
        return categories.sortedWith(
            compareBy({ rank[it.id] ?: Int.MAX_VALUE }, { categories.indexOf(it) })
        )
    }

    /**
     * Applique la configuration (streams + catégories).
     * Les onglets ne sont reconstruits que si les catégories ont changé :
     * ainsi, le polling remplace le contenu affiché sans reconstruire
     * la liste des catégories à chaque passe.
     */
    internal fun render(data: ConfigRepository.HomeData) {
        allStreams = data.streams
        // Only the ids and their order are compared. A category renamed with the same ids in the
        // same order keeps its existing tabs, and the streams are still replaced on every pass.
        val idsChanged = data.categories.map { it.id } != categories.map { it.id }
        if (idsChanged) {
            categories = data.categories
            rebuildTabs()
        }
        showFiltered()
    }

    /** (Re)construit les onglets de catégorie à partir de l'ordre courant. */
    private fun rebuildTabs() {
        binding.tabs.visibility = if (categories.isNotEmpty()) View.VISIBLE else View.GONE
        // Retire les écouteurs AVANT de reconstruire, pour ne pas écraser la
        // catégorie sélectionnée pendant la reconstruction.
        binding.tabs.clearOnTabSelectedListeners()
        binding.tabs.removeAllTabs()

        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.tab_all).apply { tag = null })
        orderedCategories().forEach { cat ->
            binding.tabs.addTab(binding.tabs.newTab().setText(cat.name).apply { tag = cat.id })
        }
        // Restaure la catégorie déjà sélectionnée (sinon l'onglet "Toutes" en 0).
        val restore = (0 until binding.tabs.tabCount).firstOrNull {
            binding.tabs.getTabAt(it)?.tag == selectedCategoryId
        } ?: 0
        // "All" has a null tag, so the cast gives null and no filter is applied.
        selectedCategoryId = binding.tabs.getTabAt(restore)?.tag as? String
        binding.tabs.selectTab(binding.tabs.getTabAt(restore))
        // Met la barre de recherche en accord avec l'onglet sélectionné.
        updateCategorySearchBar()

        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedCategoryId = tab.tag as? String
                showFiltered()
                updateCategorySearchBar() // garde la barre cohérente avec l'onglet
            }
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

    /** Barre de recherche cliquable : ouvre l'écran de recherche, limité à la catégorie sélectionnée s'il y en a une. */
    private fun updateCategorySearchBar() {
        val cat = categories.firstOrNull { it.id == selectedCategoryId }
        binding.categorySearchBar.visibility = View.VISIBLE
        if (cat == null) {
            binding.categorySearchLabel.text = getString(R.string.search_hint)
            binding.categorySearchBar.setOnClickListener {
                startActivity(Intent(this, SearchActivity::class.java))
            }
        } else {
            binding.categorySearchLabel.text = getString(R.string.search_in_category, cat.name)
            // The search screen is given the category name, not its id.
            binding.categorySearchBar.setOnClickListener {
                // On passe le NOM, pas l'id.
                startActivity(Intent(this, SearchActivity::class.java)
                    .putExtra("category", cat.name))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // L'étoile ne s'affiche que si l'utilisateur est connecté.
        val logged = Session.isLoggedIn(this)
        binding.favoritesButton.visibility = if (logged) View.VISIBLE else View.GONE
        // À la déconnexion, le filtre « Mes favoris » se referme de lui-même
        // (la liste se vide sinon, sans explication).
        if (!logged && favoritesOnly) favoritesOnly = false
        updateFavoritesButton()
        refreshChatBadge()
        // Le filtre n'est réappliqué QUE si les données sont déjà affichées.
        if (loadedOnce) showFiltered()
        // Enregistre l'appareil pour les notifications push depuis cet écran aussi.
        Push.register(this)
        // Demande la permission notifications (une fois) : indispensable sous Android 13+.
        maybeRequestNotifPermission()
        // Vérification du profil : réservée aux comptes connectés.
        if (logged) {
            gateProfile()
            // Récupère l'ordre de catégories du serveur une fois par instance de l'écran.
            if (!categoryOrderPulled) {
                categoryOrderPulled = true
                pullCategoryOrder()
            }
        }
        // Vérifie une éventuelle nouvelle version, au plus une fois par
        // UPDATE_CHECK_THROTTLE_MS. Throttle anti-spam.
        if (System.currentTimeMillis() - lastUpdateCheckAt > UPDATE_CHECK_THROTTLE_MS) {
            lastUpdateCheckAt = System.currentTimeMillis()
            lifecycleScope.launch { UpdateManager.maybePrompt(this@StreamListActivity) }
        }
    }

    /** Garde anti double-appel pour gateProfile tant qu'une vérification est en cours. */
    private var gateChecking = false

    /**
     * Garantit que les comptes connectés ont un profil complet :
     * appel réseau direct puis redirection ponctuelle vers la saisie du profil.
     */
    private fun gateProfile() {
        if (gateChecking) return
        val token = Session.token(this) ?: return
        gateChecking = true
        lifecycleScope.launch {
            val user = auth.me(token)
            gateChecking = false
            if (user != null && !user.profileComplete) {
                startActivity(Intent(this@StreamListActivity, CompleteProfileActivity::class.java))
            }
        }
    }

    /**
     * Demande POST_NOTIFICATIONS (Android 13+). Ne l'affiche qu'une fois
     * (drapeau prefs) pour ne pas harceler si l'utilisateur refuse.
     */
    private fun maybeRequestNotifPermission() {
        // Below API 33 the permission does not exist, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        if (prefs().getBoolean(KEY_NOTIF_ASKED, false)) return
        // The flag is written before the system prompt is shown. A refusal or a dismissal both
        // count as asked, and the prompt is not shown again.
        prefs().edit().putBoolean(KEY_NOTIF_ASKED, true).apply()
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Étoile pleine (& teintée) si le filtre favoris est actif, sinon contour gris. */
    private fun updateFavoritesButton() {
        binding.favoritesButton.setImageResource(
            if (favoritesOnly) R.drawable.ic_star_filled else R.drawable.ic_star
        )
        binding.favoritesButton.setColorFilter(
            ContextCompat.getColor(
                this,
                if (favoritesOnly) R.color.primary else R.color.muted
            )
        )
    }

    internal fun showFiltered() {
        val byCategory = when (val id = selectedCategoryId) {
            null -> allStreams
            else -> allStreams.filter { matchesCategory(it, id) }
        }
        // « Mes favoris » (étoile de la barre du haut) : ne garder que les streams
        // marqués favoris par le compte connecté.
        val filtered = if (favoritesOnly) byCategory.filter { it.favorited } else byCategory
        adapter.submit(filtered)
        // The empty message stays hidden until something has been loaded or the first load has
        // failed.
        binding.emptyText.visibility =
            if (filtered.isEmpty() && (loadedOnce || firstLoadFailed)) View.VISIBLE else View.GONE
        // Avant le 1er chargement on cache le message vide (le loader occupe la place).
        // Sur échec, on montre un texte « hors-ligne » explicite.
        binding.emptyText.setText(
            when {
                // Favourites take priority: an empty favourites filter explains itself even when
                // streams exist.
                favoritesOnly -> R.string.social_no_favorites
                loadedOnce -> R.string.no_streams
                else -> R.string.no_streams_offline
            }
        )
    }

    /**
     * Filtrage d'un flux par catégorie, un flux pouvant en porter plusieurs.
     * Les flux sans catégorie n'apparaissent que sous l'onglet « Autres ».
     */
    private fun matchesCategory(stream: Stream, activeId: String) =
        activeId in stream.categoryIds || stream.categoryIds.isEmpty() && activeId == OTHER_ID

    // ---------------------------------------------------------------------
    // Mode d'affichage liste / cartes
    // ---------------------------------------------------------------------
    private fun toggleViewMode() {
        cardsMode = !cardsMode
        prefs().edit().putString(KEY_VIEW_MODE, if (cardsMode) MODE_CARDS else MODE_LIST).apply()
        adapter.cards = cardsMode
        applyLayoutManager()
        // Les ViewHolders changent de layout : on reconstruit entièrement la liste.
        adapter.notifyDataSetChanged()
        updateViewModeButton()
    }

    private fun applyLayoutManager() {
        // Two columns in card mode.
        binding.recycler.layoutManager = if (cardsMode) GridLayoutManager(this, 2)
        else LinearLayoutManager(this)
    }

    /** Le bouton montre l'action proposée : « grille » en mode liste, « liste » en mode grille. */
    private fun updateViewModeButton() {
        if (cardsMode) {
            binding.viewModeButton.setImageResource(R.drawable.ic_view_list)
            binding.viewModeButton.contentDescription = getString(R.string.view_list)
        } else {
            binding.viewModeButton.setImageResource(R.drawable.ic_view_grid)
            binding.viewModeButton.contentDescription = getString(R.string.view_cards)
        }
    }

    private fun prefs(): SharedPreferences = getSharedPreferences("streamplayer", MODE_PRIVATE)

    // ---------------------------------------------------------------------
    // Adaptateur (deux types de vue : compacte et cartes)
    // ---------------------------------------------------------------------
    private inner class StreamAdapter : RecyclerView.Adapter<StreamAdapter.VH>() {

        /** Faux en mode liste, vrai en mode cartes : change le layout des lignes. */
        var cards = false
        private var items: List<Stream> = emptyList()

        fun submit(list: List<Stream>) {
            items = list
            notifyDataSetChanged()
        }

        // Every row has the same type, set by the current display mode.
        override fun getItemViewType(position: Int) = if (cards) TYPE_CARD else TYPE_LIST

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val layout = if (viewType == TYPE_CARD) R.layout.item_stream_card else R.layout.item_stream
            val v = layoutInflater.inflate(layout, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val stream = items[position]
            // Préfixe le cadenas seulement si le stream est verrouillé.
            holder.title.text =
                if (stream.locked) "🔒 " + stream.title else stream.title
            holder.desc.text = stream.description
            holder.desc.visibility =
                if (stream.description.isNotBlank()) View.VISIBLE else View.GONE
            bindStreamBadge(holder.badge, stream)
            // Pastille NEW : visible tant que ce stream est considéré comme nouveau.
            holder.newBadge.visibility =
                if (NewStreams.isNew(this@StreamListActivity, stream)) View.VISIBLE else View.GONE
            // Miniature : on charge la PREMIÈRE photo.
            if (stream.photos.isNotEmpty()) {
                holder.thumb.load(stream.photos.first())
            } else {
                // A recycled holder could otherwise keep the previous stream's thumbnail, or get it
                // later from a load still pending.
                holder.thumb.dispose()
                holder.thumb.setImageDrawable(null)
            }
            holder.itemView.setOnClickListener {
                // Marque comme lu si la pastille NEW était visible : elle disparaît
                // aussitôt et le flag « opened » est persisté.
                if (holder.newBadge.visibility == View.VISIBLE) {
                    NewStreams.markOpened(this@StreamListActivity, stream.id)
                    holder.newBadge.visibility = View.GONE
                }
                startActivity(
                    Intent(this@StreamListActivity, StreamDetailActivity::class.java)
                        .putExtra("stream", stream)
                )
            }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.thumb)
            val title: TextView = v.findViewById(R.id.title)
            val badge: TextView = v.findViewById(R.id.badge)
            val newBadge: TextView = v.findViewById(R.id.newBadge)
            // Description, masquée si vide.
            val desc: TextView = v.findViewById(R.id.desc)
        }
    }
}
