package com.sollenex.streamplayer

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/** Password masking for input fields: while you're typing, each newly added
 *  character is shown in plain text for a moment, then it turns into a dot.
 *  A trailing eye toggle instead reveals the whole value.
 *
 *  Implemented with a TransformationMethod that shows the just-typed range until a
 *  timer fires. A TextWatcher records the typed range and, when not in reveal-all
 *  mode, forces a refresh (re-set the text) so the change is re-transformed and shown. */
object PasswordPeek {

    private const val PEEK_MS = 1500L
    private const val DOT = '•'

    fun attach(edit: EditText, peekMs: Long = PEEK_MS) {
        val transformation = PeekTransformation()
        edit.transformationMethod = transformation

        val handler = Handler(Looper.getMainLooper())
        var ignoring = false                       // re-entrancy guard for our own setText

        fun refresh() {
            ignoring = true
            val sel = edit.selectionEnd
            // Setting the same text forces it through the transformation again. It also fires
            // onTextChanged, which the ignoring flag skips.
            edit.setText(edit.text)
            // setText moves the cursor, so the old end is restored, clamped to the current length.
            edit.setSelection(sel.coerceIn(0, edit.length()))
            ignoring = false
        }

        fun updateEye() {
            val res = if (transformation.revealAll) R.drawable.ic_eye_off else R.drawable.ic_eye
            edit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, res, 0)
        }

        val hide = Runnable { transformation.revealRange = null; refresh() }

        // Show the freshly typed characters in plain text, then mask them after a beat.
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ignoring || transformation.revealAll) return
                // Deletions reveal nothing.
                if (count > before) {              // something was added (typing / pasting)
                    // Pasting "cd" after "ab" gives start=2, before=0, count=2, so indices 2..3
                    // stay visible.
                    transformation.revealRange = (start + before)..(start + count - 1)
                    // Restarting the timer gives every keystroke the full peekMs before masking.
                    handler.removeCallbacks(hide)
                    handler.postDelayed(hide, peekMs)
                    // The refresh is posted so it runs after the current edit finishes. revealAll
                    // is checked again because the eye may be toggled before then.
                    edit.post { if (!transformation.revealAll) refresh() }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 8dp converted to pixels.
        edit.compoundDrawablePadding = (8 * edit.resources.displayMetrics.density).toInt()
        updateEye()
        edit.setOnTouchListener { _, event ->
            val end = edit.compoundDrawablesRelative[2]
            // With no end drawable, the touch is left to normal handling.
            if (end == null) return@setOnTouchListener false
            if (event.action == MotionEvent.ACTION_UP &&
                event.x >= edit.width - edit.paddingEnd - end.bounds.width()
            ) {
                // Toggling drops any partial peek and cancels its pending hide.
                transformation.revealAll = !transformation.revealAll
                transformation.revealRange = null
                handler.removeCallbacks(hide)
                updateEye()
                refresh()
                // performClick keeps accessibility click handling working for the consumed touch.
                edit.performClick()
                true
            } else false
        }
    }

    private class PeekTransformation : TransformationMethod {
        var revealAll = false
        var revealRange: IntRange? = null
        override fun getTransformation(source: CharSequence, view: View): CharSequence =
            if (revealAll) source else Masked(source, this)
        override fun onFocusChanged(v: View?, s: CharSequence?, f: Boolean, d: Int, r: Rect?) {}
    }

    /** A CharSequence that shows the plain char inside reveal range and a dot elsewhere.
     *  The dot glyphs only affect presentation, so length/index mapping is unchanged. */
    private class Masked(private val source: CharSequence, private val transformation: PeekTransformation) : CharSequence {
        override val length get() = source.length
        override fun get(index: Int): Char =
            if (transformation.revealRange?.contains(index) == true) source[index] else DOT
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            StringBuilder().apply { for (i in startIndex until endIndex) append(get(i)) }
    }
}
