// Stand-in for firebase-encoders' EncodingException under the name BackendTask uses.
package encoding

typealias EncodingError = com.google.firebase.encoders.EncodingException
