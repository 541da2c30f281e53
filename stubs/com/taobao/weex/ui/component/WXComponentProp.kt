// Stand-in for Weex's WXComponentProp annotation, which no registry serves: marks a prop setter.
package com.taobao.weex.ui.component

annotation class WXComponentProp(val name: String)
