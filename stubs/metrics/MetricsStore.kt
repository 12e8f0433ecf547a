// Stand-in for a datatransport client-metrics store merged into app/data/realm/ContentUpdateHandler.
package metrics

fun interface MetricsStore {
    fun loadMetrics(): Any?
}
