// Stand-in for Firebase datatransport's runtime classes under renamed names: hand on to the real classes.
package datatransport.runtime

typealias TransportContext = com.google.android.datatransport.runtime.TransportContext
typealias EventInternal = com.google.android.datatransport.runtime.EventInternal
