// Stand-in for androidx.core's ViewGroup += View (core-ktx is not served here): adds the view as the last child.
package androidx.core.view

import android.view.View
import android.view.ViewGroup

inline operator fun ViewGroup.plusAssign(view: View) = addView(view)
