package com.meituan.robust;

/**
 * Stand-in for the hot-patch library's dispatcher: null unless a patch is installed and accepts
 * the method id, then the patch's answer.
 */
public class PatchProxy {
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect,
                                         boolean isStatic, String methodId) {
        if (redirect == null || !redirect.isSupport(methodId, args)) {
            return null;
        }
        return new PatchProxyResult(redirect.accessDispatch(methodId, args));
    }
}
