package com.dranetec.aiinstock

import android.content.Context
import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object AiinStockStaticAssetBundle {
    /**
     * Only one install runs at a time. A concurrent start completes with false at once.
     */
    private val running = AtomicBoolean()
    private val installExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "AiinStockBundleInstall")
    }

    fun start(context: Context?, uri: String, complete: (Boolean) -> Unit) {
        // Rejections call complete on the caller's thread. Otherwise complete runs on the install
        // thread.
        if (context == null || !isAiinStockPackage(context.packageName)) return complete(false)
        if (!running.compareAndSet(false, true)) return complete(false)
        installExecutor.execute {
            var installed = false
            try {
                val archive = resolveStockAssetBundleFile(
                    uri,
                    listOf(context.filesDir, context.cacheDir),
                )
                val store = AiinStockAssetStore(
                    assetOrigin.directory(context.cacheDir),
                    assetOrigin.cacheEntryLimit,
                )
                installed = archive != null &&
                    installStockAssetArchive(archive, store, System::currentTimeMillis)
            } finally {
                // Cleared in finally so a thrown error still allows the next start. In that case
                // complete is not called.
                running.set(false)
            }
            complete(installed)
        }
    }
}
