/*
 * Bridges the JavaScript side of a React Native app to the native AR note engine. JavaScript calls
 * the @ReactMethod functions under the module name Realnote, and native code talks back through
 * the sendEvent overloads, which emit on the device event emitter. Most calls hand their work to
 * singletons such as Scenes, SceneManager, CommandExecutor, HttpManager and AppPreferences, then
 * answer through the Promise they were given. Slower calls run inside xasync, which runs a
 * suspending block on its own thread and retries it before rejecting. The module keeps little
 * state of its own: the companion's instance reference, the edge-triggered lastQualityIsGood flag,
 * the preview toast switch modelDownloadFeedbackEnabled, and two timer maps keyed by name or guid.
 * Preview calls depend on order: previewNewNote turns the toast switch on and resets the quality
 * flag, and placeNewNote or abortNotePreview turn it off again.
 */
package one.realnote.app.ReactNativeInterface

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.kochava.base.Tracker
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import one.realnote.app.AppLogger
import one.realnote.app.AppPreferences
import one.realnote.app.KotlinUtils
import one.realnote.app.ModelTemplate
import one.realnote.app.ContentTemplates
import one.realnote.app.Detection
import one.realnote.app.AiDetections
import one.realnote.app.BitmapUtils
import one.realnote.app.SocketIoClient
import one.realnote.app.LocationService
import one.realnote.app.MainActivity
import one.realnote.app.ModelPlacementTracker
import one.realnote.app.ModelManager
import one.realnote.app.Note
import one.realnote.app.CommandExecutor
import one.realnote.app.ShowOnBoarding
import one.realnote.app.PerfTimer
import one.realnote.app.R
import one.realnote.app.RealnoteGlRenderer
import one.realnote.app.RealnoteSceneViewFragment
import one.realnote.app.SceneRecovery
import one.realnote.app.Scene
import one.realnote.app.JsonParser
import one.realnote.app.Scenes
import one.realnote.app.SceneManager
import one.realnote.app.ScreenshotSharer
import one.realnote.app.TestSceneGenerator
import one.realnote.app.Util
import one.realnote.app.AnchorPose
import one.realnote.app.geometry.position.RelativePosition
import one.realnote.app.http.LoginManager
import one.realnote.app.http.HttpManager
import one.realnote.app.network.ServerConfig
import one.realnote.app.http.SceneUploadQueue
import org.joda.time.DateTime
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.stream.Collectors
import kotlin.math.round
import kotlin.math.roundToInt

@Suppress("FunctionName")
class RealnoteManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

	companion object {
		@JvmField var instance: RealnoteManager? = null
		/**
		 * Both accessors return the same field; getInstance gives Java callers the usual getter
		 * name.
		 */
		fun instance() = instance
		fun getInstance(): RealnoteManager? {
			return instance
		}
	}

	/**
	 * Measures how long downloadRecoveryFile spends in its HTTP download; start and stop wrap that
	 * single request.
	 */
	private var ppmRecoveryFileDownload = PerfTimer("RecoveryFile.Download", true)

	val TAG = "RealnoteManager"
	/**
	 * Because the reference is set here, a module created for a reloaded React context replaces
	 * the previous one, and events sent through the companion go to the newest context.
	 */
	init {
		instance = this
	}

	/**
	 * JavaScript reaches this module as NativeModules.Realnote, so renaming the string breaks
	 * every call from the JavaScript side.
	 */
	override fun getName(): String {
		return "Realnote"
	}

	/**
	 * Kept for sendEvent, which reads the lifecycle state from it and looks up the device event
	 * emitter through it.
	 */
	private var mReactApplicationContext: ReactApplicationContext = reactContext

	private fun buildMessage(message: String): String {
		return "{\"message\":\"$message\"}"
	}

	/**
	 * The toast flag changes synchronously, so a model download failure reported after this point
	 * shows no toast. The teardown then runs on the xasync thread, and the promise resolves true.
	 */
	@ReactMethod
	fun abortNotePreview(promise: Promise) {
		modelDownloadFeedbackEnabled = false
		xasync(promise) {
			AppLogger.instance.logInfo(TAG, "abortNotePreview")
			val tracker = ModelPlacementTracker.instance
			if (tracker.isActive()) {
				tracker.stop()
			}
			// sendQualityEvent only emits when the value changes, so a stale true here would
			// swallow the first qualityGood of the next preview.
			lastQualityIsGood = false
			CommandExecutor.getInstance().cancelNewNote()
			true
		}
	}

	/**
	 * The quality flag is reset before CommandExecutor takes the promise, and that call settles
	 * it.
	 */
	@ReactMethod
	fun abortPlaygroundPreview(data: ReadableMap, promise: Promise) {
		lastQualityIsGood = false
		CommandExecutor.getInstance().closePreviewNote(data, promise)
	}

	/**
	 * The first call shows the generated test scenes. While they are shown, each later call
	 * refreshes their templates instead of adding more scenes.
	 */
	@ReactMethod
	fun addTestScene() {
		AppLogger.instance.logInfo(TAG, "addTestScene")
		val testScenes = TestSceneGenerator
		if (!testScenes.isScenesShown()) {
			testScenes.showScenes()
		} else {
			testScenes.updateTemplates()
		}
	}

	@ReactMethod
	fun askForPermissions(permissions: String, promise: Promise) {
		// Each call requests one permission, and the request code goes unchanged to the activity's
		// permission callback.
		val permissionsArray = arrayOf(permissions)
		MainActivity.getInstance().requestPermissions(permissionsArray, 1234)
		AppLogger.instance.logVerbose(TAG, "Permission return value: ${Unit}")
		// The answers come as permission events; the promise only says the request was made.
		promise.resolve(true)
	}

	/**
	 * Puts at the front of the server's scene list the user's local scenes that still wait in the
	 * upload queue, so scenes made offline show on the first page before the server knows them. A
	 * child scene is skipped when its master scene is not found or is a playground. Any exception
	 * is logged and swallowed, and content keeps whatever was added up to that point.
	 */
	internal suspend fun checkForOfflineScenesToBeAdded(userId: String, content: JsonArray<JsonObject>) {
		try {
			val configuredContents = SceneManager.getInstance().getScenesByUser(userId)
			val toBeAdded = ArrayList<Scene>()

			// With an empty queue nothing can be pending, so the scan over the user's scenes is
			// skipped.
			if (SceneUploadQueue.getInstance().getQueue().isNotEmpty()) {
				for (content1: Scene in configuredContents) {
					val masterSceneGuid = content1.masterSceneGuid
					if (SceneUploadQueue.getInstance().getQueue().contains(content1.guid)) {
						if (masterSceneGuid != null) {
							val masterScene = Scenes.getInstance()!!.findAttachableSceneByGuid(masterSceneGuid)
							// A child whose master is unknown locally, or is a playground scene,
							// is left out of the list.
							if (masterScene == null || masterScene.isPlayground) {
								continue
							}
						}
						toBeAdded.add(content1)
					}
				}

				// Each entry is inserted at index 0, which reverses the extraction order:
				// extracted [A, B] end up as [B, A, then the server scenes]. An entry equal to one
				// already in the list is not added a second time.
				for (content1: JsonObject in SceneManager.getInstance().extractJsonListFromScenes(toBeAdded)) {
					if (!content.contains(content1)) {
						content.add(0, content1)
					}
				}
			}
		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "checkForOfflineScenesToBeAdded error: $e")
		}
	}

	@ReactMethod
	fun checkIfAnyNotesAreConnected(promise: Promise) {
		// True when at least one scene is connected or attached; both counters come from Scenes.
		promise.resolve((Scenes.connectedCount > 0) || (Scenes.attachedCount > 0))
	}

	@ReactMethod
	fun checkIfModelPresentAndDownload(
		modelName: String,
		promise: Promise
	) {
		// ensureDownloaded returns a CompletableFuture. await suspends this coroutine until the
		// check finishes, and the promise then resolves with the future's value.
		GlobalScope.launch {
			promise.resolve(ModelManager.ensureDownloaded(modelName).await())
		}
	}

	@ReactMethod
	fun checkIfPermissionGranted(permission: String, promise: Promise) {
		AppLogger.instance.logVerbose(TAG, "AndroidPermissions: checking $permission")
		val activity: Activity? = MainActivity.getInstance()
		if (activity != null) {
			val permissionStatus = activity.checkSelfPermission(permission)
			val hasPermission = permissionStatus == PackageManager.PERMISSION_GRANTED
			AppLogger.instance.logVerbose(TAG, "AndroidPermissions: return $hasPermission")
			promise.resolve(hasPermission)
		} else {
			promise.resolve(false)
		}
	}

	@ReactMethod
	fun checkIfSharedSceneIsPlacedLocally(sceneGuid: String, promise: Promise) {
		val scenes = Scenes.getInstance()!!
		for (contentObj: Scene in scenes.snapshotScenes()) {
			// A scene counts as placed here when its referenceGuid equals the given guid and it is
			// not marked remote-only.
			if (contentObj.referenceGuid == sceneGuid && !contentObj.isRemoteOnly()) {
				AppLogger.instance.logInfo(TAG, "Scene found on sd card with referenceGuid $sceneGuid -> scene was placed locally!")
				promise.resolve(true)
			}
		}
		promise.resolve(false)
	}

	@ReactMethod
	fun checkNotificationIntent() {
		// Pending intents are only dispatched once a session id is stored; a call made before that
		// does nothing.
		if (AppPreferences.instance.getSessionId() != "") {
			MainActivity.getInstance()?.dispatchPendingIntent()
		}
	}

	@ReactMethod
	fun checkQueueShareIntent() {
		MainActivity.getInstance()?.sendSharedDataToReact()
	}

	@ReactMethod
	fun checkSceneUploadQueue(sceneGuid: String, promise: Promise) {
		promise.resolve(SceneUploadQueue.getInstance().isQueued(sceneGuid))
	}

	@ReactMethod
	fun checkServerConnection(promise: Promise) {
		// Returns a JSON string rather than a map, and Kotlin renders the booleans as true or
		// false, e.g. {"internetIsConnected": true, "serverIsConnected":false}.
		val prefs: AppPreferences = AppPreferences.instance
		promise.resolve(("{\"internetIsConnected\": ${prefs.isInternetConnected()}, \"serverIsConnected\":${prefs.isServerConnected()}}"))
	}

	@ReactMethod
	fun checkServerConnectionEtc(promise: Promise) {
		// Map form of checkServerConnection that also tells whether a user id is stored;
		// userHasBeenLoggedIn is true for any non-empty id.
		val dict = WritableNativeMap()
		val prefs: AppPreferences = AppPreferences.instance
		dict.putBoolean("internetIsConnected", prefs.isInternetConnected())
		dict.putBoolean("serverIsConnected", prefs.isServerConnected())
		dict.putBoolean("userHasBeenLoggedIn", prefs.getUserId() != "")
		promise.resolve(dict)
	}

	@ReactMethod
	fun clearCache(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "clearCache")
		CommandExecutor.getInstance().clearCache(promise)
	}

	@ReactMethod
	fun createShareDeepLink(sceneGuid: String, linkToImage: String, promise: Promise) {
		try {
			var bitmap: Bitmap? = null
			if (linkToImage.isEmpty()) {
				val scene = Scenes.getInstance()!!.findSceneByGuid(sceneGuid)
				if (scene != null) {
					bitmap = scene.screenshotImage
				}
			} else {
				if (linkToImage.startsWith("file://")) {
					bitmap = BitmapFactory.decodeFile(linkToImage.substringAfter("file://"))
				} else {
					// The download runs synchronously on the thread that called this bridge
					// method.
					val u = URL(linkToImage)
					val uc = u.openConnection() as HttpURLConnection
					uc.doInput = true
					uc.connect()
					bitmap = BitmapFactory.decodeStream(uc.inputStream)
				}
			}

			// shareRefInvite uses the same fixed file name, so each share overwrites the previous
			// image. With no bitmap the file is created empty.
			val outputDir: File = File(MainActivity.getInstance().cacheDir, "images")
			outputDir.mkdirs()
			val outputFile = File(outputDir, "share.jpeg")
			val outputStream = FileOutputStream(outputFile)
			bitmap?.compress(
				Bitmap.CompressFormat.JPEG,
				100,
				outputStream
			)
			outputStream.close()
			// The authority string must match the FileProvider declared for the app; otherwise
			// getUriForFile throws and the catch resolves false.
			val outputFileUri: Uri = FileProvider.getUriForFile(
				MainActivity.getInstance(),
				"one.realnote.app.fileprovider",
				outputFile
			)

			val link = Uri.parse("https://www.notes-app.example/")
				.buildUpon()
				.appendQueryParameter("sceneGuid", sceneGuid)
				.build()
			// The short link is built asynchronously, so the listeners settle the promise after
			// this method has returned.
			FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(link)
				.setDomainUriPrefix("https://share-links.example")
				.setAndroidParameters(
					DynamicLink.AndroidParameters.Builder("one.realnote.app")
						.setMinimumVersion(1)
						.build()
				)
				.setSocialMetaTagParameters(
					DynamicLink.SocialMetaTagParameters.Builder()
						.setTitle(MainActivity.getInstance().getString(R.string.shareTitle))
						.setDescription(MainActivity.getInstance().getString(R.string.shareBody))
						.build()
				)
				.buildShortDynamicLink()
				.addOnSuccessListener { shortDynamicLink ->
					val intent = Intent()
					intent.action = Intent.ACTION_SEND
					intent.putExtra(Intent.EXTRA_STREAM, outputFileUri)
					intent.putExtra(Intent.EXTRA_TEXT, shortDynamicLink.shortLink.toString())
					intent.type = "image/*"
					promise.resolve(
						Intent.createChooser(
							intent,
							MainActivity.getInstance().getString(R.string.shareTitle)
						).toString()
					)
				}
				.addOnFailureListener {
					promise.resolve(false)
				}
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.resolve(false)
		}
	}

	@ReactMethod
	fun deleteContent(contentGuid: String, sceneGuid: String, promise: Promise) {
		// Resolves true as soon as Scenes.deleteContent returns and reports no error of its own.
		AppLogger.instance.logVerbose(TAG, "Delete content with contentGuid: $contentGuid")
		val scenes = Scenes.getInstance()!!
		scenes.deleteContent(contentGuid, sceneGuid)
		promise.resolve(true)
	}

	@ReactMethod
	fun deleteLastTestScene() {
		AppLogger.instance.logInfo(TAG, "deleteLastTestScene")
		TestSceneGenerator.removeLastScene()
	}

	@ReactMethod
	fun deleteScreenshotFile(uriString: String) {
		// Strips the file scheme so a URI string from JavaScript becomes a plain path; the delete
		// result is only logged.
		val path: String = uriString.substringAfter("file://")
		val success: Boolean = File(path).delete()
		AppLogger.instance.logInfo(TAG, "Deletion of last taken screenshot video/image with path $path was $success")
	}

	@ReactMethod
	fun deselectAllModels(promise: Promise) {
		SceneManager.getInstance().clearClickedNotes()
		promise.resolve(true)
	}

	@ReactMethod
	fun downloadFile(endpoint: String, filename: String, params: ReadableMap, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "downloadFile: $endpoint  $filename")
		// Runs on GlobalScope's default dispatcher, and the params map becomes the request
		// headers.
		GlobalScope.launch {
			try {
				val headersInMap = HashMap<String, Any?>(params.toHashMap())
				val result = HttpManager.getInstance().downloadFile(endpoint, filename, headersInMap)
				// Any result other than Failed counts as success, so JavaScript only receives a
				// boolean.
				promise.resolve(result != HttpManager.DownloadResult.Failed)
			} catch (e: Exception) {
				AppLogger.instance.logWarning(TAG, "downloadFile error: $e")
				promise.reject(e)
			}
		}
	}

	/**
	 * Downloads the recovery data for one scene and found date into the path that SceneRecovery
	 * derives from the same two values. A failed download is only logged, and
	 * getMatchDetectionOfScene later reads whatever file sits at that path.
	 */
	suspend fun downloadRecoveryFile(sceneGuid: String, foundDate: String) {
		val headers = HashMap<String, Any?>()
		headers["sceneGuid"] = sceneGuid
		headers["foundDate"] = foundDate

		ppmRecoveryFileDownload.start()

		val result = HttpManager.getInstance().downloadFile("note/getMatch", SceneRecovery.getRecoveryFilePath(sceneGuid, foundDate), headers)

		ppmRecoveryFileDownload.stop()

		if (result == HttpManager.DownloadResult.Failed) AppLogger.instance.logWarning(TAG, "Failed to download RecoveryFile")
	}

	/**
	 * On success it emits sceneDownloaded. On an exception it logs the error, calls
	 * sendEvent_sceneDownloaded with error true (which sends no event for errors) and rejects the
	 * promise.
	 */
	@ReactMethod
	fun downloadScene(sceneGuid: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "downloadScene: $sceneGuid")
		KotlinUtils.asyncWithoutResult(3) {
			try {
				DownloadSceneCoroutine(this@RealnoteManager, sceneGuid, promise).invokeSuspend()
				sendEvent_sceneDownloaded(sceneGuid, false)
			} catch (e: Exception) {
				Util.instance.logException(e)
				sendEvent_sceneDownloaded(sceneGuid, true)
				promise.reject(e)
			}
		}
	}

	@ReactMethod
	fun editContent(data: ReadableMap, contentGuid: String, displayGuid: String, sceneGuid: String, promise: Promise) {
		AppLogger.instance.logVerbose(TAG, "Edit content")
		CommandExecutor.getInstance().editContent(data, contentGuid, displayGuid, sceneGuid, promise)
	}

	/**
	 * Fixes the previewed note in place. A GPS preview has no floor, so it reports hasSurface
	 * false through placeNoteSurfaceQuality and resolves false. Any other scene is marked
	 * local-only and has its anchor synced to the model, then resolves true. With no selected
	 * scene it resolves false. unfixDuringPreview undoes the flag and the position.
	 */
	@ReactMethod
	fun fixDuringPreview(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "fix during preview")
		val scene = Scenes.selectedScene
		if (scene != null) {
			if (scene.isGpsPlacement) {
				AppLogger.instance.logWarning(TAG, "fixDuringPreview: gps preview scene currently does not have floor")
				val params = WritableNativeMap()
				params.putBoolean("hasSurface", false)
				sendEvent("placeNoteSurfaceQuality", params)
				promise.resolve(false)
			} else {
				// The surface is only validated when the scene has neither a camera warning nor a
				// movement warning.
				if (!scene.hasCameraWarning() && !scene.hasMovementWarning()) {
					scene.contentDisplay.validateSurface()
				}
				scene.isLocalOnly = true
				scene.contentDisplay.syncAnchorToModel()
				promise.resolve(true)
			}
		} else {
			promise.resolve(false)
		}
	}

	@ReactMethod
	fun getAdId(promise: Promise) {
		// Runs on the AsyncTask serial executor and reads Settings.Secure.ANDROID_ID. A null value
		// becomes an empty string, and so does any exception.
		AsyncTask.execute {
			try {
				AppLogger.instance.logInfo(TAG, "Start getting adId")
				val adId: String = Settings.Secure.getString(MainActivity.getInstance().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
				AppLogger.instance.logInfo(TAG, "Finished getting adId: $adId")
				promise.resolve(adId)
			} catch (e: Exception) {
				Util.instance.logException(e)
				promise.resolve("")
			}
		}
	}

	@ReactMethod
	fun getAddress(longitude: Double, latitude: Double, promise: Promise) {
		xasync(promise) {
			// The bridge gets longitude first, but this call passes latitude first, the reverse of
			// the argument order.
			return@xasync Util.instance.reverseGeocode(latitude, longitude)
		}
	}

	@ReactMethod
	fun getAttachableTemplates(sceneGuid: String, promise: Promise) {
		AppLogger.instance.logInfo("TAG", "ok")
		xasync(promise) {
			return@xasync SceneManager.getInstance().extractJsonListFromScenes(
				arrayListOf()).toJsonString()
		}
	}

	@ReactMethod
	fun getContentImage(contentGuid: String, promise: Promise) {
		var img: Note? = null
		val content = Scenes.getInstance()?.findSceneByContentGuid(contentGuid)

		if (content != null) {
			img = content.contentDisplay.content
		}

		if (img == null) {
			promise.resolve("")
		} else {
			promise.resolve("file://" + img.getContentPath())
		}
	}

	@ReactMethod
	fun getContextImageForScene(sceneGuid: String, promise: Promise) {
		xasync(promise) {
			val myScene = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)
			var imagePath: String? = null
			if (myScene != null) {
				imagePath = myScene.contentDisplay.content.getContentPath()
			}

			// When the guid names no attachable scene, the promise resolves null.
			return@xasync imagePath
		}
	}

	@ReactMethod
	fun getCurrentWindowSize(promise: Promise) {
		// The decor view reports its size in pixels, and both values are 0 before the first
		// layout.
		xasync(promise) {
			val decorView = MainActivity.getInstance().window.decorView
			val size = WritableNativeMap()
			size.putInt("width", decorView.width)
			size.putInt("height", decorView.height)
			return@xasync size
		}
	}

	/**
	 * Builds a JSON report of a scene's image detections. Persistent detections and persistent
	 * center detections are joined and sorted by best similarity, highest first. Each entry holds
	 * bestSimilarity as a whole percent, the sighting count and a persistentImage block, plus a
	 * matchedImage block when the detection has a matched detection. An unknown scene yields {}; a
	 * scene without a cluster yields an empty detections array with matchingInfo.
	 */
	@ReactMethod
	fun getDetectionsOfScene(sceneGuid: String, promise: Promise) {
		xasync(promise) {
			AppLogger.instance.logInfo(TAG, "getDetectionsOfScene")
			val detections = JsonArray<Any?>()
			val sceneDetections = JsonObject()

			val scene = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)
			if (scene != null) {
				val detectionSet = scene.imageAnchorCluster
				val materialScene = scene.contentDisplay
				if (detectionSet != null && materialScene != null) {
					val allSortedByMatchStatus: List<Detection> =
						(detectionSet.persistentDetections + detectionSet.persistentCenterDetections)
							.sortedWith(compareByDescending<Detection> { it.getBestSimilarity() })
					allSortedByMatchStatus.forEach { detection ->
						val detection_img: Bitmap? = detection.getImage()

						val persistentImage = JsonObject()
						val detectedInfoContainer = JsonObject()

						if (detection_img != null) {
							// Images go inline as base64 JPEG data URIs, so the JSON grows with
							// every detection image.
							persistentImage["image"] = "data:image/jpeg;base64, " + BitmapUtils.instance.toBase64(detection_img)
							persistentImage["width"] = detection.bounds.width()
							persistentImage["height"] = detection.bounds.height()
							if (detection.isCenterDetection()) {
								persistentImage["center"] = detection.getCenter()
							}
							// A center detection uses the pose of the scene's content display, and
							// any other detection uses its own anchors. With no current pose the
							// position fields are left out.
							val detection_instantPosition: AnchorPose? = if (!detection.isCenterDetection()) {
								detection.anchors.getCurrentPose()
							} else {
								materialScene.persistentPose.getCurrentPose()
							}
							if (detection_instantPosition != null) {
								val relativePosition = RelativePosition(detection_instantPosition)
								// Rounds to one decimal: 3.46 becomes 34.6, rounds to 35, and
								// divides back to 3.5.
								persistentImage["distance"] = (relativePosition.getDistance() * 10f).roundToInt() / 10f
								persistentImage["direction"] = relativePosition.getDirection().toInt()
								// The scene's north offset is added to the compass direction of
								// the relative position.
								persistentImage["compassDirection"] =
									relativePosition.getCompassDirection() + scene.getNorthOffset()
								val translation = detection_instantPosition.position
								// Axis mapping: key X carries x, key Y carries the z axis and key
								// E the y axis, each rounded to one decimal.
								persistentImage["X"] = round(translation.x * 10f) / 10f
								persistentImage["Y"] = round(translation.z * 10f) / 10f
								persistentImage["E"] = round(translation.y * 10f) / 10f
								persistentImage["rotation"] = 0f
								persistentImage["id"] = detection.id
								persistentImage["trackingId"] = detection.getTrackingId()
							}
						} else {
							persistentImage["error"] = "missing detection image"
						}
						// Similarity is a fraction: 0.873 becomes 87.3 and truncates to 87.
						detectedInfoContainer["bestSimilarity"] = (detection.getBestSimilarity() * 100.0).toInt()
						detectedInfoContainer["detectedInNumberOfFrames"] = detection.getNumOfSightings()
						detectedInfoContainer["persistentImage"] = persistentImage
						// Default label, replaced below when a matched detection exists.
						detectedInfoContainer["matchInfo"] = "NOT matched"

						val matchedDetection: Detection? = detection.matchedDetection
						if (matchedDetection != null) {
							detectedInfoContainer["matchInfo"] = "matched"
							val matchedImg = matchedDetection.getImage()
							val matchedImgContainer = JsonObject()
							if (matchedImg != null) {
								matchedImgContainer["image"] = "data:image/jpeg;base64, " + BitmapUtils.instance.toBase64(
									matchedImg
								)
								matchedImgContainer["width"] = matchedDetection.bounds.width()
								matchedImgContainer["height"] = matchedDetection.bounds.height()
								if (detection.isCenterDetection()) {
									matchedImgContainer["center"] = matchedDetection.getCenter()
								}
							} else {
								matchedImgContainer["error"] = "missing detection image"
							}

							// Matched positions are normalized against the scene anchor rather
							// than taken from the current pose. Without a scene anchor no position
							// fields are written.
							val relativePose: AnchorPose? = if (matchedDetection.isCenterDetection()) {
								scene.getSceneAnchor()?.let { materialScene.persistentPose.normalizeToOrigin(it) }
							} else {
								scene.getSceneAnchor()?.let { matchedDetection.anchors.normalizeToOrigin(it) }
							}

							if (relativePose != null) {
								val relativePosition = RelativePosition(relativePose)
								matchedImgContainer["distance"] = (relativePosition.getDistance() * 10f).roundToInt() / 10f
								matchedImgContainer["direction"] = relativePosition.getDirection().toInt()
								matchedImgContainer["compassDirection"] =
									relativePosition.getCompassDirection() + scene.getNorthOffset()
								val translation = relativePose.position
								matchedImgContainer["X"] = round(translation.x * 10f) / 10f
								matchedImgContainer["Y"] = round(translation.z * 10f) / 10f
								matchedImgContainer["E"] = round(translation.y * 10f) / 10f
								matchedImgContainer["rotation"] = 0f
								matchedImgContainer["id"] = matchedDetection.id
								matchedImgContainer["trackingId"] = matchedDetection.getTrackingId()
							}
							detectedInfoContainer["matchedImage"] = matchedImgContainer
						}
						detections.add(detectedInfoContainer)
					}
				}
				sceneDetections["detections"] = detections
				sceneDetections["matchingInfo"] = scene.getMatchingInfo()
			}
			return@xasync sceneDetections.toJsonString()
		}
	}

	@ReactMethod
	fun getDeveloperOptions(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "getDeveloperOptions")
		val result = WritableNativeMap()
		val prefs = AppPreferences.instance

		result.putBoolean("matchOnlyCenter", prefs.getDeveloperSettings().isMatchOnlyCenter())
		result.putBoolean("showAllDetectionRects", prefs.getShowAllDetectionRects())
		result.putBoolean("analyze", prefs.getDeveloperSettings().isAnalyzeEnabled())
		result.putBoolean("hideBadBehaviourWarnings", prefs.getDeveloperSettings().isHideBadBehaviourWarnings())
		result.putBoolean("uploadMatchDataToServer", prefs.getDeveloperSettings().isUploadMatchDataToServer())
		promise.resolve(result)
	}

	@ReactMethod
	fun getFallbackAvatar(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "getFallbackAvatar called")
		try {
			val prefs = AppPreferences.instance
			// The avatar directory is joined by plain concatenation, so it must end with a path
			// separator.
			promise.resolve("file://" + prefs.getAvatarDirectory() + "fallback.jpg")
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.reject(
				"getFallbackAvatar: error retrieving fallback image path"
			)
		}
	}

	@ReactMethod
	fun getFavouredContentTemplates(promise: Promise) {
		xasync(promise) {
			// Only templates that have a position entry count as favoured;
			// setFavouredContentTemplates writes those positions.
			val result = ContentTemplates.getInstance().toFilteredJsonString { template: ModelTemplate ->
				template.json["position"] != null
			}
			AppLogger.instance.logVerbose(TAG, "getFavouredContentTemplates $result")
			// An empty list is reported as an empty string rather than [].
			return@xasync if (result == "[]") "" else result
		}
	}

	@ReactMethod
	fun getListImageUrl(sceneGuid: String, promise: Promise) {
		// An empty local URI falls back to the server preview image: guid abc becomes the base URL
		// followed by public/previewImage/list_abc.webp.
		val result = SceneManager.getSceneImageUri(sceneGuid)
		promise.resolve(
			if (result == "") {
				ServerConfig.instance.getBaseUrl() + "public/previewImage/list_" + sceneGuid + ".webp"
			} else {
				result
			}
		)
	}

	/**
	 * Works like getDetectionsOfScene, but first downloads the recovery file for the scene and
	 * date and copies its matches onto the live detections by id. The matched block always takes
	 * its pose from the matched detection's anchors. An unknown scene throws before the try, so
	 * xasync retries the download and finally rejects. Failures after the download are logged, and
	 * the JSON built so far is returned.
	 */
	@ReactMethod
	fun getMatchDetectionOfScene(sceneGuid: String, date: String, promise: Promise) {
		xasync(promise) {
			val result = JsonObject()
			val detections = JsonArray<Any?>()
			val scene = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)!!
			val materialScene = scene.contentDisplay

			downloadRecoveryFile(sceneGuid, date)

			try {
				val detectionSet = scene.imageAnchorCluster

				val objArray = File(SceneRecovery.getRecoveryFilePath(sceneGuid, date)).readText(Charsets.UTF_8)
				val recoveryScene = SceneRecovery.fromJson(JSONObject(objArray), scene)

				if (recoveryScene != null) {
					val recoveryDetections = ArrayList<Detection>(recoveryScene.detections)

					val combinedDetections = AiDetections()

					// A scene without a detection cluster throws here and ends in the catch below.
					combinedDetections.addAll(detectionSet!!.persistentCenterDetections)
					combinedDetections.addAll(detectionSet.persistentDetections)

					// Every detection is compared with every recovery detection, and when several
					// share an id the last one wins.
					for (stickerDetection: Detection in combinedDetections) {
						val detectionId = stickerDetection.id
						for (rec_det: Detection in recoveryDetections) {
							if (rec_det.id == detectionId) {
								// These assignments change the scene's live detections, so later
								// getDetectionsOfScene calls also show the recovered matches and
								// similarities.
								stickerDetection.matchedDetection = rec_det
								stickerDetection.setBestSimilarity(rec_det.getBestSimilarity())
							}
						}
					}

					combinedDetections
						.sortedWith(compareByDescending<Detection> { detection -> detection.getBestSimilarity() })
						.forEach { detectedInScan ->
						val detection_img: Bitmap? = detectedInScan.getImage()

						val detections_container = JsonObject()
						val persistentImage = JsonObject()

						if (detection_img != null) {
							persistentImage["image"] = "data:image/jpeg;base64, " + BitmapUtils.instance.toBase64(detection_img)
							persistentImage["width"] = detectedInScan.bounds.width()
							persistentImage["height"] = detectedInScan.bounds.height()

							if (detectedInScan.isCenterDetection()) {
								persistentImage["center"] = detectedInScan.getCenter()
							}
							val detection_instantPosition: AnchorPose? = if (detectedInScan.isCenterDetection()) {
								materialScene.persistentPose.getCurrentPose()
							} else {
								detectedInScan.anchors.getCurrentPose()
							}
							if (detection_instantPosition != null) {
								val relativePosition = RelativePosition(detection_instantPosition)
								persistentImage["distance"] = (relativePosition.getDistance() * 10f).roundToInt() / 10f
								persistentImage["direction"] = relativePosition.getDirection().toInt()
								persistentImage["compassDirection"] = relativePosition.getDirection() + scene.getNorthOffset()
								// getTranslation indices 0, 2 and 1 give the same X, Y and E
								// mapping that the matched block builds from the position fields.
								persistentImage["X"] = round(detection_instantPosition.getTranslation()[0] * 10f) / 10f
								persistentImage["Y"] = round(detection_instantPosition.getTranslation()[2] * 10f) / 10f
								persistentImage["E"] = round(detection_instantPosition.getTranslation()[1] * 10f) / 10f
								persistentImage["rotation"] = 0f
								persistentImage["id"] = detectedInScan.id
								persistentImage["trackingId"] = detectedInScan.getTrackingId()
							}
						} else {
							persistentImage["error"] = "missing detection image"
						}
						detections_container["bestSimilarity"] = (detectedInScan.getBestSimilarity() * 100.0).toInt()
						detections_container["detectedInNumberOfFrames"] = detectedInScan.getNumOfSightings()
						detections_container["persistentImage"] = persistentImage
						detections_container["matchInfo"] = "NOT matched"

						val matchedDetection = detectedInScan.matchedDetection
						if (matchedDetection != null) {
							detections_container["matchInfo"] = "matched"
							val matchedImg = matchedDetection.getImage()
							val matchedImgContainer = JsonObject()
							if (matchedImg != null) {
								matchedImgContainer["image"] = "data:image/jpeg;base64, " + BitmapUtils.instance.toBase64(matchedImg)
								matchedImgContainer["width"] = matchedDetection.bounds.width()
								matchedImgContainer["height"] = matchedDetection.bounds.height()
								if (detectedInScan.isCenterDetection()) {
									matchedImgContainer["center"] = matchedDetection.getCenter()
								}
							} else {
								matchedImgContainer["error"] = "missing detection image"
							}
							val relativePose: AnchorPose? = scene.getSceneAnchor()?.let { matchedDetection.anchors.normalizeToOrigin(it) }
							if (relativePose != null) {
								val relativePosition = RelativePosition(relativePose)
								matchedImgContainer["distance"] = (relativePosition.getDistance() * 10f).roundToInt() / 10f
								matchedImgContainer["direction"] = relativePosition.getDirection().toInt()
								matchedImgContainer["compassDirection"] = relativePosition.getCompassDirection() + scene.getNorthOffset()
								val translation = relativePose.position
								matchedImgContainer["X"] = round(translation.x * 10f) / 10f
								matchedImgContainer["Y"] = round(translation.z * 10f) / 10f
								matchedImgContainer["E"] = round(translation.y * 10f) / 10f
								matchedImgContainer["rotation"] = 0f
								matchedImgContainer["id"] = matchedDetection.id
								matchedImgContainer["trackingId"] = matchedDetection.getTrackingId()
							}
							detections_container["matchedImage"] = matchedImgContainer
						}
						detections.add(detections_container)
					}
					result["detections"] = detections
					result["matchingInfo"] = scene.getMatchingInfo()
				}
			} catch (e: Exception) {
				AppLogger.instance.logWarning("Recovery Download", e.toString())
			}

			return@xasync result.toJsonString()
		}
	}

	@ReactMethod
	fun getModelFile(type: String, name: String, guid: String, promise: Promise) {
		// Runs only for a guid that is not already an attachable scene; for an existing scene the
		// promise gets null. getModelFileInternal yields {} on any failure.
		KotlinUtils.asyncWithoutResult(3) {
			if (Scenes.getInstance()!!.findAttachableSceneByGuid(guid) == null) {
				val result = getModelFileInternal(guid)
				promise.resolve(result)
			} else {
				promise.resolve(null)
			}
		}
	}

	@ReactMethod
	fun getNearContents(promise: Promise) {
		xasync(promise) {
			// All distances are measured from this one location snapshot.
			val usersLocation = LocationService.getInstance().getInstantLocation()

			val sceneManager = Scenes.getInstance()!!

			@Suppress("UNCHECKED_CAST")
			val scenes = sceneManager.getNearScenes().clone() as ArrayList<Scene>
			val content: JsonArray<JsonObject> = SceneManager.getInstance()
				.extractJsonListFromScenes(scenes)

			for (contentEntry: JsonObject in content) {
				val entryLocation = Location("myLocation")

				// Coordinates come from top-level latitude and longitude, or from a nested
				// position object when those are missing. A missing position throws on the cast
				// and sends the whole block into xasync's retry.
				if (contentEntry["latitude"] != null) {
					// The values must be Doubles; any other number type fails the cast.
					entryLocation.latitude = contentEntry.getOrDefault("latitude", 0.0) as Double
					entryLocation.longitude = contentEntry.getOrDefault("longitude", 0.0) as Double
				} else {
					val position = contentEntry["position"] as JsonObject
					entryLocation.latitude = position.getOrDefault("latitude", 0.0) as Double
					entryLocation.longitude = position.getOrDefault("longitude", 0.0) as Double
				}
				// Location.distanceTo gives meters, stored as a string such as 12.5.
				contentEntry["distance"] = entryLocation.distanceTo(usersLocation).toString()
			}

			content.sortWith(DistanceComparator)

			AppLogger.instance.logInfo(TAG, "nearContent:  ${content.size} \n${content.toJsonString(true)}")
			return@xasync content.toJsonString()
		}
	}

	@ReactMethod
	fun getNoteDataForGuid(noteGuid: String, promise: Promise) {
		xasync(promise) {
			// An unknown content guid throws here; xasync retries and then rejects.
			val scene: Scene =
				Scenes.getInstance()!!.findSceneByContentGuid(noteGuid)!!
			val content: Note = scene.contentDisplay.content

			val res = JsonObject()
			res["description"] = content.text
			res["guid"] = noteGuid

			return@xasync res.toJsonString()
		}
	}

	/**
	 * Collects up to ten nearby local scenes for the carousel. A scene is kept only when it is not
	 * remote-only, its distance category is close enough to match or in the area, and it has no
	 * master scene. The list is sorted, cut to ten, stored through updateCarouselNotes and
	 * returned as JSON.
	 */
	@ReactMethod
	fun getNotesForCarousel(promise: Promise) {
		xasync(promise) {
			val notesForCarousel = JsonArray<JsonObject>()
			val usersLocation = LocationService.getInstance().getInstantLocation()

			val sceneManager = Scenes.getInstance()!!

			for (scene: Scene in sceneManager.snapshotScenes()) {
				if (!scene.isRemoteOnly()) {
					// classifyDistance updates the scene's distanceCategory from this location
					// before the check below reads it.
					scene.classifyDistance(usersLocation)

					if ((scene.distanceCategory != Scene.DistanceCategory.CloseEnoughToMatch &&
						scene.distanceCategory != Scene.DistanceCategory.TooFarToMatchButInArea) ||
						scene.resolveMasterScene() != null
					) {
						continue
					}
					val note_for_carousel = JsonObject()
					note_for_carousel["guid"] = scene.guid
					note_for_carousel["distance"] = scene.distanceToLocation(null).toInt()
					// GPS-placed scenes are labelled GPS, all others Match.
					note_for_carousel["matchedInfo"] = if (scene.isGpsPlacement)
						"GPS"
					else
						"Match"
					note_for_carousel["matched"] = scene.isInMemory
					AppLogger.instance.logInfo(TAG, "ImagePath: file://" + scene.screenshotPath)

					val imagePath = scene.listImagePath
					note_for_carousel["image"] = "file://" + imagePath
					notesForCarousel.add(note_for_carousel)
				}
			}

			notesForCarousel.sortWith(DistanceComparator)
			// Keeps the first ten: with 13 entries the loop removes index 10 three times, leaving
			// indexes 0 to 9.
			if (notesForCarousel.size > 10) {
				val size = notesForCarousel.size
				for (i in 10 until size) {
					notesForCarousel.removeAt(10)
				}
			}

			SceneManager.getInstance().updateCarouselNotes(notesForCarousel)

			val result = notesForCarousel.toJsonString()
			AppLogger.instance.logInfo(TAG, "carousel notes: $result")

			return@xasync result
		}
	}

	@ReactMethod
	fun getNumOfMatchesToUseForDetection(promise: Promise) {
		promise.resolve(AppPreferences.instance.getNumOfMatchesToUseForDetection())
	}

	@ReactMethod
	fun getNumOfNearScenes(promise: Promise) {
		val scenes = Scenes.getInstance()!!
		// Resolves the current size of the near scene list.
		promise.resolve(scenes.getNearScenes().size)
	}

	@ReactMethod
	fun getPlaygroundModelImage(playgroundModel: String, promise: Promise) {
		xasync(promise) {
			AppLogger.instance.logVerbose(TAG, "getPlaygroundModelImage called for display playgroundModel $playgroundModel")
			// When the templates are not ready, getPlaygroundTemplates is called only to load
			// them; its result is dropped before the image lookup.
			if (!ContentTemplates.getInstance().ready)
			{
				ContentTemplates.getInstance().getPlaygroundTemplates()
			}
			return@xasync ContentTemplates.getInstance().getPlaygroundModelImage(playgroundModel)

		}
	}

	@ReactMethod
	fun getPlaygroundTemplates(promise: Promise) {
		xasync(promise) {
			val result = ContentTemplates.getInstance().getPlaygroundTemplates()

			AppLogger.instance.logVerbose(TAG, "getPlaygroundTemplates $result")
			return@xasync result
		}
	}

	@ReactMethod
	fun getPpmItems(promise: Promise) {
		xasync(promise) {
			return@xasync PerfTimer.getItemsJson()
		}
	}

	/**
	 * Reports distance, bearing from north, and bearing relative to the device heading. Without a
	 * heading (NaN azimuth) the relative bearing is 0. An unknown scene gives -999 for distance
	 * and bearing and no relative key.
	 */
	@ReactMethod
	fun getSceneBearingAndDistance(sceneGuid: String, promise: Promise) {
		xasync(promise) {
			AppLogger.instance.logInfo(TAG, "getSceneBearing")
			val bearAndDistanceJS = WritableNativeMap()
			val scene = Scenes.getInstance()!!.findSceneByGuid(sceneGuid)

			if (scene != null) {
				val angleToN = scene.getBearing(null)
				val relativeBearing: Double
				val sensorAzi = RealnoteGlRenderer.INSTANCE.getAzimuth()
				relativeBearing = if (!sensorAzi.isNaN()) {
					angleToN - sensorAzi
				} else {
					0.0
				}
				// One addition of 360 lifts a negative angle into range: bearing 30 and azimuth
				// 300 give -270, corrected to 90.
				val relativeBearing_corrected =
					if (relativeBearing < 0) relativeBearing + 360 else relativeBearing
				bearAndDistanceJS.putInt("distance", scene.distanceToLocation(null).toInt())
				bearAndDistanceJS.putInt("bearing", angleToN.toInt())
				// The key is spelled realativeBearing, and JavaScript must read that same
				// spelling. toInt truncates, so 89.7 becomes 89.
				bearAndDistanceJS.putInt("realativeBearing", relativeBearing_corrected.toInt())
			} else {
				bearAndDistanceJS.putInt("distance", -999)
				bearAndDistanceJS.putInt("bearing", -999)
			}

			return@xasync bearAndDistanceJS

		}
	}

	@ReactMethod
	fun getSessionId(promise: Promise) {
		promise.resolve(AppPreferences.instance.getSessionId())
	}

	/**
	 * Each of the three getters reads one key from AppPreferences and rejects the promise with the
	 * exception if the read throws.
	 */
	@ReactMethod
	fun getSharedPrefBoolean(key: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "getSharedPrefBoolean called $key")
		try {
			val prefs = AppPreferences.instance
			promise.resolve(prefs.getBoolean(key))
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.reject(e)
		}
	}

	@ReactMethod
	fun getSharedPrefInt(key: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "getSharedPrefInt called $key")
		try {
			val prefs = AppPreferences.instance
			promise.resolve(prefs.getInt(key))
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.reject(e)
		}
	}

	@ReactMethod
	fun getSharedPrefString(key: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "getSharedPrefString called $key")
		try {
			val prefs = AppPreferences.instance
			promise.resolve(prefs.getString(key))
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.reject(e)
		}
	}

	@ReactMethod
	fun getSimilarityThreshold(promise: Promise) {
		promise.resolve(AppPreferences.instance.getSimilarityThreshold())
	}

	@ReactMethod
	fun getSimilarityThresholdDelta(promise: Promise) {
		promise.resolve(AppPreferences.instance.getSimilarityThresholdDelta())
	}

	/**
	 * Returns a cached copy of a PNG scaled to newHeight, created next to the original on first
	 * use. /a/b.png with 200 maps to /a/b.small200.png; a path without .png keeps its whole name
	 * and gets .small200.png appended. An existing file is reused without checking its size. A
	 * missing or undecodable source, or any exception, resolves an empty string.
	 */
	@ReactMethod
	fun getSmallerImagePath(imagePath: String, newHeight: Int, promise: Promise) {
		try {
			AppLogger.instance.logInfo(TAG, "Image path to get smaller version of: $imagePath")

			val filePath: String = imagePath.substringAfter("file://")
			val smallerImagePath = filePath.substringBefore(".png") + ".small" + newHeight + ".png"

			if (File(smallerImagePath).exists()) {
				promise.resolve("file://$smallerImagePath")

			} else {
				val options = BitmapFactory.Options()
				options.inPreferredConfig = Bitmap.Config.ARGB_8888
				val biggerImage: Bitmap? = BitmapFactory.decodeFile(filePath, options)

				if (biggerImage == null) {
					AppLogger.instance.logWarning(TAG, "getSmallerImagePath, image not found: $filePath")
					promise.resolve("")
					return
				}

				val scaledBitmap: Bitmap = BitmapUtils.instance.scaleBitmap(biggerImage, newHeight)
				// scaleBitmap can return the same instance, and recycling it then would break the
				// save below.
				if (biggerImage != scaledBitmap) {
					biggerImage.recycle()
				}
				BitmapUtils.instance.savePng(scaledBitmap, smallerImagePath)
				// Both bitmaps are recycled by this point, so neither may be used afterwards.
				scaledBitmap.recycle()

				promise.resolve("file://$smallerImagePath")
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.resolve("")
		}
	}

	@ReactMethod
	fun getSvgSticker(type: String, name: String, guid: String, promise: Promise) {
		xasync(promise) {
			AppLogger.instance.logInfo(TAG, "download SVG Sticker with name: $name and guid: $guid")
			val stickersDirectory = Util.instance.getTypeDirectory("stickers")
			// The check runs before any download, so a name such as ../x.svg returns null without
			// writing a file.
			if (!isInsideDirectory(stickersDirectory, stickersDirectory + name)) {
				AppLogger.instance.logWarning(TAG, "getSvgSticker: invalid sticker name: $name")
				return@xasync null
			}
			HttpManager.getInstance().downloadAssets(guid, Util.instance.getTypeDirectory("stickers") + name)
			if (name.endsWith(".svg")) {
				val path = Util.instance.getTypeDirectory("stickers") + name
				return@xasync Util.instance.readFileText(path)
			}
			if (name.endsWith(".webp") || name.endsWith(".png")) {
				val s = "file://" + File(Util.instance.getTypeDirectory("stickers") + name).path
				AppLogger.instance.logInfo(TAG, "Sticker file name: $s")
				return@xasync s
			}
			return@xasync null
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. Path.startsWith matches whole
	 * name elements, so /data/stickers2/a is not inside /data/stickers. A name that resolves to
	 * the directory itself also returns false.
	 */
	private fun isInsideDirectory(baseDirectory: String, path: String): Boolean {
		val base = File(baseDirectory).canonicalFile.toPath()
		val target = File(path).canonicalFile.toPath()
		return target.startsWith(base) && target != base
	}

	@ReactMethod
	fun getUrlLink(promise: Promise) {
		try {
			// Resolves the configured server base URL.
			promise.resolve(ServerConfig.instance.getBaseUrl())
		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "getUrlLink exception: $e")
		}
	}

	@ReactMethod
	fun getUserLocation(promise: Promise) {
		// Both coordinates are sent as strings inside a JSON string, not as numbers.
		val usersLocation = LocationService.getInstance().getInstantLocation()
		val contentObjectStudio = JsonObject()
		contentObjectStudio["longitude"] = usersLocation.longitude.toString()
		contentObjectStudio["latitude"] = usersLocation.latitude.toString()
		promise.resolve(contentObjectStudio.toJsonString())
	}

	/**
	 * Loads one page of the user's scenes from the server. skip is sent as a header, and limit
	 * only when it is given. A null response resolves null. An empty first page (skip 0) falls
	 * back to the user's local scenes, while an empty later page resolves null. The surrounding
	 * catch only sees errors raised while starting xasync; errors inside the block go through its
	 * retries.
	 */
	@ReactMethod
	fun getUserScenes(userId: String, skip: Int, limit: Int? = null, promise: Promise) {
		try {
			xasync(promise) {
				val savedContentUrl = "note/getOwnScenes"

				val headers = HashMap<String, Any?>()
				headers["userId"] = userId
				headers["skip"] = skip.toString()
				if (limit != null) headers["limit"] = limit.toString()

				JsonParser.parseJsonArray("[]")

				val json = HttpManager.getInstance().fetchString(savedContentUrl, headers)
				if (json == null) {
					AppLogger.instance.logWarning(TAG, "getUserScenes: getOwnScenes returned null")
					return@xasync null
				}

				val serverContents = JsonParser.parseJsonArray(json)

				if (serverContents.size <= 0) {
					if (skip == 0) {
						val contentObjs = SceneManager.getInstance().extractJsonListFromScenes(
							SceneManager.getInstance().getScenesByUser(
								userId
							)
						)
						return@xasync contentObjs.toJsonString()
					}
					return@xasync null
				}

				// offline-only scenes are added to the first page only
				if (skip == 0) {
					checkForOfflineScenesToBeAdded(userId, serverContents)
				}

				SceneManager.getInstance().extendJsonListWithoutDownload(serverContents)

				return@xasync serverContents.toJsonString()
			}
		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "getUserScenes error: $e")
			promise.resolve("[]")
		}
	}

	/**
	 * A null response becomes an empty string. Errors inside the block go through xasync, not
	 * through the catch here.
	 */
	@ReactMethod
	fun getUsersFromMatches(sceneGuid: String, skip: Int?, promise: Promise) {
		try {
			xasync(promise) {
				val serverContentUrl = "note/getUsersFromMatches"

				val headers = HashMap<String, Any?>()

				AppLogger.instance.logVerbose(TAG, "sceneGuid: $sceneGuid")
				headers["sceneGuid"] = sceneGuid
				if (skip != null) headers["skip"] = skip.toString()

				var json = HttpManager.getInstance().fetchString(serverContentUrl, headers)
				if (json == null)
				{
					json = ""
				}
				return@xasync json
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun hasLoggedOn(promise: Promise) {
		promise.resolve(AppPreferences.instance.hasLoggedOn())
	}

	/**
	 * On the UI thread, clears all system UI visibility flags, which shows the system bars again.
	 */
	@ReactMethod
	fun hideScreenshotMask(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "Hide screenshotMask")
		KotlinUtils.runOnUiThread("HideScreenShotMask") {
			val activity = MainActivity.getInstance()
			if (activity != null) {
				val uiManager: android.app.UiModeManager = (activity.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager)
				activity.window.decorView.removeCallbacks(null)
				activity.window.decorView.systemUiVisibility = 0
				uiManager.enableCarMode(0)
			}
		}
	}

	@ReactMethod
	fun hideTestScenes() {
		TestSceneGenerator.hideScenes()
	}

	@ReactMethod
	fun hideUi() {
		AppLogger.instance.logVerbose(TAG, "Hide Ui")
		MainActivity.getInstance()?.hideSystemUiAsync()
	}

	@ReactMethod
	fun initStorage() {
		AppLogger.instance.logVerbose(TAG, "init Storage called")
		MainActivity.getInstance().initStorage()
	}

	/**
	 * Builds a short invite link that carries the user id. Failure resolves the string error
	 * rather than rejecting, so JavaScript has to compare the value.
	 */
	@ReactMethod
	fun inviteUser(promise: Promise) {
		val link = Uri.parse("https://share-links.example/")
			.buildUpon()
			.appendQueryParameter("userid", AppPreferences.instance.getUserId())
			.build()
		FirebaseDynamicLinks.getInstance().createDynamicLink()
			.setLink(link)
			.setDomainUriPrefix("https://share-links.example/")
			.setAndroidParameters(
				DynamicLink.AndroidParameters.Builder("one.realnote.app")
					.setMinimumVersion(1)
					.build()
			)
			.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
			.addOnSuccessListener { shortDynamicLink ->
				promise.resolve(shortDynamicLink.shortLink.toString())
			}
			.addOnFailureListener {
				promise.resolve("error")
			}
	}

	@ReactMethod
	fun isSceneConnected(sceneGuid: String, promise: Promise) {
		val scenes = Scenes.getInstance()!!
		val scene: Scene? = scenes.findSceneByGuid(sceneGuid)
		// An unknown scene resolves false, the same as a scene that is not in memory.
		promise.resolve(scene?.isInMemory ?: false)
	}

	@ReactMethod
	fun leavePlayground(data: ReadableMap) {
		CommandExecutor.getInstance().deleteSharedPlayground(data)
	}

	@ReactMethod
	fun letReactHandleUi(letUiBeHandledByReact: Boolean, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "letReactHandleUi $letUiBeHandledByReact")
		// The flag goes unchanged to setTouchBlocked.
		MainActivity.getInstance()?.setTouchBlocked(letUiBeHandledByReact)
	}

	/**
	 * Reloads attached scenes when the server copy is newer. Joda-Time's ISO parser reads
	 * lastModified, and an unparsable string throws out of the method. If the local dateCreated is
	 * before it, the promise resolves true and loading starts; true means loading started, not
	 * that it finished. A scene without a date resolves true and loads. An unknown scene also
	 * resolves true but loads nothing.
	 */
	@ReactMethod
	fun loadMissingUpdates(sceneGuid: String, lastModified: String, promise: Promise)  {
		val scene: Scene? = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)
		if (scene?.dateCreated != null) {
			AppLogger.instance.logVerbose(TAG, "loadMissingUpdates with guid: $sceneGuid and comparing remote lastModified = $lastModified to lastUpdatedLocally = ${scene.dateCreated}")
			val lastModifiedOnScene_asDT: DateTime = DateTime.parse(lastModified)

			val scene_localInfo_containsScene = scene.dateCreated!!.isBefore(lastModifiedOnScene_asDT)
			if (scene_localInfo_containsScene) {
				AppLogger.instance.logVerbose(TAG, "loadMissingUpdated: going to loadAndConnectAttachScenes")
				promise.resolve(true)
				scene.loadAndConnectAttachScenes()
			} else {
				promise.resolve(false)
			}
		} else {
			AppLogger.instance.logVerbose(TAG, "loadMissingUpdated: going to loadAndConnectAttachScenes because last date is null")
			promise.resolve(true)
			if (scene != null) scene.loadAndConnectAttachScenes()
		}
	}

	@ReactMethod
	fun loadScene(sceneGuid: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "loadScene")
		CommandExecutor.getInstance().loadScene(sceneGuid, promise)
	}

	@ReactMethod
	fun logFatalException(info: String) {
		AppLogger.instance.logWarning(TAG, "logFatalException: $info")
		try {
			// The JavaScript error is recorded as a non-fatal Crashlytics exception and the app is
			// restarted. Any failure here is only logged.
			FirebaseCrashlytics.getInstance().recordException(Exception("Fatal ReactNative Exception: $info"))
			MainActivity.getInstance()?.restartApp()
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun login(userId: String, username: String, password: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "login ($userId, $username)")
		// The LoginManager result goes to JavaScript unchanged.
		xasync(promise) {
			val downloadedContent = LoginManager.getInstance().login(userId, username, password)
			AppLogger.instance.logInfo(TAG, "login res = $downloadedContent")
			return@xasync downloadedContent
		}
	}

	@ReactMethod
	fun logout(promise: Promise) {
		// Clears the login flag, stored username, password and device token; the user id stays
		// stored.
		val prefs: AppPreferences = AppPreferences.instance
		prefs.setLoggedIn(false)
		prefs.setUsername("")
		prefs.setPassword("")
		prefs.putString("deviceToken", "")
		promise.resolve(true)
	}

	@ReactMethod
	fun onboardingAccepted(dontShowOnboardingAgain: Boolean, promise: Promise) {
		// Marks the tooltips as shown and lets the activity continue after onboarding.
		AppPreferences.instance.putBoolean("one.realnote.app.tooltipsAlreadyShown", true)
		MainActivity.getInstance()?.onOnboardingAccepted()
	}

	@ReactMethod
	fun openGallery() {
		try {
			val pickPhoto = Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			)
			// The picker starts only when some activity can handle ACTION_PICK. The result comes
			// back to the activity under PICK_IMAGE_REQUEST_CODE.
			if (pickPhoto.resolveActivity(MainActivity.getInstance().packageManager) != null) {
				MainActivity.getInstance()?.startActivityForResult(
					pickPhoto,
					AppPreferences.PICK_IMAGE_REQUEST_CODE
				)
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun openInAppRatingsView(promise: Promise) {
		val manager = ReviewManagerFactory.create(MainActivity.getInstance())
		val request = manager.requestReviewFlow()
		// The review flow has two steps: request a ReviewInfo, then launch it. Completion of the
		// flow does not reveal whether the user left a review.
		request.addOnCompleteListener { task ->
			if (task.isSuccessful) {
				// We got the ReviewInfo object
				val reviewInfo = task.result
				val flow = manager.launchReviewFlow(MainActivity.getInstance(), reviewInfo)
				flow.addOnCompleteListener { _ ->
					AppLogger.instance.logInfo(TAG, "Flow complete!")
				}
			} else {
				AppLogger.instance.logWarning(TAG, "Flow not complete!")
			}
		}
	}

	@ReactMethod
	fun openShareMenu() {
		ScreenshotSharer.shareScreenshot()
	}

	@ReactMethod
	fun openVideoShareMenu(fileUri: String) {
		val videoPath: String = fileUri.substringAfter("file://")
		val videoFile = File(videoPath)
		// Only an existing file is handed to the share sheet; a missing one is logged.
		if (videoFile.exists()) {
			ScreenshotSharer.shareVideo(videoFile)
		} else {
			AppLogger.instance.logWarning(TAG, "File does not exist")
		}
	}

	/**
	 * Ends the preview phase: download toasts go off, the quality flag is reset for the next
	 * preview, the tracker is told the note was placed, and CommandExecutor settles the promise.
	 */
	@ReactMethod
	fun placeNewNote(data: ReadableMap, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "placeNewNote")
		modelDownloadFeedbackEnabled = false
		lastQualityIsGood = false
		ModelPlacementTracker.instance.onNotePlaced()
		CommandExecutor.getInstance().placeNewNoteAsync(promise)
	}

	@ReactMethod
	fun placePlayground(promise: Promise) {
		CommandExecutor.getInstance().shareSceneNote(promise)
	}

	/**
	 * Starts a preview: it enables download failure toasts, pauses detection, resets the quality
	 * flag and tells the tracker. After CommandExecutor's future completes, the promise resolves
	 * with the selected scene's guid, or null when no scene is selected.
	 */
	@ReactMethod
	fun previewNewNote(data: ReadableMap, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "previewNewNote")
		modelDownloadFeedbackEnabled = true
		MainActivity.getInstance()?.pauseDetection()
		lastQualityIsGood = false
		ModelPlacementTracker.instance.onPreviewStarted()
		CommandExecutor.getInstance().previewNewNote(data).thenAccept {
			AppLogger.instance.logInfo(TAG, "previewNewNote completed!")
			val ppmNote_previewScene = Scenes.selectedScene
			promise.resolve(ppmNote_previewScene?.guid)
		}
	}

	@ReactMethod
	fun previewPlayground(data: ReadableMap, promise: Promise) {
		CommandExecutor.getInstance().previewPlayground(data, promise)
	}

	@ReactMethod
	fun redeemPoints(email: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "email: $email")
		// redeemPointsCoroutine runs on GlobalScope and settles the promise.
		GlobalScope.launch {
			redeemPointsCoroutine(email, promise)
		}
	}

	@ReactMethod
	fun reinstateScenes() {
		Scenes.getInstance()?.attachModelsToScenes()
	}

	@ReactMethod
	fun reloadContentTemplates(promise: Promise) {
		try {
			// Resetting first makes loadFromSdCardAsync read the templates again, and the loader
			// settles the promise.
			ContentTemplates.getInstance().resetLoaded()
			ContentTemplates.getInstance().loadFromSdCardAsync(promise)
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	/**
	 * The .mp4 suffix picks the video path or the image path, and API level 29 (Q) picks the
	 * MediaStore-based helpers or the legacy ones. The image path needs a decodable file even on
	 * the legacy branch, because nothing is saved when the decode returns null. New images are
	 * named with the current time in milliseconds.
	 */
	@ReactMethod
	@Throws(IOException::class)
	fun saveImageToGallery(uriString: String) {
		AppLogger.instance.logInfo(TAG, "saveImageToGallery uri: $uriString")

		val imagePath: String = uriString.substringAfter("file://")
		val imageFile = File(imagePath)
		if (uriString.endsWith(".mp4")) {
			AppLogger.instance.logInfo(TAG, "Save a video to gallery")
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				BitmapUtils.instance.saveVideoToGallery(MainActivity.getInstance(), imagePath)
			} else {
				BitmapUtils.instance.saveVideoToGalleryLegacy(MainActivity.getInstance().contentResolver, imageFile, MainActivity.getInstance())
			}
		} else {
			AppLogger.instance.logInfo(TAG, "Save an image to gallery")
			val bmp = BitmapFactory.decodeFile(imagePath)
			if (bmp != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					BitmapUtils.instance.saveImageToGallery(
						MainActivity.getInstance(),
						bmp,
						Bitmap.CompressFormat.JPEG,
						"image/jpeg",
						DateTime.now().millis.toString()
					)
				} else {
					BitmapUtils.instance.saveImageToGalleryLegacy(MainActivity.getInstance().contentResolver, imageFile)
				}
			}
		}
	}

	@ReactMethod
	fun sceneIsCached(sceneGuid: String, promise: Promise) {
		// Resolves true when Scenes already holds a scene with this guid.
		xasync(promise) {
			val result: Scene? = Scenes.getInstance()!!.findSceneByGuid(sceneGuid)
			AppLogger.instance.logInfo(TAG, "sceneIsCached: $sceneGuid: ${result != null}")
			return@xasync result != null
		}
	}

	/**
	 * Serializes one scene for JavaScript and registers it in Scenes unless the guid contains
	 * _isInitialShare. A null or deleted scene yields an empty string, and so does an extraction
	 * that returns no entry. The JSON gains a previewUrl from SceneManager.
	 */
	fun sceneToJson(contentObj: Scene?, sceneGuid: String): String {
		val result: String

		var contentObj = contentObj
		if (contentObj != null && contentObj.isDeleted) {
			contentObj = null
		}

		if (contentObj != null) {
			if (!sceneGuid.contains("_isInitialShare")) {
				Scenes.getInstance()!!.addScene(contentObj, false)
			}

			val tempContentObjSet = ArrayList<Scene>()
			tempContentObjSet.add(contentObj)
			val contentObjArray = SceneManager.getInstance().extractJsonListFromScenes(
				tempContentObjSet
			)

			if (contentObjArray.size > 0)
			{
				val contentObjAsJson = contentObjArray[0]
				contentObjAsJson["previewUrl"] = SceneManager.getSceneImageUri(contentObj.guid)
				result = contentObjAsJson.toJsonString()
				AppLogger.instance.logInfo(TAG, "Download Scene Res: $result")
			}
			else
			{
				result = ""
			}
		}
		else
		{
			result = ""
		}
		return result
	}

	@ReactMethod
	fun sendChatLocalMessage(text: String, promise: Promise) {
		// Sends the text over the socket client with the current location, user id and user name.
		// The timestamp is the current time in milliseconds, as a string.
		xasync(promise) {
			AppLogger.instance.logVerbose(TAG, "sendChatLocalMessage $text")
			val timestamp = DateTime.now().millis.toString()

			SocketIoClient.emitChatLocal(
				LocationService.getInstance().getLatitude(),
				LocationService.getInstance().getLongitude(),
				AppPreferences.instance.getUserId(),
				AppPreferences.instance.getUsername(),
				text,
				timestamp
			)
			return@xasync true
		}
	}

	/**
	 * Emits a map to JavaScript listeners. Before the React context is created the event is
	 * dropped, not queued; any other failure is logged with the lifecycle state.
	 */
	fun sendEvent(eventName: String, eventData: WritableMap) {
		val state: LifecycleState = mReactApplicationContext.lifecycleState
		try {
			if (state == LifecycleState.BEFORE_CREATE) return
			mReactApplicationContext
				.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
				.emit(eventName, eventData)
		} catch (e: Exception) {
			AppLogger.instance.logWarning(
				TAG,
				"lifecycleState: $state"
			)
			Util.instance.logException(e)
		}
	}

	/**
	 * type is always sent. text is sent only when present, and the image size only together with
	 * an image URI.
	 */
	fun sendEventSharedData(type: String?, text: String?, imageuri: String?, imageWidth: Int, imageHeight: Int) {
		val params = WritableNativeMap()
		params.putString("type", type)

		if (text != null) {
			params.putString("text", text)
		}

		if (imageuri != null) {
			params.putString("imageUri", imageuri)
			params.putInt("imageWidth", imageWidth)
			params.putInt("imageHeight", imageHeight)
		}
		sendEvent("receivedSharedData", params)
	}

	/**
	 * The rect's edges are read when the async job runs; the surrounding catch covers only the
	 * scheduling.
	 */
	fun sendEvent_WindowResized(r: Rect) {
		try {
			AppLogger.instance.logInfo(TAG, "send Event to React")
			KotlinUtils.asyncWithoutResult {
				val params = WritableNativeMap()
				params.putInt("left", r.left)
				params.putInt("top", r.top)
				params.putInt("right", r.right)
				params.putInt("bottom", r.bottom)

				sendEvent("windowResized", params)
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	/**
	 * Forwards an incoming local chat message to JavaScript as receivedChatLocalMessage.
	 */
	fun sendEvent_receivedChatLocalMessage(userId: String, userName: String, text: String, latitude: Double, longitude: Double, timestamp: String) {
		KotlinUtils.asyncWithoutResult(1) {
			val params = WritableNativeMap()
			params.putString("userId", userId)
			params.putString("userName", userName)
			params.putString("text", text)
			params.putDouble("latitude", latitude)
			params.putDouble("longitude", longitude)
			params.putString("timestamp", timestamp)

			sendEvent("receivedChatLocalMessage", params)
		}
	}

	/**
	 * Only the success case emits, so with error true no event is sent, and every emitted
	 * sceneDownloaded has error false.
	 */
	fun sendEvent_sceneDownloaded(sceneGuid: String, error: Boolean) {
		try {
			AppLogger.instance.logInfo(TAG, "send Event to React")

			if (!error) {
				KotlinUtils.asyncWithoutResult(3) {
					val params = WritableNativeMap()
					params.putString("sceneGuid", sceneGuid)
					params.putBoolean("error", error)
					sendEvent("sceneDownloaded", params)
				}
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun sendFirebaseEvent(name: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "Logging firebase event for name: $name")
		try {
			// The last UI action is stored as a Crashlytics custom key, which attaches it to crash
			// reports, and the name is then logged as an analytics event.
			FirebaseCrashlytics.getInstance().setCustomKey("lastUiAction", name)
			MainActivity.getInstance()?.logEvent(name)
			promise.resolve(true)
		} catch (e: Exception) {
			Util.instance.logException(e)
		}

	}

	/**
	 * Asks JavaScript to hide the toast that has this ref.
	 */
	fun sendHideToastEvent(ref: String) {
		val params = WritableNativeMap()
		params.putString("ref", ref)

		sendEvent("hideToast", params)
	}

	/**
	 * Shows the model download failure toast only while a note preview runs, between
	 * previewNewNote and placeNewNote or abortNotePreview.
	 */
	fun sendModelDownloadFeedback() {

		if (modelDownloadFeedbackEnabled) {
			MainActivity.getInstance().showToast(MainActivity.getInstance().getString(R.string.model_download_failed), true, false, true, true)
		}
	}

	/**
	 * Emits the near note count, then shows a one-time toast: the plural text for more than one
	 * note, the singular text otherwise. The look-around flag is then set, so no further toast
	 * appears until setLookAroundNotShown clears it.
	 */
	fun sendNearNotesUpdateEvent(nearNotes: Int) {
		val params = WritableNativeMap()
		params.putInt("nearNotes", nearNotes)

		sendEvent("nearNotesUpdate", params)

		val prefs = AppPreferences.instance
		if (!prefs.isLookAroundShown() && nearNotes > 1) {
			val text = MainActivity.getInstance().getString(R.string.notes_around, nearNotes)
			sendNewToastEvent("notesAround", text, "long", null)
			prefs.setLookAroundShown(true)
		} else if (!prefs.isLookAroundShown()) {
			val text = MainActivity.getInstance().getString(R.string.note_around)
			sendNewToastEvent("noteAround", text, "long", null)
			prefs.setLookAroundShown(true)
		}
	}

	/**
	 * The optional map is attached under data, and errors are logged rather than thrown.
	 */
	fun sendNewToastEvent(ref: String, text: String, duration: String, map: WritableNativeMap? = null) {
		try {
			val toastParams = WritableNativeMap()
			toastParams.putString("ref", ref)
			toastParams.putString("text", text)
			toastParams.putString("duration", duration)

			if (map != null) {
				toastParams.putMap("data", map)
			}

			sendEvent("newToast", toastParams)

		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "sendNewToastEvent error: ${e}")
		}
	}

	/**
	 * An empty chosePicture event tells JavaScript that no picture was chosen.
	 */
	fun sendNoResultPictureToReact() {
		KotlinUtils.asyncWithoutResult {
			sendEvent("chosePicture", WritableNativeMap())
		}
	}

	/**
	 * The fraction becomes a percentage: 0.42 is sent as 42.0.
	 */
	fun sendPercentageEvent(percentage: Double) {
		val params = WritableNativeMap()
		params.putDouble("percentage", percentage * 100)
		sendEvent("percentageEvent", params)
	}

	/**
	 * Edge-trigger state for sendQualityEvent. It starts false, so a first bad reading sends
	 * nothing and a first good one sends qualityGood; the sequence good, good, bad sends
	 * qualityGood, then qualityBad. The preview entry points reset it to false.
	 */
	private var lastQualityIsGood = false
	fun sendQualityEvent(goodSurfaceQuality: Boolean, hasAnchor: Boolean? = null) {

		if (lastQualityIsGood != goodSurfaceQuality) {
			lastQualityIsGood = goodSurfaceQuality
			val params = WritableNativeMap()

			// hasAnchor is only sent along with a quality change, so a change of hasAnchor alone
			// emits nothing.
			if (hasAnchor != null) {
				params.putBoolean("hasAnchor", hasAnchor)
			}

			if (goodSurfaceQuality) {
				sendEvent("qualityGood", params)
			} else {
				sendEvent("qualityBad", params)
			}
		}
	}

	/**
	 * Turns a gallery pick into a cached copy for JavaScript. The bitmap is loaded through
	 * MediaStore and written to the cache images folder under the URI's last path segment, and
	 * chosePicture is emitted with its file URI and size. A null bitmap is only logged. An
	 * exception emits an empty chosePicture, the same event as for no picture.
	 */
	fun sendResultPictureToReact(uri: Uri, contentResolver: ContentResolver, copiedGalleryImagesPath: String) {
		KotlinUtils.asyncWithoutResult {
			try {
				AppLogger.instance.logInfo(TAG, "Received result!! uri=$uri")
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO)
				} else {
					Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO)
				}
				AppLogger.instance.logInfo(TAG, "Picture found")
				val bitmap: Bitmap? = MediaStore.Images.Media.getBitmap(contentResolver, uri)
				AppLogger.instance.logInfo(TAG, "load Picture done")

				if (bitmap != null) {

					val params = WritableNativeMap()

					val outputDir = File(MainActivity.getInstance().cacheDir, "images")
					outputDir.mkdirs()
					var outputFile: File

					outputFile = File(outputDir, uri.lastPathSegment + ".webp")

					val outStream = FileOutputStream(outputFile)
					AppLogger.instance.logInfo(TAG, "picture 1")

					if (uri.toString().contains("png)"))
					{
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
					}
					else
					{
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
					}

					AppLogger.instance.logInfo(TAG, "picture 2")

					outStream.close()

					val uriAsString = "file://" + outputFile.absolutePath

					AppLogger.instance.logInfo(TAG, "picture 3")

					params.putString("uri", uriAsString)
					params.putInt("width", bitmap.width)
					params.putInt("height", bitmap.height)

					sendEvent("chosePicture", params)

					// The bitmap is recycled only after its width and height have been read for
					// the event.
					bitmap.recycle()
					AppLogger.instance.logInfo(TAG, "recycle done")
				} else {
					AppLogger.instance.logWarning(TAG, "Bitmap was null")
				}
			} catch (exp: Exception) {
				Util.instance.logException(exp)

				// send error
				val params = WritableNativeMap()
				// The companion reference is checked, so an error event is only tried while a
				// module is registered.
				if (getInstance() != null) {
					sendEvent("chosePicture", params)
				}
			}
		}
	}

	/**
	 * JavaScript-callable form of sendNewToastEvent, without a data map.
	 */
	@ReactMethod
	fun sendToastEvent(ref: String, text: String, duration: String) {
		try {
			val toastParams = WritableNativeMap()
			toastParams.putString("ref", ref)
			toastParams.putString("text", text)
			toastParams.putString("duration", duration)
			sendEvent("newToast", toastParams)
		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "sendNewToastEvent error: $e")
		}
	}

	/**
	 * A null guid changes nothing. An unknown guid clears the analyzed scene guid, and a known
	 * scene starts its analysis.
	 */
	@ReactMethod
	fun setAnalyzeNote(sceneGuid: String?) {
		if (sceneGuid != null) {
			val scene: Scene? = Scenes.getInstance()!!.findSceneByGuid(sceneGuid)
			if (scene == null)
			{
				AppPreferences.instance.getDeveloperSettings().setAnalyzedSceneGuid("")
			}
			else
			{
				scene.startAnalysis()
			}
		}
	}

	/**
	 * The note's content picture as JavaScript drew it (base64 image data, as react-native-svg's
	 * toDataURL gives it); the next previewNewNote or editContent takes it.
	 */
	@ReactMethod
	fun setContentImage(imageData: String, promise: Promise) {
		val bitmap = BitmapUtils.instance.decodeBase64Bitmap(imageData)
		if (bitmap == null) {
			promise.reject("setContentImage: the image could not be decoded")
			return
		}
		BitmapUtils.instance.bitmapCache["content"] = bitmap
		promise.resolve(true)
	}

	@ReactMethod
	fun setDetectionUsesNoCenterDetections(usesNoCenterDetection: Boolean, promise: Promise) {
		val prefs = AppPreferences.instance
		prefs.setDetectionUsesNoCenterDetections(usesNoCenterDetection)
	}

	/**
	 * Each key is optional, and keys that are absent keep their value. Any value sent for analyze
	 * also clears the analyzed scene guid, so analysis has to be started again for a scene.
	 */
	@ReactMethod
	fun setDeveloperOptions(data: ReadableMap, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "setDeveloperOptions")

		if (data.hasKey("matchOnlyCenter")) {
			AppPreferences.instance.getDeveloperSettings().setMatchOnlyCenter(data.getBoolean("matchOnlyCenter"))
		}

		if (data.hasKey("showAllDetectionRects")) {
			AppPreferences.instance.setShowAllDetectionRects(data.getBoolean("showAllDetectionRects"))
		}

		if (data.hasKey("analyze")) {
			AppPreferences.instance.getDeveloperSettings().setAnalyzeEnabled(data.getBoolean("analyze"))
			AppPreferences.instance.getDeveloperSettings().setAnalyzedSceneGuid("")
		}

		if (data.hasKey("hideBadBehaviourWarnings")) {
			AppLogger.instance.logVerbose(TAG, "hideBadBehaviourWarnings :" + data.getBoolean("hideBadBehaviourWarnings"))
			AppPreferences.instance.getDeveloperSettings()
				.setHideBadBehaviourWarnings(data.getBoolean("hideBadBehaviourWarnings"))
		}

		if (data.hasKey("uploadMatchDataToServer")) {
			AppLogger.instance.logVerbose(TAG, "uploadMatchDataToServer :" + data.getBoolean("uploadMatchDataToServer"))
			AppPreferences.instance.getDeveloperSettings()
				.setUploadMatchDataToServer(data.getBoolean("uploadMatchDataToServer"))
		}

		promise.resolve(true)
	}

	/**
	 * Stores the favourite order. Duplicates are dropped, and each found template gets a position
	 * from 1 in list order. The names are written one per line into favorites.txt. An empty array
	 * returns early and keeps the old state. Names without a template are still written to the
	 * file but take no position: [a, x, b] gives a=1 and b=2. A non-string entry throws, which
	 * leaves the positions partly updated and the file unwritten.
	 */
	@ReactMethod
	fun setFavouredContentTemplates(data: ReadableArray) {
		try {
			if (data.size() == 0) {
				return
			}
			// stream().distinct() keeps encounter order, so the first occurrence of a name decides
			// its place.
			val newFavorites = data.toArrayList().stream().distinct().collect(Collectors.toList()) as ArrayList<*>
			val favoritesFile: File =
				File(
					ContentTemplates.basePath + "favorites.txt"
				)
			var text = ""
			var idx = 1
			// Templates left out of the new list lose their old position.
			ContentTemplates.getInstance().templates.forEach { it.json.remove("position") }
			for (entry in newFavorites) {
				val template = entry as String
				text += "$template\n"
				val ct: ModelTemplate? = ContentTemplates.getInstance().findTemplateByName(template)
				if (ct != null) {
					val dat = ct.json
					// positions start at 1
					dat["position"] = idx++
					AppLogger.instance.logVerbose(TAG, String.format("setting %s to position %d", ct.name, idx - 1))
				} else {
					AppLogger.instance.logVerbose(TAG, "ct is null")
				}
			}
			favoritesFile.writeText(text)
		} catch (e: Exception) {
			AppLogger.instance.logWarning(TAG, "Error writing favorites.txt: $e")
		}
	}

	@ReactMethod
	fun setHasLoggedOn(value: Boolean) {
		AppPreferences.instance.setHasLoggedOn(value)
	}

	@ReactMethod
	fun setHasLoggedOnAndSeenTooltips(value: Boolean) {
		// Besides setting the logged-on flag, this resets the tooltip flag to false, the opposite
		// of what onboardingAccepted stores.
		val prefs = AppPreferences.instance
		prefs.setHasLoggedOn(value)
		prefs.putBoolean("one.realnote.app.tooltipsAlreadyShown", false)
	}

	@ReactMethod
	fun setKochavaAgreement(agreement: Boolean) {
		// Sets the tracker's consent and logs a matching opt-in or opt-out analytics event.
		if (agreement) {
			Tracker.setConsentGranted(true)
			MainActivity.getInstance()?.logEvent("analyticsOptIn")
		}
		else if (!agreement) {
			Tracker.setConsentGranted(false)
			MainActivity.getInstance()?.logEvent("analyticsOptOut")
		}
	}

	@ReactMethod
	fun setLookAroundNotShown() {
		AppPreferences.instance.setLookAroundShown(false)
	}

	@ReactMethod
	fun setNewCredentials(password: String, promise: Promise) {
		// Only the locally stored password changes here.
		AppPreferences.instance.setPassword(password)
		promise.resolve(true)
	}

	@ReactMethod
	fun setNewUsername(username: String) {
		AppPreferences.instance.setUsername(username)
	}

	@ReactMethod
	fun setNumOfMatchesToUseForDetection(numOfMatchesToUseForDetection: Int, promise: Promise) {
		AppPreferences.instance.setNumOfMatchesToUseForDetection(numOfMatchesToUseForDetection)
	}

	@ReactMethod
	fun setSharedPrefBoolean(key: String, value: Boolean) {
		try {
			AppLogger.instance.logInfo(TAG, "Set Key $key with Value $value")
			AppPreferences.instance.putBoolean(key, value)
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun setSharedPrefInt(key: String, value: Int) {
		try {
			AppLogger.instance.logInfo(TAG, "Set Key $key with Value $value")
			AppPreferences.instance.putInt(key, value)
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun setSharedPrefString(key: String, value: String) {
		try {
			AppLogger.instance.logInfo(TAG, "Set Key $key with Value $value")
			AppPreferences.instance.putString(key, value)
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	@ReactMethod
	fun setSimilarityThreshold(similarityThreshold: Float, promise: Promise) {
		AppPreferences.instance.setSimilarityThreshold(similarityThreshold)
	}

	@ReactMethod
	fun setSimilarityThresholdDelta(similarityThresholdDelta: Float, promise: Promise) {
		AppPreferences.instance.setSimilarityThresholdDelta(similarityThresholdDelta)
	}

	/**
	 * Updates the note's upvote flag and saves the scene to the local cache before resolving true.
	 * sceneUpvoted is emitted in every case, also when the scene or its content is missing.
	 */
	@ReactMethod
	fun setUserUpvotedForNote(sceneGuid: String, userUpvoted: Boolean, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "voteContent")
		val scene: Scene? = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)
		val noteContent: Note? = scene?.contentDisplay?.content
		if (scene == null)
		{
			AppLogger.instance.logInfo(TAG, "upVoteContent scene == null")
		}
		else if (noteContent == null)
		{
			AppLogger.instance.logWarning(TAG, "upVoteContent content == null")
		}
		else {
			noteContent.setUserUpVoted(userUpvoted)
			scene.saveToLocalCache(false, true)
			promise.resolve(true)
		}
		val params = WritableNativeMap()
		params.putString("sceneGuid", sceneGuid)
		params.putBoolean("upvoted", userUpvoted)

		sendEvent("sceneUpvoted", params)
	}

	@ReactMethod
	fun settingsChanged() {
		try {
			AppLogger.instance.logInfo(TAG, "onSettingsChange")
			// Makes the activity reload its preferences after JavaScript changed settings.
			MainActivity.getInstance()?.loadPreferences()
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	/**
	 * Shares a note with other users. The payload holds sourceUserId, isGpsNote as a string, the
	 * target user ids and the resolved shareNoteGuid, sent as one JSON string in the data field.
	 * After the request the local scene is marked shared, saved, redrawn and queued for upload,
	 * and noteShared is emitted. Exceptions inside the block resolve the promise with the error
	 * message, so xasync never retries them.
	 */
	@ReactMethod
	fun shareNote(data: ReadableMap, promise: Promise) {
		val sharecontent = JsonObject()
		sharecontent["sourceUserId"] = data.getString("sourceUserId")
		sharecontent["isGpsNote"] = data.getString("isGpsNote")

		val targetUserArray = JsonArray<String>()

		val targetUserArray_js: ReadableArray = data.getArray("targetUserArray")!!
		for (contentJson in targetUserArray_js.toArrayList()) {
			targetUserArray.add(contentJson as String)
		}
		sharecontent["targetUserArray"] = targetUserArray
		var shareNoteGuid: String? = data.getString("shareNoteGuid")
		// Always use highest possible ancestor as shareNote
		var scene: Scene? = Scenes.getInstance()!!.findSceneByGuid(shareNoteGuid!!)
		if (scene == null)
		{
			// When no scene has this guid directly, a lookup that also covers child scenes is
			// tried.
			scene = Scenes.getInstance()!!.findSceneOrChildByGuid(shareNoteGuid)
		}

		if (scene?.resolveMasterScene() != null) {
			// The master scene's guid replaces the given one.
			shareNoteGuid = scene.resolveMasterScene()!!.guid
		}

		// A referenceGuid on the scene found above overrides even the master guid.
		if (scene != null && scene.hasReferenceGuid() && scene.referenceGuid != null)
		{
			shareNoteGuid = scene.referenceGuid
		}

		sharecontent["shareNoteGuid"] = shareNoteGuid

		val content = HashMap<String, Any?>()
		val json = sharecontent.toJsonString()
		content["data"] = json
		xasync(promise) {
			try {
				var json: String? = HttpManager.getInstance()
					.fetchString(
						"note/shareNote",
						content
					)
				// An empty or null response is returned as [].
				if (json == "" || json == null) {
					json = "[]"
				}

				// The final guid may be the master or reference guid, so this lookup can find a
				// different scene from the one found above.
				val contentObj: Scene? = Scenes.getInstance()!!.findSceneByGuid(shareNoteGuid!!)
				val params = WritableNativeMap()
				if (contentObj != null) {
					contentObj.isShared = true
					contentObj.saveToLocalCache(false, false)
					contentObj.refreshDisplay()
					SceneUploadQueue.getInstance().enqueueScene(contentObj)
					params.putBoolean("isPlayground", contentObj.isPlayground)
				}
				params.putString("shareSceneGuid", shareNoteGuid)
				AppLogger.instance.logVerbose(TAG, "shareNote string = $json")
				sendEvent("noteShared", params)
				return@xasync json
			} catch (e: Exception) {
				Util.instance.logException(e)
				return@xasync e.message
			}
		}
	}

	/**
	 * Builds a short invite link that carries the sharing user id, the scene guid and the GPS
	 * flag. It resolves that link, or the string error when link creation fails.
	 */
	@ReactMethod
	@Throws(IOException::class)
	fun shareRefInvite(_share_scene_guid: String, _sharedUserId: String, isGpsNote: Boolean, linkToImage: String, promise: Promise) {

		var bitmap: Bitmap?
		var outputFileUri: Uri? = null

		if (linkToImage.isEmpty()) {
			val scene = Scenes.getInstance()!!.findSceneByGuid(_share_scene_guid)

			if (scene != null) {
				bitmap = scene.screenshotImage
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(scene.screenshotPath)
				}
			} else {
				bitmap = null
			}
		} else {
			if (linkToImage.startsWith("file://")) {
				bitmap = BitmapFactory.decodeFile(linkToImage.substringAfter("file://"))
			} else {
				try {
					val u = URL(linkToImage)
					val uc = u.openConnection() as HttpURLConnection
					uc.doInput = true
					uc.connect()
					bitmap = BitmapFactory.decodeStream(uc.inputStream)
				} catch (e: Exception) {
					bitmap = null
				}
			}
		}

		if (bitmap != null) {
			val outputDir = File(MainActivity.getInstance().cacheDir, "images")
			outputDir.mkdirs()
			val outputFile = File(outputDir, "share.jpeg")
			val outputStream = FileOutputStream(outputFile)
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
			outputStream.close()
			outputFileUri = FileProvider.getUriForFile(
				MainActivity.getInstance(),
				"one.realnote.app.fileprovider",
				outputFile
			)
		}
		AppLogger.instance.logVerbose(TAG, "JJ1 shareGuid $_share_scene_guid")
		AppLogger.instance.logVerbose(TAG, "JJ1 UserIdShare $_sharedUserId")
		val link = Uri.parse("https://share-links.example/")
			.buildUpon()
			.appendQueryParameter("userid", _sharedUserId)
			.appendQueryParameter("share_scene_guid", _share_scene_guid)
			.appendQueryParameter("isGpsNote", isGpsNote.toString())
			.build()
		FirebaseDynamicLinks.getInstance().createDynamicLink()
			.setLink(link)
			.setDomainUriPrefix("https://share-links.example/")
			.setAndroidParameters(
				DynamicLink.AndroidParameters.Builder("one.realnote.app")
					.setMinimumVersion(1)
					.build()
			)
			.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
			.addOnSuccessListener { shortDynamicLink ->
				promise.resolve(shortDynamicLink.shortLink.toString())
			}
			.addOnFailureListener {
				promise.resolve("error")
			}
	}

	@ReactMethod
	fun showOnboarding(promise: Promise) {
		// The enable flag is set before show so that the onboarding is allowed to appear.
		ShowOnBoarding.isOnboardingEnabled = true
		ShowOnBoarding.show()

		AppLogger.instance.logInfo(TAG, "allow showing onboarding")
		promise.resolve(true)
	}

	/**
	 * Marks screen capture active and turns detection and tracking off before hiding the system UI
	 * on the UI thread. The tracking call needs the scene view fragment; without one the method
	 * throws to the bridge.
	 */
	@ReactMethod
	fun showScreenshotMask(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "Show screenshotMask")
		AppPreferences.instance.setScreenCaptureActive(true)

		RealnoteSceneViewFragment.instance?.setDetectionEnabled(false)
		RealnoteSceneViewFragment.instance!!.setTrackingEnabled(false)

		KotlinUtils.runOnUiThread("ShowScreenShotMask") {
			val activity: Activity? = MainActivity.getInstance()
			if (activity != null) {
				val uiManager: android.app.UiModeManager =
					(activity.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager)
				activity.window.decorView.removeCallbacks(null)
				activity.window.decorView.systemUiVisibility = View.GONE
				uiManager.enableCarMode(0)
			}
		}
	}

	@ReactMethod
	fun showToast(text: String, longDuration: Boolean) {
		// Shows a native toast with all three extra flags off.
		MainActivity.getInstance()?.showToast(text, longDuration, false, false, false)
	}

	@ReactMethod
	fun showUi() {
		AppLogger.instance.logVerbose(TAG, "Show Ui")
		MainActivity.getInstance()?.showSystemUiOnUi()
	}

	@ReactMethod
	fun startCamera(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "startCamera")
		val prefs = AppPreferences.instance
		// Only the first start enables placement tracking for users who never logged on, and it
		// resumes location directly and resolves at once. Later starts resume location on the UI
		// thread and resolve the promise there.
		if (!prefs.isCameraStarted()) {
			// The flag is set before the rest of the work, so any later call takes the else
			// branch.
			prefs.setCameraStarted(true)

			AppLogger.instance.logInfo(TAG, "send initial position update to react")

			if (!prefs.hasLoggedOn()) {
				ModelPlacementTracker.instance.setEnabled(true)
			}

			LocationService.getInstance().resume()
			promise.resolve(true)
		} else {
			val activity = MainActivity.getInstance()
			if (activity != null) {
				KotlinUtils.runOnUiThread("onResume") {
					LocationService.getInstance().resume()
					promise.resolve(true)
				}
			}
		}
	}

	/**
	 * The active flag is set in every case, but detection is only enabled when it is neither
	 * paused nor blocked. The promise resolves true either way.
	 */
	@ReactMethod
	fun startDetection(promise: Promise) {
		val prefs = AppPreferences.instance
		prefs.setDetectionActive(true)
		AppLogger.instance.logInfo(TAG, "Detection is started since AR View is visible")
		if (!prefs.isDetectionPaused() && !prefs.isDetectionBlocked()) {
			MainActivity.getInstance()?.enableDetection()
		}
		promise.resolve(true)
	}

	// Performance Monitoring
	private val firebaseTimers = HashMap<String, Long>()

	@ReactMethod
	fun startFirebaseTimingEvent(name: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "Starting firebase time event for name: $name")
		firebaseTimers[name] = SystemClock.elapsedRealtime()
		promise.resolve(true)
	}

	@ReactMethod
	fun startPlaygroundModeWithScene(sceneGuid: String) {
		// Selects the given scene as the preview scene in CommandExecutor.
		CommandExecutor.getInstance().selectPreviewScene(sceneGuid)
	}

	@ReactMethod
	fun startPlaygroundPreviewMode() {
		// The quality flag is reset before the scene view so that the new preview's first good
		// reading is reported.
		lastQualityIsGood = false
		CommandExecutor.getInstance().resetSceneView()
	}

	@ReactMethod
	fun startSceneviewFragment() {
		AppLogger.instance.logVerbose(TAG, "starting sceneviewFragment!")
		// Asks the activity to show the scene view fragment.
		MainActivity.getInstance()?.showSceneViewFragment()
	}

	@ReactMethod
	fun startVideoRecording() {
		// Clears the selected notes and marks screen capture active before calling the activity's
		// recording method with no callback.
		SceneManager.getInstance().clearClickedNotes()

		AppPreferences.instance.setScreenCaptureActive(true)
		MainActivity.getInstance()?.stopRecording(null)
	}

	@ReactMethod
	fun stopArCore(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "stopArCore")
		// The promise resolves before the UI thread has stopped ARCore, so true only means the
		// stop was scheduled.
		MainActivity.getInstance().runOnUiThread { RealnoteSceneViewFragment.instance?.stopArCore() }
		promise.resolve(true)
	}

	@ReactMethod
	fun stopCamera(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "stopCamera")
		// Location is paused on the UI thread, and the promise resolves there after the pause.
		KotlinUtils.runOnUiThread("onPause") {
			LocationService.getInstance().pause()
			promise.resolve(true)
		}
	}

	@ReactMethod
	fun stopDetection(promise: Promise) {
		// The flag is cleared first, and then the activity pauses detection.
		AppPreferences.instance.setDetectionActive(false)
		AppLogger.instance.logInfo(TAG, "Detection is stopped since AR View is not visible")
		MainActivity.getInstance()?.pauseDetection()
		promise.resolve(true)
	}

	/**
	 * Reports the elapsed time as an analytics event named time_in_ plus the name up to any ?, so
	 * map?id=3 becomes time_in_map while the bundle keeps the full name. The log shows whole
	 * seconds, so 2500 ms appears as 2. An unknown name only logs a warning, and the promise
	 * resolves true in both cases.
	 */
	@ReactMethod
	fun stopFirebaseTimingEvent(name: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "Stoping and reporting firebase time event for name: $name")
		val startTime = firebaseTimers[name]
		if (startTime != null) {
			val elapsedTimeInMillis = SystemClock.elapsedRealtime() - startTime
			AppLogger.instance.logInfo(TAG, "Reporting firebase event for screen $name and duration " + elapsedTimeInMillis / 1000)
			val bundle = Bundle()
			bundle.putString("screen", name)
			bundle.putLong("time_millis", elapsedTimeInMillis)
			MainActivity.getInstance()?.logEventWithBundle(
				"time_in_" + name.substringBefore("?"),
				bundle
			)
		} else {
			AppLogger.instance.logWarning(TAG, "Trying to stop timer event with name $name but there was no such event")
		}
		promise.resolve(true)
	}

	@ReactMethod
	fun stopPlaygroundMode(sceneGuid: String, promise: Promise) {
		// Ending playground mode deletes the scene, and CommandExecutor settles the promise.
		CommandExecutor.getInstance().deleteScene(sceneGuid, promise)
	}

	@ReactMethod
	fun stopVideoRecording(promise: Promise) {
		// The promise resolves with whatever URI the recording callback passes.
		MainActivity.getInstance()?.stopRecording { videoUri ->
			promise.resolve(videoUri)
		}
	}

	@ReactMethod
	fun takeNewNoteImage(sceneGuid: String, backCamera: Boolean, promise: Promise) {
		val scene: Scene? = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)
		// Delegates for an attachable scene and passes on the camera choice.
		if (scene != null) {
			CommandExecutor.getInstance().takeNewNoteImage(scene, backCamera, promise)
		}
	}

	@ReactMethod
	fun takeScreenshotAndShare(promise: Promise) {
		AppLogger.instance.logVerbose(TAG, "takeScreenshotAndShare")

		// stop all models
		SceneManager.getInstance().clearClickedNotes()
		// Screen capture is marked active before the screenshot is taken.
		AppPreferences.instance.setScreenCaptureActive(true)

		ScreenshotSharer.captureScreenshot { uri ->
			try {
				// The URI is sent as a string; any exception while resolving is logged and
				// answered with null.
				promise.resolve(uri.toString())
			} catch (e: Exception) {
				Util.instance.logException(e)
				promise.resolve(null)
			} finally {
				AppLogger.instance.logVerbose(TAG, "finished takeScreenshotAndShare")
			}
		}
	}

	/**
	 * Undoes fixDuringPreview on the selected scene: local-only is cleared and the content
	 * position is unfixed.
	 */
	@ReactMethod
	fun unfixDuringPreview(promise: Promise) {
		AppLogger.instance.logInfo(TAG, "fix during preview")
		val scene = Scenes.selectedScene
		if (scene != null) {
			scene.isLocalOnly = false
			scene.contentDisplay.unfixPosition()
		}
	}

	@ReactMethod
	fun unloadScene(sceneGuid: String, promise: Promise) {
		AppLogger.instance.logInfo(TAG, "unloadScene")
		CommandExecutor.getInstance().unloadScene(sceneGuid, promise)
	}

	/**
	 * Logs in without credentials using the given id, and the result goes to JavaScript unchanged.
	 */
	@ReactMethod
	fun unregisteredLogin(adId: String, promise: Promise) {
		xasync(promise) {
			val loginResult = LoginManager.getInstance().unregisteredLogin(adId)
			AppLogger.instance.logInfo(TAG, "login res = $loginResult")
			return@xasync loginResult
		}
	}

	/**
	 * A null scale or no selected scene still resolves true; only an exception resolves false.
	 */
	@ReactMethod
	fun updatePreviewSceneScale(newScale: Float?, promise: Promise) {
		try {
			if (newScale != null) {
				val previewScene = Scenes.selectedScene
				if (previewScene != null) {
					previewScene.contentDisplay.userScale = newScale
				}
			}
			promise.resolve(true)
		} catch (e: Exception) {
			Util.instance.logException(e)
			promise.resolve(false)
		}
	}

	/**
	 * Tells the server that a scene was attached to a shared note. The request is fire-and-forget
	 * and its response is ignored; the current user id comes from preferences.
	 */
	fun updateSharedNoteAttach(shareNoteGuid: String, guid: String, userIdOfMasterScene: String) {
		try {
			val params = HashMap<String, Any?>()
			params["shareNoteGuid"] = shareNoteGuid
			params["userId"] = AppPreferences.instance.getUserId()
			params["guidOfAttachedScene"] = guid
			params["userIdOfMasterScene"] = userIdOfMasterScene

			GlobalScope.launch {
				HttpManager.getInstance().fetchString("note/attachSharedNote", params)
			}

		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	/**
	 * Throttles last-viewed updates to one request per 15 seconds for each shared note. A first
	 * call at t=0 sends. A call at t=10 s is skipped and leaves the timer unchanged, and a call at
	 * t=16 s sends and resets it. The timer is set before the request starts, so a failed request
	 * still blocks the next 15 seconds.
	 */
	@ReactMethod
	fun updateSharedNoteLastViewed(shareNoteGuid: String, userId: String) {
		try {
			AppLogger.instance.logInfo(TAG, "Update sharedNote last Viewed time...")

			if (lastViewedTimers[shareNoteGuid] != null) {
				AppLogger.instance.logInfo(
					TAG,
					"There was already an update -> check if at least 15 seconds have passed since the last one"
				)
				// More than 15000 ms must have passed; a gap of exactly 15000 ms is still skipped.
				if (lastViewedTimers[shareNoteGuid]!! + 15000 < DateTime.now().millis) {
					AppLogger.instance.logInfo(TAG, "15 seconds have passed -> send the update")
					lastViewedTimers[shareNoteGuid] = DateTime.now().millis
					val params = HashMap<String, Any?>()
					params["userId"] = userId
					params["shareNoteGuid"] = shareNoteGuid
					GlobalScope.launch {
						HttpManager.getInstance().fetchString(
							"note/updateSharedNoteLastViewed",
							params
						)
					}
				} else {
					AppLogger.instance.logInfo(
						TAG,
						"The last update was not longer than 10 seconds ago -> nop"
					)
				}
			} else {
				AppLogger.instance.logInfo(TAG, "There has never been an update -> send it")
				lastViewedTimers[shareNoteGuid] = DateTime.now().millis
				val params = HashMap<String, Any?>()
				params["userId"] = userId
				params["shareNoteGuid"] = shareNoteGuid
				GlobalScope.launch {
					HttpManager.getInstance().fetchString(
						"note/updateSharedNoteLastViewed",
						params
					)
				}
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
		}
	}

	/**
	 * Converts the picked image to WebP at quality 80 in the same folder and uploads it with the
	 * user id. photo.jpg becomes photo.webp, and a path without .jpg gets .webp appended. Only the
	 * exact response success resolves true and emits profilePictureUpdated; any other response
	 * resolves false.
	 */
	@ReactMethod
	fun uploadProfilePicture(path: String, promise: Promise) {
		val trimmedPicUrl = path.substringAfter("file://")
		val webpPicUri = trimmedPicUrl.substringBefore(".jpg") + ".webp"

		// Decode the jpg image into a bitmap
		val bitmap = BitmapFactory.decodeFile(trimmedPicUrl)

		BitmapUtils.instance.saveWebp(bitmap, webpPicUri, 80)

		val params = HashMap<String, Any?>()
		params["profilePicture"] = HttpManager.FileReference(webpPicUri)
		params["userId"] = AppPreferences.instance.getUserId()

		GlobalScope.launch {
			val string = HttpManager.getInstance().fetchString(
				"note/uploadProfilePicture",
				params
			)

			AppLogger.instance.logVerbose(
				TAG,
				"uploadProfilePicture fetchString done with result = $string"
			)
			if (string == "success") {
				promise.resolve(true)
				val eventParams = WritableNativeMap()
				eventParams.putString("userId", AppPreferences.instance.getUserId())
				// The event goes through the companion's instance, which is the newest module and
				// not necessarily this one.
				RealnoteManager.getInstance()!!.sendEvent("profilePictureUpdated", eventParams)
			} else {
				promise.resolve(false)
			}
		}
	}

	/// <summary>
	/// Wrapper for async methods awaiting a result.
	/// Used to easily handle fail and result cases.
	/// </summary>
	/// <param name="promise">The promise</param>
	/// <param name="retries">Number of attempts before the promise is rejected</param>
	/// <param name="block">Method of async method to execute, specified by: `() => suspend T`</param>
	fun <T> xasync(promise: Promise, retries: Int = 3, block: suspend () -> T) {
		// Each failed attempt runs the whole block again from the start. Side effects that happen
		// before the throw, such as downloads, file writes or server calls, can therefore repeat
		// up to three times with the default setting. Exceptions from earlier attempts are
		// discarded, and only the one from the final attempt reaches the promise. A block that
		// returns normally resolves once and ends the loop.
		// The thread is closed once the block has finished, so a block that suspends resumes on it.
		val context = newSingleThreadContext("asyncWithResult")
		GlobalScope.launch(context) {
			// For example, a block that throws twice and then returns 5 resolves 5 on the third
			// attempt. With retries of 0 or less the loop never runs and the promise is never
			// settled.
			for (attempt in 1..retries) {
				try {
					promise.resolve(block())
					return@launch
				} catch (e: Exception) {
					if (attempt == retries) {
						promise.reject(e)
					}
				}
			}
		}.invokeOnCompletion { context.close() }
	}

	/**
	 * String overload of sendEvent with the same lifecycle guard. Listeners receive the raw string
	 * and must parse it themselves.
	 */
	fun sendEvent(eventName: String, eventJson: String) {
		val state: LifecycleState = mReactApplicationContext.lifecycleState
		try {
			if (state == LifecycleState.BEFORE_CREATE) return
			mReactApplicationContext
				.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
				.emit(eventName, eventJson)
		} catch (e: Exception) {
			AppLogger.instance.logWarning(
				TAG,
				"lifecycleState: $state"
			)
			Util.instance.logException(e)
		}
	}

	/**
	 * Time in milliseconds of the last update sent for each shared note guid, used by
	 * updateSharedNoteLastViewed; entries are never removed.
	 */
	private val lastViewedTimers = HashMap<String, Long>()
	/**
	 * Gate for sendModelDownloadFeedback, true only between previewNewNote and placeNewNote or
	 * abortNotePreview.
	 */
	private var modelDownloadFeedbackEnabled = false


	/**
	 * Builds the model preview metadata JSON for the template folder named by guid under
	 * ContentTemplates.basePath. The folder needs a modelPreview.json and either a
	 * modelPreview.png or a modelPreview.webp. Any missing piece or exception gives {}. A missing
	 * base directory makes listFiles return null, which throws and also ends as {}.
	 */
	internal fun getModelFileInternal(guid: String): String {
		try {
			val metaDataSource =
				Util.instance.readFileText(ContentTemplates.basePath + guid + "/modelPreview.json")

			Util.instance.assert(metaDataSource != null)
			if (metaDataSource != null) {

				val metadata = ModelTemplate()

				var previewFolder: File? = null
				// The scan goes on after a match, but names within one directory are unique, so at
				// most one folder matches.
				for (folder: File in
					File(
						ContentTemplates.basePath).listFiles()) {
					if (folder.name == guid) {
						previewFolder = folder
					}
				}
				if (previewFolder != null)
				{
					// PNG is preferred, and WebP is tried only when no PNG exists.
					var thumbnailSource: File = File(previewFolder.path + "/modelPreview.png")
					if (!thumbnailSource.exists()) {
						thumbnailSource = File(previewFolder.path + "/modelPreview.webp")
						if (!thumbnailSource.exists()) {
							Util.instance.logMessage("missing modelPreview")
							return "{}"
						}
					}

					metadata.load(metaDataSource, guid, thumbnailSource)

					return metadata.toJsonString()
				}
				else
				{
					return "{}"
				}
			} else {
				Util.instance.logMessage("error loading: $guid/modelPreview.json")
				return "{}"
			}
		} catch (e: Exception) {
			Util.instance.logException(e)
			return "{}"
		}
	}

	@ReactMethod
	fun RNcreateGuid(promise: Promise) {
		// randomUUID gives a random version 4 UUID, sent in its 36-character text form.
		val guid = UUID.randomUUID().toString()
		promise.resolve(guid)
	}
}
