package one.realnote.app

// Names the code uses for its own infrastructure classes that exist under another name.
typealias AppLog = AppLogger
typealias ErrorLogger = Util
typealias AppUtil = Util
typealias ErrorReporter = Util
typealias TraceHelper = TraceRegistry
typealias PerformanceTimer = PerfTimer
typealias ResultCallback<T> = ResultHandler<T>
typealias AsyncRunner = KotlinUtils
typealias CoroutineLauncher = KotlinUtils
typealias CoroutineRunner = KotlinUtils
typealias HandlerLauncher = KotlinUtils
typealias TaskRunner = KotlinUtils
typealias AppState = Global
typealias AppServices = LocationService
typealias JsonHelper = JsonParser
typealias ImageUtil = BitmapUtils
typealias BitmapCodec = BitmapUtils
