/*
 * Tracks at most one update attempt at a time under the object's lock. begin claims the slot,
 * installing and leftApplication record progress on it, and finish clears it only for the same
 * attempt. phase reads idle, downloading or awaiting_user from that state.
 */
package com.melbelio.app;

final class UpdaterOperation {
    private Attempt active;

    synchronized Attempt begin(long target, String callbackId) {
        if (active != null) return null;
        active = new Attempt(target, callbackId);
        return active;
    }

    synchronized Attempt current() {
        return active;
    }

    /**
     * Compared by identity, so finishing a stale attempt cannot clear a newer one.
     */
    synchronized boolean finish(Attempt attempt) {
        if (active != attempt) return false;
        active = null;
        return true;
    }

    synchronized boolean installing(Attempt attempt) {
        if (active != attempt) return false;
        attempt.installing = true;
        return true;
    }

    synchronized void leftApplication() {
        // Ignored until installing is set, so leaving during download is not recorded.
        if (active != null && active.installing) active.leftApplication = true;
    }

    synchronized Attempt returnedToApplication() {
        return active != null && active.installing && active.leftApplication
            ? active : null;
    }

    synchronized String phase() {
        return active == null
            ? "idle" : active.installing ? "awaiting_user" : "downloading";
    }

    static final class Attempt {
        final long target;
        final String callbackId;
        private boolean installing;
        private boolean leftApplication;

        Attempt(long target, String callbackId) {
            this.target = target;
            this.callbackId = callbackId;
        }
    }
}
