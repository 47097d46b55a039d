package coroutine;

/**
 * Common base of the coroutine helpers; it declares no members.
 */
abstract class CoroutineBase {
}
