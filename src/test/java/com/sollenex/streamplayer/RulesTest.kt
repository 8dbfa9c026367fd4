/*
 * Unit-checks the rules behind update prompts, search history, the new-stream mark and watch
 * history, with values chosen on both sides of each limit. No activity is built; each rule is
 * called directly and its result compared.
 */
package com.sollenex.streamplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, each with its edge cases. */
class RulesTest : AppTestBase() {

    /**
     * Builds an update for version vc named v plus that number; the remaining arguments stay
     * fixed.
     */
    private fun update(vc: Int, mandatory: Boolean = false, min: Int = 0) = AppUpdate(vc, "v$vc", "", mandatory, min, "u")

    @Test
    fun updateDecisionWeighsVersionMandatoryAndMinimum() {
        // The same version gives NONE even when mandatory; a newer one is OPTIONAL unless it is
        // mandatory or its minimum, 6, exceeds the installed 5, both FORCED.
        assertEquals(UpdateDecision.NONE, updateDecision(update(5, mandatory = true), 5))
        assertEquals(UpdateDecision.OPTIONAL, updateDecision(update(6), 5))
        assertEquals(UpdateDecision.FORCED, updateDecision(update(6, mandatory = true), 5))
        assertEquals(UpdateDecision.FORCED, updateDecision(update(6, min = 6), 5))
    }

    @Test
    fun optionalPromptCooldownIsPerVersion() {
        UpdatePrefs.markPrompted(ctx, 7)
        // The cooldown covers only the prompted version: 7 is held back within six hours, 8 is
        // not.
        assertFalse(UpdatePrefs.shouldPrompt(ctx, 7, 6 * 3600_000L))
        assertTrue(UpdatePrefs.shouldPrompt(ctx, 8, 6 * 3600_000L))
    }

    @Test
    fun searchHistoryKeepsTwelveNewestWithoutCaseRepeats() {
        (1..13).forEach { SearchCache.addHistory(ctx, "q$it") }
        // Trace: 13 adds keep q13 down to q2; the padded Q5 is trimmed, replaces q5 regardless of
        // case and goes first, so twelve remain and q1 is gone.
        SearchCache.addHistory(ctx, "  Q5 ")
        val h = SearchCache.history(ctx)
        assertEquals(12, h.size)
        assertEquals(listOf("Q5", "q13", "q12"), h.take(3))
        assertFalse("q1" in h || "q5" in h)
    }

    @Test
    fun newMarkLastsADayUnlessOpened() {
        val now = System.currentTimeMillis()
        // Created an hour ago counts as new; two days ago does not; opening the stream clears its
        // mark.
        val fresh = Stream("n", "t", "", "live", url = null, startsAtMillis = null, createdAtMillis = now - 3_600_000, pollSeconds = null, photos = emptyList())
        assertTrue(NewStreams.isNew(ctx, fresh))
        assertFalse(NewStreams.isNew(ctx, fresh.copy(id = "o", createdAtMillis = now - 2 * 86_400_000L)))
        NewStreams.markOpened(ctx, "n")
        assertFalse(NewStreams.isNew(ctx, fresh))
    }

    @Test
    fun watchHistoryKeepsOneEntryPerStreamNewestFirst() {
        // Recording a again moves it to the front with its new title, keeping one entry per id.
        WatchHistory.record(ctx, "a", "A"); WatchHistory.record(ctx, "b", "B"); WatchHistory.record(ctx, "a", "A2")
        assertEquals(listOf("A2", "B"), WatchHistory.list(ctx).map { it.title })
    }
}
