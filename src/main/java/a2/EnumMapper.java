package a2;

public final class EnumMapper {

    private EnumMapper() {
    }

    /**
     * Maps each constant's name to the constant.
     */
    public static <E extends Enum<E>> StateMap of(E[] values) {
        return new StateMap(values);
    }
}
