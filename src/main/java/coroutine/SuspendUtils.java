package coroutine;

abstract class SuspendUtils extends CoroutineBase {

    /**
     * Returns the {@link SuspendState#COROUTINE_SUSPENDED} marker.
     */
    public static Object getCoroutineSuspended() {
        // Enum constants are singletons, so callers can test this with ==.
        return SuspendState.COROUTINE_SUSPENDED;
    }
}
