/*
 * Plays the JavaScript side of a React Native app under Robolectric. It builds a bridge context
 * whose queues all post to the main looper, gathers native modules from the app's packages, and
 * invokes React methods or Expo functions by "Module.method", turning promises and emitted events
 * into Answer records. A call goes through begin, which starts it and returns a future, then
 * settle, which runs idle until that future completes or a timeout passes. idle also acts as the
 * system: it launches activities aimed at the isolated process, reaps that process when it kills
 * itself, and runs services that were started or stopped. The isolated process lives in this same
 * JVM, marked by swapping the process name, the ticket map and a static flag, which are restored
 * when it is reaped.
 */
package host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.view.SurfaceControlViewHost
import android.view.View
import com.dranetec.aiinstock.AiinStockIsolatedProcess
import com.dranetec.aiinstock.AiinStockTicketGuard
import com.dranetec.aiinstock.stockTickets
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor
import expo.modules.ExpoModulesHost
import expo.modules.kotlin.views.ViewDefinition
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess

/**
 * Plays the JavaScript side of the app: creates the React context with the modules of the app's
 * own packages, calls their methods as JavaScript would, and records what comes back.
 */
class JsHost(val application: Application) {
  /** One settled call or event, as JavaScript sees it. */
  data class Answer(val kind: String, val value: Any?, val code: String? = null) {
    /**
     * A rejection prints its code and then its message, trimmed when the message is null (e.g.
     * "reject E_X"); every other kind prints the kind and the value as JSON (e.g. "resolve
     * {"a":1}").
     */
    override fun toString() = when (kind) {
      "reject" -> "reject $code ${value ?: ""}".trim()
      else -> "$kind ${json(value)}"
    }
  }

  /**
   * Every emit received by a JavaScript module proxy, in arrival order; call answers are not added
   * here.
   */
  val events = mutableListOf<Answer>()
  /**
   * Receives each recorded event and each late promise settlement as a line; it does nothing until
   * a caller sets it.
   */
  var output: (String) -> Unit = {}
  val context = BridgeReactContext(application)
  /**
   * Keyed by each module's name; associateBy keeps the last module when two packages give the same
   * name.
   */
  val modules: Map<String, NativeModule>
  private val expo: ExpoModulesHost
  /**
   * The live Expo view and its definition, set by createView and cleared by destroyView; setProps
   * and callView fail without it.
   */
  private var view: Pair<View, ViewDefinition>? = null

  init {
    // React's feature flags live in its native library: the host answers with their defaults.
    ReactNativeFeatureFlags::class.java.getDeclaredField("accessor").apply { isAccessible = true }
      .set(null, ReactNativeFeatureFlagsLocalAccessor())
    // The context gets its catalyst before any module is created, so modules that reach for queues
    // or JS modules while being built find them.
    context.initializeWithInstance(catalyst())
    val host = (application as ReactApplication).reactNativeHost
    // getPackages is not public on ReactNativeHost, so it is called by reflection to get the
    // package list the app itself builds.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(host) as List<ReactPackage>
    modules = packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
    // single() throws unless exactly one module implements ExpoModulesHost; every Expo call below
    // goes through it.
    expo = modules.values.filterIsInstance<ExpoModulesHost>().single()
    // Binding a service that the manifest places in another process reaches bindIsolated through
    // the shadow context.
    ShadowProcessContext.serviceProcess = java.util.function.Function(::bindIsolated)
    // The map is static, so connections left by an earlier host in this sandbox are dropped before
    // this host can reap them.
    ShadowProcessContext.remoteConnections.clear()
  }

  /**
   * Forwards to onHostResume, so module lifecycle listeners see this activity as the current one.
   */
  fun resume(activity: Activity) = context.onHostResume(activity)

  /** Calls a @ReactMethod or an Expo function by "Module.method" and waits for its answer. */
  fun call(target: String, arguments: List<Any?> = emptyList(), timeout: Long = 5_000): Answer {
    // If the timeout passes first, the answer is "pending", and the later settlement goes to
    // output prefixed by the target.
    val result = begin(target, arguments)
    return settle(result, timeout).also { answer ->
      // A promise that settles later is reported when it does.
      if (answer.kind == "pending") result.thenAccept { output("$target: $it") }
    }
  }

  /** Calls as [call] does, without waiting: the answer comes once the main looper runs. */
  fun begin(target: String, arguments: List<Any?> = emptyList()): CompletableFuture<Answer> {
    // With no dot, substringBefore and substringAfter both return the whole target, so it is used
    // as both module and method name.
    val module = target.substringBefore('.')
    val name = target.substringAfter('.')
    val result = CompletableFuture<Answer>()
    // A React native module takes precedence over an Expo module with the same name.
    val native = modules[module]
    if (native != null) {
      // single throws when no public method, or more than one overload, with that name carries
      // @ReactMethod.
      val method = native.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
      val given = arguments.iterator()
      // Arguments fill the parameters in order, skipping Promise parameters, which get a proxy
      // bound to result; missing arguments become null and extra ones are ignored. For example,
      // (String, double, Promise) called with ["a", 2] gets "a", 2.0 and the proxy.
      val values = method.parameterTypes.map { type ->
        if (type == Promise::class.java) promise(result) else convert(if (given.hasNext()) given.next() else null, type)
      }
      // Exceptions thrown by the method arrive wrapped in InvocationTargetException.
      method.invoke(native, *values.toTypedArray())
      // A method with no Promise parameter is done once it returns; its return value is not kept,
      // so the answer is "return null".
      if (method.parameterTypes.none { it == Promise::class.java }) result.complete(Answer("return", null))
    } else {
      val definition = expo.appContext.definition(module) ?: error("No module $module")
      val function = definition.functions[name]
      when {
        // Expo lookups try a sync function, then a constant, then an async function; the first two
        // answer at once, while an async function settles later through the Expo promise.
        function != null -> result.complete(Answer("return", function.callSync(arguments)))
        name in definition.constants -> result.complete(Answer("return", definition.constants.getValue(name)()))
        else -> definition.asyncFunctions[name]?.call(arguments, expoPromise(result)) ?: error("No function $target")
      }
    }
    // The future may already be complete when a method resolved its promise before returning.
    return result
  }

  /** Creates the Expo view attached to the activity's window, sets props, calls functions, destroys it. */
  fun createView(module: String, activity: Activity): View {
    // Only one view is tracked: a second createView replaces the reference without destroying the
    // first view.
    val created = expo.appContext.createView(module, activity)
    view = created
    activity.setContentView(created.first)
    return created.first
  }

  fun setProps(props: Map<String, Any?>) {
    val (view, definition) = view ?: error("No view")
    definition.setProps(view, props)
    // Idling runs work that the prop setters posted before the caller continues.
    idle()
  }

  fun callView(name: String, arguments: List<Any?>, timeout: Long = 5_000): Answer {
    // Settles like call, but there is no late report: a timed-out call just answers "pending".
    val (view, definition) = this.view ?: error("No view")
    val result = CompletableFuture<Answer>()
    definition.call(view, name, arguments, expoPromise(result))
    return settle(result, timeout)
  }

  /** The page's WebView inside the current view, or in the surface that the ":aiinstock" process shows there. */
  fun pageWebView(): android.webkit.WebView? = view?.first?.let(::findWebView) ?: embeddedWindows().firstNotNullOfOrNull(::findWebView)

  /** The views that the services' SurfaceControlViewHosts show in other apps' surfaces. */
  private fun embeddedWindows() = services.values.flatMap { service ->
    service.get().javaClass.declaredFields.filter { it.type == SurfaceControlViewHost::class.java }
      .mapNotNull { field -> (field.apply { isAccessible = true }.get(service.get()) as SurfaceControlViewHost?)?.view }
  }

  /** The WebView in the newest activity of the ":aiinstock" process. */
  fun isolatedWebView(): android.webkit.WebView? = isolatedActivities.lastOrNull()?.get()?.window?.decorView?.let(::findWebView)

  /**
   * Depth-first search in child order, returning the first WebView found, or null when there is
   * none.
   */
  fun findWebView(view: View): android.webkit.WebView? = view as? android.webkit.WebView
    ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

  fun destroyView() {
    // Does nothing when no view exists, so a second destroyView is harmless.
    val (view, definition) = view ?: return
    definition.destroy(view)
    this.view = null
    idle()
  }

  /** Lets time pass on the main looper, running what falls due; [realTime] lets the app's threads have it too. */
  fun advance(millis: Long, realTime: Boolean = false) {
    // Time moves in steps of at most 10 ms, so work posted in one step, and services it starts,
    // run before the next step; e.g. 25 ms runs steps of 10, 10 and 5. With realTime each step
    // also sleeps, so background threads get matching wall time.
    var left = millis
    while (left > 0) {
      val step = minOf(left, 10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      idle()
      if (realTime) Thread.sleep(step)
      left -= step
    }
  }

  /** Runs the main looper, and the services that were started or stopped, as the system does. */
  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    // Launching comes before reaping, and the looper is idled again afterwards to run what
    // launching, reaping and focus changes posted.
    launchIsolated()
    reapIsolated()
    // The window manager gives an embedded window focus, as the user's touch on its surface does.
    embeddedWindows().filter { !it.hasWindowFocus() }.forEach { (it.parent as? android.view.ViewRootImpl)?.windowFocusChanged(true) }
    shadowOf(Looper.getMainLooper()).idle()
    val system = shadowOf(application)
    while (true) {
      // Stops are handled before starts, so a service that was stopped and then started again gets
      // a new controller and a fresh create.
      val stopped = system.nextStoppedService ?: break
      services.remove(stopped.component)?.destroy()
    }
    while (true) {
      val started = system.nextStartedService ?: break
      // A known service only gets another onStartCommand; only an unknown one is built and created
      // first.
      val controller = services.getOrPut(started.component!!) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create()
      }
      // startId counts up across all services, beginning at 1.
      controller.withIntent(started).startCommand(0, ++startId)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** Activities that the app started in its ":aiinstock" process, launched as the system would. */
  val isolatedActivities = mutableListOf<ActivityController<*>>()

  private fun launchIsolated() {
    val system = shadowOf(application)
    // Only matching intents at the head of the started-activity queue are taken; the loop stops at
    // the first other activity, leaving it and later ones queued.
    while (system.peekNextStartedActivity()?.component?.className == "com.dranetec.aiinstock.AiinStockIsolatedActivity") {
      val intent = system.nextStartedActivity
      // The process starts before the activity is built, so the application's onCreate runs first,
      // as in a fresh process.
      startIsolatedProcess()
      @Suppress("UNCHECKED_CAST")
      val child = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
      // The system lists the child's task among the app's tasks.
      val task = ShadowAppTask.newInstance()
      shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { taskId = child.get().taskId })
      // Adds the child's task to the app's task list, so app code that lists its tasks finds this
      // task id.
      shadowOf(activityManager).setAppTasks(activityManager.appTasks + task)
      (child.get().window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
      // The window is made visible and focused before the controller is kept, as a shown activity
      // would be.
      isolatedActivities += child.windowFocusChanged(true)
    }
  }

  /**
   * Matched against each service's manifest processName when reaping.
   */
  private val isolatedProcess get() = application.packageName + AiinStockIsolatedProcess.PROCESS_SUFFIX
  /**
   * True from startIsolatedProcess until reapIsolated, so onCreate runs once per lifetime of the
   * isolated process.
   */
  private var isolatedRunning = false

  /** A new ":aiinstock" process starts with the application's onCreate and its own memory of launch tickets. */
  private fun startIsolatedProcess() {
    if (isolatedRunning) return
    isolatedRunning = true
    ShadowApplication.setProcessName(isolatedProcess)
    // The main process's tickets are set aside and the live map emptied, so the new process starts
    // with none; reapIsolated puts them back.
    mainTickets = tickets.toMap()
    tickets.clear()
    // Clears the static claimed flag so the new process's onCreate starts as if nothing had
    // claimed it yet.
    AiinStockIsolatedProcess::class.java.getDeclaredField("claimed").apply { isAccessible = true }.setBoolean(null, false)
    application.onCreate()
  }

  /** A service of the ":aiinstock" process, created there when it is first bound. */
  private fun bindIsolated(intent: Intent): IBinder? {
    startIsolatedProcess()
    @Suppress("UNCHECKED_CAST")
    val service = services.getOrPut(intent.component!!) { Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create() }
    // onBind runs again on every bind; the binder is not cached.
    return service.get().onBind(intent)
  }

  /** When the ":aiinstock" process kills itself, its binders die and its services' clients are disconnected, as the system reports them. */
  private fun reapIsolated() {
    // Both processes share one pid here, so a kill of myPid while the isolated process runs is
    // taken as that process's death.
    if (!isolatedRunning || !ShadowProcess.wasKilled(android.os.Process.myPid())) return
    isolatedRunning = false
    ShadowProcess.clearKilledProcesses()
    val processServices = services.keys.filter { application.packageManager.getServiceInfo(it, 0).processName == isolatedProcess }
    // Every Messenger field of the isolated activities and services is read by reflection, and
    // each death recipient on its binder is told the binder died.
    for (child in isolatedActivities.map { it.get() } + processServices.map { services.getValue(it).get() }) {
      child.javaClass.declaredFields.filter { it.type == android.os.Messenger::class.java }.forEach { field ->
        field.isAccessible = true
        // Null messengers and binders that are not local Binder objects are skipped.
        val binder = (field.get(child) as android.os.Messenger?)?.binder as? android.os.Binder ?: return@forEach
        // The recipients are copied first, since binderDied handlers may unlink themselves.
        shadowOf(binder).deathRecipients.toList().forEach { it.binderDied() }
      }
    }
    isolatedActivities.clear()
    services.keys.removeAll(processServices.toSet())
    // Every client bound through the shadow context to a remote service is disconnected; entries
    // are copied first because callbacks may unbind.
    ShadowProcessContext.remoteConnections.entries.toList().forEach { (connection, component) -> connection.onServiceDisconnected(component) }
    ShadowProcessContext.remoteConnections.clear()
    // The task list is emptied outright, dropping the tasks added for isolated activities.
    shadowOf(activityManager).setAppTasks(emptyList())
    ShadowApplication.setProcessName(application.packageName)
    tickets.clear()
    // The main process's saved tickets replace whatever the isolated process claimed.
    tickets.putAll(mainTickets)
  }

  private val activityManager get() = application.getSystemService(ActivityManager::class.java)!!
  @Suppress("UNCHECKED_CAST")
  private val tickets = AiinStockTicketGuard::class.java.getDeclaredField("claimedTickets")
    .apply { isAccessible = true }.get(stockTickets) as MutableMap<Any, Long>
  private var mainTickets = emptyMap<Any, Long>()

  /**
   * Every proxied React queue posts its work through this handler.
   */
  private val mainHandler = android.os.Handler(Looper.getMainLooper())
  /**
   * Holds both started and bound services by component, so one instance serves both paths.
   */
  private val services = mutableMapOf<ComponentName, ServiceController<Service>>()
  private var startId = 0

  fun settle(result: CompletableFuture<Answer>, timeout: Long = 5_000): Answer {
    // Polls by idling, then sleeping 10 ms so background threads can progress; a final idle runs
    // what the completion posted. With the default 5000 it gives up after about 5 s and answers
    // "pending".
    val end = System.currentTimeMillis() + timeout
    while (!result.isDone && System.currentTimeMillis() < end) {
      idle()
      if (!result.isDone) Thread.sleep(10)
    }
    idle()
    return result.getNow(Answer("pending", null))
  }

  private fun record(answer: Answer) {
    events += answer
    output(answer.toString())
  }

  /**
   * complete ignores later calls, so only the first resolve or reject counts. hashCode uses the
   * future's identity, equals answers false even for itself, and any other Promise method returns
   * null.
   */
  private fun promise(result: CompletableFuture<Answer>): Promise = Proxy.newProxyInstance(
    javaClass.classLoader,
    arrayOf(Promise::class.java),
  ) { _, method, args ->
    when (method.name) {
      "resolve" -> result.complete(Answer("resolve", plain(args[0])))
      "reject" -> {
        // The first String argument is the code and the second String the message, or else a
        // Throwable's message; reject(Throwable) alone gives the code EUNSPECIFIED and that
        // exception's message.
        val code = args.firstOrNull { it is String } as String? ?: "EUNSPECIFIED"
        val message = args.filterIsInstance<String>().drop(1).firstOrNull()
          ?: args.filterIsInstance<Throwable>().firstOrNull()?.message
        result.complete(Answer("reject", message, code))
      }
      "hashCode" -> System.identityHashCode(result)
      "equals" -> false
      "toString" -> "Promise"
      else -> null
    }
  } as Promise

  /**
   * Expo's promise settles the same future the same way, taking its code and message directly.
   */
  private fun expoPromise(result: CompletableFuture<Answer>) = object : expo.modules.kotlin.Promise {
    override fun resolve(value: Any?) {
      result.complete(Answer("resolve", plain(value)))
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      result.complete(Answer("reject", message, code))
    }
  }

  private fun catalyst(): CatalystInstance {
    // One MessageQueueThread proxy answers for every queue: runOnQueue posts to the main looper in
    // order, and isIdle always answers true.
    val thread = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessageQueueThread::class.java)) { _, method, args ->
      when (method.name) {
        // Every queue is the main looper: work is posted to it, as React's queue threads post.
        "runOnQueue" -> mainHandler.post(args[0] as Runnable)
        "isOnThread" -> Looper.myLooper() == Looper.getMainLooper()
        "isIdle" -> true
        else -> null
      }
    }
    // Every getter whose name ends in QueueThread returns that one proxy; all other methods return
    // null.
    val queues = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactQueueConfiguration::class.java)) { _, method, _ ->
      if (method.name.endsWith("QueueThread")) thread else null
    }
    return HostCatalyst(queues as ReactQueueConfiguration, ::jsModule)
  }

  /**
   * Any JavaScript module interface gets a proxy. Only emit is recorded, with its first argument
   * as the event name and its second converted by plain; every call returns null.
   */
  private fun jsModule(type: Class<*>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args ->
    if (method.name == "emit") record(Answer("event ${args[0]}", plain(args.getOrNull(1))))
    null
  }

  companion object {
    /**
     * Recursively turns React readable maps and arrays, and Kotlin maps and lists, into plain maps
     * with string keys and plain lists; other values pass through unchanged.
     */
    fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
      is ReadableArray -> value.toArrayList().map(::plain)
      is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
      is List<*> -> value.map(::plain)
      else -> value
    }

    /**
     * Strings are quoted, maps and lists are rendered through org.json with nested values made
     * plain, and anything else uses toString, so a Double 2.0 prints as 2.0.
     */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is Map<*, *> -> JSONObject(value.entries.associate { it.key.toString() to JSONObject.wrap(plain(it.value)) }).toString()
      is List<*> -> JSONArray(value.map { JSONObject.wrap(plain(it)) }).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }

    /**
     * JSONObject.NULL becomes null; objects become maps in the order keys() yields, and arrays
     * become lists.
     */
    fun fromJson(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      else -> value
    }

    /**
     * JSON numbers arrive as Integer, Long or Double, so primitive double and int parameters are
     * narrowed from any Number (e.g. 3 becomes 3.0 for a double); a null argument for a primitive
     * parameter throws.
     */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
      type == ReadableMap::class.java || type == ReadableArray::class.java -> deep(value)
      type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
      type == Int::class.javaPrimitiveType -> (value as Number).toInt()
      type == Boolean::class.javaPrimitiveType -> value as Boolean
      else -> value
    }

    /**
     * Maps and lists become JavaOnlyMap and JavaOnlyArray at every depth, as React methods take
     * readable types; JavaOnlyMap.of takes keys and values alternately.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deep(value: Any?): Any? = when (value) {
      is Map<*, *> -> JavaOnlyMap.of(*value.flatMap { listOf(it.key, deep(it.value)) }.toTypedArray())
      is List<*> -> JavaOnlyArray.from(value.map(::deep))
      else -> value
    }
  }
}
