package one.realnote.app

// Names the code uses for its own domain classes that exist under another name.
typealias LocationTracker = LocationService
typealias LoadedScene = Scene?
