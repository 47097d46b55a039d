/*
 * Lists three coroutine suspension states and keeps their Kotlin EnumEntries in a private static
 * field.
 */
package coroutine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SuspendState {

    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntries<SuspendState> states = EnumEntriesKt.enumEntries(values());

}
