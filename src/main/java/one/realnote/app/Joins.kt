package one.realnote.app

// Names the code uses for its own classes that exist under another name.
typealias DetectionList = AiDetections
typealias ArCoreSnapshot = FrozenArCoreScene
typealias FeatureSimilarity = ImageSimilarity
typealias FeatureCodec = Compressor
typealias AnchorWrapper = ArAnchor
typealias RelativePoseAnchor = AnchorHolder
typealias DetectionFrameSequence = DetectionSequence
