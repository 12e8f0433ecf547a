// Stand-in for Firebase datatransport's TransportScheduleCallback under a renamed name: hands on to the real class.
package datatransport

typealias TransportScheduleCallback = com.google.android.datatransport.TransportScheduleCallback
