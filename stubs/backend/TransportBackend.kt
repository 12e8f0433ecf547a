// Stand-in for datatransport's CCT backend (CctTransportBackend) merged into app/data/realm/BackendTask:
// only the members its request branch reads.
package backend

import com.google.firebase.encoders.DataEncoder
import java.net.URL

class TransportBackend(val encoder: DataEncoder, val readTimeout: Int) {
    class Request(val url: URL, val body: Any, val apiKey: String?)
    class Response(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
}
