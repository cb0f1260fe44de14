package com.brariria.console.example

import com.brariria.console.ConsoleClient
import com.brariria.console.PendingSignIn
import java.io.File
import java.net.URI

/** Signs in, lists the library, downloads its first playable track into args[0], and signs out. */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: "downloads")
    val client = ConsoleClient(ConsoleClient.DEFAULT_BASE)

    // The person's browser opens the sign-in page; the app waits for that sign-in to finish.
    val pending = PendingSignIn.create()
    // Reading the sign-in page here does what the person's browser would do. Until then claim
    // returns null, so the loop asks again every second with no limit.
    URI(pending.url(client.base, "Example phone")).toURL().readText()
    var signIn = client.claim(pending.verifier)
    while (signIn == null) {
        Thread.sleep(1000)
        signIn = client.claim(pending.verifier)
    }
    client.token = signIn.token
    println("Signed in as ${signIn.user.displayName} <${signIn.user.email}>")

    val tracks = client.tracks()
    println("Tracks:")
    for (t in tracks) println("  ${t.title} by ${t.artist}, ${t.bpm ?: "?"} bpm, key ${t.key ?: "?"}, ${t.status}")
    println("Sets:")
    for (s in client.sets()) println("  ${s.name}: ${s.trackCount} tracks, ${s.durationMs / 60_000} min")

    // first throws NoSuchElementException when no track is playable.
    val track = client.track(tracks.first { it.playable }.id)
    // The extension is the part of the mime after the slash, so "audio/mpeg" gives "<id>.mpeg". A
    // mime with no slash is used whole.
    val file = File(folder, track.id + "." + track.mime.substringAfter('/'))
    client.download(track, file) { done, total -> print("\rDownloading ${track.title}: $done of $total bytes") }
    println("\nSaved ${file.path}, ${file.length()} bytes, SHA-256 ${ConsoleClient.sha256(file)}")

    client.signOut()
    println("Signed out")
}
