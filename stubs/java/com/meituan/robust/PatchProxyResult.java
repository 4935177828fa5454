package com.meituan.robust;

/**
 * Stand-in for the hot-patch library's result: the answer of a patch that took a call over.
 */
public class PatchProxyResult {
    public Object result;

    public PatchProxyResult(Object result) {
        this.result = result;
    }
}
