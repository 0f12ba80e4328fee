// Stands in for the Expo module runtime's Promise: it keeps what a function settled with, as the
// JavaScript side would receive it.
package expo.modules.kotlin

/**
 * Only records the outcome; the real Promise delivers it to JavaScript.
 */
class Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        this.code = code
        this.message = message
        settled = true
    }

    override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}
