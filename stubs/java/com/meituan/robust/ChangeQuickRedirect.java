package com.meituan.robust;

/**
 * Stand-in for the hot-patch library's redirect: a patch installed on a class's
 * changeQuickRedirect field, asked per method id whether it takes the call over.
 */
public interface ChangeQuickRedirect {
    boolean isSupport(String methodId, Object[] args);

    Object accessDispatch(String methodId, Object[] args);
}
