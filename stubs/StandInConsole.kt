/*
 * A stand-in for the console, the music-library server that ConsoleClient reaches, for running and
 * testing the client here. It is not the console: it serves only what ConsoleClient calls, over
 * plain HTTP on 127.0.0.1, from a library folder: library.json (the account, the tracks' metadata,
 * the sets, the builds' names and notes) and beside it each track's files (<id>/original,
 * <id>/stems/<name>.flac or .opus, <id>/map.json, <id>/levels) and the app builds
 * (builds/tessera-N.apk). Sign-ins, tokens, cues and mixes live in memory while it runs.
 */
package com.brariria.console.stubs

import com.brariria.console.Account
import com.brariria.console.AppBuild
import com.brariria.console.ConsoleClient
import com.brariria.console.CueChange
import com.brariria.console.HotCue
import com.brariria.console.PendingSignIn
import com.brariria.console.SetDetail
import com.brariria.console.SetSummary
import com.brariria.console.SignIn
import com.brariria.console.Track
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Serves the library in [library] on 127.0.0.1:[port] (0 takes a free port). */
class StandInConsole(private val library: File, port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val meta = json.parseToJsonElement(File(library, "library.json").readText()).jsonObject
    private val account = json.decodeFromJsonElement<Account>(meta.getValue("account"))
    private val tracks = meta.getValue("tracks").jsonArray.associateTo(LinkedHashMap()) { it.jsonObject.str("id")!! to it.jsonObject }
    private val sets = meta["sets"]?.jsonArray.orEmpty().map { it.jsonObject }
    private val buildName = Regex("""tessera-(\d{1,10})\.apk""")

    /** A sign-in the person finished at /connect, waiting for the app to redeem or claim it. */
    private class Finished(val challenge: String, val code: String)

    private val finished = ArrayList<Finished>()
    private val tokens = HashMap<String, Long>()
    private val mixes = sortedMapOf<String, String>()

    /** The crash reports received, oldest first. */
    val crashes = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    // The server's one dispatcher thread handles every request, so the state above needs no locks.
    fun start() = apply {
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                runCatching { reply(ex, 500, error(e.message ?: "The stand-in console failed")) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val p = ex.requestURI.path.trim('/').split('/')
        // Ids stand as {} in the key, so one pattern serves every track, set, mix, stem and build.
        val key = ex.requestMethod + " " + p.mapIndexed { i, s ->
            val id = i == 2 && p[1] in listOf("tracks", "sets", "mixes") || i == 4 && p[3] == "stems" ||
                i == 3 && p[1] == "builds" && s != "latest"
            if (id) "{}" else s
        }.joinToString("/")
        when (key) {
            "GET connect" -> connect(ex)
            "POST api/auth/app/token" -> {
                val body = bodyJson(ex)
                val sign = finished.find { it.code == body.str("code") }
                    ?: return reply(ex, 400, error("That sign-in code has expired. Sign in again."))
                if (sign.challenge != PendingSignIn.s256(body.str("verifier").orEmpty())) {
                    return reply(ex, 400, error("That sign-in was started by another app. Sign in again."))
                }
                reply(ex, 200, signIn(sign))
            }
            "POST api/auth/app/claim" -> {
                val challenge = PendingSignIn.s256(bodyJson(ex).str("verifier").orEmpty())
                reply(ex, 200, finished.find { it.challenge == challenge }?.let(::signIn))
            }
            "POST api/crash" -> {
                val report = ex.requestBody.readBytes().decodeToString()
                crashes += report
                System.err.println("Crash report received:\n$report")
                reply(ex, 200, null)
            }
            "GET api/builds/android/latest" -> {
                val file = builds().maxByOrNull { versionCode(it) } ?: return reply(ex, 404, error("No app build is on offer"))
                val about = meta["builds"]?.jsonObject?.get(file.name)?.jsonObject
                val build = AppBuild(
                    versionCode(file), about?.str("versionName") ?: "${versionCode(file)}",
                    ConsoleClient.sha256(file), file.length(), file.name, about?.str("notes").orEmpty(),
                )
                reply(ex, 200, json.encodeToJsonElement(build))
            }
            "GET api/builds/android/{}" -> sendFile(ex, builds().find { it.name == p[3] }, "There's no such app build")
            else -> signedIn(ex, key, p)
        }
    }

    private fun signedIn(ex: HttpExchange, key: String, p: List<String>) {
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        if ((token?.let { tokens[it] } ?: 0L) < System.currentTimeMillis()) {
            return reply(ex, 401, error("You're signed out of this library. Sign in again."))
        }
        val id = p.getOrElse(2) { "" }
        if (p.getOrNull(1) == "tracks" && p.size > 2 && id !in tracks) return reply(ex, 404, error("There's no such track in your library"))
        val set = sets.find { it.str("id") == id }
        val dir = File(library, id)
        when (key) {
            "POST api/auth/signout" -> {
                tokens.remove(token)
                reply(ex, 200, null)
            }
            "GET api/tracks" -> reply(ex, 200, JsonArray(tracks.values.map { shaped<Track>(it) }))
            "GET api/tracks/{}" -> reply(ex, 200, detail(id))
            "PUT api/tracks/{}/cues" -> {
                val old = json.decodeFromJsonElement<List<HotCue>>(tracks.getValue(id)["cues"] ?: JsonArray(emptyList()))
                val changes = json.decodeFromJsonElement<List<CueChange>>(bodyJson(ex).getValue("cues"))
                // A pad sent with no position is cleared; a pad that moves keeps its name.
                val cues = changes.mapNotNull { c -> c.ms?.let { HotCue(c.pad, old.find { it.pad == c.pad }?.name.orEmpty(), it) } }
                val stored = json.encodeToJsonElement(cues)
                tracks[id] = JsonObject(tracks.getValue(id) + ("cues" to stored))
                reply(ex, 200, stored)
            }
            "GET api/tracks/{}/original" -> sendFile(ex, File(dir, "original"), "This track's audio isn't in the library yet")
            "GET api/tracks/{}/stems/{}" -> {
                val file = File(dir, "stems/${p[4]}." + if (query(ex)["format"] == "opus") "opus" else "flac")
                if (file.isFile) {
                    ex.responseHeaders.set("ETag", etag(file))
                    ex.responseHeaders.set("x-stems-rev", "${tracks.getValue(id)["stemsRev"]?.jsonPrimitive?.longOrNull ?: 0}")
                }
                sendFile(ex, file, "This track has no such stem")
            }
            "GET api/tracks/{}/map" -> {
                val file = File(dir, "map.json")
                if (!file.isFile) return reply(ex, 404, error("This track has no map yet"))
                ex.responseHeaders.set("ETag", etag(file))
                if (ex.requestHeaders.getFirst("If-None-Match") == etag(file)) reply(ex, 304, null)
                else reply(ex, 200, file.readBytes())
            }
            "GET api/tracks/{}/levels" -> sendFile(ex, File(dir, "levels"), "This track has no waveform levels yet")
            "GET api/sets" -> reply(ex, 200, JsonArray(sets.map { s ->
                val ids = s.getValue("tracks").jsonArray.map { it.jsonPrimitive.content }
                shaped<SetSummary>(JsonObject(s + mapOf(
                    "trackCount" to JsonPrimitive(ids.size),
                    "durationMs" to JsonPrimitive(ids.sumOf { tracks[it]?.get("durationMs")?.jsonPrimitive?.longOrNull ?: 0L }),
                    "sizeBytes" to JsonPrimitive(ids.sumOf { File(library, "$it/original").length() }),
                )))
            }))
            "GET api/sets/{}" -> {
                set ?: return reply(ex, 404, error("There's no such set in your library"))
                val inOrder = set.getValue("tracks").jsonArray.mapNotNull { tracks[it.jsonPrimitive.content] }
                reply(ex, 200, shaped<SetDetail>(JsonObject(set + ("tracks" to JsonArray(inOrder)))))
            }
            "GET api/mixes" -> reply(ex, 200, JsonArray(mixes.map { (mixId, body) ->
                buildJsonObject { put("id", mixId); put("mix", json.parseToJsonElement(body)) }
            }))
            "PUT api/mixes/{}" -> {
                val body = ex.requestBody.readBytes().decodeToString()
                if (runCatching { json.parseToJsonElement(body) }.isFailure) return reply(ex, 400, error("A mix has to be JSON"))
                mixes[id] = body
                reply(ex, 200, null)
            }
            "GET api/mixes/{}", "DELETE api/mixes/{}", "POST api/mixes/{}/share" -> {
                val body = mixes[id] ?: return reply(ex, 404, error("There's no such mix in your library"))
                when (ex.requestMethod) {
                    "GET" -> reply(ex, 200, body.toByteArray())
                    "DELETE" -> {
                        mixes.remove(id)
                        reply(ex, 200, null)
                    }
                    else -> reply(ex, 200, buildJsonObject { put("url", "$base/m/" + URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20")) })
                }
            }
            else -> reply(ex, 404, error("The console has nothing at ${ex.requestURI.path}"))
        }
    }

    /** The sign-in page: signs the library's account in at once and shows the one-time code. */
    private fun connect(ex: HttpExchange) {
        val q = query(ex)
        val challenge = q["challenge"] ?: return reply(ex, 400, error("This sign-in link has no challenge"))
        val code = PendingSignIn.randomToken(24)
        finished += Finished(challenge, code)
        val page = "Signed in to the library of ${account.displayName} (${account.email}) on ${q["device"]}.\n" +
            "Code: $code\nState: ${q["state"]}\n"
        ex.responseHeaders.set("content-type", "text/plain; charset=utf-8")
        reply(ex, 200, page.toByteArray())
    }

    /** Ends a finished sign-in with a new token, good for 30 days. */
    private fun signIn(sign: Finished): JsonElement {
        finished -= sign
        val token = PendingSignIn.randomToken(32)
        val expiresAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        tokens[token] = expiresAt
        return json.encodeToJsonElement(SignIn(token, expiresAt, account))
    }

    /** The track's metadata with what describes its files worked out from the files. */
    private fun detail(id: String): JsonObject {
        val dir = File(library, id)
        val original = File(dir, "original")
        val stems = File(dir, "stems").listFiles().orEmpty().filter { it.extension == "flac" || it.extension == "opus" }
        val compact = stems.filter { it.extension == "opus" }
        return JsonObject(tracks.getValue(id) + mapOf(
            "sizeBytes" to JsonPrimitive(original.length()),
            "sha256" to JsonPrimitive(if (original.isFile) ConsoleClient.sha256(original) else ""),
            "stemNames" to JsonArray(stems.map { it.nameWithoutExtension }.distinct().sorted().map(::JsonPrimitive)),
            "levels" to JsonPrimitive(File(dir, "levels").isFile),
            "stemsBytes" to JsonPrimitive(stems.filter { it.extension == "flac" }.sumOf { it.length() }),
            "compactStemsBytes" to if (compact.isEmpty()) JsonNull else JsonPrimitive(compact.sumOf { it.length() }),
        ))
    }

    private fun builds() = File(library, "builds").listFiles().orEmpty().filter { it.isFile && buildName.matches(it.name) }

    private fun versionCode(build: File) = buildName.matchEntire(build.name)!!.groupValues[1].toLong()

    /** Changes whenever the file's content does. */
    private fun etag(file: File) = "\"" + ConsoleClient.sha256(file).take(16) + "\""

    /** The file, or from `Range: bytes=N-` on (206), or 416 when N is at or past its end. */
    private fun sendFile(ex: HttpExchange, file: File?, missing: String) {
        if (file == null || !file.isFile) return reply(ex, 404, error(missing))
        val total = file.length()
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (from != null && from >= total) {
            ex.responseHeaders.set("Content-Range", "bytes */$total")
            return reply(ex, 416, error("That part of the file is past its end"))
        }
        if (from != null) ex.responseHeaders.set("Content-Range", "bytes $from-${total - 1}/$total")
        ex.responseHeaders.set("content-type", "application/octet-stream")
        ex.sendResponseHeaders(if (from != null) 206 else 200, total - (from ?: 0L))
        file.inputStream().use { input ->
            input.skipNBytes(from ?: 0L)
            input.copyTo(ex.responseBody)
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement?) {
        ex.responseHeaders.set("content-type", "application/json")
        reply(ex, status, body?.toString()?.toByteArray() ?: ByteArray(0))
    }

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun bodyJson(ex: HttpExchange) = json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

    private fun query(ex: HttpExchange) = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private fun JsonObject.str(name: String) = this[name]?.jsonPrimitive?.contentOrNull

    /** Gives [o] the shape of [T]: its fields only, checked by the library's own class. */
    private inline fun <reified T> shaped(o: JsonObject) = json.encodeToJsonElement(json.decodeFromJsonElement<T>(o))
}

/** Serves the library folder in args[0] (stubs/sample) on the port -Dconsole.port gives (8787). */
fun main(args: Array<String>) {
    val library = File(args.firstOrNull() ?: "stubs/sample")
    val console = StandInConsole(library, Integer.getInteger("console.port", 8787)).start()
    println("Stand-in console serving ${library.path} at ${console.base}")
}
