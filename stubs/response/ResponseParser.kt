// Stand-in for datatransport CCT's LogResponse.fromJson merged into app/data/realm/BackendTask:
// reads "nextRequestWaitMillis" from the response body.
package response

import android.util.JsonReader
import java.io.Reader

class ResponseParser(val waitMillis: Long) {
    companion object {
        fun parse(reader: Reader): ResponseParser {
            val json = JsonReader(reader)
            // A body with no nextRequestWaitMillis field gives 0 here, whereas CCT's LogResponse
            // throws an IOException.
            var waitMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") {
                    waitMillis = json.nextString().toLong()
                } else {
                    json.skipValue()
                }
            }
            json.endObject()
            return ResponseParser(waitMillis)
        }
    }
}
