/*
 * Simple XML binds the reply to these fields. The non-strict root skips unknown elements, and an
 * absent errorMessage stays null.
 */
package app.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Reply of check_assertion: <response><returnCode/><errorMessage/></response>.
 */
@Root(name = "response", strict = false)
class AssertionResponse {
    @field:Element(name = "returnCode")
    var returnCode: Int = 0

    @field:Element(name = "errorMessage", required = false)
    var errorMessage: String? = null
}
