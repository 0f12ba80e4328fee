// Stands in for the Expo module runtime's module definition: it records the module's name and
// async functions, and lets the host call a function by its name, as JavaScript does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    /** A function without a Promise parameter settles the promise with what it returns. */
    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { _, promise ->
            try {
                promise.resolve(body().takeUnless { it == Unit })
            } catch (e: Exception) {
                promise.reject("ERROR", e.message, e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        // Arguments are cast unchecked, without the count check and type conversion the real
        // runtime applies.
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun call(name: String, args: List<Any?>, promise: Promise) {
        functions.getValue(name)(args, promise)
    }
}
