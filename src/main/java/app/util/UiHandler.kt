/*
 * Handler bound to the Looper of the thread that creates it.
 */
package app.util

import android.os.Handler

class UiHandler : Handler()
