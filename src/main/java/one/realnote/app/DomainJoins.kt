package one.realnote.app

// Names the code uses for its own domain classes that exist under another name.
typealias LocationTracker = Environment2
typealias LocationService = Environment2
typealias LoadedScene = Scene2?
