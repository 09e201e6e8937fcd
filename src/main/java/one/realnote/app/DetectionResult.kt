package one.realnote.app

/** Holder for the latest detector result (Global.lastDetectionResult). */
class DetectionResult
