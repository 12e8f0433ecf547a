// Stand-in name for datatransport's TransportContext (merged into app/data/realm EventRecordTask, TaskCallback).
package event

typealias ContentItem = com.google.android.datatransport.runtime.TransportContext
