/*
 * Gets a GitHub token from the user through a small local web page and prints it to standard
 * output. main suspends on a cancellable continuation and launches a task that starts an embedded
 * Netty server; the root route resumes that continuation once a non-blank token arrives. The
 * server and the optional Swing window are published through AtomicReferences so main can stop and
 * close them after the token comes back. args[0] is the port, args[1] the scope put in the
 * new-token link, and any third argument turns on the window.
 */
@file:JvmName("JarStarter")

package ru.torbetra.token

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.BaseApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.torbetra.gradle.Form

fun main(args: Array<String>) = runBlocking {
    val server = AtomicReference<BaseApplicationEngine?>()
    val infoForm = AtomicReference<Form?>()
    // Suspends until the route handler resumes with the submitted token; the server is started
    // inside the launched task so it can run while this coroutine waits.
    val token = suspendCancellableCoroutine<String> { continuation ->
        launch(block = JarStarterMainInlinedGetGithubTokenClosure1x1(server, args[0].toInt(), args.size > 2, infoForm, args[1], continuation))
    }
    // Ktor stop takes a grace period and a hard timeout, both 1000 ms here.
    server.get()?.stop(1000, 1000)
    infoForm.get()?.close()
    println(token)
}

class JarStarterMainInlinedGetGithubTokenClosure1x1(
    private val server: AtomicReference<BaseApplicationEngine?>,
    private val port: Int,
    private val showInfoForm: Boolean,
    private val infoForm: AtomicReference<Form?>,
    private val gitHubTokenScope: String,
    private val continuation: CancellableContinuation<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        server.set(
            scope.embeddedServer(
                Netty,
                port,
                configure = JarStarterMainInlinedGetGithubTokenClosure1x1x1,
                module = JarStarterMainInlinedGetGithubTokenClosure1x1x2(gitHubTokenScope, continuation)
            )
        )
        // Passing false means start does not block, so invoke returns while the server keeps
        // serving.
        server.get()?.start(false)

        val urlText = "http://localhost:$port"
        val urlDescription = "Now open browser at:"
        println("$urlDescription $urlText")
        if (showInfoForm) {
            // Swing needs a non-headless environment to show the frame with the URL
            System.setProperty("java.awt.headless", "false")
            val frame = AtomicReference<JFrame?>()
            SwingUtilities.invokeLater(JarStarterMainInlinedGetGithubTokenClosure1x1x3(frame, "auth", "$urlDescription ", urlText))
            // The wrapper is stored at once, even though the frame is only built later on the
            // event thread.
            infoForm.set(JarStarterMainInlinedGetGithubTokenClosure1x1x4(frame))
        }
    }
}

object JarStarterMainInlinedGetGithubTokenClosure1x1x1 : (ApplicationEngine.Configuration) -> Unit {

    /**
     * Empty configuration, so the engine's defaults apply.
     */
    override fun invoke(configuration: ApplicationEngine.Configuration) {}
}

class JarStarterMainInlinedGetGithubTokenClosure1x1x2(
    private val gitHubTokenScope: String,
    private val continuation: CancellableContinuation<String>
) : (Application) -> Unit {

    override fun invoke(application: Application) {
        application.routing {
            get("/") {
                val token = call.parameters["token"]
                // The form has no action, so submitting it sends a GET to this same path with
                // token as a query parameter, which reaches the else branch.
                if (token.isNullOrBlank()) {
                    call.respondText("<a href=https://github.com/settings/tokens/new?scopes=$gitHubTokenScope>New token</a><form><input name=token></form>", ContentType.Text.Html)
                } else {
                    call.respondText("OK")
                    continuation.resume(token)
                }
            }
        }
    }
}

class JarStarterMainInlinedGetGithubTokenClosure1x1x3(
    private val frame: AtomicReference<JFrame?>,
    private val title: String,
    private val label: String,
    private val urlText: String
) : Runnable {

    override fun run() {
        // Runs on the Swing event thread, where Swing components are meant to be created.
        frame.set(JFrame(title).apply {
            add(JLabel(label + urlText))
            pack()
            isVisible = true
        })
    }
}

class JarStarterMainInlinedGetGithubTokenClosure1x1x4(private val frame: AtomicReference<JFrame?>) : Form {

    override fun close() {
        // The creating Runnable was queued earlier on the same event thread, so the frame is
        // already set by the time this runs.
        SwingUtilities.invokeLater { frame.get()?.dispose() }
    }
}
