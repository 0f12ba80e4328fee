// Stands in for the Expo module runtime's Module: the host sets its appContext and reads its
// definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}
