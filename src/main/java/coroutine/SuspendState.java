package coroutine;

import a2.EnumMapper;
import a2.StateMap;

public enum SuspendState {

    /**
     * Also serves as the marker returned, typed as Object, by SuspendUtils.
     */
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final StateMap states = EnumMapper.of(values());

}
