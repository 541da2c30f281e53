// Stand-in for Weex's JSMethod annotation, which no registry serves: marks a method the page calls.
package com.taobao.weex.annotation

annotation class JSMethod(val uiThread: Boolean = true)
