package com.brariria.console

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The signed-in listener's library, as the console serves it. */
class ConsoleClient(base: String, token: String? = null) {

    /**
     * The override takes effect only when both system properties are set. Setting the base alone
     * still leaves the default host in use.
     */
    companion object {
        /** Where the console lives. Overridable in the simulator only. */
        val DEFAULT_BASE: String =
            if (System.getProperty("tessera.console.base") != null &&
                System.getProperty("tessera.sim") != null
            ) System.getProperty("tessera.console.base")!! else "https://library-host.example"

        /** Streams the file through sha256 without loading it whole. */
        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buf = ByteArray(1 shl 18)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 only at end of file. A count of 0 simply loops again.
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, for example 10 becomes "0a", giving 64
            // characters in all.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }

    val base = base.trimEnd('/')

    @Volatile
    var token: String? = token

    private val json = Json {
        // Fields the console adds later are ignored instead of failing to decode.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Trades a sign-in code and its verifier for a session. */
    fun redeem(code: String, verifier: String): SignIn = json.decodeFromString(
        request("POST", "/api/auth/app/token", """{"code":${quote(code)},"verifier":${quote(verifier)}}""", auth = false),
    )

    /**
     * Picks up a finished sign-in for this verifier. `null` while
     * nobody has signed in yet, so a loop can simply keep asking.
     */
    fun claim(verifier: String): SignIn? {
        val body = request("POST", "/api/auth/app/claim", """{"verifier":${quote(verifier)}}""", auth = false)
        // An empty or blank 2xx body means nobody has signed in yet.
        return if (body.isBlank()) null else json.decodeFromString(body)
    }

    /** Sends a crash report; needs no sign-in. */
    fun reportCrash(text: String) {
        request("POST", "/api/crash", text, auth = false)
    }

    fun tracks(): List<Track> =
        json.decodeFromString(request("GET", "/api/tracks"))

    fun track(id: String): TrackDetail =
        json.decodeFromString(request("GET", "/api/tracks/${path(id)}"))

    /** Replaces the cue list and answers the list that was stored. */
    fun saveCues(id: String, changes: List<CueChange>): List<HotCue> {
        // With no changes the body is {"cues":[]}, which clears the list.
        val body = changes.joinToString(",", prefix = """{"cues":[""", postfix = "]}") {
            """{"pad":${quote(it.pad)},"ms":${it.ms}}"""
        }
        return json.decodeFromString(request("PUT", "/api/tracks/${path(id)}/cues", body))
    }

    fun sets(): List<SetSummary> =
        json.decodeFromString(request("GET", "/api/sets"))

    fun set(id: String): SetDetail =
        json.decodeFromString(request("GET", "/api/sets/${path(id)}"))

    /** The raw list, left for the caller to read. */
    fun mixes(): String = request("GET", "/api/mixes?v=2")

    fun mix(id: String): String = request("GET", "/api/mixes/${path(id)}")

    fun saveMix(id: String, body: String) {
        request("PUT", "/api/mixes/${path(id)}", body)
    }

    fun deleteMix(id: String) {
        request("DELETE", "/api/mixes/${path(id)}")
    }

    /** Asks the console for a share link to this mix. */
    fun shareMix(id: String): String {
        val o = json.decodeFromString<JsonObject>(request("POST", "/api/mixes/${path(id)}/share", "{}"))
        // A reply with no string "url" is reported as a 500 ConsoleException.
        return o["url"]?.jsonPrimitive?.contentOrNull ?: throw ConsoleException(500, "The library sent no link")
    }

    /** Tells the console to sign this device out, best effort. */
    fun signOut() {
        // A failed request is swallowed, and the local token is cleared regardless.
        runCatching { request("POST", "/api/auth/signout", "{}") }
        token = null
    }

    /**
     * Downloads the original audio, resuming a partial file.
     * Reports (done, total) as bytes arrive.
     */
    fun download(
        track: TrackDetail,
        dest: File,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        fetchVerified("/api/tracks/${path(track.id)}/original", track.sizeBytes, track.sha256, dest, auth = true, what = "track", progress = progress)
    }

    private fun fetchVerified(
        path: String,
        size: Long,
        expectedSha: String,
        dest: File,
        auth: Boolean,
        what: String,
        progress: (Long, Long) -> Unit,
    ) {
        val part = File(dest.path + ".part")
        dest.parentFile?.mkdirs()
        // One re-fetch when the checksum fails, then give up.
        for (attempt in 0..1) {
            // This is re-read on each attempt, because a failed checksum deletes the .part.
            var have = if (part.exists()) part.length() else 0L
            // A .part longer than the expected size cannot be a prefix of the right file, so it is
            // discarded and the download starts over.
            if (have > size) {
                part.delete()
                have = 0L
            }
            // When the .part already holds exactly size bytes, no request is made and the file
            // goes straight to verification.
            if (have < size) {
                val conn = open("GET", path, auth)
                try {
                    if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
                    val code = conn.responseCode
                    if (code != 200 && code != 206) throw failure(conn)
                    // A 200 means the server ignored the Range, so the body is the whole file.
                    // Writing then starts from zero and truncates the .part instead of appending
                    // to it.
                    if (code == 200) have = 0
                    var done = have
                    conn.inputStream.use { input ->
                        FileOutputStream(part, have > 0).use { out ->
                            val buf = ByteArray(1 shl 16)
                            // Progress is reported once before the first read, so a resumed
                            // download shows its starting point.
                            progress(done, size)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                progress(done, size)
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
                // A cut-off download keeps the .part for the next
                // call to resume.
                if (part.length() < size) throw IOException("The download was cut off. Try again to carry on.")
            }
            // The file is renamed into place only when both its length and its SHA-256 match the
            // offer. Otherwise it is deleted, and the loop either fetches once more or gives up.
            if (part.length() == size && sha256(part).equals(expectedSha, ignoreCase = true)) {
                if (!part.renameTo(dest)) throw IOException("Couldn't save the $what")
                return
            }
            part.delete()
            if (attempt == 1) {
                throw IOException(
                    if (what == "track") "The downloaded file didn't match the one in your library"
                    else "The downloaded $what was damaged. Try again.",
                )
            }
        }
    }

    /**
     * Downloads one separated stem, resuming a partial file, and
     * answers the stems revision the library reported.
     */
    fun downloadStem(
        trackId: String,
        name: String,
        dest: File,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): Int {
        val part = File(dest.path + ".part")
        val partTag = File(dest.path + ".part.etag")
        dest.parentFile?.mkdirs()
        val opus = dest.name.endsWith(".opus")
        val stemPath = "/api/tracks/${path(trackId)}/stems/${path(name)}" + if (opus) "?format=opus" else ""
        var conn = open("GET", stemPath)
        var total = 0L
        var rev = 0
        try {
            var have = if (part.exists()) part.length() else 0L
            if (have > 0L) conn.setRequestProperty("Range", "bytes=$have-")
            var code = conn.responseCode
            // A resumed fetch is only sound if it is still the same
            // file: the ETag the .part began with has to match, or
            // the download starts over without a range.
            if (have > 0L && code in listOf(206, 416) && partTag.takeIf { it.exists() }?.readText() != conn.getHeaderField("ETag")) {
                conn.disconnect()
                part.delete()
                have = 0L
                conn = open("GET", stemPath)
                code = conn.responseCode
            }
            rev = conn.getHeaderField("x-stems-rev")?.toIntOrNull() ?: 0
            // A fresh file remembers the ETag it began with.
            if (code == 200) conn.getHeaderField("ETag")?.let { partTag.writeText(it) } ?: partTag.delete()
            val range = conn.getHeaderField("Content-Range")
            // 416: the .part already holds every byte, if its length
            // matches the total the range reports.
            if (code == 416) {
                total = range?.substringAfterLast('/')?.toLongOrNull() ?: -1L
                if (total != have) {
                    part.delete()
                    throw IOException("The stem download was cut off. Try again to carry on.")
                }
            } else {
                if (code != 200 && code != 206) throw failure(conn)
                if (code == 200) have = 0 // the whole file is coming again
                // A 206 has to open where this file ends.
                if (code == 206) {
                    // For "bytes 4096-9999/10000" the start is 4096, and it has to equal the bytes
                    // already held. Any other start would splice the wrong region onto the .part.
                    val start = range?.substringAfter("bytes ")?.substringBefore('-')?.toLongOrNull()
                    if (start != have) {
                        part.delete()
                        throw IOException("The stem download was cut off. Try again to carry on.")
                    }
                }
                // For a 200 the total is the Content-Length, which is -1 when the server sends
                // none. The completeness check below then never passes.
                total = if (code == 206) range?.substringAfterLast('/')?.toLongOrNull() ?: -1L
                else conn.contentLengthLong
                receive(conn, part, have, total, progress)
            }
        } finally {
            conn.disconnect()
        }
        // A stem counts as finished only when its length matches a known positive total.
        if (total > 0L && part.length() == total) {
            // Check the container's magic bytes before the file
            // gets its real name.
            val magic = ByteArray(4)
            val read = FileInputStream(part).use { it.read(magic) }
            // Ogg files begin with "OggS" and FLAC files with "fLaC". A file with the wrong
            // container is deleted rather than saved under the real name.
            if (read == 4 && String(magic, Charsets.US_ASCII) == (if (opus) "OggS" else "fLaC")) {
                if (!part.renameTo(dest)) throw IOException("Couldn't save the stem")
                partTag.delete()
                return rev
            }
            part.delete()
            throw IOException("A downloaded stem wasn't the one in your library")
        }
        // A file that grew past its known length cannot be resumed.
        if (total > 0L && part.length() > total) part.delete()
        throw IOException("The stem download was cut off. Try again to carry on.")
    }

    private fun receive(conn: HttpURLConnection, part: File, from: Long, total: Long, progress: (Long, Long) -> Unit) {
        conn.inputStream.use { input ->
            FileOutputStream(part, from > 0L).use { out ->
                val buf = ByteArray(1 shl 16)
                var done = from
                // When the total is unknown it is reported to progress as 0, never as -1.
                progress(done, maxOf(total, 0))
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    progress(done, maxOf(total, 0))
                }
            }
        }
    }

    /** Fetches the track map, unless [etag] still matches the library's. */
    fun trackMap(id: String, etag: String? = null): MapAnswer {
        val conn = open("GET", "/api/tracks/${path(id)}/map")
        try {
            etag?.let { conn.setRequestProperty("If-None-Match", it) }
            when (conn.responseCode) {
                304 -> return MapAnswer.Unchanged
                404 -> return MapAnswer.None
                !in 200..299 -> throw failure(conn)
            }
            val body = conn.inputStream.use { it.readBytes().decodeToString() }
            val map = json.decodeFromString<TrackMap>(body)
            if (!map.valid) throw IOException("The library sent a track map this app can't read")
            return MapAnswer.Fresh(SavedTrackMap(map, conn.getHeaderField("ETag")))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The track's waveform levels; `null` when the library has
     * none. A file that won't unpack is refused rather than believed.
     */
    fun zoomLevels(id: String): TrackLevels? {
        val conn = open("GET", "/api/tracks/${path(id)}/levels")
        try {
            when (conn.responseCode) {
                404 -> return null // none for this track
                !in 200..299 -> throw failure(conn)
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            return TrackLevels.unpack(bytes) ?: throw IOException("The library sent a waveform this app can't read")
        } finally {
            conn.disconnect()
        }
    }

    /** The newest Android build on offer; null when there is none. */
    fun latestBuild(): AppBuild? {
        val conn = open("GET", "/api/builds/android/latest", auth = false)
        try {
            if (conn.responseCode == 404) return null // nothing on offer
            if (conn.responseCode !in 200..299) throw failure(conn)
            val body = conn.inputStream.use { it.readBytes().decodeToString() }
            val build = json.decodeFromString<AppBuild>(body)
            if (!build.valid) throw IOException("The console offered a build this app can't read")
            return build
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Downloads the build and verifies it against the offer's size
     * and checksum before it is given its real name.
     */
    fun downloadBuild(
        build: AppBuild,
        dest: File,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        require(build.valid) { "Not a build" }
        fetchVerified("/api/builds/android/${build.file}", build.sizeBytes, build.sha256, dest, auth = false, what = "update", progress = progress)
    }

    // MARK: Wire

    private fun open(method: String, path: String, auth: Boolean = true): HttpURLConnection {
        val conn = URI(base + path).toURL().openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // Redirects are not followed, so a 3xx reply lands outside 200..299 and is reported as a
        // failure.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("x-tessera", "1")
        conn.setRequestProperty("accept", "application/json")
        if (auth) {
            // Asking for an authorized request without a token fails here as a 401, before any
            // network traffic.
            val t = token ?: throw ConsoleException(401, "Sign in to your library first")
            conn.setRequestProperty("authorization", "Bearer $t")
        }
        return conn
    }

    private fun request(method: String, path: String, body: String? = null, auth: Boolean = true): String {
        val conn = open(method, path, auth)
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (conn.responseCode !in 200..299) throw failure(conn)
            return conn.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            conn.disconnect()
        }
    }

    private fun failure(conn: HttpURLConnection): ConsoleException {
        val status = conn.responseCode
        // Reading the error body may fail or find no stream at all. Either way the status alone
        // still produces a message.
        val body = runCatching { conn.errorStream?.use { it.readBytes().decodeToString() } }.getOrNull()
        // Uses the body's "error" field when it parses as JSON. Otherwise the message falls back
        // to naming the status.
        val message = body?.let { runCatching { json.decodeFromString<JsonObject>(it)["error"]?.jsonPrimitive?.contentOrNull }.getOrNull() }
        return ConsoleException(status, message ?: "The library answered $status")
    }

    /**
     * Encodes the string as a JSON string literal, quotes and escapes included, so it can be
     * spliced into hand-built request bodies.
     */
    private fun quote(s: String) = json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(s))
    /**
     * URLEncoder produces form encoding, where a space becomes "+". Swapping "+" for "%20" makes
     * it valid inside a path segment, so "a b" becomes "a%20b". A literal "+" is already encoded
     * as "%2B" at this point, so it is not affected.
     */
    private fun path(id: String) = URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20")
}
