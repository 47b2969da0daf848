/*
 * Adds view-visibility helpers and reflective ViewBinding inflation. Both getViewBinding overloads
 * choose an inflate signature and its arguments, then pass them to inflateBinding. inflateBinding
 * walks the receiver's class chain to the first generic superclass that has a ViewBinding type
 * argument and calls that class's static inflate. Any failure is logged and yields null.
 */
package com.welderex.framework.repo.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.welderex.log.api.WelderexLogApi
import java.lang.reflect.ParameterizedType

/**
 * 设置 View 显示(VISIBLE)或隐藏(GONE)
 */
fun setViewVisible(view: View?, visible: Boolean) {
    view?.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * 同 [setViewVisible]
 */
fun View.setVisible(visible: Boolean) = setViewVisible(this, visible)

/**
 * 通过页面类声明的 ViewBinding 泛型参数反射调用其 inflate(LayoutInflater), 失败返回 null
 */
fun <VB : ViewBinding> Any.getViewBinding(inflater: LayoutInflater): VB? {
    return inflateBinding(this, arrayOf(LayoutInflater::class.java), arrayOf(inflater))
}

/**
 * 同上, 调用 inflate(LayoutInflater, ViewGroup, boolean), 不添加到 container
 */
fun <VB : ViewBinding> Any.getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB? {
    return inflateBinding(
        this,
        arrayOf(LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType!!),
        arrayOf(inflater, container, false)
    )
}

@Suppress("UNCHECKED_CAST")
private fun <VB : ViewBinding> inflateBinding(owner: Any, types: Array<Class<*>>, args: Array<Any?>): VB? {
    // 从当前类向上查找第一个带 ViewBinding 类型参数的父类
    var type: Class<*>? = owner.javaClass
    // The walk ends at Any, and a chain without such a superclass returns null. Example: for class
    // A : Base<ActivityMainBinding>(), the first pass finds ActivityMainBinding.
    while (type != null && type != Any::class.java) {
        val superType = type.genericSuperclass
        if (superType is ParameterizedType) {
            val bindingClass = superType.actualTypeArguments
                .filterIsInstance<Class<*>>()
                .firstOrNull { ViewBinding::class.java.isAssignableFrom(it) }
            if (bindingClass != null) {
                return try {
                    bindingClass.getMethod("inflate", *types).invoke(null, *args) as VB
                } catch (e: Exception) {
                    WelderexLogApi.exception("AppUiExtension", e, "getViewBinding() ${bindingClass.name}")
                    null
                }
            }
        }
        type = type.superclass
    }
    return null
}
