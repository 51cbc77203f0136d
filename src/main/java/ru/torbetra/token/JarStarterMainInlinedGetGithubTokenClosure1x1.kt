package ru.torbetra.token

import io.ktor.server.engine.BaseApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import ru.torbetra.gradle.Form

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
            ) as BaseApplicationEngine
        )
        server.get()?.start(false)

        val urlText = "http://localhost:$port"
        val urlDescription = "Now open browser at:"
        println("$urlDescription $urlText")
        if (showInfoForm) {
            val title = "auth"
            val label = "$urlDescription "
            // Swing needs a non-headless environment to show the frame with the URL
            System.setProperty("java.awt.headless", "false")
            val frame = AtomicReference<JFrame?>()
            SwingUtilities.invokeLater(JarStarterMainInlinedGetGithubTokenClosure1x1x3(frame, title, label, urlText))
            infoForm.set(JarStarterMainInlinedGetGithubTokenClosure1x1x4(frame))
        }
    }
}
