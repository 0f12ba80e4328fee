// Stands in for the Expo module runtime's AppContext: what the host hands each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * Both values stay fixed, unlike the real AppContext, which looks up the current activity on each
 * read.
 */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)
