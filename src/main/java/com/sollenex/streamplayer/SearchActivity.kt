/*
 * Runs searches within a scope, which is a category name or blank for all categories. The scope
 * keys SearchCache, which stores the last query and results for each scope, so changing the scope
 * or reopening the screen brings them back. A search asks the server first; only in the
 * all-categories scope does it then ask each provider in turn through a hidden browser view,
 * appending and redrawing after each. The combined list is saved at the end. Before any results
 * appear, the suggestions panel shows history and trending terms.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.sollenex.streamplayer.databinding.ItemSearchResultBinding
import com.sollenex.streamplayer.databinding.ItemSearchResultCardBinding
import kotlinx.coroutines.launch

/**
 * Recherche (extra « category » : un nom de catégorie qui fixe la portée). Historique et
 * tendances avant la saisie ; résultats du serveur puis des fournisseurs, en liste ou en cartes ;
 * les derniers résultats d'une portée reviennent au retour.
 */
class SearchActivity : AppCompatActivity() {

    private val repo by lazy { SearchRepository(BASE_URL, clientId(this)) }
    private val config by lazy { ConfigRepository(BASE_URL, clientId(this), appVersionCode(this), authToken = { Session.token(this) }) }
    private lateinit var input: EditText
    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var suggestions: LinearLayout
    private lateinit var historyList: LinearLayout
    private lateinit var viewMode: ImageButton
    /**
     * Blank means all categories; set in onCreate and changed afterwards only by the category
     * spinner.
     */
    private var scope = ""
    /**
     * The adapter reads this list directly, so show must be called whenever it changes.
     */
    private var results: List<SearchResult> = emptyList()
    private var cards = false
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        input = findViewById(R.id.searchInput)
        recycler = findViewById(R.id.recycler)
        empty = findViewById(R.id.emptyText)
        progress = findViewById(R.id.progressBar)
        suggestions = findViewById(R.id.suggestionsView)
        historyList = findViewById(R.id.historyList)
        viewMode = findViewById(R.id.viewModeButton)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.clearAll).setOnClickListener { SearchCache.clearHistory(this); renderHistory() }

        // The saved view mode is applied before the first results are shown, so rows are created
        // in the right layout.
        cards = SearchCache.viewCards(this)
        recycler.adapter = adapter
        applyViewMode()
        viewMode.setOnClickListener { cards = !cards; SearchCache.saveViewCards(this, cards); applyViewMode() }

        // Enter from a hardware key or some keyboards also searches; event is null for a plain IME
        // action.
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                search(input.text.toString()); true
            } else false
        }
        // Clearing the field brings the suggestions back; typing on its own does not start a
        // search.
        input.doAfterTextChanged { if (it.isNullOrBlank()) show(emptyList(), searched = false) }

        val fixed = intent.getStringExtra("category")
        // A fixed category hides the chooser; otherwise the last chosen category is used again.
        if (!fixed.isNullOrBlank()) {
            scope = fixed
            findViewById<TextView>(R.id.categoryFixedLabel).apply {
                text = getString(R.string.search_in_category, fixed); visibility = View.VISIBLE
            }
        } else {
            scope = SearchCache.lastCategory(this)
            setupCategoryChooser()
        }
        // Has to run after the scope is set, since restore reads the cache of the current scope.
        restore()
        renderHistory()
        loadTrending()
    }

    private fun setupCategoryChooser() {
        val spinner = findViewById<Spinner>(R.id.categorySpinner)
        lifecycleScope.launch {
            // A failed fetch gives an empty list, and then this code does not show the spinner.
            val names = runCatching { config.fetchStreams(false).categories.map { it.name } }.getOrDefault(emptyList())
            if (names.isEmpty()) return@launch
            val all = listOf(getString(R.string.search_all_categories)) + names
            spinner.adapter = ArrayAdapter(this@SearchActivity, android.R.layout.simple_spinner_item, all)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // Position 0 is the all-categories entry, so the name at index n sits at position n +
            // 1; a scope that is not in the list gives -1 + 1 = 0, which means all categories.
            spinner.setSelection(names.indexOf(scope) + 1)
            spinner.visibility = View.VISIBLE
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    val next = if (position == 0) "" else names[position - 1]
                    // The spinner can report the selection that was already set, and repeating the
                    // current scope must not reload.
                    if (next == scope) return
                    scope = next
                    SearchCache.saveCategory(this@SearchActivity, next)
                    restore()
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }
    }

    /** Dernière recherche de la portée courante. */
    private fun restore() {
        // setText fires the text watcher, which may show an empty list; the next line then puts
        // the cached results back.
        input.setText(SearchCache.lastQuery(this, scope))
        show(SearchCache.lastResults(this, scope), searched = false)
    }

    private fun renderHistory() {
        // The list is rebuilt from SearchCache each time, after every addition or removal.
        historyList.removeAllViews()
        SearchCache.history(this).forEach { q ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(this).apply {
                text = q; setPadding(0, 16, 0, 16)
                setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.text))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { input.setText(q); search(q) }
            })
            row.addView(TextView(this).apply {
                text = "✕"; setPadding(24, 16, 8, 16); contentDescription = getString(R.string.search_clear)
                setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.muted))
                setOnClickListener { SearchCache.removeHistory(this@SearchActivity, q); renderHistory() }
            })
            historyList.addView(row)
        }
    }

    /**
     * Loaded once per screen; chips are only ever appended, and the label is hidden when there are
     * no terms.
     */
    private fun loadTrending() = lifecycleScope.launch {
        val terms = repo.trending()
        val chips = findViewById<LinearLayout>(R.id.trendingChips)
        findViewById<TextView>(R.id.trendingLabel).visibility = if (terms.isEmpty()) View.GONE else View.VISIBLE
        terms.forEach { t ->
            chips.addView(TextView(this@SearchActivity).apply {
                text = t; setPadding(24, 12, 24, 12)
                setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.text))
                setBackgroundResource(R.drawable.bg_search_field)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = 12 }
                setOnClickListener { input.setText(t); search(t) }
            })
        }
    }

    /**
     * Trims the query, ignores a blank one, and records it in history before the network call.
     */
    private fun search(raw: String) {
        val q = raw.trim()
        if (q.isEmpty()) return
        SearchCache.addHistory(this, q)
        renderHistory()
        progress.visibility = View.VISIBLE
        suggestions.visibility = View.GONE
        empty.visibility = View.GONE
        lifecycleScope.launch {
            val found = repo.search(q, scope)
            // null from the repository means the request failed, while an empty list means nothing
            // matched; the error text is set after show because show resets it.
            if (found == null) {
                progress.visibility = View.GONE
                show(emptyList(), searched = true)
                empty.setText(R.string.search_error)
                return@launch
            }
            var all: List<SearchResult> = found
            show(all, searched = true)
            // Provider pages are read in the hidden browser; their results follow the server's.
            val host = findViewById<FrameLayout>(R.id.hiddenHost)
            // Providers are asked only in the all-categories scope, one after another; each answer
            // is appended and shown before the next one starts.
            if (scope.isBlank()) repo.providers().forEach { p ->
                all = all + BrowserSearch(host).search(p, q)
                show(all, searched = true)
            }
            progress.visibility = View.GONE
            // Saved only once every provider has answered; a failed server search is never saved.
            SearchCache.saveLast(this@SearchActivity, q, all, scope)
        }
    }

    private fun show(list: List<SearchResult>, searched: Boolean) {
        results = list
        adapter.notifyDataSetChanged()
        val nothing = list.isEmpty()
        // Suggestions show only before a search; an empty result after a search shows the
        // no-results text instead.
        suggestions.visibility = if (nothing && !searched) View.VISIBLE else View.GONE
        empty.setText(R.string.search_no_results)
        empty.visibility = if (nothing && searched) View.VISIBLE else View.GONE
    }

    private fun applyViewMode() {
        // Cards use a two-column grid.
        recycler.layoutManager = if (cards) GridLayoutManager(this, 2) else LinearLayoutManager(this)
        viewMode.setImageResource(if (cards) R.drawable.ic_view_list else R.drawable.ic_view_grid)
        viewMode.contentDescription = getString(if (cards) R.string.view_list else R.string.view_cards)
        // The view type depends on cards, so every row has to be rebound to switch layouts.
        adapter.notifyDataSetChanged()
    }

    /** Un résultat du catalogue ouvre sa fiche ; un autre est lu comme une page. */
    private fun open(r: SearchResult) = lifecycleScope.launch {
        // Catalog results are opened through fetchStream with their url; any other result is
        // resolved to a playable video.
        if (r.source == "catalog") {
            val stream = runCatching { config.fetchStream(r.url, false) }.getOrNull()
            if (stream != null) startActivity(Intent(this@SearchActivity, StreamDetailActivity::class.java).putExtra("stream", stream))
            else Toast.makeText(this@SearchActivity, R.string.search_error, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Native extraction is tried first for supported urls; when a url is unsupported or
        // extraction returns null, the page is loaded in the hidden host to find a video.
        val resolved = (if (NativeExtract.isSupported(r.url)) NativeExtract.resolve(r.url) else null)
            ?: EmbedSniffer(findViewById<FrameLayout>(R.id.hiddenHost)).sniff(r.url)
        if (resolved == null) {
            Toast.makeText(this@SearchActivity, R.string.no_video, Toast.LENGTH_SHORT).show()
            return@launch
        }
        startActivity(Intent(this@SearchActivity, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_URL, resolved.url)
            .putExtra(NativePlayerActivity.EXTRA_IS_HLS, resolved.isHls)
            .putExtra(NativePlayerActivity.EXTRA_HEADERS, HashMap(resolved.headers))
            .putExtra(NativePlayerActivity.EXTRA_CONTENT_KEY, r.url))
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun getItemCount() = results.size
        /**
         * Type 1 selects the card layout and type 0 the list layout; both holders expose the same
         * views.
         */
        override fun getItemViewType(position: Int) = if (cards) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = if (viewType == 1) {
            val b = ItemSearchResultCardBinding.inflate(layoutInflater, parent, false)
            VH(b.root, b.thumb, b.title, b.description, b.meta)
        } else {
            val b = ItemSearchResultBinding.inflate(layoutInflater, parent, false)
            VH(b.root, b.thumb, b.title, b.description, b.meta)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = results[position]
            holder.title.text = r.title
            holder.description.text = r.description
            // Shows the source unless it is blank or "catalog", then each label : value pair, all
            // joined with " · ", for example "web · Durée : 1 h 20".
            holder.meta.text = (listOfNotNull(r.source.takeIf { it.isNotBlank() && it != "catalog" }) +
                r.meta.map { "${it.label} : ${it.value}" }).joinToString(" · ")
            // dispose() stops a recycled row's pending load from filling the cleared thumbnail.
            if (r.image.isNotBlank()) holder.thumb.load(r.image) else { holder.thumb.dispose(); holder.thumb.setImageDrawable(null) }
            // The click handler captures the bound result, so a recycled row opens what it
            // currently shows.
            holder.itemView.setOnClickListener { open(r) }
        }

        inner class VH(v: View, val thumb: android.widget.ImageView, val title: TextView, val description: TextView, val meta: TextView) :
            RecyclerView.ViewHolder(v)
    }
}
