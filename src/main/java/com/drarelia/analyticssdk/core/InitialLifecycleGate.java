/*
 * Lets only one caller at a time begin an attempt; an attempt that does not emit reopens the gate
 * for a retry, while a successful one closes it for good.
 */
package com.drarelia.analyticssdk.core;

/**
 * 首轮生命周期防重器：同一时间只允许一次尝试，成功发出后不再允许。
 */
final class InitialLifecycleGate {
    private boolean inProgress;
    private boolean emitted;

    synchronized boolean tryBegin() {
        if (inProgress || emitted) {
            return false;
        }
        inProgress = true;
        return true;
    }

    synchronized void complete(boolean lifecycleEmitted) {
        inProgress = false;
        if (lifecycleEmitted) {
            emitted = true;
        }
    }
}
