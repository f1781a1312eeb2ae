package ua.in.citybus.model;

/**
 * Entity metadata for FavStop. The ids and property order must match the FavStop entry in
 * ObjectBoxModel.
 */
public final class FavStopInfo implements io.objectbox.c_2<FavStop> {
    public static final Class<FavStop> entityClass = FavStop.class;
    public static final io.objectbox.a.a_2<FavStop> cursorFactory = new FavStopCursor.FavStopFactory();
    static final FavStopIdGetter idGetter = new FavStopIdGetter();
    public static final FavStopInfo entityInfo = new FavStopInfo();
    public static final io.objectbox.h_2<FavStop> idProperty;
    public static final io.objectbox.h_2<FavStop> nameProperty;
    public static final io.objectbox.h_2<FavStop> stopIdProperty;
    public static final io.objectbox.h_2<FavStop> orderProperty;
    public static final io.objectbox.h_2<FavStop>[] allProperties;
    public static final io.objectbox.h_2<FavStop> primaryKeyProperty;

    @Override
    public io.objectbox.a.b_2<FavStop> i() {
        return idGetter;
    }

    @Override
    public io.objectbox.h_2<FavStop>[] j() {
        return allProperties;
    }

    @Override
    public Class<FavStop> k() {
        return entityClass;
    }

    @Override
    public String l() {
        return "FavStop";
    }

    @Override
    public io.objectbox.a.a_2<FavStop> m() {
        return cursorFactory;
    }

    @Override
    public int n() {
        // Entity id, matching the FavStop entry in the model bytes.
        return 5;
    }

    static {
        // Property ids 1 to 4 must match the uids in ObjectBoxModel's FavStop block.
        idProperty = new io.objectbox.h_2<>(entityInfo, 0, 1, long.class, "id", true, "id");
        nameProperty = new io.objectbox.h_2<>(entityInfo, 1, 2, String.class, "name");
        stopIdProperty = new io.objectbox.h_2<>(entityInfo, 2, 3, long.class, "stopId");
        orderProperty = new io.objectbox.h_2<>(entityInfo, 3, 4, Integer.TYPE, "order");
        allProperties = new io.objectbox.h_2[]{idProperty, nameProperty, stopIdProperty, orderProperty};
        primaryKeyProperty = idProperty;
    }

    static final class FavStopIdGetter implements io.objectbox.a.b_2<FavStop> {
        FavStopIdGetter() {
        }

        public long a(FavStop object) {
            return object.getId();
        }
    }
}
