package com.fenvalix.common

import java.lang.ref.WeakReference

/**
 * @param T the type of the object held by a [WeakReference].
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)
