/*
 * Runs each client call against a local console serving a temporary copy of the sample library,
 * and checks the results against the files in that copy. Each instance builds its own library
 * copy, download folder, console on a free port and client, and @AfterTest stops the console and
 * deletes both folders. Most tests get a token through signIn(), which opens the sign-in page and
 * then claims the finished sign-in. The last test instead uses a bare HttpServer that answers "{}"
 * to every request, to check how the client copes with a server that ignores Range.
 */
package com.brariria.console

import com.brariria.console.stubs.StandInConsole
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each job of the client against the stand-in console, over a copy of the sample library. */
class ConsoleClientTest {
    /**
     * The sample folder is copied, with overwrite on, because some tests change the library, such
     * as adding a stem or deleting the builds folder, and must not alter stubs/sample.
     */
    private val library = Files.createTempDirectory("library").toFile().also { File("stubs/sample").copyRecursively(it, true) }
    private val dest = Files.createTempDirectory("downloads").toFile()
    /**
     * start() returns the console itself, so base already carries the port the server took.
     */
    private val console = StandInConsole(library).start()
    /**
     * The client starts with no token, so calls that need one fail until signIn() or a test sets
     * it.
     */
    private val client = ConsoleClient(console.base)

    @AfterTest
    fun stop() {
        console.stop()
        library.deleteRecursively()
        dest.deleteRecursively()
    }

    /** Opens the sign-in page the way the person's browser would. */
    private fun open(pending: PendingSignIn) = URI(pending.url(console.base, "Test phone")).toURL().readText()

    private fun signIn(): ConsoleClient {
        val pending = PendingSignIn.create().also { open(it) }
        // The token goes onto the shared client, so every later call on client in the same test is
        // signed in. The !! holds because the console records the finished sign-in before it
        // answers the page, so one claim right after open() finds it.
        client.token = client.claim(pending.verifier)!!.token
        return client
    }

    /**
     * Expected bytes come from the library copy the console serves, not from stubs/sample.
     */
    private fun bytes(path: String) = File(library, path).readBytes()

    @Test
    fun signInByClaim() {
        val pending = PendingSignIn.create()
        // A claim made before the page is opened finds no finished sign-in and gives null, not an
        // error.
        assertNull(client.claim(pending.verifier))
        // The page echoes the state value, which the browser side can use to match the page to
        // this pending sign-in.
        assertTrue("State: ${pending.state}" in open(pending))
        val signIn = client.claim(pending.verifier)!!
        assertEquals(Account("Mira Okafor", "mira@example.com"), signIn.user)
        client.token = signIn.token
        assertEquals(3, client.tracks().size)
    }

    @Test
    fun signInByRedeem() {
        val pending = PendingSignIn.create()
        // The page is plain text with a "Code: <code>" line, and the code is cut out of it.
        val code = open(pending).substringAfter("Code: ").substringBefore('\n')
        // Redeeming with another sign-in's verifier gives 400. That failure doesn't use up the
        // code, because the console only removes it on success, so the next redeem with the right
        // verifier still works.
        assertEquals(400, assertFailsWith<ConsoleException> { client.redeem(code, PendingSignIn.create().verifier) }.status)
        client.token = client.redeem(code, pending.verifier).token
        assertEquals(3, client.tracks().size)
    }

    @Test
    fun signOut() {
        // With no token, the refusal is flagged signedOut.
        assertTrue(assertFailsWith<ConsoleException> { client.tracks() }.signedOut)
        val token = signIn().token
        client.signOut()
        assertNull(client.token)
        // A new client holding the old token is refused as well, so signing out revokes the token
        // on the console and doesn't only clear it locally.
        val refused = assertFailsWith<ConsoleException> { ConsoleClient(console.base, token).tracks() }
        assertTrue(refused.signedOut)
        // The test expects the exception's message to be the console's error text, word for word.
        assertEquals("You're signed out of this library. Sign in again.", refused.message)
    }

    @Test
    fun crashReport() {
        // Crash reports need no sign-in; the console keeps each report body in order.
        client.reportCrash("Crashed in the mixer")
        assertEquals(listOf("Crashed in the mixer"), console.crashes)
    }

    @Test
    fun tracks() {
        val tracks = signIn().tracks()
        // Tracks come back in library.json order, not sorted.
        assertEquals(listOf("Night Drive", "Low Tide", "Still Uploading"), tracks.map { it.title })
        // The third track is still uploading, so it isn't playable.
        assertEquals(listOf(true, true, false), tracks.map { it.playable })
    }

    @Test
    fun trackDetail() {
        val detail = signIn().track("t1")
        // sizeBytes and sha256 are worked out from the original file, so they must equal its
        // length and digest.
        assertEquals(bytes("t1/original").size.toLong(), detail.sizeBytes)
        assertEquals(ConsoleClient.sha256(File(library, "t1/original")), detail.sha256)
        // Stem names are sorted and listed once each, even where a stem exists as both .flac and
        // .opus.
        assertEquals(listOf("bass", "drums"), detail.stemNames)
        // Only the .flac stems count toward stemsBytes; the .opus files are left out.
        assertEquals(bytes("t1/stems/drums.flac").size + bytes("t1/stems/bass.flac").size.toLong(), detail.stemsBytes)
        assertTrue(detail.levels && detail.settled)
        assertEquals(404, assertFailsWith<ConsoleException> { client.track("none") }.status)
    }

    @Test
    fun saveCues() {
        // Pad C is sent with no position, so it is cleared and left out of the stored list.
        val stored = signIn().saveCues("t1", listOf(CueChange("A", 1000), CueChange("B", 2000), CueChange("C", null)))
        // A keeps its existing name "Intro", while B, which had no name before, gets "".
        assertEquals(listOf(HotCue("A", "Intro", 1000), HotCue("B", "", 2000)), stored)
        assertEquals(stored, client.track("t1").cues)
    }

    @Test
    fun sets() {
        val set = signIn().sets().single()
        // trackCount, durationMs (566000) and sizeBytes are summed over the set's tracks;
        // sizeBytes is the total length of their original files.
        assertEquals(SetSummary("s1", "Friday warm-up", 2, 566_000, bytes("t1/original").size + bytes("t2/original").size.toLong(), spotify = true), set)
        // A set's detail keeps the set's own order, t2 then t1, not the library's order.
        assertEquals(listOf("t2", "t1"), client.set("s1").tracks.map { it.id })
    }

    @Test
    fun mixes() {
        val body = """{"name":"Warm-up","tracks":["t2","t1"]}"""
        signIn().saveMix("m1", body)
        // The mix body comes back as the exact text that was saved.
        assertEquals(body, client.mix("m1"))
        // mixes() gives raw JSON text listing each mix id with its parsed body.
        assertEquals("""[{"id":"m1","mix":$body}]""", client.mixes())
        client.deleteMix("m1")
        assertEquals("[]", client.mixes())
        assertEquals(404, assertFailsWith<ConsoleException> { client.mix("m1") }.status)
    }

    @Test
    fun shareMix() {
        signIn().saveMix("m 1", "{}")
        // The space in the id is encoded as %20 in the link, not as '+'.
        assertEquals("${console.base}/m/m%201", client.shareMix("m 1"))
        assertEquals(404, assertFailsWith<ConsoleException> { client.shareMix("m2") }.status)
    }

    @Test
    fun downloadTrack() {
        val detail = signIn().track("t1")
        var last = 0L
        // Only the last progress value is kept; it must reach sizeBytes once the download ends.
        client.download(detail, File(dest, "t1")) { done, _ -> last = done }
        assertContentEquals(bytes("t1/original"), File(dest, "t1").readBytes())
        assertEquals(detail.sizeBytes, last)
    }

    @Test
    fun downloadResumesFromPart() {
        // A leftover .part holding the first 100 bytes is resumed: the first progress report is
        // 100, not 0, and the finished file is still whole.
        File(dest, "t1.part").writeBytes(bytes("t1/original").copyOf(100))
        val seen = ArrayList<Long>()
        signIn().download(client.track("t1"), File(dest, "t1")) { done, _ -> seen += done }
        assertEquals(100L, seen.first())
        assertContentEquals(bytes("t1/original"), File(dest, "t1").readBytes())
    }

    @Test
    fun mismatchedDownloadFetchesOnceMoreThenFails() {
        // The copied detail carries a digest the file can't match.
        val detail = signIn().track("t1").copy(sha256 = "0".repeat(64))
        var fetches = 0
        // Each fresh fetch first reports done = 0, so counting those reports counts the fetches.
        val e = assertFailsWith<IOException> { client.download(detail, File(dest, "t1")) { done, _ -> if (done == 0L) fetches++ } }
        assertEquals("The downloaded file didn't match the one in your library", e.message)
        // The client fetches once more after the first mismatch and then gives up.
        assertEquals(2, fetches)
        // After the failure, neither the file nor its .part is left in the download folder.
        assertEquals(emptyList(), dest.list()!!.toList())
    }

    @Test
    fun downloadStem() {
        // The test expects 2 back from this stem download.
        assertEquals(2, signIn().downloadStem("t1", "drums", File(dest, "drums.flac")))
        assertContentEquals(bytes("t1/stems/drums.flac"), File(dest, "drums.flac").readBytes())
        // A destination ending in .opus receives the opus stem rather than the flac one.
        client.downloadStem("t1", "drums", File(dest, "drums.opus"))
        assertContentEquals(bytes("t1/stems/drums.opus"), File(dest, "drums.opus").readBytes())
    }

    @Test
    fun stemThatChangedSinceItsPartStartsOver() {
        // The .part.etag file beside the part holds a tag the stem no longer has, so the part has
        // to be dropped.
        File(dest, "bass.flac.part").writeText("fLaC old")
        File(dest, "bass.flac.part.etag").writeText("\"old\"")
        signIn().downloadStem("t1", "bass", File(dest, "bass.flac"))
        // The result must be the full current stem, not the old bytes with the rest appended.
        assertContentEquals(bytes("t1/stems/bass.flac"), File(dest, "bass.flac").readBytes())
        assertFalse(File(dest, "bass.flac.part.etag").exists())
    }

    @Test
    fun stemWithWrongMagicIsRefused() {
        // The new stem in the library copy is named .flac but doesn't begin like a FLAC file.
        File(library, "t1/stems/other.flac").writeText("RIFF not a flac")
        val e = assertFailsWith<IOException> { signIn().downloadStem("t1", "other", File(dest, "other.flac")) }
        assertEquals("A downloaded stem wasn't the one in your library", e.message)
        // After the refusal, neither the file nor its .part is left.
        assertFalse(File(dest, "other.flac").exists() || File(dest, "other.flac.part").exists())
    }

    @Test
    fun completeStemPartIsFinishedThrough416() {
        // The stem's current ETag is fetched directly, so the sidecar written next matches it.
        val conn = URI("${console.base}/api/tracks/t1/stems/drums").toURL().openConnection()
        conn.setRequestProperty("authorization", "Bearer ${signIn().token}")
        File(dest, "drums.flac.part.etag").writeText(conn.getHeaderField("ETag"))
        File(dest, "drums.flac.part").writeBytes(bytes("t1/stems/drums.flac"))
        // With a complete part and a matching tag, the resume asks for bytes past the end, the
        // console answers 416, and the client must treat that as finished; it still returns 2.
        assertEquals(2, client.downloadStem("t1", "drums", File(dest, "drums.flac")))
        assertContentEquals(bytes("t1/stems/drums.flac"), File(dest, "drums.flac").readBytes())
    }

    @Test
    fun trackMap() {
        val fresh = signIn().trackMap("t1") as MapAnswer.Fresh
        assertEquals(listOf(0, 1, 2, 3), fresh.saved.map.section)
        // Passing the saved etag back gets a 304, which comes back as Unchanged.
        assertEquals(MapAnswer.Unchanged, client.trackMap("t1", fresh.saved.etag))
        // t2 has no map.json, so the console answers 404, which comes back as None.
        assertEquals(MapAnswer.None, client.trackMap("t2"))
    }

    @Test
    fun zoomLevels() {
        // Unpacking and packing again gives back the levels file byte for byte.
        assertContentEquals(bytes("t1/levels"), signIn().zoomLevels("t1")!!.pack())
        assertNull(client.zoomLevels("t2"))
    }

    @Test
    fun latestBuildAndItsDownload() {
        // latestBuild needs no sign-in: the client still has no token here.
        val build = client.latestBuild()!!
        // Version code 12 comes from the file name, the size 155 from the file, and the notes from
        // library.json.
        assertEquals(AppBuild(12, "1.2.0", ConsoleClient.sha256(File(library, "builds/tessera-12.apk")), 155, "tessera-12.apk", "Faster stem downloads."), build)
        client.downloadBuild(build, File(dest, build.file))
        assertContentEquals(bytes("builds/tessera-12.apk"), File(dest, build.file).readBytes())
        File(library, "builds").deleteRecursively()
        // With the builds folder gone, the console answers 404 and latestBuild gives null.
        assertNull(client.latestBuild())
    }

    /** A server the stand-in can't play: it ignores Range and answers "{}" to everything. */
    @Test
    fun serverThatIgnoresRangeOrSendsNoLink() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request, whatever its method, path or Range, gets 200 with the two bytes "{}".
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        server.start()
        val plain = ConsoleClient("http://127.0.0.1:${server.address.port}", "token")
        // The reply to share has no url field, so shareMix fails with this message.
        assertEquals("The library sent no link", assertFailsWith<ConsoleException> { plain.shareMix("m1") }.message)
        // A one-byte part would be resumed, but the server answers 200 with the whole body, so the
        // client has to start over from zero.
        File(dest, "x.part").writeText("{")
        val seen = ArrayList<Long>()
        val sha = "44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a"
        plain.download(TrackDetail("x", "X", "A", status = "ready", mime = "", sizeBytes = 2, sha256 = sha), File(dest, "x")) { done, _ -> seen += done }
        server.stop(0)
        // Progress restarts at 0 and ends at 2, and the file is "{}" rather than the part with the
        // body appended.
        assertEquals(listOf(0L, 2L), seen)
        assertEquals("{}", File(dest, "x").readText())
    }
}
