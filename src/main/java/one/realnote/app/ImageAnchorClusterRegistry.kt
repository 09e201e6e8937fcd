/*
 * Keeps one shared registry of ImageAnchorCluster objects, reached through the companion instance.
 * createPrimary returns a cluster already held in the array whose uuid matches, createSecondary
 * loads a cluster from the local cache while timing the load, and remove drops a held cluster. The
 * methods that touch the array synchronize on the registry instance.
 */
package one.realnote.app

import org.apache.commons.lang.ArrayUtils

class ImageAnchorClusterRegistry: CellFactory() {

    private var clusters: Array<ImageAnchorCluster?> = arrayOf<ImageAnchorCluster?>()

    companion object {
        val instance : ImageAnchorClusterRegistry = ImageAnchorClusterRegistry()
    }

    @Synchronized
    private fun indexOf(cluster: ImageAnchorCluster): Int {
        for ((i, candidate) in clusters.withIndex()){
            // The == check calls equals, so remove finds an equal cluster, not only the same
            // object.
            if (candidate == cluster) {
                return i
            }
        }
        return -1
    }

    override fun createSecondary(guid: String): ImageAnchorCluster? {
        val traceRegistry = TraceRegistry.instance
        traceRegistry.anchorClusterLoadTrace.start()
        val cluster = ImageAnchorCluster.loadFromLocalCache(guid, null)
        traceRegistry.anchorClusterLoadTrace.stop()
        return cluster
    }

    @Synchronized
    override fun createPrimary(guid: String): ImageAnchorCluster? {
        for (cluster in clusters) {
            if (cluster?.uuid == guid) {
                return cluster
            }
        }
        return null
    }

    @Synchronized
    fun remove(cluster: ImageAnchorCluster) {
        val index = indexOf(cluster)
        if (index >= 0) {
            // ArrayUtils.remove returns a new, shorter array and leaves the old one unchanged, so
            // the field must be reassigned.
            clusters = ArrayUtils.remove(clusters, index) as Array<ImageAnchorCluster?>
        }
    }
}
