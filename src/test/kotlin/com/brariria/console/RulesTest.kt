/*
 * Checks the rules in the model and helper classes without a console: TrackMap validity and its
 * byte and level conversions, TrackLevels packing, small model properties, PendingSignIn's
 * challenge and URL, and file hashing.
 */
package com.brariria.console

import java.io.File
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the jobs rest on that need no console. */
class RulesTest {
    private val four = listOf(0, 1, 0, 1)
    /**
     * Each per-bar list has four entries, to match the map's size.
     */
    private val map = TrackMap(1, 120.0, 0.0, 4, four, four, four, four, four, four, four)

    @Test
    fun trackMapValidity() {
        assertTrue(map.valid)
        assertFalse(map.copy(version = 2).valid)
        // NaN, infinite and zero bpm are each refused.
        for (bpm in listOf(Double.NaN, Double.POSITIVE_INFINITY, 0.0)) assertFalse(map.copy(bpm = bpm).valid)
        assertFalse(map.copy(bars = 0).valid)
        // Both zero and 100,001 are refused, so the size has a lower and an upper bound.
        assertFalse(map.copy(bars = 100_001).valid)
        // A list whose length differs from the others makes the map invalid.
        assertFalse(map.copy(phrase = listOf(1, 2, 3)).valid)
        assertTrue(map.copy(bleed = StemBleed(four, four, four, four)).valid)
        // The bleed lists are held to the same length rule.
        assertFalse(map.copy(bleed = StemBleed(four, four, four, listOf(1))).valid)
    }

    @Test
    fun trackMapReading() {
        val bleed = StemBleed(listOf(1, 0, 0, 0), listOf(0, 2, 0, 0), listOf(0, 0, 0, 0), listOf(0, 0, 0, 1))
        // The four bleed lists are laid end to end; the 2 in the second list comes out as 1.
        assertContentEquals(
            byteArrayOf(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),
            map.copy(bleed = bleed).bleedBytes(),
        )
        assertNull(map.bleedBytes())
        // -5 gives 0, 50 gives 0.5 and 150 gives 1.
        assertContentEquals(floatArrayOf(0f, 0.5f, 1f), TrackMap.levels(listOf(-5, 50, 150)))
        // With a top value of 3, -1 and 4 both become 0, and 3 is kept.
        assertContentEquals(byteArrayOf(0, 3, 0), TrackMap.bytes(listOf(-1, 3, 4), 3))
        assertEquals(3, map.copy(beatsPerBar = 3).meter)
        // A beats-per-bar of 9 falls back to a meter of 4, while 3 is kept.
        assertEquals(4, map.copy(beatsPerBar = 9).meter)
        assertEquals(4, map.meter)
    }

    @Test
    fun levelsUnpackAndPack() {
        // A rate byte of 0 is refused even though two bytes follow it.
        assertNull(TrackLevels.unpack(byteArrayOf(0, 1, 2)))
        // Three bytes after the rate can't split into two equal halves, so the data is refused.
        assertNull(TrackLevels.unpack(byteArrayOf(5, 1, 2, 3)))
        // A rate with no data after it is refused.
        assertNull(TrackLevels.unpack(byteArrayOf(5)))
        val packed = byteArrayOf(200.toByte(), 1, 2, 3, 4)
        val levels = TrackLevels.unpack(packed)!!
        // The rate byte is read unsigned, so 200 stays 200.
        assertEquals(200, levels.rate)
        // The bytes after the rate split evenly: the first half is mix and the second half is
        // bass.
        assertContentEquals(byteArrayOf(1, 2), levels.mix)
        assertContentEquals(byteArrayOf(3, 4), levels.bass)
        assertContentEquals(packed, levels.pack())
    }

    @Test
    fun modelRules() {
        assertEquals(listOf(0, 7, -1, -1), listOf("A", "H", "I", "a").map { HotCue(it, ms = 0).index })
        val build = AppBuild(12, "1.2", "a".repeat(64), 10, "tessera-12.apk")
        assertTrue(build.valid)
        // The file name has to match the version code, as tessera-12.apk.
        assertFalse(build.copy(file = "other.apk").valid)
        assertFalse(build.copy(sha256 = "xyz").valid)
        assertFalse(build.copy(sizeBytes = 0).valid)

        val user = BeatGrid(128.0, 10.0)
        val detail = TrackDetail("t", "T", "A", status = "ready", mime = "audio/mpeg", sizeBytes = 1, sha256 = "")
        // A user grid takes precedence over the analysis grid.
        assertEquals(user, detail.copy(analysisGrid = BeatGrid(120.0, 0.0), userGrid = user).grid)
        assertFalse(detail.settled)
        assertTrue(detail.copy(stemsStatus = "none").settled)
        // A track that is still analyzing isn't settled, even when its stems are ready.
        assertFalse(detail.copy(status = "analyzing", stemsStatus = "ready").settled)

        val track = Track("t", "T", "A", status = "uploading", miniWave = "!!")
        assertFalse(track.playable)
        assertTrue(track.copy(status = "ready").playable)
        // A miniWave that can't be decoded gives null instead of failing.
        assertNull(track.miniWaveBytes())
        assertContentEquals(byteArrayOf(1, 2), track.copy(miniWave = "AQI=").miniWaveBytes())
    }

    @Test
    fun pendingSignIn() {
        // RFC 7636, appendix B.
        val pending = PendingSignIn.restore("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", "s1")
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", pending.challenge)
        val fresh = PendingSignIn.create()
        // Restoring from the verifier works out the same challenge again, so a sign-in can be
        // resumed from the saved verifier and state.
        assertEquals(fresh.challenge, PendingSignIn.restore(fresh.verifier, fresh.state).challenge)

        val url = URI(fresh.url("http://host/", "Pixel 8 <Pro>/é"))
        // The trailing slash on the base doesn't double up before /connect.
        assertEquals("http://host/connect", url.toString().substringBefore('?'))
        // In the device name, '<', '>' and '/' are dropped, spaces become '+', and é is
        // percent-encoded as UTF-8.
        assertEquals("challenge=${fresh.challenge}&state=${fresh.state}&device=Pixel+8+Pro%C3%A9", url.rawQuery)
        // A device name that is empty once its symbols are dropped falls back to Android.
        assertTrue(PendingSignIn.create().url("http://host", "<>").endsWith("device=Android"))
    }

    @Test
    fun sha256OfAFile() {
        val file = File.createTempFile("sha", ".txt").apply { writeText("abc"); deleteOnExit() }
        // The digest is lowercase hex of the file's bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ConsoleClient.sha256(file))
    }
}
